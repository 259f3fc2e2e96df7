/*
 * Argument and thread checks that throw on failure, or, through NullCheck, log a debug message and
 * return false. The public methods feed two private checks that share format. format runs the
 * message through String.format with an extra empty-string argument, which messages without format
 * specifiers ignore.
 */
package com.nordelin.vamp.support.util;

import android.os.Looper;

import com.nordelin.vamp.cache.Logger;

import java.util.IllegalFormatException;

public final class Preconditions {
    public static void checkNotNull(Object reference) {
        checkNotNull(reference, true, "Object can not be null.", "");
    }

    public static void checkNotNull(Object reference, String msg) {
        checkNotNull(reference, true, msg, "");
    }

    public static void requireMainThread(String message) {
        checkMainThread(true, message, "");
    }

    private static String format(String msg, Object... args) {
        // String.valueOf turns a null message into "null". A bad format pattern is logged, and the
        // unformatted text is returned instead.
        String newMsg = String.valueOf(msg);
        try {
            newMsg = String.format(newMsg, args);
        } catch (IllegalFormatException ife) {
            Logger.logDebug("Preconditions had a format exception: " + ife.getMessage());
        }
        return newMsg;
    }

    private static boolean checkMainThread(boolean throwException, String msg, Object... msgArgs) {
        // Looper.myLooper is null on a thread without a looper, which compares unequal and counts
        // as off the main thread.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            //Then it is the UI thread
            return true;
        }
        String formattedMsg = format(msg, msgArgs);

        if (throwException) {
            throw new IllegalStateException(formattedMsg);
        } else {
            Logger.logDebug(formattedMsg);
            return false;
        }
    }

    private static boolean checkNotNull(Object reference, boolean throwException, String msg, Object... msgArgs) {
        if (reference != null) {
            return true;
        }
        String formattedMsg = format(msg, msgArgs);

        if (throwException) {
            throw new NullPointerException(formattedMsg);
        } else {
            Logger.logDebug(formattedMsg);
            return false;
        }
    }

    public static final class NullCheck {
        /**
         * Whether isNonNull throws an exception or just logs a debug message
         * when the reference is null.
         */
        private static volatile boolean throwOnNull = false;

        /**
         * Unlike checkNotNull, this returns false and only logs a debug message while throwOnNull
         * has its initial value, false.
         */
        public static boolean isNonNull(Object reference) {
            return checkNotNull(reference, throwOnNull, "Object can not be null.", "");
        }
    }
}
