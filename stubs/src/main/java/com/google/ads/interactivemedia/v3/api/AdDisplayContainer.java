/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/**
 * Client-side display container: the ad view group and the app's ad player.
 */
public class AdDisplayContainer extends BaseDisplayContainer {
    private final VideoAdPlayer player;

    AdDisplayContainer(ViewGroup adContainer, VideoAdPlayer player) {
        super(adContainer);
        this.player = player;
    }

    public VideoAdPlayer getPlayer() {
        return player;
    }
}
