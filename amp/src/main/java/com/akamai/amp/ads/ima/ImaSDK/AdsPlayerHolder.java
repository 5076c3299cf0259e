/*
 * The IMA SDK drives this layer through loadAd, playAd, pauseAd and stopAd, and each acts only on
 * the media last passed to loadAd. The AdsVideoView's prepared, complete and error milestones
 * become onPlay, onEnded and onError for every registered VideoAdPlayerCallback. onPlay is sent
 * from onVideoPrepared when a playAd came before the media was ready, while a playAd after a pause
 * sends onResume. The playing flag, changed only through setPlaying, gates the playhead ticks on
 * the main looper and the pause reports.
 */
package com.akamai.amp.ads.ima.ImaSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.akamai.amp.ads.ima.IPlayheadUpdate;
import com.akamai.amp.utils.Utils;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad layer over the content: holds the {@link AdsVideoView} and is the IMA SDK's ad player,
 * so the SDK plays each ad's media here and hears when it plays, pauses, ends or fails. While an
 * ad plays, the playhead goes to the {@link IPlayheadUpdate} once per second.
 */
public class AdsPlayerHolder extends FrameLayout implements VideoAdPlayer {

    /**
     * The tick polls four times a second, so a new whole second is reported within about a quarter
     * second, and only a changed second is passed on.
     */
    private static final long PLAYHEAD_INTERVAL_MS = 250;

    private final AdsVideoView videoView;
    private final List<VideoAdPlayerCallback> callbacks = new ArrayList<VideoAdPlayerCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdMediaInfo currentMedia;
    private boolean playRequested;
    private boolean playing;
    private IPlayheadUpdate playheadUpdate;
    /**
     * -1 means nothing has been reported for the current media yet, so the first tick of an ad
     * reports even second 0; loadAd resets it.
     */
    private int lastPlayheadSecond = -1;

    private final Runnable playheadTick = new Runnable() {
        @Override
        public void run() {
            // Each run reschedules itself, so this check ends the chain once playing turns false.
            if (!playing) {
                return;
            }
            // Milliseconds are truncated to whole seconds: 2999 ms gives 2, 3000 ms gives 3.
            int second = (int) (videoView.getCurrentPosition() / 1000);
            if (second != lastPlayheadSecond && playheadUpdate != null) {
                lastPlayheadSecond = second;
                playheadUpdate.onPlayheadUpdate(second);
            }
            handler.postDelayed(this, PLAYHEAD_INTERVAL_MS);
        }
    };

    private final AdsVideoView.TrackingVideoCallback playerCallback = new AdsVideoView.TrackingVideoCallback() {
        @Override
        public void onVideoPrepared() {
            // playRequested tells a prepare that follows playAd from one that only follows
            // loadAd's preload; in the second case nothing is sent here.
            if (playRequested) {
                setPlaying(true);
                for (VideoAdPlayerCallback callback : callbacks()) {
                    callback.onPlay(currentMedia);
                }
            }
        }

        @Override
        public void onComplete() {
            setPlaying(false);
            // The media is captured before notifying, so every callback gets the same media even
            // if one of them calls stopAd, which clears currentMedia.
            AdMediaInfo media = currentMedia;
            for (VideoAdPlayerCallback callback : callbacks()) {
                callback.onEnded(media);
            }
        }

        @Override
        public void onVideoError() {
            setPlaying(false);
            AdMediaInfo media = currentMedia;
            for (VideoAdPlayerCallback callback : callbacks()) {
                callback.onError(media);
            }
        }
    };

    public AdsPlayerHolder(Context context) {
        super(context);
        videoView = new AdsVideoView(context);
        // Added before any setCompletionCallback callback, so this holder reacts first, since the
        // view notifies in the order callbacks were added.
        videoView.addTrackingCallback(playerCallback);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setVisibility(View.GONE);
    }

    /** Sets the callback told when the ad media is prepared, completes or fails. */
    public void setCompletionCallback(AdsVideoView.TrackingVideoCallback callback) {
        videoView.addTrackingCallback(callback);
    }

    public void setPlayheadUpdateMember(IPlayheadUpdate playheadUpdate) {
        this.playheadUpdate = playheadUpdate;
    }

    /** Fits the ad video in this layer, keeping its aspect ratio, centered. */
    public void resizeVideo() {
        int width = getWidth();
        int height = getHeight();
        int videoWidth = videoView.getVideoWidth();
        int videoHeight = videoView.getVideoHeight();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Video sizes stay 0 until the player reports them; until then the video fills the layer.
        if (width > 0 && height > 0 && videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares aspect ratios without division, in long to avoid int
            // overflow. Layer 1920x1200 with video 1280x720: 1,382,400 is not greater than
            // 1,536,000, so height becomes 1920*720/1280 = 1080 and the width fills.
            if ((long) width * videoHeight > (long) height * videoWidth) {
                params.width = height * videoWidth / videoHeight;
            } else {
                params.height = width * videoHeight / videoWidth;
            }
        }
        videoView.setLayoutParams(params);
    }

    /** Stops the ad media. */
    public void stop() {
        // Clearing playRequested makes the next playAd count as a first play, not a resume.
        playRequested = false;
        setPlaying(false);
        videoView.stopPlayback();
    }

    public void showVideoAdsLayer() {
        setVisibility(View.VISIBLE);
    }

    public void hideVideoAdsLayer() {
        setVisibility(View.GONE);
    }

    @Override
    public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
        currentMedia = adMediaInfo;
        playRequested = false;
        setPlaying(false);
        lastPlayheadSecond = -1;
        videoView.setVideoPath(adMediaInfo.getUrl());
    }

    @Override
    public void playAd(AdMediaInfo adMediaInfo) {
        if (adMediaInfo != currentMedia) {
            return;
        }
        // Only a playAd that follows an earlier playAd for prepared media, as after a pause, is a
        // resume; a first play leaves the report to onVideoPrepared.
        boolean resuming = playRequested && videoView.isPrepared();
        playRequested = true;
        videoView.start();
        // A playAd while already playing sends no second onResume.
        if (resuming && !playing) {
            setPlaying(true);
            for (VideoAdPlayerCallback callback : callbacks()) {
                callback.onResume(adMediaInfo);
            }
        }
    }

    @Override
    public void pauseAd(AdMediaInfo adMediaInfo) {
        // Pausing media that isn't playing reports nothing, so a repeated pause sends onPause
        // once.
        if (adMediaInfo != currentMedia || !playing) {
            return;
        }
        videoView.pause();
        setPlaying(false);
        for (VideoAdPlayerCallback callback : callbacks()) {
            callback.onPause(adMediaInfo);
        }
    }

    @Override
    public void stopAd(AdMediaInfo adMediaInfo) {
        if (adMediaInfo == currentMedia) {
            stop();
            // Clearing the media makes later playAd and pauseAd calls for it do nothing.
            currentMedia = null;
        }
    }

    @Override
    public void release() {
        stop();
        currentMedia = null;
    }

    @Override
    public void addCallback(VideoAdPlayerCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        long duration = videoView.getDuration();
        // Between loadAd and the player knowing the duration, the SDK is told the time isn't
        // ready.
        if (currentMedia == null || duration <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        return new VideoProgressUpdate(videoView.getCurrentPosition(), duration);
    }

    @Override
    public int getVolume() {
        return Utils.getDeviceVolume(getContext());
    }

    private void setPlaying(boolean value) {
        playing = value;
        // Removing the pending tick first keeps at most one tick chain running, whatever the
        // previous state.
        handler.removeCallbacks(playheadTick);
        if (value) {
            handler.post(playheadTick);
        }
    }

    private List<VideoAdPlayerCallback> callbacks() {
        // Callbacks are notified over a copy, so one may add or remove callbacks during the loop
        // without breaking the iteration.
        return new ArrayList<VideoAdPlayerCallback>(callbacks);
    }
}
