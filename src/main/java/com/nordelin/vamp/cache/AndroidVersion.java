package com.nordelin.vamp.cache;

import android.os.Build;

/**
 * The API level of the device, compared against a platform version code.
 */
public class AndroidVersion {
    public static final int ICE_CREAM_SANDWICH = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    private final int apiLevel;

    private AndroidVersion(int apiLevel) {
        this.apiLevel = apiLevel;
    }

    public static AndroidVersion currentApiLevel() {
        return new AndroidVersion(Build.VERSION.SDK_INT);
    }

    public boolean isBelow(int versionCode) {
        return apiLevel < versionCode;
    }
}
