/*
 * Obtains the device advertising ID and its limit-ad-tracking flag off the main thread, then
 * reports back through AdIdListener. load() answers at once if an ID is already held; otherwise it
 * runs the task through AsyncExecutor. doInBackground queries AdvertisingIdClient, and
 * onPostExecute falls back to a random UUID with tracking limited if that query failed, then posts
 * the listener call through a Handler. AdRequestBuilder reads the resulting ID and flag.
 */
package com.nordelin.vamp.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.nordelin.vamp.cache.AsyncExecutor;
import com.nordelin.vamp.cache.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public class AdIdTask extends AsyncTask<String, Void, String> {

	public interface AdIdListener {
		void onAdIdReady(AdIdTask adIdTask);
	}
	
	private static String successTag = "success";
	private static String failedTag = "failed";
	
	private Context context;
	private AdIdListener listener;
	private Handler handler;
	
	private String advertisingId;
	private boolean limitAdTracking;

	public AdIdTask(Context context, AdIdListener listener) {
		this.context = context;
		this.listener = listener;
		// Binds to the constructing thread's Looper, so the instance must be built on a thread
		// that has one; deliverResult posts the listener call here.
		this.handler = new Handler();
	}
	
	public String getAdvertisingId() {
		return advertisingId;
	}

	protected String fetchAdvertisingId(String... params) {
		String tag = successTag;
		
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient
					.getAdvertisingIdInfo(context.getApplicationContext());
			advertisingId = adInfo.getId();		
			limitAdTracking = adInfo.isLimitAdTrackingEnabled();
		}
		catch (Exception ex) {
			Logger.logError(AdError.UNSPECIFIED, ex);
			// Only the returned tag signals failure; the ID fields are filled with fallback values
			// later, in deliverResult on the main thread.
			tag = failedTag;
		}
		
		return tag;
	}

	protected void deliverResult(String tag) {
		final AdIdTask task = this;
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Logger.logDebug("advertising id info is ready.");
				listener.onAdIdReady(task);
			}
		};
		
		// fall back to a random id without tracking when the advertising id is unavailable
		if (tag.equals(failedTag)) {
			advertisingId = UUID.randomUUID().toString();
			limitAdTracking = true;	
		}

		// Posting defers the listener to a later turn of the message loop instead of calling it
		// inside onPostExecute.
		handler.post(runnable);
	}
	
	public boolean isLimitAdTracking() {
		return limitAdTracking;
	}

	public void load() {
		// A held ID answers synchronously on the caller's thread, so repeated load() calls do not
		// re-execute a task that AsyncTask would reject a second time.
		if (advertisingId != null) {
			listener.onAdIdReady(this);
		}
		else {
			AsyncExecutor.execute(this, new String[0]);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		return fetchAdvertisingId(params);
	}

	@Override
	protected void onPostExecute(String tag) {
		deliverResult(tag);
	}

}
