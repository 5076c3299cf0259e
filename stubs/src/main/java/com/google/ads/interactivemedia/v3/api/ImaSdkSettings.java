/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * SDK-wide settings. setStreamServerUrl exists only in this stand-in: it is the base URL that
 * stream requests are sent to (for example http://127.0.0.1:8080); with none set, a stream request
 * fails with STREAM_INITIALIZATION_FAILED.
 */
public class ImaSdkSettings {
    private String streamServerUrl;

    ImaSdkSettings() {
    }

    public void setStreamServerUrl(String streamServerUrl) {
        this.streamServerUrl = streamServerUrl;
    }

    public String getStreamServerUrl() {
        return streamServerUrl;
    }

    @Override
    public String toString() {
        return "ImaSdkSettings [streamServerUrl=" + streamServerUrl + "]";
    }
}
