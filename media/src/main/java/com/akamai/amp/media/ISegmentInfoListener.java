package com.akamai.amp.media;

/**
 * Receives segment information events (segment URL with its data or offset) from a
 * {@link VideoPlayerView}.
 */
public interface ISegmentInfoListener {

    boolean onPlayerExtendedEvent(int eventType, String eventData, byte[] eventBytes);

    boolean onPlayerExtendedEvent(int eventType, String eventData, int eventInt);
}
