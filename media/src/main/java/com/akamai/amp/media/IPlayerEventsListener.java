package com.akamai.amp.media;

/**
 * Receives the events fired by a {@link VideoPlayerView}. The event types are the numbers named
 * in {@link PlayerEvents}.
 */
public interface IPlayerEventsListener {

    /**
     * @param eventType one of the player event numbers
     * @return the listener's result; the view ANDs the results of all listeners
     */
    boolean onPlayerEvent(int eventType);

    /**
     * @param eventType one of the extended event numbers
     * @param arg1 first event value
     * @param arg2 second event value
     * @return the listener's result; a false result stops the remaining listeners
     */
    boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2);
}
