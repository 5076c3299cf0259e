package com.akamai.amp.analytics.firebase;

/**
 * The events the Firebase tracker can log, each under its category (PLAYBACK, ADS or CAPTIONS).
 * Listing a category in {@link FirebaseTrackerData} turns on every event under it.
 */
public enum AmpFirebaseEvent {
    PLAYBACK(null),
    ADS(null),
    CAPTIONS(null),

    PLAY(PLAYBACK),
    START(PLAYBACK),
    STOP(PLAYBACK),
    RESUME(PLAYBACK),
    PAUSE(PLAYBACK),
    BUFFER_START(PLAYBACK),
    BUFFER_END(PLAYBACK),
    SEEK_START(PLAYBACK),
    SEEK_END(PLAYBACK),
    ERROR(PLAYBACK),
    ON_BACKGROUND(PLAYBACK),
    ON_FOREGROUND(PLAYBACK),
    BITRATE_SWITCH(PLAYBACK),
    END(PLAYBACK),

    AD_LOAD(ADS),
    ADBREAK_START(ADS),
    AD_START(ADS),
    AD_PAUSE(ADS),
    AD_RESUME(ADS),
    AD_END(ADS),
    ADBREAK_END(ADS),
    AD_ERROR(ADS),

    CAPTIONS_ENABLE(CAPTIONS),
    CAPTIONS_DISABLE(CAPTIONS);

    /**
     * The category of the event; a category is its own parent.
     */
    public final AmpFirebaseEvent parentType;

    AmpFirebaseEvent(AmpFirebaseEvent parentType) {
        this.parentType = parentType == null ? this : parentType;
    }
}
