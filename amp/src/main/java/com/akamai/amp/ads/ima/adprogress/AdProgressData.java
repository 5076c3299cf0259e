/*
 * Immutable ad progress report handed to AdProgressChecker.checkAdProgress.
 */
package com.akamai.amp.ads.ima.adprogress;

/**
 * One ad progress report: the ad and its position and duration, in seconds.
 */
public class AdProgressData {

    /**
     * May be null; AdProgressChecker counts two null ids as the same ad.
     */
    private final String adId;
    /**
     * Compared with exact equality, so any change restarts the stuck watch.
     */
    private final double currentTime;
    private final double duration;

    public AdProgressData(String adId, double currentTime, double duration) {
        this.adId = adId;
        this.currentTime = currentTime;
        this.duration = duration;
    }

    public String getAdId() {
        return adId;
    }

    public double getCurrentTime() {
        return currentTime;
    }

    public double getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "AdProgressData{adId=" + adId + ", currentTime=" + currentTime + ", duration=" + duration + "}";
    }
}
