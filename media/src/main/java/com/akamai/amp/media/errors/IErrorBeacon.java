package com.akamai.amp.media.errors;

/**
 * Told when the player reports an error and when playback is back to normal afterwards.
 */
public interface IErrorBeacon {

    void onErrorTriggered();

    void onPlaybackBackNormal();
}
