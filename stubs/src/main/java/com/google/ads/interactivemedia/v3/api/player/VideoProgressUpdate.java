/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * A position and duration in milliseconds, or VIDEO_TIME_NOT_READY when neither is known.
 */
public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long currentTimeMs;
    private final long durationMs;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTimeMs = currentTimeMs;
        this.durationMs = durationMs;
    }

    public long getCurrentTimeMs() {
        return currentTimeMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /** Position in seconds. */
    public float getCurrentTime() {
        return currentTimeMs / 1000f;
    }

    /** Duration in seconds. */
    public float getDuration() {
        return durationMs / 1000f;
    }

    @Override
    public String toString() {
        return "VideoProgressUpdate [currentTime=" + currentTimeMs + ", duration=" + durationMs + "]";
    }
}
