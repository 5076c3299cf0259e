/*
 * Each setVideoPath builds a fresh ExoPlayer bound to this texture and prepares it with
 * playWhenReady off, so the media buffers but waits for start. One shared listener maps player
 * state to the milestones and stores the video size for getVideoWidth and getVideoHeight.
 * stopPlayback releases the player, and the next setVideoPath builds another. Without a player,
 * start and pause do nothing, and position and duration return -1.
 */
package com.akamai.amp.ads.ima.ImaSDK;

import android.content.Context;
import android.view.TextureView;

import com.akamai.amp.utils.LogManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;

/**
 * The surface the ad media plays on, with its own ExoPlayer. Reports the media prepared (first
 * ready state), completed and failed to its {@link TrackingVideoCallback}s.
 */
public class AdsVideoView extends TextureView {

    private static final String TAG = AdsVideoView.class.getSimpleName();

    /**
     * Ad media playback milestones.
     */
    public interface TrackingVideoCallback {
        void onComplete();

        void onVideoPrepared();

        void onVideoError();
    }

    private final List<TrackingVideoCallback> callbacks = new ArrayList<TrackingVideoCallback>();
    private SimpleExoPlayer player;
    /**
     * Set on the first STATE_READY per media only, so a return to ready after a stall or seek does
     * not report onVideoPrepared again.
     */
    private boolean prepared;
    /**
     * 0 until the player reports a size; AdsPlayerHolder.resizeVideo treats 0 as unknown.
     */
    private int videoWidth;
    private int videoHeight;

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY && !prepared) {
                prepared = true;
                // Notifying over a copy lets a callback change the list during the loop.
                for (TrackingVideoCallback callback : new ArrayList<TrackingVideoCallback>(callbacks)) {
                    callback.onVideoPrepared();
                }
            } else if (state == Player.STATE_ENDED) {
                for (TrackingVideoCallback callback : new ArrayList<TrackingVideoCallback>(callbacks)) {
                    callback.onComplete();
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            LogManager.error(TAG, "Ad media failed", error);
            for (TrackingVideoCallback callback : new ArrayList<TrackingVideoCallback>(callbacks)) {
                callback.onVideoError();
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            videoWidth = videoSize.width;
            videoHeight = videoSize.height;
        }
    };

    public AdsVideoView(Context context) {
        super(context);
    }

    public void addTrackingCallback(TrackingVideoCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Loads the media at url, paused; {@link #start()} plays it.
     */
    public void setVideoPath(String url) {
        // The old player is released first, so one player renders here and its late events don't
        // reach the callbacks as if they were the new media's.
        stopPlayback();
        // Reset so the prepared flag and size describe the new media only.
        prepared = false;
        videoWidth = 0;
        videoHeight = 0;
        player = new SimpleExoPlayer.Builder(getContext()).build();
        player.setVideoTextureView(this);
        player.addListener(listener);
        player.setMediaItem(MediaItem.fromUri(url));
        player.setPlayWhenReady(false);
        player.prepare();
    }

    public void start() {
        if (player != null) {
            player.play();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /** Stops and releases the player; a new {@link #setVideoPath} is needed to play again. */
    public void stopPlayback() {
        if (player != null) {
            // The listener is detached before release, so events raised while releasing are not
            // reported.
            player.removeListener(listener);
            player.release();
            player = null;
        }
    }

    public boolean isPrepared() {
        // After stopPlayback the flag may still be true; the null check makes this false.
        return player != null && prepared;
    }

    /** @return the position in milliseconds, or -1 without media */
    public long getCurrentPosition() {
        return player == null ? -1 : player.getCurrentPosition();
    }

    /** @return the duration in milliseconds, or -1 while unknown */
    public long getDuration() {
        // C.TIME_UNSET is ExoPlayer's value for an unknown duration; mapping it to -1 lets callers
        // test duration <= 0.
        if (player == null || player.getDuration() == C.TIME_UNSET) {
            return -1;
        }
        return player.getDuration();
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
