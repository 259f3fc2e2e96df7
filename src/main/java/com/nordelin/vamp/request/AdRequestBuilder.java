/*
 * Assembles the GET URL for an ad request. It combines the caller's IDs, the advertising ID and
 * tracking flag from an AdIdTask, carrier codes read once at construction, and display, locale,
 * network and app details read on each call. getInstance creates one shared instance from the
 * first Context and Environment it receives and returns that same instance on later calls.
 * setAdIdTask must be called before buildUrl or replaceMacros. replaceMacros fills placeholder
 * tokens in a server-supplied URL with the same ID and app values.
 */
package com.nordelin.vamp.request;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.nordelin.vamp.cache.Logger;
import com.nordelin.vamp.cache.util.ScreenUtil;
import com.nordelin.vamp.support.util.DisplayUtil;
import com.nordelin.vamp.support.util.Preconditions.NullCheck;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;

public class AdRequestBuilder {
	
	/**
	 * Network category sent as nt; toString gives the numeric id, so WIFI is appended as 2.
	 */
	public enum NetworkType {
		UNKNOWN(0),
		ETHERNET(1),
		WIFI(2),
		MOBILE(3);
		
		// maps a ConnectivityManager network type to a request network type
		private static NetworkType fromCode(int networkType) {
			NetworkType nt = UNKNOWN;

			switch (networkType) {
			// All five mobile sub-types collapse to MOBILE. A -1 from getNetworkType, meaning no
			// permission or no active network, falls through to UNKNOWN.
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				nt = MOBILE; 
				break;
			case ConnectivityManager.TYPE_WIFI:
				nt = WIFI;
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				nt = ETHERNET; 
				break;			
			default:
				nt = UNKNOWN;
				break;
			}
			
			return nt;
		}
		
		private final int id;
		
		NetworkType(int id) {
			this.id = id;
		}
		
		public int getId() {
			return id;
		}
		
		@Override
		public String toString() {
			return Integer.toString(id);
		}
	}
	
	private static AdRequestBuilder instance = null;
	
	private AdIdTask adIdTask;
	private ConnectivityManager connectivityManager;
	
	private String mobileCountryCode;
	private String mobileNetworkCode;
	private String networkName;
	private String countryIso;
	private Context context;
	private Environment environment;
	
	public static AdRequestBuilder getInstance(Context context, Environment env) {
		if (instance == null) {
			instance = new AdRequestBuilder(context, env);
		}
		
		return instance;
	}
	
	private AdRequestBuilder(Context context, Environment env) {
		// Keeping only the application Context stops the static instance from holding on to an
		// Activity passed in.
		this.context = context.getApplicationContext();
		this.environment = env;
		readNetworkInfo();
	}
	
	private void readNetworkInfo() {
		// Kept for getNetworkType, which queries it on every request; the carrier values below are
		// read once here and never refreshed.
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);   
		
		// read mcc and mnc
		String network = manager.getNetworkOperator();			
		// getNetworkOperator gives MCC and MNC as one digit string, so 310260 splits into MCC 310
		// and MNC 260. An empty result sends 999 for both.
		if (network == null || network.equals("")) {
			// could not read
			mobileCountryCode = "999";
			mobileNetworkCode = "999";
		}	
		else {
			// read
			mobileCountryCode = network.substring(0,3);
			mobileNetworkCode = network.substring(3);
		}
		
		// read cr
		network = manager.getNetworkOperatorName(); 
		// An unreadable operator name is sent in cr as Simulator.
		if (network == null || network.equals("")) {
			// could not read
			networkName = "Simulator";
		}
		else {
			// read
			networkName = network;
		}
	
		// read sci
		network = manager.getNetworkCountryIso();
		// sci falls back to 999, like the MCC and MNC, when no country code is known.
		if (network == null || network.equals("")) {
			// could not read
			countryIso = "999";
		}
		else {
			// read
			countryIso = network;
		}
	}

	private String getAppName() {
		final PackageManager pm = context.getPackageManager();
		String appName = null;
		try {
			// The label is looked up through this app's own PackageInfo; if that lookup fails, the
			// method returns null.
			appName = String.valueOf(pm.getApplicationLabel(pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo));
		}
		catch (PackageManager.NameNotFoundException nnfe) {
			Logger.logError(AdError.UNSPECIFIED, nnfe);
		}
		
		return appName;

	}

	private String getOrientation() {
		int orientation = context.getResources().getConfiguration().orientation;

		// One-letter code for the oren parameter: p, l or s, and u for undefined or any other
		// value.
		String orientationString = "u";

		// returns unknown by default
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientationString = "p";
		}
		else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientationString = "l";
		}
		else if (orientation == Configuration.ORIENTATION_SQUARE) {
			orientationString = "s";
		}

		return orientationString;
	}

	private NetworkType getNetworkType() {
		// Stays -1 without ACCESS_NETWORK_STATE or when no network is active; fromCode maps -1 to
		// UNKNOWN.
		int networkType = -1;
		int permission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);

		if (permission == PackageManager.PERMISSION_GRANTED) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();

			if (info != null) {
				networkType = info.getType();
			}
		}

		return NetworkType.fromCode(networkType);
	}

	private float getDensity() {
		return context.getResources().getDisplayMetrics().density;
	}
	
	private Locale getLocale() {
		return context.getResources().getConfiguration().locale;
	}
	
	private int getDipWidth() {
		return DisplayUtil.screenWidthDp(context);
	}

	private int getDipHeight() {
		return DisplayUtil.screenHeightDp(context);
	}

	// Display Info
	private Point getScreenSize() {
		// With no Context held, the size falls back to 0 by 0, so dsw and dsh send 0.
		return NullCheck.isNonNull(context) ? ScreenUtil.getScreenSize(context) : new Point(0,0);
	}
	
	private String generateRandomString() {
		SecureRandom random = new SecureRandom();
		
		// 130 random bits printed in base 32 give at most 26 characters from 0-9 and a-v, since
		// each digit holds 5 bits; leading zeros are dropped, so the result can be shorter.
		return new BigInteger(130, random).toString(32);
	}
	
	public AdIdTask getAdIdTask() {
		return adIdTask;
	}
	
	/**
	 * Builds the ad request URL from the given ids and device information.
	 *
	 * @return the fully qualified URL
	 */
	public URL buildUrl(String exId, String placementId) throws MalformedURLException {
	    String url = "";
	    // Any Environment other than DEVELOPMENT or TEST, including PRODUCTION and null, selects
	    // the production endpoint.
	    if(environment == Environment.DEVELOPMENT) {
	    	url = "https://dev.ads.example/endpoints2/vast.xml.php";
	    }
	    else if(environment == Environment.TEST) {
	    	url = "https://test.ads.example/dev/vast/testing-vast-wrapper.xml.php";
	    }
	    else {
	    	url = "https://ads.example/v2/vast.xml.php";
	    }
		
		StringBuffer sb = new StringBuffer();

		// placementId, the advertising id and the OS release are appended without encoding, so they
		// must already be URL-safe.
		sb.append(url).append("?s=").append(placementId)
		  .append("&ty=").append(adIdTask.getAdvertisingId())
		  .append("&dnt=").append(adIdTask.isLimitAdTracking() ? "1" : "0")
		  .append("&dt=").append("Android")
		  .append("&dv=").append(Build.VERSION.RELEASE);

		try {
			// &mdl= is appended before encode runs, so a failed encoding leaves the key with an
			// empty value; the same holds for cr, appname, appid and exid below.
			sb.append("&mdl=").append(URLEncoder.encode(Build.MODEL, "UTF-8"));
		}
		catch (UnsupportedEncodingException uee) {
			Logger.logError(AdError.UNSPECIFIED, uee);
		}
		
		// cb carries the current time in milliseconds, making each request URL unique so that no
		// cache answers it.
		sb.append("&sv=").append("4.2.0")
		  .append("&cb=").append(System.currentTimeMillis());
		
		try {
			sb.append("&cr=").append(URLEncoder.encode(networkName, "UTF-8"));
		}
		catch (UnsupportedEncodingException uee) {
			Logger.logError(AdError.UNSPECIFIED, uee);
		}
		
		// nt, dnst and dl are appended through toString: the NetworkType id, the density float
		// such as 2.0, and the Locale form such as en_US.
		sb.append("&mcc=").append(mobileCountryCode)
		  .append("&mnc=").append(mobileNetworkCode)
		  .append("&sci=").append(countryIso)
		  .append("&oren=").append(getOrientation())
		  .append("&nt=").append(getNetworkType())
		  .append("&dnst=").append(getDensity())
		  .append("&dsw=").append(getScreenSize().x)
		  .append("&dsh=").append(getScreenSize().y)
		  .append("&dl=").append(getLocale())
		  .append("&dipw=").append(getDipWidth())
		  .append("&diph=").append(getDipHeight());
		
		try {
			sb.append("&appname=").append(URLEncoder.encode(getAppName(), "UTF-8"));
		}
		catch (UnsupportedEncodingException uee) {
			Logger.logError(AdError.UNSPECIFIED, uee);
		}	
		
		try {
			sb.append("&appid=").append(URLEncoder.encode(context.getPackageName(), "UTF-8"));
		}
		catch (UnsupportedEncodingException uee) {
			Logger.logError(AdError.UNSPECIFIED, uee);
		}
		
		// exid is optional and is left out of the URL entirely when null.
		if(exId != null) {
			try {
				sb.append("&exid=").append(URLEncoder.encode(exId, "UTF-8"));
			}
			catch (UnsupportedEncodingException uee) {
				Logger.logError(AdError.UNSPECIFIED, uee);
			}
		}
		
		return new URL(sb.toString());
	}
	
	public URL replaceMacros(URL url) throws MalformedURLException {
		String replaced = url.toString();
		
		// Each replace swaps every occurrence of its token. The empty-string prefix turns a null
		// ID or app name into the text null, since String.replace would throw on a null
		// replacement.
		replaced = replaced.replace("[user_id]", "" + adIdTask.getAdvertisingId());
		replaced = replaced.replace("[app_name]", "" + getAppName());
		replaced = replaced.replace("[app_id]", "" + context.getPackageName());
		replaced = replaced.replace("[CACHEBUSTING]", "" + System.currentTimeMillis());
		// Time and random values are computed for each replace call, so [RANDOM] and ${RANDOM}
		// receive different strings, and the two CACHEBUSTING forms can differ by a millisecond.
		replaced = replaced.replace("[RANDOM]", "" + generateRandomString());
		
		replaced = replaced.replace("${user_id}", "" + adIdTask.getAdvertisingId());
		replaced = replaced.replace("${app_name}", "" + getAppName());
		replaced = replaced.replace("${app_id}", "" + context.getPackageName());
		replaced = replaced.replace("${CACHEBUSTING}", "" + System.currentTimeMillis());
		replaced = replaced.replace("${RANDOM}", "" + generateRandomString());
		
		return new URL(replaced);
	}

	public void setAdIdTask(AdIdTask adIdTask) {
		this.adIdTask = adIdTask;
	}
}
