package jp.renriria.Advertising;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The ad views over the game's scenes: the native banner, and the native rect ad that the game
 * frames in its own coordinates (its window size). AdvertisingManager lays both out.
 */
public class SceneManager {
    private static final String TAG = "SceneManager";
    /** The rect ad is shown on every third count. */
    static final int RECT_AD_INTERVAL = 3;

    static View nativeBanner;
    static View nativeRect;
    private static float windowWidth;

    public static void setWindowSize(Activity activity, float x, float y) {
        windowWidth = x;
        Log.d(TAG, "window size: " + x + " x " + y);
    }

    public static void setScene(Activity activity, int scene) {
        Log.d(TAG, "scene: " + scene);
    }

    public static void setNativeBannerVisible(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeBanner.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void showNativeRectAdWithCount(final boolean isShow, final int count, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeRect.setVisibility(isShow && count % RECT_AD_INTERVAL == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Places the rect ad marginY below the top, centred, width by height: game units, scaled by
     * the screen's width over the game's window width.
     */
    public static void updateNativeRectPS(final float marginY, final float width, final float height, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View parent = (View) nativeRect.getParent();
                float scale = windowWidth > 0 ? parent.getWidth() / windowWidth : 1;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * scale), (int) (height * scale),
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                params.topMargin = (int) (marginY * scale);
                nativeRect.setLayoutParams(params);
            }
        });
    }
}
