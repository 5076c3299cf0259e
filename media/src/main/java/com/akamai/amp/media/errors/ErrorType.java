package com.akamai.amp.media.errors;

import com.akamai.amp.media.VideoPlayerView;
import com.google.android.exoplayer2.ExoPlaybackException;

/**
 * The kind of a playback failure, reported with the exception that caused it.
 */
public enum ErrorType {
    /** The stream or one of its parts could not be loaded or parsed (player code 7). */
    TYPE_SOURCE,
    /** A renderer failed to decode or show the media (player code 8). */
    TYPE_RENDERER,
    /** An unexpected failure inside the player (player code 9), or a code with no other type. */
    TYPE_UNEXPECTED,
    /** The container could not build the resource or the player for it. */
    VIDEO_PLAYER_CONTAINER_ERROR;

    /**
     * Maps a view's last error code (7 plus ExoPlayer's error type) to its type.
     */
    public static ErrorType fromPlayerCode(int code) {
        switch (code) {
            case VideoPlayerView.EXO2_ERROR_BASE + ExoPlaybackException.TYPE_SOURCE:
                return TYPE_SOURCE;
            case VideoPlayerView.EXO2_ERROR_BASE + ExoPlaybackException.TYPE_RENDERER:
                return TYPE_RENDERER;
            default:
                return TYPE_UNEXPECTED;
        }
    }
}
