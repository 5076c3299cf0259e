package com.akamai.amp;

/**
 * Control information an app attaches to a player through
 * {@link AmpPlayer#setPlaybackInfo(PlaybackInfo)}; the player keeps it and hands it back through
 * {@link PlayerManager#getPlaybackInfo()}.
 */
public class PlaybackInfo {
}
