package com.akamai.amp.ads.ima;

/**
 * Receives the playhead of the playing ad, once per whole second.
 */
public interface IPlayheadUpdate {

    /**
     * @param seconds current position of the ad, in seconds
     */
    void onPlayheadUpdate(int seconds);
}
