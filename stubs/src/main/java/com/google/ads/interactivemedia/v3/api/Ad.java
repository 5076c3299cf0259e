/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One linear ad as read from a VAST InLine (or a DAI ad break entry).
 */
public class Ad {
    String adId;
    String title;
    String description;
    String surveyUrl;
    String contentType;
    double duration;
    AdPodInfo adPodInfo;
    /** Media file URLs with their type and bitrate, in document order. */
    final List<String[]> mediaFiles = new ArrayList<String[]>();
    /** Companions: width, height and static resource URL. */
    final List<String[]> companions = new ArrayList<String[]>();
    final List<String> impressions = new ArrayList<String>();
    final List<String> errorUrls = new ArrayList<String>();
    /** VAST tracking event name (start, firstQuartile, ...) to its URLs. */
    final Map<String, List<String>> tracking = new HashMap<String, List<String>>();

    public String getAdId() {
        return adId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public String getContentType() {
        return contentType;
    }

    /** Duration in seconds, from the VAST Duration element. */
    public double getDuration() {
        return duration;
    }

    public AdPodInfo getAdPodInfo() {
        return adPodInfo;
    }

    @Override
    public String toString() {
        return "Ad [adId=" + adId + ", title=" + title + ", duration=" + duration + ", contentType="
                + contentType + ", " + adPodInfo + "]";
    }
}
