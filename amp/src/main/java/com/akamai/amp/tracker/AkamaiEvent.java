package com.akamai.amp.tracker;

/**
 * The player life-cycle events that {@link AMPTracker} records.
 */
public enum AkamaiEvent {
    /** A playback was requested and the player set up. */
    CREATE,
    /** The stream is ready and starts playing. */
    READY
}
