package com.akamai.amp.analytics;

import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.config.data.GenericData;
import com.akamai.amp.media.VideoPlayerView;

/**
 * An analytics tracker of the player. PlayerManager connects it to the player view once the
 * container has created it, registers its ads listener on every ads plugin, and destroys it with
 * the player.
 */
public interface BaseTracker {

    /** Starts tracking the events of the given player view. */
    void setVideoPlayerView(VideoPlayerView videoPlayerView);

    /** @return the values and settings this tracker reports with */
    GenericData getData();

    /** @return the listener that turns the ads plugins' events into this tracker's ad events */
    IAdsComponentListener getiAdsComponentListener();

    /** Stops tracking and releases the analytics library's session. */
    void onDestroy();
}
