package com.akamai.amp.ads;

/**
 * Converts between positions in the played stream and positions in the content timeline, for
 * streams whose ads are stitched into the stream. Both default to the same position.
 */
public interface AlternativeTimelineListener {

    /** @return the content position, in seconds, of the given stream position */
    default int getContentPosition(int streamPositionInSeconds) {
        return streamPositionInSeconds;
    }

    /** @return the stream position, in seconds, of the given content position */
    default int getStreamPosition(int contentPositionInSeconds) {
        return contentPositionInSeconds;
    }
}
