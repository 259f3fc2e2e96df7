/*
 * Downloads one media URL on an AsyncTask worker thread and writes the response body into
 * DiskCache under the task's scope. download checks the status code, the body and the declared
 * length, recording any failure reason in error. onPostExecute or onCancelled then passes the
 * outcome to the listener on the main thread through deliverResult, which reads that same error
 * field.
 */
package com.nordelin.vamp.video;

import android.os.AsyncTask;

import com.nordelin.vamp.cache.DiskCache;
import com.nordelin.vamp.cache.Logger;
import com.nordelin.vamp.request.AdError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 *  This class makes a HTTP GET request to download a media file and stores it in the disk cache.
 */
public class DownloadTask extends AsyncTask<String, Void, Boolean> {
    private final String cacheScope;
    private final DownloadListener listener;
    /**
     * Set by download on the worker thread and read later by deliverResult; stays null after a
     * successful download.
     */
    private AdError error;

    public DownloadTask(final String cacheScope, final DownloadListener listener) {
        this.cacheScope = cacheScope;
        this.listener = listener;
    }

    /**
     * 200 and 304 succeed and return null; 403 maps to FILE_NOT_FOUND, and every other code, such
     * as 404 or 500, maps to SERVER_ERROR.
     */
    private AdError errorForCode(final int code) {
        if (code != HttpURLConnection.HTTP_OK &&
                code != HttpURLConnection.HTTP_NOT_MODIFIED) {
            if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                return AdError.FILE_NOT_FOUND;
            } else {
                return AdError.SERVER_ERROR;
            }
        }
        return null;
    }

    /**
     * AsyncTask download task
     *
     * @param params the first param is the media source url
     * @return true if the download is successful; false otherwise
     */
    protected Boolean download(final String... params) {

        // 25 MiB: 25 * 1024 * 1024 = 26,214,400 bytes.
        final long maxDownloadSize = 26214400;

        boolean result = false;
        // Only params[0] is read; a null or empty url fails with UNSPECIFIED without any request.
        if (params != null && params[0] != null && params[0].length() > 0) {
            final String videoUrl = params[0];
            InputStream inputStream = null;
            try {
                final URL url = new URL(videoUrl);
                final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // The connection must open within 5 s, while each read may wait up to 300 s to
                // allow for large media.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(300000);
                urlConnection.connect();

                final int responseCode = urlConnection.getResponseCode();
                error = errorForCode(responseCode);
                if (error != null) {
                    Logger.logError("Failed response code:" + responseCode);
                } else if (urlConnection.getContent() == null) {
                    Logger.logError("Obtained null response from video url: " + videoUrl);
                    error = AdError.FILE_NOT_FOUND;
                } else if (urlConnection.getContentLength() > maxDownloadSize) {
                    Logger.logError("Video exceeded max download size");
                    error = AdError.EXCEED_FILE_SIZE;
                    // getContent opened the body, so the connection is released here.
                    urlConnection.disconnect();
                } else {
                    inputStream = urlConnection.getInputStream();
                    // The entry is keyed by the video URL, under cacheScope.
                    if (DiskCache.putStream(videoUrl, cacheScope, inputStream)) {
                        result = true;
                    } else {
                        // A false from putStream covers both an unopened cache and a failed write.
                        error = AdError.CACHE_SERVICE_ERROR;
                    }
                }
            } catch (SocketTimeoutException ste) {
                // Timeouts are caught before the general handler so they keep their own error; any
                // other failure, including a malformed URL, becomes NETWORK_ERROR.
                Logger.logError(AdError.HTTP_REQUEST_TIMEOUT, ste);
                error = AdError.HTTP_REQUEST_TIMEOUT;
            } catch (Exception e) {
                Logger.logDebug("Failed to download media: " + e.getMessage());
                error = AdError.NETWORK_ERROR;
            } finally {
                try {
                    // The body stream is closed here on every path, since DiskCache.putStream does
                    // not close it.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Logger.logError(AdError.UNSPECIFIED, e);
                }
            }
        } else {
            error = AdError.UNSPECIFIED;
        }
        return result;
    }

    /**
     * Delivers result to the DownloadListener
     *
     * @param result true if the download is successful; false otherwise
     */
    protected void deliverResult(final Boolean result) {
        if (listener != null) {
            // Unboxed directly; download always returns a non-null value, and onCancelled passes
            // false.
            if (result.booleanValue()) {
                listener.onComplete();
            } else {
                Logger.logError(error);
                listener.onError(error);
            }
        }
    }

    @Override
    protected Boolean doInBackground(final String... params) {
        return download(params);
    }

    @Override
    protected void onCancelled() {
        // Cancellation reports UNSPECIFIED whatever error download had recorded.
        this.error = AdError.UNSPECIFIED;
        deliverResult(false);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        deliverResult(result);
    }

    public interface DownloadListener {
        void onComplete();
        void onError(AdError error);
    }

}
