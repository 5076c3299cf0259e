/*
 * Holds a Comscore publisher id and an ordered map of persistent labels on top of GenericData's
 * labels. The label map is never null, since both the constructor and the setter replace null with
 * an empty LinkedHashMap.
 */
package com.akamai.amp.config.data.streamsense;

import com.akamai.amp.config.data.GenericData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Comscore Streamsense settings: the publisher id and the persistent labels.
 */
public class StreamsenseData extends GenericData {

    private String publisherId;
    private Map<String, String> persistentLabels = new LinkedHashMap<>();

    public StreamsenseData() {
    }

    public StreamsenseData(String publisherId, Map<String, String> persistentLabels) {
        this.publisherId = publisherId;
        // Goes through the setter so that the null-to-empty rule holds for the constructor too.
        setPersistentLabels(persistentLabels);
    }

    /**
     * @return these settings
     */
    public StreamsenseData getStreamsenseData() {
        // Returns the same object, not a copy.
        return this;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public Map<String, String> getPersistentLabels() {
        return persistentLabels;
    }

    public void setPersistentLabels(Map<String, String> persistentLabels) {
        this.persistentLabels = persistentLabels != null ? persistentLabels : new LinkedHashMap<String, String>();
    }
}
