/*
 * Carries Adobe Experience Platform tracking values on top of GenericData's ordered labels. The
 * channel, video name and id are fixed at construction, while the video and ad metadata maps can
 * be replaced later. The metadata getters never return null, because each map starts empty and
 * each setter replaces null with an empty map.
 */
package com.akamai.amp.config.data.experienceplatform;

import com.akamai.amp.config.data.GenericData;

import java.util.HashMap;
import java.util.Map;

/**
 * Adobe Experience Platform media tracking data: channel, video name and id, and the video and ad
 * metadata.
 */
public class ExperiencePlatformData extends GenericData {

    /**
     * Final, so it is fixed for the object's life; null is stored as passed.
     */
    private final String channel;
    private final String videoName;
    private final String videoID;
    /**
     * HashMap keeps no key order, unlike the LinkedHashMap that GenericData uses for its labels.
     */
    private Map<String, String> metadata = new HashMap<>();
    private Map<String, String> adMetadata = new HashMap<>();

    public ExperiencePlatformData(String channel, String videoName, String videoID) {
        this.channel = channel;
        this.videoName = videoName;
        this.videoID = videoID;
    }

    public String getChannel() {
        return channel;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getVideoID() {
        return videoID;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        // The given map is kept, not copied, so the caller's later changes show through
        // getMetadata.
        this.metadata = metadata != null ? metadata : new HashMap<String, String>();
    }

    public Map<String, String> getAdMetadata() {
        return adMetadata;
    }

    public void setAdMetadata(Map<String, String> adMetadata) {
        this.adMetadata = adMetadata != null ? adMetadata : new HashMap<String, String>();
    }
}
