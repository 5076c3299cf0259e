package com.akamai.amp.analytics.googleanalytics;

import com.akamai.amp.analytics.BaseTracker;

import java.util.Map;

/**
 * The Google Analytics tracker ({@link GoogleAnalyticsEventsHandler}). Hand it to the player with
 * AmpPlayer.setAnalyticsPlugins().
 */
public interface AmpGoogleAnalyticsTracker extends BaseTracker {

    /** Sends one label as a hit. */
    void setContentLabel(String tag, String value);

    /** Sends the labels as a hit. */
    void setContentLabels(Map<String, String> labels);

    /** Sends one label as a hit. */
    void setAdLabel(String tag, String value);

    /** Sends the labels as a hit. */
    void setAdLabels(Map<String, String> labels);
}
