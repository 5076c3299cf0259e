package com.akamai.amp.analytics.adobeheartbeat;

import com.akamai.amp.analytics.BaseTracker;

import java.util.List;
import java.util.Map;

/**
 * The Adobe Media Heartbeat tracker, made by {@link AdobeHeartbeat#create}. Hand it to the player
 * with AmpPlayer.setAnalyticsPlugins().
 */
public interface AmpAdobeHeartbeatAnalyticsTracker extends BaseTracker {

    /** Adds one label to the video metadata sent with the session start. */
    void setContentLabel(String key, String value);

    /** Adds the labels to the video metadata sent with the session start. */
    void setContentLabels(Map<String, String> customContentLabels);

    /** Adds one label to the ad metadata sent with each ad start. */
    void setAdLabel(String key, String value);

    /** Adds the labels to the ad metadata sent with each ad start. */
    void setAdLabels(Map<String, String> customAdLabels);

    /** @return the names of the standard video metadata keys */
    List<String> getVideoMetadataKeys();

    /** @return the names of the standard ad metadata keys */
    List<String> getAdMetadataKeys();

    /** @return the names of the fields declared by the given class */
    List<String> getFieldsNames(Class c);

    /** @return "live" or "vod" */
    String getHeartbeatStreamType();

    /** Play is sent only once the first ad has started (content with prerolls). */
    void trackPlayAfterAdStart();

    /** Play is sent right after the session start (content without prerolls). */
    void trackPlayAfterSessionStart();

    /** The session ends when the content completes (content without postrolls). */
    void trackSessionEndAfterTrackComplete();

    /** The session ends after the postroll ad (content with postrolls). */
    void trackSessionEndAfterPostrolls();

    /** Tells whether live streams have ads; without them play is always sent on live streams. */
    void adsOnLive(boolean active);
}
