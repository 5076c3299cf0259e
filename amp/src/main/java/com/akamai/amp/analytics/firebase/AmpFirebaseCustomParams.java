/*
 * Holds the Firebase custom parameters as one global Bundle plus an EnumMap from AmpFirebaseEvent
 * to Bundle. Category keys (PLAYBACK, ADS, CAPTIONS) and single-event keys share that one map. The
 * setters store the caller's Bundle by reference. Each getter reads a single key and passes the
 * result through copy(), which returns a new Bundle even when nothing was stored.
 */
package com.akamai.amp.analytics.firebase;

import android.os.Bundle;

import java.util.EnumMap;
import java.util.Map;

/**
 * Custom parameters added to the Firebase events: global ones go with every event, category ones
 * (PLAYBACK, ADS, CAPTIONS) with every event of that category and event ones with that event only.
 * Each getter returns a copy, empty when nothing was set, so the tracker may add to it.
 */
public class AmpFirebaseCustomParams {

    /**
     * Stays null until setGlobalCustomParams is called, and copy() turns a null into an empty
     * Bundle.
     */
    private Bundle globalParams;
    /**
     * EnumMap rejects a null key with a NullPointerException, and putting a key a second time
     * replaces its earlier Bundle.
     */
    private final Map<AmpFirebaseEvent, Bundle> eventParams = new EnumMap<>(AmpFirebaseEvent.class);

    /**
     * Sets the parameters sent with every event.
     */
    public void setGlobalCustomParams(Bundle params) {
        // Stores the caller's Bundle itself, so later changes the caller makes to it appear in the
        // next getter call. Passing null clears the global params.
        globalParams = params;
    }

    /**
     * Sets the parameters sent with the given event, or with every event of the given category.
     */
    public void setCustomParams(AmpFirebaseEvent event, Bundle params) {
        // A null params makes the matching getter return an empty Bundle, just as if nothing had
        // been set for that key.
        eventParams.put(event, params);
    }

    private static Bundle copy(Bundle params) {
        // The Bundle copy constructor is shallow: the new Bundle has its own mappings, but values
        // such as nested Bundles are still shared with the stored one.
        return params == null ? new Bundle() : new Bundle(params);
    }

    /**
     * For example, with nothing set this returns an empty Bundle, and putting a key into it leaves
     * globalParams null.
     */
    public Bundle getGlobalCustomParams() {
        return copy(globalParams);
    }

    /**
     * Category getters return only their own key's Bundle. Nothing here merges them into the
     * single-event getters or into the global params.
     */
    public Bundle getPlaybackCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.PLAYBACK));
    }

    public Bundle getAdsCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.ADS));
    }

    public Bundle getCaptionsCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.CAPTIONS));
    }

    /**
     * Reads the PLAY key, so a Bundle set under PLAY is the one this play-request getter returns.
     */
    public Bundle getPlayRequestCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.PLAY));
    }

    public Bundle getStartCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.START));
    }

    public Bundle getStopCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.STOP));
    }

    public Bundle getResumeCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.RESUME));
    }

    public Bundle getPauseCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.PAUSE));
    }

    public Bundle getBufferStartCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.BUFFER_START));
    }

    public Bundle getBufferEndCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.BUFFER_END));
    }

    public Bundle getSeekStartCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.SEEK_START));
    }

    public Bundle getSeekEndCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.SEEK_END));
    }

    public Bundle getErrorCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.ERROR));
    }

    public Bundle getOnBackgroundCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.ON_BACKGROUND));
    }

    public Bundle getOnForegroundCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.ON_FOREGROUND));
    }

    public Bundle getBitrateSwitchCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.BITRATE_SWITCH));
    }

    public Bundle getEndCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.END));
    }

    public Bundle getAdsLoadCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.AD_LOAD));
    }

    public Bundle getAdBreakStartCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.ADBREAK_START));
    }

    public Bundle getAdStartCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.AD_START));
    }

    public Bundle getAdPauseCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.AD_PAUSE));
    }

    public Bundle getAdResumeCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.AD_RESUME));
    }

    public Bundle getAdEndCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.AD_END));
    }

    public Bundle getAdBreakEndCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.ADBREAK_END));
    }

    public Bundle getCaptionsEnableCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.CAPTIONS_ENABLE));
    }

    /**
     * Like every per-event getter, this returns an empty Bundle for CAPTIONS_DISABLE when it was
     * never set or was set to null.
     */
    public Bundle getCaptionsDisableCustomParams() {
        return copy(eventParams.get(AmpFirebaseEvent.CAPTIONS_DISABLE));
    }
}
