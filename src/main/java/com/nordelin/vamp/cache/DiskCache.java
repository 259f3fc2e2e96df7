/*
 * Keeps one process-wide DiskLruCache under the app's cache directory, preferring external storage
 * when it is mounted. open creates the cache once and then limits cleanup to one run per hour
 * using a timestamp in shared preferences; the other public methods return false or null until
 * open has succeeded. putBitmap and putStream write single-value entries keyed by buildKey,
 * contains checks for a committed entry, and getFilePath rebuilds that key's on-disk file path so
 * callers can read the file directly.
 */
package com.nordelin.vamp.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.format.DateUtils;

import com.nordelin.vamp.support.util.DiskCacheSize;
import com.nordelin.vamp.support.util.IoUtil;
import com.nordelin.vamp.support.util.Sha1Util;
import com.nordelin.vamp.request.AdError;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskCache {
    /**
     * Shared by every static method; stays null until open succeeds and is never reset here, so
     * later opens reuse the same instance.
     */
    private static DiskLruCache cache;

    /*
     * Runs a cache cleanup if none has run in the last hour.
     */
    private static void cleanupIfDue(Context context) {
        if (cache != null && context != null) {
            String key = "cleanup";
            SharedPreferences prefs = context.getSharedPreferences("apvVAMPSharedPreferences", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            if (prefs != null) {
                long lastCleanup = prefs.getLong(key, -1);
                // Runs when no time is stored (-1) or the last run was at least an hour ago; for
                // example, lastCleanup = now - 3,600,000 ms qualifies exactly.
                if (lastCleanup == -1 || (lastCleanup <= (now - DateUtils.HOUR_IN_MILLIS))) {
                    SharedPreferences.Editor edit = prefs.edit();
                    // The time is saved before cleanUp, so a cleanup that throws still waits a
                    // full hour before the next attempt.
                    edit.putLong(key, now);
                    edit.commit();
                    try {
                        cache.cleanUp();
                    } catch (IOException e) { /* DO NOTHING */ }
                }
            }
        }
    }


    private static File getCacheDirectory(Context context) {
        File directory = null;
        // External cache is used only when storage is mounted, and getExternalCacheDir may still
        // return null, which the next step covers by falling back to internal cache.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            directory = context.getExternalCacheDir();
        }

        directory =  directory == null ? context.getCacheDir() : directory;
        String directoryName = directory.getPath() + File.separator + "apvcache/vamp";
        return new File(directoryName);
    }


    /*
     * Entrypoint for opening cache. Checks shared prefs to determine if a
     * cleanup should be run.
     */
    public static boolean open(Context context) {
        boolean success = false;
        if (context != null) {
            // Only the first successful open builds the cache; a failed open leaves it null, so a
            // later call retries.
            if (cache == null) {
                File directory = getCacheDirectory(context);
                if(!directory.exists()) {
                    directory.mkdir();
                }
                long maxSize = DiskCacheSize.compute(directory);
                try {
                    // Version 1 with one value per entry, which is why the put methods write to
                    // value index 0.
                    cache = DiskLruCache.open(directory, 1, 1, maxSize);
                    success = true;
                } catch (IOException e) {
                    Logger.logError(AdError.CACHE_SERVICE_ERROR, e);
                }

            } else {
                success = true;
            }
            // Checked on every call, including when the cache already existed; it does nothing if
            // the open failed.
            cleanupIfDue(context);
        }
        return success;
    }

    /*
     * Determines whether an item is contained in cache.
     */
    public static boolean contains(final String url, final String scope) {
        boolean callSuccess = false;
        if (cache != null) {
            try {
                DiskLruCache.Snapshot snapshot = cache.get(buildKey(url, scope));
                if (snapshot != null) {
                    callSuccess = true;
                }
            } catch (Exception e) { /* DO NOTHING */ }
        }
        return callSuccess;
    }

    public static boolean putBitmap(final String url, final String scope, final Bitmap bitmap) {
        boolean isSuccessful = false;

        if (cache != null && bitmap != null) {
            DiskLruCache.Editor editor = null;
            OutputStream outStream;
            try {
                // edit returns null while another edit on the same key is in progress; nothing is
                // written then, and the method returns false.
                editor = cache.edit(buildKey(url, scope));
                if (editor != null) {
                    outStream = new BufferedOutputStream(editor.newOutputStream(0));
                    // Always stored as JPEG at quality 82, whatever the bitmap came from.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 82, outStream);
                    outStream.flush();
                    outStream.close();
                    cache.flush();
                    // The stream is closed and the cache flushed before commit; on any exception
                    // the partial entry is aborted so readers never see it.
                    editor.commit();

                    isSuccessful = true;
                }

            } catch (Exception e) {
                Logger.logDebug("Unable to put to DiskLruCache", e);
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException e1) {
                        // unable to abort
                    }
                }
            }
        }

        return isSuccessful;
    }

    public static boolean putStream(final String url, final String scope, final InputStream bodyStream) {

        boolean isSuccessful = false;

        if (cache != null) {
            DiskLruCache.Editor editor = null;
            OutputStream outStream;
            try {
                editor = cache.edit(buildKey(url, scope));
                if (editor != null) {
                    outStream = new BufferedOutputStream(editor.newOutputStream(0));
                    // Copies the whole body; bodyStream is not closed here.
                    IoUtil.copy(bodyStream, outStream);
                    outStream.flush();
                    outStream.close();
                    cache.flush();
                    editor.commit();

                    isSuccessful = true;
                }

            } catch (Exception e) {
                Logger.logDebug("Unable to put to DiskLruCache", e);
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException e1) {
                        // unable to abort
                    }
                }
            }
        }

        return isSuccessful;
    }

    /*
     * Build a key according to the scheme below:
     * [scope]-[hash of url]_[file extension of url]
     * Note: some keys won't contain a scope or file extension.
     * Extensions longer than four chars are left out.
     */
    private static String buildKey(final String url, final String scope) {
        String scopeString = "";
        if (scope != null && scope.length() > 0) {
            scopeString = scope + "-";
        }

        String extension = "";
        if(url != null && url.length() > 0) {
            int period = url.lastIndexOf(".");
            if (period != -1 && (url.length() - period) <= 5) {
                extension = "_" +  url.substring(period + 1);
            }
        }
        return scopeString + Sha1Util.sha1Hex(url) + extension;
    }

    /*
     * Utilizes keys and scope above to build the file path of an entry
     * in cache. The scope becomes a sub directory of the cache directory
     * and the file name is the hash with ".0" and the extension appended.
     */

     public static String getFilePath(final String url, final String scope) {
        if (cache == null) {
            return null;
        }
        String key = buildKey(url, scope);
        String extension = "";
        String prefix = "";
        if (key != null && key.length() > 0) {
            // The first dash ends the scope, which becomes a subdirectory name; the last
            // underscore marks the extension, and without one the name runs to the key's end.
            int separator = key.indexOf("-");
            int startIndex = 0;
            if (separator != -1) {
                prefix = key.substring(0, separator) + File.separator;
                startIndex = separator + 1;
            }

            separator = key.lastIndexOf("_");
            if (separator != -1) {
                extension = "." + key.substring(separator + 1, key.length());
            } else {
                separator = key.length();
            }
            key = key.substring(startIndex, separator);
        }

        // Example: key "video-<hash>_mp4" gives prefix "video/", key "<hash>" and the path <cache
        // dir>/video/<hash>.0.mp4.
        return cache.getDirectory() + File.separator + prefix + key + ".0" + extension;
    }

    /**
     * Same as open, but discards whether the cache opened.
     */
    public static void initialize(Context context) {
        open(context);
    }

}
