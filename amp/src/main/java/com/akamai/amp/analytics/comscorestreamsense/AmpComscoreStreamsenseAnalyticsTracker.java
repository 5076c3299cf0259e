package com.akamai.amp.analytics.comscorestreamsense;

import com.akamai.amp.analytics.BaseTracker;
import com.comscore.streaming.ContentMetadata;

import java.util.Map;

/**
 * The Comscore Streamsense tracker, made by {@link ComscoreStreamsense#create} once
 * {@link ComscoreStreamsense#onApplicationCreate} has run. Hand it to the player with
 * AmpPlayer.setAnalyticsPlugins(); give it the content's metadata with
 * {@link #setContentMetadata(ContentMetadata)}.
 */
public interface AmpComscoreStreamsenseAnalyticsTracker extends BaseTracker {

    /** Not used by Streamsense: throws IllegalStateException. */
    void setContentLabel(String key, String value);

    /** Not used by Streamsense: throws IllegalStateException. */
    void setContentLabels(Map<String, String> labels);

    /** Not used by Streamsense: throws IllegalStateException. */
    void setAdLabel(String key, String value);

    /** Not used by Streamsense: throws IllegalStateException. */
    void setAdLabels(Map<String, String> labels);

    /** Sends a hidden event (not counted as a view). */
    void notifyHiddenEvent();

    /** Sends a hidden event with the given labels. */
    void notifyHiddenEvent(Map<String, String> labels);

    /** Sends a view event. */
    void notifyViewEvent();

    /** Sends a view event with the given labels. */
    void notifyViewEvent(Map<String, String> labels);

    UserConsent getUserConsent();

    /** Sets the user's consent and sends it as the "cs_ucfr" label. */
    void setUserConsent(UserConsent userConsent);

    /** Sets a persistent label of the publisher and sends it with a hidden event. */
    void notifyLabelChange(String key, String value);

    /** Sets the metadata of the content, also embedded in each ad's metadata. */
    void setContentMetadata(ContentMetadata contentMetadata);

    /** Holds back play and pause notifications until the preroll starts or fails. */
    void expectPreroll();
}
