/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which needs Google
 * Play services that this host lacks. Not the real library: it sends nothing, it records each call
 * it gets with one android.util.Log line (name and values).
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in tracker for one tracking id.
 */
public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Records one hit: its parameters, with the tracking id as "&tid".
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>();
        if (params != null) {
            hit.putAll(params);
        }
        hit.put("&tid", trackingId);
        Log.i(GoogleAnalytics.TAG, "Tracker.send " + hit);
    }
}
