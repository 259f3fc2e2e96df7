package jp.renriria.Advertising.Providers;

import android.app.Activity;

import standin.StandIn;

/**
 * Heyzap's ads; the network's stand-in shows them.
 */
public class HeyzapHepler {
    public static void showInterstitialHouseAd(Activity activity) {
        StandIn.showDialog(activity, "Heyzap house ad", null);
    }
}
