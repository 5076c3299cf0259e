package com.akamai.amp.analytics.comscorestreamsense;

import android.content.Context;

import com.akamai.amp.config.data.streamsense.StreamsenseData;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.utils.LogManager;
import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;

/**
 * Sets up Comscore for the application and creates the Streamsense trackers.
 */
public class ComscoreStreamsense {

    private static final String LOG_TAG = "ComscoreStreamsense";

    /**
     * Set once {@link #onApplicationCreate(Context, String, UserConsent)} has started Comscore;
     * a tracker refuses to init() before that.
     */
    static boolean appInitDone = false;

    /**
     * Must be called from the Application's onCreate(), with no user consent given yet.
     */
    public static void onApplicationCreate(Context context, String publisherId) {
        onApplicationCreate(context, publisherId, UserConsent.NO_ACTION);
    }

    /**
     * Must be called from the Application's onCreate(): registers the publisher, with the user
     * consent as its persistent label, and starts Comscore.
     *
     * @param context     the application context
     * @param publisherId the Comscore publisher id (c2)
     * @param userConsent the user's consent, sent as the "cs_ucfr" label
     */
    public static void onApplicationCreate(Context context, String publisherId, UserConsent userConsent) {
        PublisherConfiguration publisherConfiguration = new PublisherConfiguration.Builder()
                .publisherId(publisherId)
                .persistentLabels(StreamsenseEventsHandler.buildUserConsentPersistentLabels(userConsent))
                .build();
        Analytics.getConfiguration().addClient(publisherConfiguration);
        Analytics.start(context.getApplicationContext());
        appInitDone = true;
        LogManager.log(LOG_TAG, "onApplicationCreate() publisherId " + publisherId + ", userConsent " + userConsent);
    }

    /**
     * Creates a Streamsense tracker; the player sets its view when the tracker is handed to it.
     */
    public static AmpComscoreStreamsenseAnalyticsTracker create(StreamsenseData data) {
        return new StreamsenseEventsHandler(data);
    }

    /**
     * Creates a Streamsense tracker for the given player view.
     */
    public static AmpComscoreStreamsenseAnalyticsTracker create(VideoPlayerView videoPlayerView, StreamsenseData data) {
        return new StreamsenseEventsHandler(videoPlayerView, data);
    }
}
