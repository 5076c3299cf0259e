package com.akamai.exoplayer2.util;

import com.google.android.exoplayer2.Player;

/**
 * Names of the player states for logs.
 */
public final class EventLogger {

    private EventLogger() {
    }

    /**
     * @return "IDLE", "BUFFERING", "READY", "ENDED", or "?" for another value
     */
    public static String getStateString(int state) {
        switch (state) {
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_READY:
                return "READY";
            case Player.STATE_ENDED:
                return "ENDED";
            default:
                return "?";
        }
    }
}
