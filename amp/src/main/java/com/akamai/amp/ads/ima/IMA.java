package com.akamai.amp.ads.ima;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

/**
 * Static factory of the IMA ads plugins. Each call returns a new, independent handler to set on
 * the player with setAdsPlugin.
 */
public class IMA {

    /**
     * Creates a client-side ads plugin; its ad tag is given with prepareStreamWithClientAds.
     *
     * @param context the activity
     * @return AmpIMAManager ready to use
     */
    public static AmpIMAManager create(Context context) {
        return new IMAClientSideAdsHandler(context, false, null);
    }

    /**
     * Creates a client-side ads plugin.
     *
     * @param context the activity
     * @param disableAdsCountdown true hides the ads countdown
     * @param sdkSettings IMA SDK settings (language and others), or null for the default ones
     * @return AmpIMAManager ready to use
     */
    public static AmpIMAManager create(Context context, boolean disableAdsCountdown, ImaSdkSettings sdkSettings) {
        return new IMAClientSideAdsHandler(context, disableAdsCountdown, sdkSettings);
    }

    /**
     * Creates a server-side (DAI) ads plugin; the stream is given with
     * prepareLiveStreamWithServerAds or prepareVodStreamWithServerAds.
     *
     * @param context the activity
     * @param fallbackURL stream played instead when the stream request fails, or null
     * @param disableAdsCountdown true hides the ads countdown
     * @param sdkSettings IMA SDK settings, or null for the default ones
     * @return AmpDAIManager ready to use
     */
    public static AmpDAIManager createDAI(Context context, String fallbackURL, boolean disableAdsCountdown, ImaSdkSettings sdkSettings) {
        return new IMADAIAdsHandler(context, fallbackURL, disableAdsCountdown, sdkSettings);
    }
}
