package com.akamai.amp.ads;

import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;

/**
 * An ads plugin of the player. PlayerManager connects it to the player view and the container,
 * registers the ads listeners on it and, for the streams that need one, lets the first plugin that
 * {@link #canPreparePlayback()} prepare the playback (server side ads, client side ads, Yospace).
 * As an {@link AlternativeTimelineListener} it maps stream positions to content positions when
 * ads are stitched into the stream.
 */
public interface IAdsPlugin extends AlternativeTimelineListener {

    /** @return true when this plugin prepares the playback itself (DAI, client side ads, Yospace) */
    boolean canPreparePlayback();

    /** @return whether the play button stays visible while an ad plays */
    boolean getPlayButtonVisibilityOnAds();

    boolean isClientSideAds();

    boolean isServerSideAds();

    /** @return the version of the ads library behind this plugin */
    String getExternalLibVersion();

    void setVideoPlayerContainer(VideoPlayerContainer videoPlayerContainer);

    void setVideoPlayerView(VideoPlayerView videoPlayerView);

    void addEventsListener(IAdsComponentListener listener);

    /** Prepares a live stream with server side ads. */
    void playWithServerAds(String assetKey);

    /** Prepares a VOD stream with server side ads. */
    void playWithServerAds(String contentSourceId, String videoId);

    /** Sets the ad tag (VAST, VMAP) of client side ads. */
    void setAdsUrl(String adsUrl);

    /** Sets the suffix appended to the stream manifest URL. */
    void setURLSuffix(String manifestSuffix);

    void doProxyInit();

    void doSessionInit();

    void doProxyInit(int debugFlags);

    void doSessionInit(int debugFlags);

    /** @return the content duration, in seconds, of a stream of the given duration */
    int getContentDuration(int duration);

    /** Releases the plugin. */
    void onDestroy();
}
