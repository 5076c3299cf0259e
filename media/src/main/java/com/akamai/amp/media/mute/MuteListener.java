package com.akamai.amp.media.mute;

/**
 * Told by {@link MuteHelper} when the player is muted, unmuted or its volume changes.
 */
public interface MuteListener {

    void onMuted();

    void onUnmuted();

    void onVolumeChanged(float volume);
}
