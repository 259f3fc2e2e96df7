package com.nordelin.ads.reward;

/**
 * Optional callbacks for user actions during playback. RewardAd posts each one through its handler
 * and passes the placement ID.
 */
public interface RewardAdExtraListener {
    /**
     * Invoked after user has clicked on an ad within a Reward
     * @param placementId
     */
    void onClick(String placementId);

    /**
     * Invoked after a Reward has been asked for replay
     * @param placementId
     */
    void onReplay(String placementId);

    /**
     * Invoked after a Reward has been unmuted
     * @param placementId
     */
    void onUnmute(String placementId);

    /**
     * Invoked after a Reward has been muted
     * @param placementId
     */
    void onMute(String placementId);
}
