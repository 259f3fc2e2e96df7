/*
 * Runs one GET request on a background thread and reports the outcome to a Callback on the main
 * thread: onSuccess with headers and body, onError with an AdError, or onCancel. doInBackground
 * records error, headers and body in fields and returns a success flag. onPostExecute passes that
 * flag to handleResult, which reads the fields. Status codes are mapped before the body is read,
 * and timeouts and I/O failures become HTTP_REQUEST_TIMEOUT or NETWORK_ERROR.
 */
package com.nordelin.vamp.request;

import android.os.AsyncTask;

import com.nordelin.vamp.cache.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Performs a GET request in the background and delivers the response body and headers.
 */
public class XmlFetchTask extends AsyncTask<URL, String, Boolean> {
	
	public interface Callback {
		void onSuccess(Map<String, List<String>> headers, String body);
		
		void onError(AdError errorCode);
		
		void onCancel();
	}
	
	private Callback listener;
	private AdError error;
	
	private Map<String, List<String>> headers;
	private String body;
	
	public XmlFetchTask(Callback listener) {
		this.listener = listener;
	}
	
	private AdError toErrorCode(int responseCode) {
		AdError errorCode = null;
		
		// 200 and 304 count as success and yield null. 403 maps to PUBID_NOT_FOUND, 204 to
		// NO_ADSTOCK, and any other code, such as 404 or 500, to SERVER_ERROR.
		if (responseCode == 200 || responseCode == 304) {
			return errorCode;
		}
		
		if (responseCode == 403) { 
			errorCode = AdError.PUBID_NOT_FOUND;
		}
		else if(responseCode == 204) { 
			errorCode = AdError.NO_ADSTOCK;
		}
		else { 
			errorCode = AdError.SERVER_ERROR;
		}
		
		return errorCode;
	}
	
	@Override
	protected Boolean doInBackground(URL... params) {
		Boolean successful = false;
		InputStream is = null;
		
		try {
			// Only the first URL is used; any further arguments are ignored.
			URL url = params[0];
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setUseCaches(false);
			con.setRequestMethod("GET");
			// Connecting and each read may wait 5 seconds before SocketTimeoutException is raised.
			con.setConnectTimeout(5 * 1000);
			con.setReadTimeout(5 * 1000);
			con.connect();
			
			int responseCode = con.getResponseCode();
			error = toErrorCode(responseCode);
			if (error != null) {
				Logger.logError("Failed response code:" + responseCode);
				return false;
			}

			is = con.getInputStream();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			StringBuilder builder = new StringBuilder();
			// readLine strips line breaks, so each line gets a '\n' back. The body is decoded with
			// the platform default charset.
			while ((line = reader.readLine()) != null) {
				builder.append(line).append('\n');
			}
			
			body = builder.toString();
			headers = con.getHeaderFields();
			successful = true;
		}
		catch (SocketTimeoutException ste) {
			Logger.logError(AdError.HTTP_REQUEST_TIMEOUT, ste);
			error = AdError.HTTP_REQUEST_TIMEOUT;
		}
		catch (InterruptedIOException iie) {
			// An interrupt caused by cancel ends quietly, because AsyncTask then calls onCancelled
			// instead of onPostExecute.
			if (isCancelled()) {
				// nothing to do
				return false;
			}
			
			Logger.logError(AdError.NETWORK_ERROR, iie);
			error = AdError.NETWORK_ERROR;
		}
		catch (Exception exception) {
			Logger.logError(AdError.NETWORK_ERROR, exception);
			error = AdError.NETWORK_ERROR;
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException ioe) {
					Logger.logError(AdError.UNSPECIFIED, ioe);
				}
			}
		}
		
		return successful;
	}
	
	protected void handleResult(Boolean successful) {
		super.onPostExecute(successful);
		
		if (listener == null) {
			return;
		}
		
		// successful
		if (successful) {
			// A success flag with missing headers or body is still reported as SERVER_ERROR.
			if (headers == null || body == null) {
				listener.onError(AdError.SERVER_ERROR);
			}
			else {
				listener.onSuccess(headers, body);				
			}
		}
		// failure
		else {
			// error holds whatever doInBackground recorded for the failed attempt.
			listener.onError(error);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean successful) {
		handleResult(successful);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (listener != null) {
			listener.onCancel();
		}
	}
}
