package com.akamai.amp.ads.fban;

import com.akamai.amp.ads.AdPosition;
import com.akamai.amp.ads.IAdsPlugin;

import java.util.List;

/**
 * AMP Facebook Audience Network Plugin
 *
 * Allows the AMP Audience Manager to create and handle Facebook Audience ads easily
 *
 * Handles the user ad request and layout, integrates into VideoPlayerView and VideoPlayerContainer
 * and automatically adds views to the correct place, and handles every part of an Ad.
 * If a VideoPlayerContainer wasn't provided, doesn't add Ad Views into ViewGroup.
 *
 * doProxyInit(), doSessionInit(), doProxyInit(int debugFlags) and doSessionInit(int debugFlags) methods will have no effect.
 *
 */
public interface AmpFacebookAudienceManager  extends IAdsPlugin {

    /**
     * Add more midroll ads to be played.
     * You can call this method everytime you get in a different section of the video.
     * These ads will be marked as Optional, meaning that they can be skipped by scrubbing forward.
     *
     * @param adsAtSeconds integer array of seconds to play ads.
     */
    void addOptionalMidrolls(int[] adsAtSeconds);

    /**
     * Add more midroll ads to be played.
     * You can call this method everytime you get in a different section of the video.
     * These ads will be marked as Optional, meaning that they can be skipped by scrubbing forward.
     *
     * @param adsAtSeconds List of integers that represent seconds of the video at which a midroll ad must be played.
     */
    void addOptionalMidrolls(List<Integer> adsAtSeconds);

    /**
     * Manually request a MIDROLL Ad, to be played as soon as received
     *
     * Only use if you know what you're doing
     */
    void requestAd();

    /**
     * Manually request the defined AdPosition Ad, to be played as soon as received
     *
     * Only use if you know what you're doing
     *
     * @param adPosition PREROLL, POSTROLL, MIDROLL
     */
    void requestAd(AdPosition adPosition);

    /**
     * Enable PREROLL ads
     * PREROLL ads are disabled by default. Call this method to enable it.
     *
     * @param enable true if you want this plugin to play PREROLL ads, False otherwise
     */
    void enablePreroll(boolean enable);

    /**
     * Enable POSTROLL ads
     * POSTROLL ads are disabled by default. Call this method to enable it.
     *
     * @param enable true if you want this plugin to play POSTROLL ads, False otherwise
     */
    void enablePostroll(boolean enable);

    /**
     * Re-attaches the current ad view to the ad container if it was detached.
     * It is called automatically when the plugin is attached to a VideoPlayerView.
     *
     * Otherwise, you MUST call this method manually.
     */
    void onResume();
}
