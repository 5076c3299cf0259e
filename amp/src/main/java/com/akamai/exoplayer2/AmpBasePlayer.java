package com.akamai.exoplayer2;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The ExoPlayer instance that the SDK's player view drives. Built like a SimpleExoPlayer, from
 * its builder's settings (renderers, track selector, load control, bandwidth meter).
 */
public class AmpBasePlayer extends SimpleExoPlayer {

    public AmpBasePlayer(SimpleExoPlayer.Builder builder) {
        super(builder);
    }
}
