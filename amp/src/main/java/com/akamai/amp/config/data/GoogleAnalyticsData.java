/*
 * Adds a tracking id to the ordered labels and expression handling inherited from GenericData.
 */
package com.akamai.amp.config.data;

/**
 * Google Analytics settings: the tracking id.
 */
public class GoogleAnalyticsData extends GenericData {

    private String trackingId;

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }
}
