package com.akamai.amp.ads.ima;

/**
 * Server-side IMA ads (DAI): the stream is requested with a live asset key or a VOD content source
 * id and video id, and plays with its ads stitched in. Created with {@link IMA#createDAI}, then
 * set on the player and started with prepareLiveStreamWithServerAds or
 * prepareVodStreamWithServerAds.
 */
public interface AmpDAIManager extends IMAAdsPlugin {

    /**
     * Content time, in seconds, to start a VOD stream at once it is loaded; the ad breaks before
     * it are not played.
     */
    void setBookMarkTime(double seconds);
}
