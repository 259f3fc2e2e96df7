/*
 * Holds one parsed VAST video ad and sends its tracking beacons. The parser fills the fields and
 * URL lists through the setters and the list getters. The player then calls recordImpression, the
 * record* milestone methods and reportProgress as playback advances. Each beacon is one
 * UrlFetchTask started through AsyncExecutor per URL, so firing does not block the caller and its
 * result is not checked. The state field keeps the furthest milestone recorded, and isBefore
 * compares against it.
 */
package com.nordelin.ads.reward;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nordelin.vamp.cache.AsyncExecutor;
import com.nordelin.vamp.cache.Logger;
import com.nordelin.vamp.cache.UrlFetchTask;
import com.nordelin.vamp.video.MediaFile;
import com.nordelin.vamp.request.video.TrackingEvent;
import com.nordelin.vamp.video.VideoEvent;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class VastAd implements Serializable {

    /**
     * The impression, click, error and progress lists start empty. The parser fills them in place
     * through the getters, which return the live lists.
     */
    private ArrayList<URL> impressions = new ArrayList<URL>();
    private ArrayList<MediaFile> mediaFiles;
    /**
     * Keyed by the text of the VAST Tracking element's event attribute. fireEvent looks URLs up by
     * TrackingEvent.toString(), so those strings must match for an event to fire.
     */
    private HashMap<String, ArrayList<URL>> trackingEvents = new HashMap<String, ArrayList<URL>>();
    private ArrayList<URL> clickTrackings = new ArrayList<URL>();
    private ArrayList<URL> errorUrls = new ArrayList<URL>();
    /**
     * progressUrls and progressOffsets are parallel lists: index i of one pairs with index i of
     * the other. reportProgress nulls a fired offset so that it does not fire again.
     */
    private ArrayList<URL> progressUrls = new ArrayList<URL>();
    private ArrayList<String> progressOffsets = new ArrayList<String>();
    private String mediaUrl;
    /**
     * Last milestone recorded. Only recordImpression, recordStart, the quartile methods and
     * recordComplete move it; mute, unmute, pause, rewind and resume leave it unchanged.
     */
    private VideoEvent state;
    private String adId;
    private String adSystem;
    private String adTitle;
    private String description;
    private String advertiser;
    private String creativeId;
    private String duration;
    private String skipOffset;
    private String clickThrough;
    private String version;
    private float playbackTime;
    private String digest = null;
    private boolean loop = false;
    private String adType = null;
    private String cacheScope;
    private String endCreditImage;
    private boolean fullscreen = false;
    private boolean autoRedirect = false;
    private boolean showAdTitle;
    private String linkText;
    /**
     * Local copy of the media; once set, resolveMediaUrl prefers it over mediaUrl.
     */
    private String cachedMediaPath;
    private HashMap<String, ArrayList<URL>> pendingTracking;
    private boolean completed;
    private boolean forceReward = false;

    /**
     * A new ad starts in VideoEvent.NONE, with no media files and a playback time of zero.
     */
    public VastAd() {
        pendingTracking = new HashMap<String, ArrayList<URL>>();
        mediaFiles = new ArrayList<MediaFile>();
        state = VideoEvent.NONE;
        playbackTime = 0f;
        completed = false;
    }

    /**
     * Sends every click tracking URL. It is called only from openClickThrough, just before the
     * view intent is started.
     */
    private void fireClickTrackings() {
        for (URL track : clickTrackings) {
            AsyncExecutor.execute(new UrlFetchTask(null), new URL[]{track});
            Logger.logDebug("Tracking click: " + track);
        }
    }

    private void fireCreativeView() {
        fireEvent(TrackingEvent.CREATIVE_VIEW);
    }

    public ArrayList<URL> getImpressions() {
        return impressions;
    }

    public void setPlaybackTime(float playbackTime) {
        this.playbackTime = playbackTime;
    }

    /**
     * Events with no stored URLs are skipped silently. Example: if the parser stored two URLs
     * under the key equal to TrackingEvent.START.toString(), recordStart sends two fetches.
     */
    public void fireEvent(TrackingEvent event) {
        if (trackingEvents.containsKey(event.toString())) {
            ArrayList<URL> urlList = trackingEvents.get(event.toString());

            for (URL track : urlList) {
                AsyncExecutor.execute(new UrlFetchTask(null), new URL[]{track});
                Logger.logDebug("Tracking " + event.toString() + " : " + track);
            }
        }
    }


    public void setVersion(String version) {
        this.version = version;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;

    }

    /**
     * Returns true only when clickThrough is non-empty; click trackings are then sent first and an
     * ACTION_VIEW intent opens the parsed URI. With a null or empty clickThrough, no tracking
     * fires and the method returns false.
     */
    public boolean openClickThrough(Context context) {
        boolean redirectOpened = false;

        if (clickThrough != null && clickThrough.length() > 0) {


            fireClickTrackings();

            Uri clickThroughUri = Uri.parse(clickThrough.toString());

            context.startActivity(new Intent(Intent.ACTION_VIEW, clickThroughUri));


            redirectOpened = true;
            Logger.logDebug("Click redirect to: " + clickThrough);
        } else {
            Logger.logDebug("redirect to: null");

        }
        return redirectOpened;


    }

    /**
     * True while the recorded state comes strictly before event in VideoEvent's compareTo order,
     * which lets a caller check whether a milestone has been recorded yet.
     */
    public boolean isBefore(VideoEvent event) {
        return state.compareTo(event) < 0;
    }

    public HashMap<String, ArrayList<URL>> getTrackingEvents() {
        return trackingEvents;
    }


    public void setAdId(String adId) {

        this.adId = adId;

    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;

    }

    public ArrayList<URL> getClickTrackings() {
        return clickTrackings;
    }


    public void setAdSystem(String adSystem) {

        this.adSystem = adSystem;


    }

    public void setAutoRedirect(boolean autoRedirect) {
        this.autoRedirect = autoRedirect;

    }

    public ArrayList<URL> getErrorUrls() {
        return errorUrls;
    }

    public void setAdTitle(String adTitle) {

        this.adTitle = adTitle;


    }

    public void setShowAdTitle(boolean showAdTitle) {
        this.showAdTitle = showAdTitle;

    }

    public ArrayList<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setDescription(String description) {

        this.description = description;


    }

    public void setForceReward(boolean forceReward) {
        this.forceReward = forceReward;

    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setAdvertiser(String advertiser) {

        this.advertiser = advertiser;


    }

    /**
     * Returns the cached path once setCachedMediaPath has stored one, otherwise the remote
     * mediaUrl, which may itself be null.
     */
    public String resolveMediaUrl() {
        return cachedMediaPath != null ? cachedMediaPath : mediaUrl;
    }

    public void setCreativeId(String creativeId) {

        this.creativeId = creativeId;


    }

    public String getEndCreditImage() {
        return endCreditImage;
    }

    public void setDuration(String duration) {

        this.duration = duration;


    }

    public String getLinkText() {
        return linkText;
    }

    public void setSkipOffset(String skipOffset) {

        this.skipOffset = skipOffset;


    }

    public float getPlaybackTime() {
        return playbackTime;
    }

    public void setClickThrough(String clickThrough) {

        this.clickThrough = clickThrough;


    }

    public void setCachedMediaPath(String cachedMediaPath) {
        this.cachedMediaPath = cachedMediaPath;


    }

    // An ad counts as a reward ad when its publication type is "17" or when reward is forced.
    public boolean isRewardType() {
        return "17".equals(adType) || forceReward;
    }

    public String getCacheScope() {
        return cacheScope;
    }

    public void setMediaUrl(String mediaUrl) {

        this.mediaUrl = mediaUrl;

    }

    public VideoEvent getState() {
        return state;
    }

    public void setEndCreditImage(String endCreditImage) {
        this.endCreditImage = endCreditImage;
    }


    /**
     * Sends every impression URL and the creativeView tracking, then sets state to IMPRESSION.
     * Nothing here guards against repeats, so a second call sends all the beacons again.
     */
    public void recordImpression() {

        for (URL track : impressions) {
            AsyncExecutor.execute(new UrlFetchTask(null), new URL[]{track});
            Logger.logDebug("Tracking impressions: " + track);
        }


        fireCreativeView();
        state = VideoEvent.IMPRESSION;
    }

    public void setDigest(String digest) {
        this.digest = digest;

    }

    public void recordStart() {
        fireEvent(TrackingEvent.START);
        state = VideoEvent.START;
    }

    public void setLinkText(String linkText) {

        this.linkText = linkText;


    }

    /**
     * Like recordStart and the other milestone methods, this fires the beacons before updating
     * state, so isBefore still sees the earlier milestone while they are queued.
     */
    public void recordFirstQuartile() {
        fireEvent(TrackingEvent.FIRST_QUARTILE);
        state = VideoEvent.FIRST_QUARTILE;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void recordMidpoint() {
        fireEvent(TrackingEvent.MIDPOINT);
        state = VideoEvent.MIDPOINT;
    }


    public void setCacheScope(String cacheScope) {
        this.cacheScope = cacheScope;

    }

    public void recordThirdQuartile() {
        fireEvent(TrackingEvent.THIRD_QUARTILE);
        state = VideoEvent.THIRD_QUARTILE;
    }


    public void recordComplete() {
        fireEvent(TrackingEvent.COMPLETE);
        state = VideoEvent.COMPLETE;
    }

    public void recordMute() {
        fireEvent(TrackingEvent.MUTE);

    }

    public void recordUnmute() {
        fireEvent(TrackingEvent.UNMUTE);

    }


    public void recordPause() {
        fireEvent(TrackingEvent.PAUSE);

    }


    public void recordRewind() {
        fireEvent(TrackingEvent.REWIND);

    }

    public void recordResume() {
        fireEvent(TrackingEvent.RESUME);

    }

    /**
     * Keeps a progress tracking URL with its offset: a time ("00:00:05", "00:00:05.500") or a
     * percentage of the duration ("25%").
     */
    public void addProgressTracking(URL url, String offset) {
        // Both lists grow together, so an index always pairs a URL with its own offset.
        progressUrls.add(url);
        progressOffsets.add(offset);
    }

    /**
     * Fires, once each, the progress tracking URLs whose offset playback has reached.
     */
    public void reportProgress(int position, int percent) {
        // position is compared with offsets converted to milliseconds, so it must be in
        // milliseconds; percent is compared with the number before the percent sign. Example:
        // "25%" fires once percent reaches 25, and "00:00:05.500" fires once position reaches
        // 5500.
        for (int i = 0; i < progressOffsets.size(); i++) {
            String offset = progressOffsets.get(i);
            if (offset != null && (offset.endsWith("%")
                    ? percent >= Float.parseFloat(offset.substring(0, offset.length() - 1))
                    : position >= offsetMillis(offset))) {
                // Nulling the offset marks the entry as fired while keeping indexes aligned with
                // progressUrls. The null check above skips it on later calls.
                progressOffsets.set(i, null);
                AsyncExecutor.execute(new UrlFetchTask(null), new URL[]{progressUrls.get(i)});
                Logger.logDebug("Tracking progress " + offset + " : " + progressUrls.get(i));
            }
        }
    }

    /**
     * Converts hh:mm:ss or hh:mm:ss.fff to milliseconds, reading exactly three colon-separated
     * parts, with whole hours and minutes. Example: "01:02:03.5" gives (3600 + 120 + 3.5) * 1000 =
     * 3723500.
     */
    private static float offsetMillis(String offset) {
        String[] parts = offset.split(":");
        return (Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Float.parseFloat(parts[2])) * 1000;
    }

}
