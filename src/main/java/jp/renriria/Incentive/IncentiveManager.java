package jp.renriria.Incentive;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * The incentive ad network's lifecycle calls. Its stand-in keeps no session, so there is nothing
 * to set up or to forward.
 */
public class IncentiveManager {
    public static void doOnCreate(Activity activity, FrameLayout layout) {
    }

    public static void doOnResume(Activity activity) {
    }

    public static void doOnPause(Activity activity) {
    }
}
