package com.akamai.amp.analytics.nielsenanalytics;

import com.akamai.amp.analytics.BaseTracker;
import com.akamai.amp.cast.OTTDeviceEventsListener;
import com.nielsen.app.sdk.AppSdk;

/**
 * The Nielsen DCR tracker ({@link NielsenDcrEventsHandler}). Hand it to the player with
 * AmpPlayer.setAnalyticsPlugins().
 */
public interface AmpNielsenDcrAnalyticsTracker extends BaseTracker {

    /** @return the listener to register for cast (OTT) device connects and disconnects */
    OTTDeviceEventsListener getOttDeviceEventsListener();

    /** @return whether the Nielsen SDK exists and is valid */
    boolean isNielsenInitialized();

    /** @return whether the given SDK is valid, logging its last error when not */
    boolean isValid(AppSdk sdk);

    /** @return the opt-out page address, "?" before the SDK is initialized */
    String getOptOutUrl();

    /** Passes the opt-out ("nielsenappsdk://1") or opt-in ("nielsenappsdk://0") choice on. */
    void userOptOut(String url);

    /** Turns the SDK's measurement off (true) or on (false). */
    void appDisableApi(boolean disable);

    String getNielsenId();

    String getDeviceId();

    String getAppSdkVersion();

    /** Loads ad metadata carrying the given DAR (ocrtag) tag. */
    void loadDarTag(String darTag);

    /** VOD content has prerolls: content playheads wait for the end of an ad break. */
    void prerollsOnVod();

    String getDemographicId();

    String getOptOutStatus();

    int getBufferSeekDelayMillis();

    /** Drops playheads for the given milliseconds after each seek. */
    void enableBufferSeekDelay(int bufferSeekDelayMillis);

    /** Drops playheads for the current delay (1500 ms by default) after each seek. */
    void enableBufferSeekDelay();
}
