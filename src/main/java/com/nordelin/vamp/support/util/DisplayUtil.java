/*
 * Converts pixel sizes to density-independent pixels using the display density from the given
 * Context's resources, and reports the screen's width and height in dp.
 */
package com.nordelin.vamp.support.util;

import android.content.Context;
import android.support.annotation.NonNull;

public class DisplayUtil {

    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(float px, Context context) {
        return px / getDensity(context);
    }

    public static int roundedDp(float px, Context context) {
        // Adding 0.5 before truncating rounds half up for non-negative values: 1080 px at density
        // 2.75 is about 392.7 dp, which becomes 393.
        return (int) (pxToDp(px, context) + 0.5f);
    }

    /**
     * The screen's width in dp.
     */
    public static int screenWidthDp(@NonNull Context context) {
        Preconditions.checkNotNull(context);
        return roundedDp(context.getResources().getDisplayMetrics().widthPixels, context);
    }

    public static int screenHeightDp(@NonNull Context context) {
        Preconditions.checkNotNull(context);
        return roundedDp(context.getResources().getDisplayMetrics().heightPixels, context);
    }
}
