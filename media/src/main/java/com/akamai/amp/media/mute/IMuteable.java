package com.akamai.amp.media.mute;

/**
 * Something whose sound can be muted, unmuted and set to a volume.
 */
public interface IMuteable {

    void mute();

    void unmute();

    /**
     * @param volume from 0 (silent) to 1 (full volume)
     */
    void setVolume(float volume);
}
