package com.akamai.amp.media.networking;

/**
 * Told when the playback is recovered after the network connection came back.
 */
public interface IAutoRecoveryCallback {

    void onAutoRecoveryTriggered();
}
