package com.akamai.amp.utils.autorecovery;

import android.os.Handler;
import android.os.Looper;

import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.hls.httpdownloaders.HttpDownloader;
import com.akamai.amp.utils.LogManager;

/**
 * Recovers a stream that stopped with an error, as when the stream or the network goes down: the
 * poster is shown and the stream URL is requested every poll delay; once it answers again, the
 * poster is removed and the container prepares the playback again. It follows every player the
 * container creates, until the player is destroyed.
 */
public class StreamAutorecovery implements IPlayerEventsListener {

    private static final String TAG = "StreamAutorecovery";
    private static final int EVENT_START_PLAYING = 3;
    private static final int EVENT_ERROR = 4;
    private static final int EVENT_DESTROYED = 23;

    private final VideoPlayerContainer container;
    private final String poster;
    private final long updatePollDelayMS;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private VideoPlayerView player;
    private String streamUrl;
    private boolean polling;

    /**
     * @param container the container whose playback is recovered
     * @param poster URL of the image shown while the stream is down, or null for none
     * @param updatePollDelayMS time between two requests of the stream URL
     */
    public StreamAutorecovery(VideoPlayerContainer container, String poster, long updatePollDelayMS) {
        this.container = container;
        this.poster = poster;
        this.updatePollDelayMS = updatePollDelayMS;
        container.addVideoPlayerContainerCallback(new VideoPlayerContainer.VideoPlayerContainerCallback() {
            @Override
            public void onVideoPlayerCreated() {
                follow(StreamAutorecovery.this.container.getVideoPlayer());
            }

            @Override
            public void onResourceReady(MediaResource mediaResource) {
            }

            @Override
            public void onResourceError(com.akamai.amp.media.errors.ErrorType errorType, Exception ex) {
            }
        });
        if (container.isVideoPlayerViewAvailable()) follow(container.getVideoPlayer());
        LogManager.log(TAG, "Enabled, poll delay " + updatePollDelayMS + " ms");
    }

    private void follow(VideoPlayerView videoPlayerView) {
        if (videoPlayerView == null || videoPlayerView == player) return;
        if (player != null) player.removeEventsListener(this);
        player = videoPlayerView;
        player.addEventsListener(this);
    }

    @Override
    public boolean onPlayerEvent(int eventType) {
        if (eventType == EVENT_ERROR) {
            startRecovery();
        } else if (eventType == EVENT_START_PLAYING) {
            polling = false;
        } else if (eventType == EVENT_DESTROYED) {
            polling = false;
            if (player != null) player.removeEventsListener(this);
            player = null;
        }
        return true;
    }

    @Override
    public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2) {
        return true;
    }

    private void startRecovery() {
        if (polling || player == null) return;
        MediaResource resource = player.getMediaResource();
        streamUrl = resource != null ? resource.getUrl() : null;
        if (streamUrl == null) return;
        LogManager.log(TAG, "Stream down, polling " + streamUrl + " every " + updatePollDelayMS + " ms");
        if (poster != null) container.loadPoster(poster);
        polling = true;
        handler.postDelayed(poll, updatePollDelayMS);
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!polling) return;
            final String url = streamUrl;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean available = HttpDownloader.download(url) != null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPolled(available);
                        }
                    });
                }
            }, TAG).start();
        }
    };

    private void onPolled(boolean available) {
        if (!polling) return;
        if (!available) {
            handler.postDelayed(poll, updatePollDelayMS);
            return;
        }
        polling = false;
        // The failed polls are not errors of the playback.
        HttpDownloader.fetchLatestExceptionAndNullify();
        LogManager.log(TAG, "Stream available again, recovering " + streamUrl);
        container.removePoster();
        container.doAutoRecovery();
    }
}
