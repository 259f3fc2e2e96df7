package com.nordelin.ads.reward;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nordelin.vamp.cache.AndroidVersion;
import com.nordelin.vamp.cache.DiskCache;
import com.nordelin.vamp.cache.Logger;
import com.nordelin.vamp.request.AdError;

/**
 * Public entry point for loading and showing reward ads for a placement.
 * Results are reported through a RewardAdListener.
 * <p/>
 * isReady() returns true once the media of the ad has been stored in the local cache of the device.
 */
public class RewardAdManager {
    /**
     * Only NONE changes behavior: it stops load, loadWithData and showReward with a network error.
     * MOBILE and WIFI are treated alike.
     */
    private enum ConnectType {
        MOBILE, WIFI, NONE
    }

    /**
     * This enumeration describes the strategies to load ads, metadata only or the whole content.
     */
    public enum PreloadType {
        /**
         * Do not load any content.
         */
        NONE,
        /**
         * Loads only the ad metadata.
         */
        METADATA,
        /**
         * Loads the ad metadata and all the ad content (media files)
         */
        ALL
    }

    private Context context;

    private String publisherId = null;
    private RewardAdListener listener;
    private RewardAdExtraListener extraListener;
    /**
     * Handle of the RewardAd in the shared AdCache, or -1 when the config was invalid at
     * construction. Every method checks for -1 before using it.
     */
    private long adHandle;

    private AdCache adCache;


    /**
     * Returns the SDK version.
     *
     * @return
     */
    public static String getVersion() {
        return "4.2.0";
    }

    /**
     * Call this method with the value <code>true</code> to show some info about the
     * behavior of the SDK on the application log.
     *
     * @param enable If true, logs all SDK behaviors.
     */
    public static void setDebugMode(boolean enable) {
        AdCache.setDebug(enable);
    }

    /**
     * This creates an RewardAdManager instance for the given publisherId.
     * <p/>
     *
     * @param context     A Context object.
     * @param publisherId A String representing your publisher ID.
     * @param listener    An RewardAdListener object.
     */
    public RewardAdManager(Context context, String publisherId, RewardAdListener listener) {
        initialize(context, publisherId, listener, null);
    }

    public RewardAdManager(Context context, String publisherId, RewardAdListener listener, String data) {
        initialize(context, publisherId, listener, data);
    }

    /**
     * Returns the type of the active network connection.
     *
     * @param context
     * @return
     */
    private ConnectType getConnectType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        // Counts as connected only when an active network reports isConnected. Any connected type
        // other than Wi-Fi counts as MOBILE.
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return ConnectType.WIFI;
            } else return ConnectType.MOBILE;
        }

        return ConnectType.NONE;
    }

    /**
     * Init attributes, validate publisherId and start loading with the given data.
     *
     * @param context     A Context object.
     * @param publisherId A String representing your publisher ID.
     * @param listener    An RewardAdListener object.
     */
    private void initialize(Context context, String publisherId, RewardAdListener listener, String data) {
        Logger.configure(AdCache.getEnvironment(), AdCache.isDebugMode());
        this.context = context;
        // Trimmed so that a whitespace-only ID fails the empty check in hasInvalidConfig.
        this.publisherId = publisherId != null ? publisherId.trim() : null;
        DiskCache.initialize(this.context);
        // AdCache is one instance per process, so managers for the same placement share one
        // RewardAd.
        this.adCache = AdCache.getInstance(this.context);
        this.listener = listener;
        if (!hasInvalidConfig()) {
            // If another manager already holds this placement, createAd returns that handle and
            // replaces the earlier listener with this one.
            this.adHandle = this.adCache.createAd(this.publisherId, this.listener);
        } else {
            this.adHandle = -1;
        }
        this.loadWithData(data);
    }

    /**
     * Notify the Listener for a init Failure with its AdError relative to an
     * occurence.
     *
     * @param error AdError.
     */
    private void notifyFailure(RewardError error) {
        if (listener != null) {
            listener.onFailed(publisherId, error);
        }
    }

    private void loadWithData(String data) {
        if (!hasInvalidConfig() && this.adHandle != -1) {
            ConnectType type = this.getConnectType(this.context);
            if (type != ConnectType.NONE) {
                this.adCache.loadAdWithData(this.adHandle, data);
            } else {
                // Error 2000 means no network at load time. showReward uses 3000 for the same
                // condition.
                this.notifyFailure(new RewardError(2000, AdError.NETWORK_ERROR));
            }
        }
    }

    /**
     * Check if publisherId is not empty and the device supports
     * ICE_CREAM_SANDWICH or newer.
     *
     * @return true if there is an error. False if everything is correct.
     */
    private boolean hasInvalidConfig() {
        // Each call sends onFailed again while the config is invalid, so every public method that
        // checks it reports the error once more.
        boolean hasInvalidConfig = true;
        if (publisherId == null || publisherId.length() <= 0) {
            notifyFailure(new RewardError(1000, AdError.PUBID_NOT_FOUND));
        } else if (AndroidVersion.currentApiLevel().isBelow(
                AndroidVersion.ICE_CREAM_SANDWICH)) {
            notifyFailure(new RewardError(1001, AdError.DEVICE_NOT_SUPPORT));
        } else {
            hasInvalidConfig = false;
        }

        return hasInvalidConfig;
    }

    /**
     * Releases the ad held for this manager.
     */
    public void destroy() {
        // Only resets the shared RewardAd. The handle stays in AdCache, and the next manager for
        // this placement gets the same one.
        if (this.adHandle != -1) {
            this.adCache.destroy(this.adHandle);
        }
    }

    /**
     * Verify if the AdManager is ready to be displayed.
     *
     * @return true if an Ad is Ready, false otherwise.
     */
    public boolean isReady() {
        // True only after the media is on disk and notifyReady has run.
        if (!hasInvalidConfig() && this.adHandle != -1) {
            return this.adCache.isReady(this.adHandle);
        }
        return false;
    }

    /**
     * Starts downloading and caching the media of the loaded ad.
     */
    public void load() {
        // Needs the metadata requested by the constructor to have arrived (onAdStockOK). Otherwise
        // RewardAd reports 2013.
        if (!hasInvalidConfig() && this.adHandle != -1) {
            ConnectType type = this.getConnectType(this.context);
            if (type != ConnectType.NONE) {
                this.adCache.load(this.adHandle);
            } else {
                this.notifyFailure(new RewardError(2000, AdError.NETWORK_ERROR));
            }
        }
    }

    public void setRewardAdExtraListener(RewardAdExtraListener extraListener) {
        this.extraListener = extraListener;
        // The listener is always stored, but it is forwarded only to a valid ad.
        if (this.adHandle != -1) {
            this.adCache.setExtraListener(this.adHandle, this.extraListener);
        }
    }

    /**
     * Show the Reward over the activity where it is called.
     *
     * @param activity Activity who will be shown.
     */
    public void showReward(Activity activity) {
        if (!hasInvalidConfig() && this.adHandle != -1) {
            ConnectType type = this.getConnectType(this.context);
            if (type != ConnectType.NONE) {
                // The network is checked before readiness, so being offline gives 3000 even when
                // the media is cached.
                if (this.adCache.isReady(this.adHandle)) {
                    this.adCache.showAd(this.adHandle, activity);
                } else {
                    this.notifyFailure(new RewardError(3001, AdError.NOT_READY_SHOW_AD));
                }
            } else {
                this.notifyFailure(new RewardError(3000, AdError.NETWORK_ERROR));
            }
        }
    }
}
