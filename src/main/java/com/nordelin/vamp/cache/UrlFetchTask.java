/*
 * Downloads a URL's body as text on a background thread and hands it to a listener on the main
 * thread. doInBackground runs fetch on the first URL only; fetch stores the text in body and
 * returns a status string. onPostExecute then calls deliverResult, which passes body, not that
 * status, to onResult. On cancellation AsyncTask skips onPostExecute, and onCancelled calls
 * onCancel instead.
 */
package com.nordelin.vamp.cache;

import android.os.AsyncTask;

import com.nordelin.vamp.request.AdError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlFetchTask extends AsyncTask<URL, Void, String> {

    public interface ResultListener {
        void onResult(String fetchedString);
        void onCancel();
    }

    private String body;
    private ResultListener listener;

    public UrlFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    protected String fetch(URL... params) {
        // The status stays "failed" unless the body is read completely. Any exception is logged as
        // a network error, and body keeps its earlier value, which is null on a first run.
        String status = "failed";
        InputStream is = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) params[0].openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            // Connect and read each give up after 5 seconds and throw, which lands in the catch
            // below.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();

            is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so each line gets a '\n' back.
                stringBuilder.append(line).append('\n');
            }
            this.body = stringBuilder.toString();

            conn.getHeaderFields();
            status = "success";
        } catch (Exception e) {
            Logger.logError(AdError.NETWORK_ERROR, e);
        } finally {
            // is stays null when opening the connection or getInputStream fails, so there is
            // nothing to close.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.logError(AdError.UNSPECIFIED, e);
                }
            }
        }
        return status;
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);
        if (this.listener != null) {
            this.listener.onResult(body);
        }
    }

    @Override
    protected String doInBackground(URL... params) {
        return fetch(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
}
