/*
 * Static lifecycle hooks that an activity forwards to. doOnCreate must run first, because it fills
 * SceneManager's static nativeBanner and nativeRect fields. SceneManager and SplashAdManager
 * dereference those fields without null checks, and doOnDestroy clears them again. Only
 * doOnCreate, doOnDestroy and doOnBackPressed have bodies.
 */
package jp.renriria.Advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import jp.renriria.StrangeEscape.R;
import standin.StandIn;

/**
 * Starts Flurry and lays the ad views over the game; handles back with a quit dialog. The
 * stand-in ad networks keep no session, so the other lifecycle calls have nothing to forward.
 */
public class AdvertisingManager {
    public static void doOnCreate(Activity activity, FrameLayout layout) {
        // Flurry is built before any view is added, and FlurryHelper's logEvent calls report into
        // the session started here.
        new FlurryAgent.Builder().build(activity, activity.getString(R.string.flurry_api_key));

        // Sizes are given in dp and turned into pixels: at density 2.0 the banner is 100 px tall
        // and the rect ad is 600 by 500 px.
        float density = activity.getResources().getDisplayMetrics().density;
        SceneManager.nativeBanner = StandIn.view(activity, "native banner");
        layout.addView(SceneManager.nativeBanner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int) (50 * density), Gravity.BOTTOM));
        SceneManager.nativeRect = StandIn.view(activity, "native rect ad");
        // The rect ad starts hidden. showNativeRectAdWithCount shows it, and updateNativeRectPS
        // later replaces these centred params with top-anchored ones.
        SceneManager.nativeRect.setVisibility(View.GONE);
        layout.addView(SceneManager.nativeRect, new FrameLayout.LayoutParams(
                (int) (300 * density), (int) (250 * density), Gravity.CENTER));
    }

    public static void doOnWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    public static void doOnStart(Activity activity) {
    }

    public static void doOnResume(Activity activity) {
    }

    public static void doOnPause(Activity activity) {
    }

    public static void doOnStop(Activity activity) {
    }

    /**
     * The views belong to the activity that is going away.
     */
    public static void doOnDestroy(Activity activity) {
        // SceneManager or SplashAdManager calls made after this and before the next doOnCreate
        // would dereference these nulls.
        SceneManager.nativeBanner = null;
        SceneManager.nativeRect = null;
    }

    public static void doOnBackPressed(final Activity activity) {
        // The negative button has no listener, so it only dismisses the dialog; the activity
        // finishes only through the positive button.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.quit_message)
                .setPositiveButton(R.string.quit_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.quit_no, null)
                .show();
    }
}
