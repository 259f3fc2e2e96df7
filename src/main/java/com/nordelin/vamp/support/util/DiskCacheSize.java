package com.nordelin.vamp.support.util;

import java.io.File;

public class DiskCacheSize {
    private static final long MIN_SIZE = 50L * 1024 * 1024;
    private static final long MAX_SIZE = 200L * 1024 * 1024;

    /**
     * A fiftieth of the space left on the cache's volume, kept between 50 MiB, which holds two
     * media files of the 25 MiB that a download may take, and 200 MiB.
     */
    public static long compute(File directory) {
        long size = directory.getUsableSpace() / 50;
        return Math.max(MIN_SIZE, Math.min(size, MAX_SIZE));
    }
}
