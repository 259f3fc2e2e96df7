package com.nordelin.ads.reward;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.nordelin.vamp.cache.Logger;
import com.nordelin.vamp.request.Environment;

/*!
 * Keeps one RewardAd per placement and forwards calls to it by handle.
 */
class AdCache {
    /**
     * Created on the first getInstance call. Later calls ignore their context argument.
     */
    private static AdCache instance = null;
    private static Environment environment = null;              // Default in Production.
    private static boolean debugMode = false;                   // If true, logs behaviours.


    private Context appContext;
    /**
     * Keyed by broadcast ID, which is also the handle returned to RewardAdManager.
     */
    private LongSparseArray<RewardAd> adsById;


    private AdCache(Context context) {
        // Keeps the application context so the cache does not hold on to an activity.
        this.appContext = context.getApplicationContext();
        this.adsById = new LongSparseArray<>();
    }

    /**
     * Create if doesn't exist and return the shared AdCache instance.
     *
     * @param applicationContext Application Context.
     * @return The AdCache instance.
     */
    public static AdCache getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new AdCache(applicationContext);
        }
        return instance;
    }

    /**
     * Returns the environment currently set. Returns Production as default.
     *
     * @return Environment value being used.
     */
    public static Environment getEnvironment() {
        if (environment == null) {
            environment = Environment.PRODUCTION;
        }
        return environment;
    }

    /**
     * Assign the debug mode.
     *
     * @param debugMode Boolean to set if the logger will print or not.
     */
    public static void setDebug(boolean debugMode) {
        AdCache.debugMode = debugMode;
        Logger.configure(getEnvironment(), AdCache.debugMode);
    }

    /**
     * Debug mode active or not.
     *
     * @return @true if debugMode is active.
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    public long createAd(String publisherId, RewardAdListener listener) {
        RewardAd ad;
        // Linear search by placement keeps one RewardAd per placement. The newest listener
        // replaces the previous one.
        for (int i = 0; i < this.adsById.size(); i += 1) {
            ad = this.adsById.valueAt(i);
            // A null publisherId never matches, so each call with null creates a new RewardAd.
            if (publisherId != null && publisherId.equals(ad.getPlacementId())) {
                ad.setAdListener(listener);
                return ad.getBroadcastId();
            }
        }

        ad = new RewardAd(this.appContext, publisherId);
        ad.setAdListener(listener);
        long handle = ad.getBroadcastId();
        this.adsById.put(handle, ad);
        return handle;

    }

    /**
     * The forwarding methods below silently ignore an unknown handle, and isReady returns false
     * for one.
     */
    public void showAd(long adHandle, Activity activity) {
        RewardAd ad = this.adsById.get(adHandle);
        if (ad != null) {
            ad.showAd(activity);
        }
    }

    public void setExtraListener(long adHandle, RewardAdExtraListener extraListener) {
        RewardAd ad = this.adsById.get(adHandle);
        if (ad != null) {
            ad.setExtraListener(extraListener);
        }
    }

    public void loadAdWithData(long adHandle, String data) {
        RewardAd ad = this.adsById.get(adHandle);
        if (ad != null) {
            ad.loadAd(data);
        }
    }

    public boolean isReady(long adHandle) {
        boolean isReady = false;
        RewardAd ad = this.adsById.get(adHandle);
        if (ad != null) {
            isReady = ad.isReady();
        }
        return isReady;
    }

    public void load(long adHandle) {
        RewardAd ad = this.adsById.get(adHandle);
        if (ad != null) {
            ad.load();
        }
    }

    /**
     * Resets the ad but keeps it in the map, so the same placement reuses it later.
     */
    public void destroy(long adHandle) {
        RewardAd ad = this.adsById.get(adHandle);
        if (ad != null) {
            ad.destroy();
        }
    }
}
