/*
 * Maps the player event numbers fired to IPlayerEventsListener to readable constant names, for use
 * in logs and recorded event lists. It is a static-only utility.
 */
package com.akamai.amp.media;

/**
 * Names of the event numbers that {@link VideoPlayerView} fires to {@link IPlayerEventsListener}.
 */
public final class PlayerEvents {

    /**
     * The private constructor prevents instances, since only the static lookup is used.
     */
    private PlayerEvents() {
    }

    /**
     * @return the name of the event, or "PLAYER_EVENT_TYPE_UNKNOWN(n)" for a number with no name
     */
    public static String toString(int eventType) {
        // The numbering has gaps: 7, 10, 24 and 25 have no case here and fall to the default
        // branch.
        switch (eventType) {
            case 0: return "PLAYER_EVENT_TYPE_UPDATE_PLAYBACK_INFO";
            case 1: return "PLAYER_EVENT_TYPE_RESUMED_AFTER_ACTIVITY_RESUME";
            case 2: return "PLAYER_EVENT_TYPE_FINISHED";
            case 3: return "PLAYER_EVENT_TYPE_START_PLAYING";
            case 4: return "PLAYER_EVENT_TYPE_ERROR";
            case 5: return "PLAYER_EVENT_TYPE_START_REBUFFERING";
            case 6: return "PLAYER_EVENT_TYPE_END_REBUFFERING";
            case 8: return "PLAYER_EVENT_TYPE_SWITCHED_BITRATE";
            case 9: return "PLAYER_EVENT_TYPE_LOADING";
            case 11: return "PLAYER_EVENT_TYPE_SEEKING_SUCCEEDED";
            case 12: return "PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGED";
            case 13: return "PLAYER_EVENT_TYPE_VIDEO_SIZE_CHANGED";
            case 14: return "PLAYER_EVENT_TYPE_LOADING_MEDIA";
            case 15: return "PLAYER_EVENT_TYPE_RESUME";
            case 16: return "PLAYER_EVENT_TYPE_PAUSE";
            case 17: return "PLAYER_EVENT_TYPE_ON_ACTIVITY_PAUSE";
            case 18: return "PLAYER_EVENT_TYPE_ON_ACTIVITY_RESUME";
            case 19: return "PLAYER_EVENT_TYPE_SEEKING";
            case 20: return "PLAYER_EVENT_TYPE_CHUNK_LOADED";
            case 21: return "PLAYER_EVENT_TYPE_STOPPED";
            case 22: return "PLAYER_EVENT_TYPE_PLAYER_CREATED";
            case 23: return "PLAYER_EVENT_TYPE_DESTROYED";
            case 26: return "PLAYER_EVENT_TYPE_LOGICAL_RESUME";
            case 27: return "PLAYER_EVENT_TYPE_LOGICAL_PAUSE";
            case 28: return "PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED";
            case 29: return "PLAYER_EVENT_TYPE_PROGRESS_BAR_SHOWN";
            case 30: return "PLAYER_EVENT_TYPE_PROGRESS_BAR_HIDDEN";
            case 31: return "PLAYER_EVENT_TYPE_CLOSED_CAPTIONS_ENABLED";
            case 32: return "PLAYER_EVENT_TYPE_CLOSED_CAPTIONS_DISABLED";
            // Keeping the number in the fallback name means unnamed events can still be told apart
            // in logs.
            default: return "PLAYER_EVENT_TYPE_UNKNOWN(" + eventType + ")";
        }
    }
}
