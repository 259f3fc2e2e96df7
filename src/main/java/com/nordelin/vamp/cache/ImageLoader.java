/*
 * Downloads one image on AsyncTask's background thread and hands the decoded Bitmap to the UI
 * thread, where the view and the callback are touched. doInBackground returns null for every
 * failure: a status other than 200, any exception, or a stream BitmapFactory can't decode.
 * onPostExecute turns that null into onComplete(false) and leaves the view's current image in
 * place.
 */
package com.nordelin.vamp.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nordelin.vamp.request.AdError;
import com.nordelin.vamp.support.util.IoUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the image at params[0], sets it on the view and reports whether that worked.
 */
public class ImageLoader extends AsyncTask<String, Void, Bitmap> {

    public interface Callback {
        void onComplete(boolean success);
    }

    private final ImageView imageView;
    private final Callback callback;

    /**
     * The context is not kept; the view belongs to it. A null callback is allowed.
     */
    public ImageLoader(Context context, ImageView imageView, Callback callback) {
        this.imageView = imageView;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        InputStream is = null;
        try {
            // Only params[0] is read; executing with no URL throws ArrayIndexOutOfBoundsException
            // here, which the catch below logs as a network error.
            HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status other than 200 ends the task before the body is opened, so is is still
            // null when the finally block runs.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.logError("Failed response code:" + conn.getResponseCode());
                return null;
            }
            is = conn.getInputStream();
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Logger.logError(AdError.NETWORK_ERROR, e);
            return null;
        } finally {
            // Runs on every path; closeQuietly is given null whenever the stream was never opened.
            IoUtil.closeQuietly(is);
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (callback != null) {
            callback.onComplete(bitmap != null);
        }
    }
}
