/*
 * Gates each log call on two checks: Android's Log.isLoggable for a fixed tag, and a static level
 * that configure sets from the environment and a debug flag. Levels are ordered SILENT, ERROR,
 * WARNING, DEBUG, and a message passes when the current level is at or above the message's own
 * level. Each logging method returns Log's result when it writes and -1 when the message is
 * suppressed. The level starts as SILENT, so nothing is logged until configure raises it.
 */
package com.nordelin.vamp.cache;

import android.util.Log;

import com.nordelin.vamp.request.AdError;
import com.nordelin.vamp.request.Environment;

public class Logger {

    public enum LogLevel {
        SILENT,
        ERROR,
        WARNING,
        DEBUG
    }

    private static final String TAG = "NordeLin";
    private static LogLevel level = LogLevel.SILENT;

    public static int logDebug(String msg) {
        return logDebug(msg, null);
    }

    public static int logDebug(String msg, Throwable throwable) {
        // Enum compareTo gives the ordinal difference, so only DEBUG passes here: with WARNING, 2
        // - 3 = -1 and the message is dropped.
        if (Log.isLoggable(TAG, Log.DEBUG) && level.compareTo(LogLevel.DEBUG) > -1) {
            return Log.d(TAG, msg, throwable);
        } else {
            return -1;
        }
    }

    public static int logError(String msg) {
        if (Log.isLoggable(TAG, Log.ERROR) && level.compareTo(LogLevel.ERROR) > -1) {
            return Log.e(TAG, msg);
        } else {
            return -1;
        }
    }

    public static int logError(AdError adError) {
        return logError(adError, null);
    }

    public static int logError(AdError adError, Throwable throwable) {
        if (Log.isLoggable(TAG, Log.ERROR) && level.compareTo(LogLevel.ERROR) > -1) {
            // When a throwable is given, its localized message is logged and the AdError text is
            // not.
            if (throwable != null) {
                return Log.e(TAG, throwable.getLocalizedMessage(), throwable);
            } else {
                return Log.e(TAG, adError.toString());
            }
        } else {
            return -1;
        }
    }

    public static int logWarning(String msg) {
        return logWarning(msg, null);
    }

    public static int logWarning(String msg, Throwable throwable) {
        if (Log.isLoggable(TAG, Log.WARN) && level.compareTo(LogLevel.WARNING) > -1) {
            return Log.w(TAG, msg, throwable);
        } else {
            return -1;
        }
    }

    public static void configure(Environment env, boolean debugMode) {
        // debugMode takes priority over env, and env is only dereferenced when debugMode is false.
        if (debugMode) {
            setLevel(LogLevel.DEBUG);
        } else if (env.equals(Environment.DEVELOPMENT)) {
            setLevel(LogLevel.DEBUG);
        } else if (env.equals(Environment.TEST)) {
            setLevel(LogLevel.WARNING);
        } else {
            setLevel(LogLevel.SILENT);
        }
    }

    private static void setLevel(LogLevel logLevel) {
        level = logLevel;
    }
}
