package com.nordelin.ads.reward;

/**
 * Main callbacks for a placement. RewardAd posts its calls through its handler, while
 * RewardAdManager calls onFailed directly for config and network checks, passing the trimmed
 * publisher ID.
 */
public interface RewardAdListener {
    /**
     * Called when the ad metadata has been loaded from the server.
     * @param placementId
     */
    void onAdStockOK(String placementId);

    /**
     * Called when an error occurred while loading or showing an ad.
     * @param placementId
     * @param error
     */
    void onFailed(String placementId, RewardError error);

    /**
     * Called after an ad is ready to show on RewardAdManager::load().
     * @param placementId
     */
    void onReady(String placementId);

    /**
     * Called when the ad has been shown and closed.
     * @param placementId
     * @param canceled true if the ad was cancelled, false otherwise.
     */
    void onClose(String placementId, boolean canceled);

    /**
     * Called when the ad video starts playing.
     * @param placementId
     */
    void onPlay(String placementId);

    /**
     * Called after the ad video has played to the end.
     * @param placementId
     */
    void onCompleted(String placementId);
}
