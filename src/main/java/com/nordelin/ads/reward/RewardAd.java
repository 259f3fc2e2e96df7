package com.nordelin.ads.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;

import com.nordelin.vamp.cache.AsyncExecutor;
import com.nordelin.vamp.cache.DiskCache;
import com.nordelin.vamp.cache.Logger;
import com.nordelin.vamp.cache.util.ScreenUtil;
import com.nordelin.vamp.request.AdError;
import com.nordelin.vamp.request.AdIdTask;
import com.nordelin.vamp.request.AdRequestBuilder;
import com.nordelin.vamp.request.AdSize;
import com.nordelin.vamp.video.DownloadTask;
import com.nordelin.vamp.video.MediaFile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Each instance of RewardAd represents a single ad. This class handles ad loading and event notification.
 * Instances are created and held by AdCache.
 */
class RewardAd implements VastParser.Callback {
    // Valid video mime types
    private static final List<String> videoMimeTypes = Arrays.asList("video/mp4", "video/3gpp");

    private Context context;
    private String placementId;
    /**
     * Stored per placement in SharedPreferences, so the ID, and with it the AdCache handle, stays
     * the same across instances and restarts.
     */
    private Long broadcastId;
    /**
     * Created on the thread that builds this RewardAd, which must have a Looper. All listener
     * callbacks are posted to it.
     */
    private Handler handler;

    private RewardAdListener adListener;
    private RewardAdExtraListener extraListener;
    private AdBroadcastReceiver receiver;

    /**
     * adReady means the media is cached and onReady was sent. adStockReady means metadata arrived.
     * adLoading blocks overlapping startLoad calls.
     */
    private boolean adReady;
    private boolean adStockReady;
    private boolean adLoading;
    private AdPayload adResponseData;

    private RewardAdManager.PreloadType preloadType;


    /**
     * Kept so the retry after the advertising ID arrives uses the same zone.
     */
    private String requestZone;
    private VastParser adRequest;
    private AdRequestBuilder adRequester;
    private AdIdTask advertisingIdRequest;

    // Current screen properties used to pick the best media file
    private double aspectRatio;
    private int screenArea;

    /**
     * Constructor. This will initialize a RewardAd object.
     *
     * @param context
     * @param publisherId
     */
    public RewardAd(Context context, String publisherId) {
        this.initialize(context, publisherId);
    }

    /**
     * Returns a weighted score indicating the similarity of a selected video's aspect ratio and area, levied
     * against the aspect ratio and area of the current screen. When the selected video has the same aspect ratio
     * and exactly fills the screen, the score is zero; otherwise the score is positive.
     *
     * @param width  Width of the selected video.
     * @param height Height of the selected video.
     * @return Score indicating video fitness (lower is better).
     */
    private double scoreSize(int width, int height) {
        double areaPenalty = 70.0;
        double ratioPenalty = 30.0;

        double targetRatio = aspectRatio;
        double targetArea = screenArea;

        double videoRatio = (double) width / (double) height;
        double normalizedRatio = videoRatio / targetRatio;
        double normalizedArea = (double) (width * height) / targetArea;

        // Lower is better, and oversize videos cost far more because of the squared area. On a
        // 640x360 dp screen: 640x360 scores 0, 320x180 about 6.1, 1280x720 about 1553, and 480x360
        // about 20.
        return Math.abs(Math.log(normalizedRatio)) * ratioPenalty + Math.abs(Math.log(normalizedArea)) * Math.pow(normalizedArea, 2) * areaPenalty;
    }

    /**
     * Selects the best MediaFile from the specified and returns it.
     * Falls back to the first media file of the current ad if none is valid.
     *
     * @param mediaFiles List of MediaFile objects.
     * @return The best MediaFile, otherwise null if there are no choices.
     */
    private MediaFile selectBestCreative(List<MediaFile> mediaFiles) {
        MediaFile result = null;
        double resultScore = Double.POSITIVE_INFINITY;

        // Only mp4 or 3gpp files with positive dimensions are scored. The lowest score wins, and
        // on a tie the earlier file is kept.
        for (MediaFile item : mediaFiles) {
            String format = item.getFormat();
            String url = item.getUrl().toString();
            if (videoMimeTypes.contains(format) && url != null) {
                int width = item.getWidth();
                int height = item.getHeight();
                if (width > 0 && height > 0) {
                    double score = this.scoreSize(width, height);
                    if (score < resultScore) {
                        resultScore = score;
                        result = item;
                    }
                }
            }
        }
        // The fallback takes the first media file of the stored ad regardless of format or size.
        // During onAdLoaded, adResponseData already holds the new ad.
        if (result == null && adResponseData != null && adResponseData.getAdData() != null && adResponseData.getAdData().getMediaFiles() != null && !adResponseData.getAdData().getMediaFiles().isEmpty()) {
            result = adResponseData.getAdData().getMediaFiles().get(0);
        }
        return result;
    }

    /**
     * Registers a fresh broadcast receiver for the events of this ad.
     */
    private void startReceiver(Context context) {
        // The old receiver is released first so one ad never has two receivers handling each
        // event.
        this.releaseReceiver();
        this.receiver = new AdBroadcastReceiver(this, this.broadcastId);
        this.receiver.register(context);
    }

    /**
     * Method with logic of initialize. Sanitize and initialize all necessary attributes.
     *
     * @param context Application Context.
     * @param placeId Placement ID.
     */
    private void initialize(Context context, String placeId) {
        this.context = context;
        this.adRequester = AdRequestBuilder.getInstance(this.context, AdCache.getEnvironment());
        this.placementId = placeId;
        this.adReady = false;
        this.adStockReady = false;
        this.adLoading = false;
        // Always ALL in this class, so both cache paths in cacheMedia end in notifyReady.
        this.preloadType = RewardAdManager.PreloadType.ALL;

        this.handler = new Handler();

        // Must come after placementId is set, because the preference key includes it.
        this.broadcastId = this.getOrCreateBroadcastId(this.placementId);

        // Measured once here and used by scoreSize for every later ad.
        this.computeScreenMetrics();

        DiskCache.initialize(this.context);

        // Start a bcast receiver to notify events from the Reward.
        this.startReceiver(this.context);
    }

    /**
     * Notifies the listener of a failure, optionally followed by a close, and releases the receiver.
     */
    private void notifyFailure(final RewardError error, final boolean closeAd) {
        // The listener calls and the adLoading reset run later on the handler. The receiver is
        // released at once, so playback events are dropped until showAd registers a new one.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onFailed(placementId, error);

                    // onClose follows onFailed only for failures broadcast during playback,
                    // through fail(). Load errors send onFailed alone.
                    if (closeAd) {
                        adListener.onClose(placementId, false);
                    }
                }
                adLoading = false;
            }
        });
        this.releaseReceiver();
    }

    /**
     * Starts the process to download and cache all file needed for the current Ad Response.
     *
     * @param ad
     */
    private void cacheMedia(final VastAd ad) {

        // Open Cache.
        if (!DiskCache.open(this.context)) {
            // 2012 when the disk cache cannot be opened. The same number is used when the media is
            // still missing after a download.
            this.notifyFailure(new RewardError(2012, AdError.CACHE_SERVICE_ERROR), false);
        } else if (this.restoreFromCache(ad)) {
            // All media data has been cached without any special task.
            if (this.preloadType == RewardAdManager.PreloadType.ALL) {
                this.notifyReady();
                this.adLoading = false;
            }
        } else {
            DownloadTask.DownloadListener listener = new DownloadTask.DownloadListener() {

                @Override
                public void onComplete() {
                    Logger.logDebug("Finished download: " + ad.getMediaUrl());

                    // The cache is checked again after the download. A miss here is reported as
                    // 2012.
                    if (restoreFromCache(ad)) {
                        if (preloadType == RewardAdManager.PreloadType.ALL) {
                            notifyReady();
                        }
                    } else {
                        notifyFailure(new RewardError(2012, AdError.CACHE_SERVICE_ERROR), false);
                    }
                    adLoading = false;
                }


                @Override
                public void onError(AdError err) {
                    Logger.logDebug("Failed download: " + ad.getMediaUrl());
                    // Download errors map to 2006–2011. Any other error keeps 9999 but reports its
                    // original AdError.
                    int errNumber = 9999;
                    if (err == AdError.HTTP_REQUEST_TIMEOUT) {
                        errNumber = 2006;
                    } else if (err == AdError.FILE_NOT_FOUND) {
                        errNumber = 2007;
                    } else if (err == AdError.EXCEED_FILE_SIZE) {
                        errNumber = 2008;
                    } else if (err == AdError.CACHE_SERVICE_ERROR) {
                        errNumber = 2009;
                    } else if (err == AdError.SERVER_ERROR) {
                        errNumber = 2010;
                    } else if (err == AdError.NETWORK_ERROR) {
                        errNumber = 2011;
                    }

                    notifyFailure(new RewardError(errNumber, err), false);
                    adLoading = false;
                }
            };
            DownloadTask task = new DownloadTask(ad.getCacheScope(), listener);

            // Is necessary to download all media files.
            try {
                Logger.logDebug("Start download: " + ad.getMediaUrl());
                // setPreviewUrl stored the chosen media URL. That is the only
                // file downloaded.
                AsyncExecutor.execute(task, new String[]{ad.getMediaUrl()});
            } catch (Exception e) {
                Logger.logError(AdError.UNSPECIFIED, e);
                this.notifyFailure(new RewardError(9999, AdError.UNSPECIFIED), false);
            }
        }
    }

    /**
     * A method that restores or creates the broadcast identifier for this ad.
     *
     * @param placementId Placement ID for the current ad.
     * @return identifier for the ad instance.
     */
    private Long getOrCreateBroadcastId(String placementId) {
        // Changing the file name or key prefix gives every placement a new ID on the next run.
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("apvVAMPSharedPreferences", Context.MODE_PRIVATE);
        String key = "com.nordelin.ads.AdManagerBroadcastIdentifier_" + placementId;

        Long adId = sharedPreferences.getLong(key, -1);

        // -1 marks a missing value. Only positive IDs are stored, and RewardAdManager and the
        // receiver also use -1 to mean none.
        if (adId == -1) {      // Not stored yet... generate a positive id
            Random generator = new Random();

            do {
                // nextLong can return zero or a negative value, so the loop repeats until the
                // value is positive.
                adId = generator.nextLong();
            }
            while (adId <= 0);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(key, adId);
            editor.apply();
        }

        return adId;
    }

    /**
     * A request for the deliver of the ad to show from servers.
     * The advertising id is fetched first if it is not known yet.
     *
     * @param zoneId The zone id for the Reward
     * @param xml    Ad XML to parse instead of requesting the server.
     */
    private void requestAd(final String zoneId, final String xml) {

        // Check Ad response requirements.
        this.requestZone = zoneId;
        // Order matters. An ad that is already ready stops here. A running ID fetch or ad request
        // is left to finish with adLoading still set. The advertising ID is fetched before the
        // first request.
        if (this.isReady()) {
            Logger.logDebug("ad is already loaded");
            this.adLoading = false;
        } else if (this.advertisingIdRequest != null) {
            Logger.logDebug(this.toString() + ": AdvertisingIdInfo request is running...");
        } else if (this.adRequester.getAdIdTask() == null) {
            this.advertisingIdRequest = new AdIdTask(this.context, new AdIdTask.AdIdListener() {

                @Override
                public void onAdIdReady(AdIdTask task) {
                    advertisingIdRequest = null;
                    adRequester.setAdIdTask(task);
                    // Retries with the saved zone and the same XML, going straight to requestAd
                    // because adLoading is still true.
                    requestAd(requestZone, xml);
                }
            });
            advertisingIdRequest.load();
        } else if (this.adRequest != null) {
            Logger.logDebug(this.toString() + ": Ad request is running...");
        } else {// Create VastParser object.
            VastParser adRequest;
            try {
                this.adRequest = adRequest = new VastParser(this);
                // Non-empty XML is parsed locally, and no server request is made.
                if (xml != null && xml.length() > 0) {
                    adRequest.loadXml(xml);
                } else {

                    URL requestUrl = this.adRequester.buildUrl(this.requestZone, this.placementId);
                    adRequest.loadUrl(requestUrl);
                    Logger.logDebug(toString() + ": start ad requesting: " + requestUrl.toString());
                }
            } catch (MalformedURLException err) {
                Logger.logError(AdError.UNSPECIFIED, err);
                this.adRequest = null;
                this.notifyFailure(new RewardError(9999, AdError.UNSPECIFIED), false);
            }
        }
    }

    /**
     * Method to restore cached media files for the current AdResponse and that they are
     * available to use.
     *
     * @param ad Ad Response with all the necessary data to get the device's cache paths.
     * @return true if the Ad Response is restored from the local file cache, false otherwise.
     */
    private boolean restoreFromCache(VastAd ad) {
        boolean isCache = false;
        String mediaUrl = ad.getMediaUrl();
        // Media is keyed by the remote URL plus the cache scope, which onAdLoaded sets to the
        // placement ID.
        if (DiskCache.contains(mediaUrl, ad.getCacheScope())) {
            isCache = true;
            ad.setCachedMediaPath(DiskCache.getFilePath(mediaUrl, ad.getCacheScope()));
        }

        return isCache;
    }

    /**
     * Set the URL of the best MediaFile from the media files of the ad.
     *
     * @param ad Representation of the server Ad Response.
     */
    private void setPreviewUrl(VastAd ad) {
        MediaFile video = this.selectBestCreative(ad.getMediaFiles());
        ad.setMediaUrl(video.getUrl().toString());
    }

    /**
     * Notify the ads stock is ready.
     */
    private void notifyAdStockOk() {
        Logger.logDebug("Ad stock ok.");
        // Set before posting, so load() can succeed right after this returns, even before
        // onAdStockOK is delivered.
        adStockReady = true;
        handler.post(new Runnable() {
            public void run() {
                if (adListener != null) {
                    adListener.onAdStockOK(placementId);
                }
            }
        });
    }

    /**
     * Notify that the reward is ready to be shown
     */
    private void notifyReady() {
        Logger.logDebug("Ad is ready.");
        // Set before posting, so isReady and showReward see true before onReady is delivered.
        this.adReady = true;
        this.handler.post(new Runnable() {
            public void run() {
                if (adListener != null) {
                    adListener.onReady(placementId);
                }
            }
        });
    }

    /**
     * Reset and cancels any running async request.
     */
    private void reset() {
        // Clears readiness and the payload, so a new request is needed before load or show.
        // adStockReady is left as it was.
        this.adReady = false;
        this.adResponseData = null;

        if (this.adRequest != null) {
            this.adRequest.cancel();
            this.adRequest = null;
        }
    }

    /**
     * Compute and cache the screen metrics used to pick the best media file.
     */
    private void computeScreenMetrics() {
        Point screenSize = ScreenUtil.getScreenSize(this.context);
        int width = screenSize.x;
        int height = screenSize.y;

        // Swaps so that width is the long side, which keeps the ratio landscape in either
        // orientation.
        if (height > width) {
            int aux = height;
            height = width;
            width = aux;
        }

        float density = this.context.getResources().getDisplayMetrics().density;
        // Converts pixels to dp, rounding up. For example, 1920x1080 px at density 3.0 gives
        // 640x360 dp, a ratio of 1.78 and an area of 230400.
        width = (int) Math.ceil(width / density);
        height = (int) Math.ceil(height / density);

        this.aspectRatio = (double) width / (double) height;
        this.screenArea = width * height;
    }

    /**
     * Unregister AdBroadcastReceiver if exists and was initialized.
     */
    private void releaseReceiver() {
        if (this.receiver != null) {
            this.receiver.unregister();
            this.receiver = null;
        }
    }

    /**
     * PlacementId getter.
     */
    public String getPlacementId() {
        return this.placementId;
    }

    // region VastParser.Callback

    /**
     * Replaces the macros of a wrapper URL.
     *
     * @param url
     * @return the resolved URL, or null if it is malformed.
     */
    @Override
    public URL resolveWrapperUrl(URL url) {
        URL wrapperUrl = null;
        try {
            // A malformed result is logged, and null is returned to the parser.
            wrapperUrl = this.adRequester.replaceMacros(url);
        } catch (MalformedURLException e) {
            Logger.logError(AdError.UNSPECIFIED, e);
        }
        return wrapperUrl;
    }

    /**
     * Shows the Reward by starting RewardAdActivity over the host Activity.
     *
     * @param activity. The activity who will be shown.
     */
    public void showAd(Activity activity) {
        // Registers a new receiver for playback events, since a failure or close may have released
        // the previous one.
        this.startReceiver(activity);

        Intent videoPlayer = new Intent(activity, RewardAdActivity.class);
        videoPlayer.setAction(Intent.ACTION_VIEW);
        // The payload is serialized into the intent. After reset or destroy, adResponseData is
        // null.
        videoPlayer.putExtra("AD_CONFIGURATION", this.adResponseData);
        // Only broadcasts that carry this ID are handled by the receiver of this ad.
        videoPlayer.putExtra(AdBroadcastReceiver.EXTRA_SOURCE_AD_ID, this.broadcastId);

        videoPlayer.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        activity.startActivity(videoPlayer);
    }

    public void setExtraListener(RewardAdExtraListener listener) {
        this.extraListener = listener;
    }

    /**
     * Sets the RewardAdListener interface.
     *
     * @param adListener
     */
    public void setAdListener(RewardAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Notifies the failure followed by a close and unregisters the AdBroadcastReceiver.
     */
    public void fail(RewardError error) {
        this.notifyFailure(error, true);
    }

    /**
     * Create and procces a given AdError to notify thruw the AdListener.
     *
     * @param error An AdError occurred from the ad response.
     */
    @Override
    public void onLoadError(AdError error) {
        // Cleared first so a later load can start a new request.
        adRequest = null;
        // NO_AD becomes NO_ADSTOCK (2004) and NETWORK_ERROR becomes SERVER_ERROR (2005). The
        // remapped AdError is the one reported.
        if (error == AdError.NO_AD) {
            error = AdError.NO_ADSTOCK;
        } else if (error == AdError.NETWORK_ERROR) {
            error = AdError.SERVER_ERROR;
        }

        int errorNumber = 9999;
        if (error == AdError.HTTP_REQUEST_TIMEOUT) {
            errorNumber = 2001;
        } else if (error == AdError.PUBID_NOT_FOUND) {
            errorNumber = 2002;
        } else if (error == AdError.NOT_REWARD_TYPE) {
            errorNumber = 2003;
        } else if (error == AdError.NO_ADSTOCK) {
            errorNumber = 2004;
        } else if (error == AdError.SERVER_ERROR) {
            errorNumber = 2005;
        }

        this.notifyFailure(new RewardError(errorNumber, error), false);
    }

    /**
     * Called when an Add Response was successfully loaded.
     *
     * @param response
     * @param ad
     */
    @Override
    public void onAdLoaded(AdSize response, VastAd ad) {
        Logger.logDebug(this.toString() + ": Ad request is running...");

        // Drops the previous payload and readiness before the new ad is stored.
        this.reset();

        this.adRequest = null;

        // Using the placement ID as the cache scope keeps disk-cache entries apart per placement.
        ad.setCacheScope(this.placementId);
        this.adResponseData = new AdPayload(ad, response);

        this.setPreviewUrl(this.adResponseData.getAdData());
        // Only points the ad at media that is already cached. adReady is set by load(), not here.
        this.restoreFromCache(this.adResponseData.getAdData());
        this.notifyAdStockOk();
        this.adLoading = false;
    }
    // endregion

    // region Internal Bcast messaging

    /**
     * Requests the ad, using the given XML if it is not empty.
     */
    public void loadAd(String xml) {
        this.startLoad(null, xml);
    }

    public void startLoad(String zoneId, String xml) {
        // Calls are ignored while a request or download is running. The success, failure and
        // already-ready paths all clear adLoading.
        if (this.adLoading) {
            Logger.logDebug("ad is loading...");
        } else {
            this.adLoading = true;
            this.requestAd(zoneId, xml);
        }
    }

    /**
     * Notify closing activity to observer client and reset main variables.
     */
    public void notifyClosed(final boolean canceled) {
        // onClose is posted, but the receiver is released and the state reset at once, so isReady
        // is already false when the callback runs.
        this.handler.post(new Runnable() {
            public void run() {
                if (RewardAd.this.adListener != null) {
                    RewardAd.this.adListener.onClose(RewardAd.this.placementId, canceled);
                }
            }
        });

        // AdBroadcastReceiver is no longer needed and can be released.
        this.releaseReceiver();
        // Reset State and cancel a running request.
        this.reset();
    }


    /**
     * BroadcastId Getter.
     */
    public long getBroadcastId() {
        return this.broadcastId;
    }

    /**
     * Verify if a ad is ready to be displayed.
     *
     * @return true if an Ad is Ready, false otherwise.
     */
    public boolean isReady() {
        return this.adReady;
    }

    public void notifyPlay() {
        this.handler.post(new Runnable() {
            public void run() {
                if (RewardAd.this.adListener != null) {
                    RewardAd.this.adListener.onPlay(RewardAd.this.placementId);
                }
            }
        });
    }

    public void notifyCompleted() {
        this.handler.post(new Runnable() {
            public void run() {
                if (RewardAd.this.adListener != null) {
                    RewardAd.this.adListener.onCompleted(RewardAd.this.placementId);
                }
            }
        });
    }

    public void notifyClick() {
        this.handler.post(new Runnable() {
            public void run() {
                if (RewardAd.this.extraListener != null) {
                    RewardAd.this.extraListener.onClick(RewardAd.this.placementId);
                }
            }
        });
    }

    public void notifyReplay() {
        this.handler.post(new Runnable() {
            public void run() {
                if (RewardAd.this.extraListener != null) {
                    RewardAd.this.extraListener.onReplay(RewardAd.this.placementId);
                }
            }
        });
    }

    public void notifyUnmute() {
        this.handler.post(new Runnable() {
            public void run() {
                if (RewardAd.this.extraListener != null) {
                    RewardAd.this.extraListener.onUnmute(RewardAd.this.placementId);
                }
            }
        });
    }

    public void notifyMute() {
        this.handler.post(new Runnable() {
            public void run() {
                if (RewardAd.this.extraListener != null) {
                    RewardAd.this.extraListener.onMute(RewardAd.this.placementId);
                }
            }
        });
    }

    /**
     * Downloads and caches the media of the loaded ad so it is ready to be displayed.
     */
    public void load() {
        // Requires onAdLoaded to have run since the last reset. Otherwise it reports 2013.
        if (this.adStockReady && this.adResponseData != null) {
            // Trigger the download Process.
            this.cacheMedia(this.adResponseData.getAdData());
        } else {
            this.notifyFailure(new RewardError(2013, AdError.NOT_READY_LOAD_AD), false);
        }
    }


    /**
     * Resets the state and cancels a running ad request.
     */
    public void destroy() {
        // Leaves the receiver and the listeners in place.
        this.reset();
    }
    //endregion
}
