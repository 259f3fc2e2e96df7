package com.nordelin.ads.reward;

import java.io.Serializable;

import com.nordelin.vamp.request.AdSize;

/**
 * Parsed VAST ad plus its header settings. It is Serializable because RewardAd passes it to
 * RewardAdActivity as an intent extra.
 */
public class AdPayload implements Serializable {
    // Data
    private final VastAd adData;
    private final AdSize adResponse;

    public AdPayload(VastAd data, AdSize response) {
        this.adData = data;
        this.adResponse = response;
    }

    // Accessors
    public VastAd getAdData() {
        return adData;
    }

    public AdSize getAdResponse() {
        return adResponse;
    }

}
