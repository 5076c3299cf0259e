package com.akamai.amp.ads.ima;

import com.akamai.amp.ads.ima.ImaSDK.CompanionAd;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

import java.util.ArrayList;

/**
 * Client-side IMA ads: an ad tag (VAST or VMAP) is requested when the content starts, and its
 * pre-rolls, mid-rolls and post-rolls play over the content in the ad player. Created with
 * {@link IMA#create}, then set on the player and started with prepareStreamWithClientAds.
 */
public interface AmpIMAManager extends IMAAdsPlugin {

    /** @return the provider the SDK polls for the content position */
    ContentProgressProvider getContentProgressProvider();

    /** @return the MIME types of the ad media that may be played; video/mp4 by default */
    String[] getAdsMimeType();

    void setAdsMimeType(String[] mimeType);

    /** Preferred bitrate of the ad media, in kbps; -1 lets the SDK choose. */
    void setBitrateKbps(int bitrate);

    /** Time the ad media may take to start, in milliseconds. */
    void setLoadVideoTimeout(int timeoutInMillis);

    void enableAdsUI();

    void disableAdsUI();

    boolean isAdsCountdownEnabled();

    boolean isAdPreloadingEnabled();

    void enableAdPreloading();

    void disableAdPreloading();

    /** Sets the places where companion ads are shown. */
    void setCompanionAds(ArrayList<CompanionAd> companionAds);

    /** Time the ad response may take to load, in milliseconds. */
    void setVastTimeout(int vastTimeout);
}
