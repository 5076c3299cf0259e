/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Where an ad sits: its break (pod index 0 for a pre-roll, 1.. for mid-rolls, -1 for a post-roll)
 * and its place in that break (counted from 1).
 */
public class AdPodInfo {
    final int adPosition;
    final int totalAds;
    final int podIndex;
    final double maxDuration;
    final double timeOffset;

    AdPodInfo(int adPosition, int totalAds, int podIndex, double maxDuration, double timeOffset) {
        this.adPosition = adPosition;
        this.totalAds = totalAds;
        this.podIndex = podIndex;
        this.maxDuration = maxDuration;
        this.timeOffset = timeOffset;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public int getTotalAds() {
        return totalAds;
    }

    public int getPodIndex() {
        return podIndex;
    }

    /** Sum of the durations of the break's ads, in seconds. */
    public double getMaxDuration() {
        return maxDuration;
    }

    @Override
    public String toString() {
        return "AdPodInfo [adPosition=" + adPosition + ", totalAds=" + totalAds + ", podIndex=" + podIndex
                + ", maxDuration=" + maxDuration + ", timeOffset=" + timeOffset + "]";
    }
}
