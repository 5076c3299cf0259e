package com.akamai.amp.ui;

/**
 * Receives what the user did on the player controls.
 */
public interface UIEventsListener {

    /**
     * The user released the seek bar thumb.
     */
    void onScrubbingEnded();
}
