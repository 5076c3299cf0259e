/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * Gives the SDK the content's position, polled to find when a mid-roll is due.
 */
public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
