/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * A client-side ad request: the ad tag URL (VAST or VMAP), its load timeout and the content's
 * progress provider used for mid-rolls.
 */
public class AdsRequest {
    private String adTagUrl;
    private String adsResponse;
    private float vastLoadTimeout = 5000;
    private ContentProgressProvider contentProgressProvider;
    private final Map<String, String> extraParameters = new HashMap<String, String>();

    AdsRequest() {
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public String getAdTagUrl() {
        return adTagUrl;
    }

    /** An inline VAST/VMAP document used instead of loading the ad tag (null: none). */
    public String getAdsResponse() {
        return adsResponse;
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }

    public void setVastLoadTimeout(float timeoutMs) {
        this.vastLoadTimeout = timeoutMs;
    }

    public float getVastLoadTimeout() {
        return vastLoadTimeout;
    }

    public void setContentProgressProvider(ContentProgressProvider provider) {
        this.contentProgressProvider = provider;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return contentProgressProvider;
    }
}
