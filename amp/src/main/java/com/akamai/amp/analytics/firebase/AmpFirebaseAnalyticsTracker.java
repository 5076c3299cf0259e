package com.akamai.amp.analytics.firebase;

import android.os.Bundle;

import com.akamai.amp.analytics.BaseTracker;

/**
 * The Firebase Analytics tracker ({@link FirebaseEventsHandler}). Hand it to the player with
 * AmpPlayer.setAnalyticsPlugins().
 */
public interface AmpFirebaseAnalyticsTracker extends BaseTracker {

    /** Sets a Firebase user property; ignored before the tracker is initialized. */
    void setUserProperty(String key, String value);

    /** Logs an event with the session parameters, the global custom params and the given ones. */
    void logCustomEvent(String key, Bundle params);

    /**
     * Logs an event with the session parameters, the global and category custom params and the
     * given ones.
     */
    void logCustomEvent(AmpFirebaseEvent parentType, String key, Bundle params);
}
