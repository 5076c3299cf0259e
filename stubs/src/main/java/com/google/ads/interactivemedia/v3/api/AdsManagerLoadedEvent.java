/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Hands over the manager built from a loaded ad response (client side) or stream (server side).
 */
public class AdsManagerLoadedEvent {
    private final AdsManager adsManager;
    private final StreamManager streamManager;

    AdsManagerLoadedEvent(AdsManager adsManager, StreamManager streamManager) {
        this.adsManager = adsManager;
        this.streamManager = streamManager;
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }

    public StreamManager getStreamManager() {
        return streamManager;
    }
}
