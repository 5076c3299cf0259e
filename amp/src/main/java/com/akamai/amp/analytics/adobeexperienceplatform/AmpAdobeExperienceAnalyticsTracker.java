package com.akamai.amp.analytics.adobeexperienceplatform;

import com.akamai.amp.analytics.BaseTracker;

/**
 * The Adobe Experience Platform media tracker, made by {@link AdobeExperience#create} once
 * {@link AdobeExperience#onApplicationCreate} has run. Hand it to the player with
 * AmpPlayer.setAnalyticsPlugins().
 */
public interface AmpAdobeExperienceAnalyticsTracker extends BaseTracker {

    /** Play is sent only once the first ad has started (content with prerolls). */
    void trackPlayAfterAdStart();

    /** Play is sent right after the session start (content without prerolls). */
    void trackPlayAfterSessionStart();

    /** The session ends when the content completes (content without postrolls). */
    void trackSessionEndAfterTrackComplete();

    /** The session ends after the postroll ad (content with postrolls). */
    void trackSessionEndAfterPostrolls();

    /** Tells whether live streams have ads; without them play is always sent on live streams. */
    void adsOnLive(boolean hasAds);
}
