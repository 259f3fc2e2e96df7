package jp.renriria.Advertising;

import android.app.Activity;
import android.view.View;

import standin.StandIn;

/**
 * The optional full-screen ads. While one is shown the native banner is hidden; the listener
 * hears when it closes.
 */
public class SplashAdManager {
    /** The optional ad by count is shown on every third count. */
    static final int OPTIONAL_AD_INTERVAL = 3;

    public interface SplashAdListener {
        void onClose();
    }

    public static void showOptionalAdRank(Activity activity, SplashAdListener listener) {
        show(activity, "AdRank optional ad", listener);
    }

    public static void showOptionalAd(Activity activity, int count, SplashAdListener listener) {
        if (count % OPTIONAL_AD_INTERVAL == 0) {
            show(activity, "optional ad", listener);
        }
    }

    public static void showIMobileOptionalAd(Activity activity, SplashAdListener listener) {
        show(activity, "i-mobile optional ad", listener);
    }

    private static void show(final Activity activity, final String service, final SplashAdListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SceneManager.nativeBanner.setVisibility(View.INVISIBLE);
                StandIn.showDialog(activity, service, new Runnable() {
                    @Override
                    public void run() {
                        listener.onClose();
                    }
                });
            }
        });
    }
}
