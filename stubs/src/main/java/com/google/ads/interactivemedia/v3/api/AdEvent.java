/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

/**
 * One ad event: its type, the ad it concerns (null for break-level events) and extra data (LOG
 * events carry type, errorCode and errorMessage).
 */
public class AdEvent {

    public enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, STARTED, FIRST_QUARTILE, MIDPOINT,
        THIRD_QUARTILE, COMPLETED, ALL_ADS_COMPLETED, PAUSED, RESUMED, SKIPPED, TAPPED, AD_PROGRESS,
        AD_BREAK_STARTED, AD_BREAK_ENDED, CUEPOINTS_CHANGED, LOG
    }

    private final AdEventType type;
    private final Ad ad;
    private final Map<String, String> adData;

    AdEvent(AdEventType type, Ad ad, Map<String, String> adData) {
        this.type = type;
        this.ad = ad;
        this.adData = adData;
    }

    public AdEventType getType() {
        return type;
    }

    public Ad getAd() {
        return ad;
    }

    public Map<String, String> getAdData() {
        return adData;
    }

    @Override
    public String toString() {
        return "AdEvent[type=" + type + ", ad=" + (ad == null ? null : ad.getAdId()) + "]";
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
