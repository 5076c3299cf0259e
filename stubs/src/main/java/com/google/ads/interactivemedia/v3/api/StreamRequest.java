/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

/**
 * A server-side (DAI) stream request: a live asset key, or a VOD content source id and video id.
 */
public class StreamRequest {
    final String assetKey;
    final String contentSourceId;
    final String videoId;
    final String apiKey;
    private String manifestSuffix;
    private Map<String, String> adTagParameters;

    StreamRequest(String assetKey, String contentSourceId, String videoId, String apiKey) {
        this.assetKey = assetKey;
        this.contentSourceId = contentSourceId;
        this.videoId = videoId;
        this.apiKey = apiKey;
    }

    public void setManifestSuffix(String manifestSuffix) {
        this.manifestSuffix = manifestSuffix;
    }

    public String getManifestSuffix() {
        return manifestSuffix;
    }

    public void setAdTagParameters(Map<String, String> adTagParameters) {
        this.adTagParameters = adTagParameters;
    }

    public Map<String, String> getAdTagParameters() {
        return adTagParameters;
    }

    @Override
    public String toString() {
        return "StreamRequest [assetKey=" + assetKey + ", contentSourceId=" + contentSourceId + ", videoId="
                + videoId + ", manifestSuffix=" + manifestSuffix + ", adTagParameters=" + adTagParameters + "]";
    }
}
