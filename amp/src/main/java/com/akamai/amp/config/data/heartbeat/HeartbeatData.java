package com.akamai.amp.config.data.heartbeat;

import com.akamai.amp.config.data.GenericData;

import java.util.HashMap;
import java.util.Map;

/**
 * Adobe Media Heartbeat data: the configuration and the video and ad metadata sent with the
 * session and ad starts.
 */
public class HeartbeatData extends GenericData {

    private HeartbeatConfigurationData config;
    private final Map<String, String> videoMetadata = new HashMap<>();
    private final Map<String, String> adMetadata = new HashMap<>();

    /**
     * @param config the configuration; an empty one is used for null
     */
    public HeartbeatData(HeartbeatConfigurationData config) {
        this.config = config != null ? config : new HeartbeatConfigurationData();
    }

    public HeartbeatConfigurationData getConfig() {
        return config;
    }

    public void putContentData(String key, String value) {
        videoMetadata.put(key, value);
    }

    /**
     * Adds the given labels to the video metadata.
     */
    public void setCustomVideoMetadata(Map<String, String> metadata) {
        if (metadata != null) videoMetadata.putAll(metadata);
    }

    public void putAdData(String key, String value) {
        adMetadata.put(key, value);
    }

    /**
     * Adds the given labels to the ad metadata.
     */
    public void setCustomAdMetadata(Map<String, String> metadata) {
        if (metadata != null) adMetadata.putAll(metadata);
    }

    /**
     * @return the video metadata (the live map, which the caller may add to)
     */
    public Map<String, String> getVideoMetadata() {
        return videoMetadata;
    }

    public Map<String, String> getAdMetadata() {
        return adMetadata;
    }
}
