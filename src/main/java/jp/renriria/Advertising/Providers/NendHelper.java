package jp.renriria.Advertising.Providers;

import android.app.Activity;

import standin.StandIn;

/**
 * nend's ads; the network's stand-in shows them.
 */
public class NendHelper {
    public static void showStartupAd(Activity activity) {
        StandIn.showDialog(activity, "nend startup ad", null);
    }
}
