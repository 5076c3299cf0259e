package com.akamai.amp.ads.yospace.exo;

import android.app.Activity;

import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerView;
import com.yospace.android.hls.analytic.SessionLive;

/**
 * Connects the ExoPlayer-based player view with a live Yospace session: on every player tick the
 * stream position is handed to the session, which reports the adverts the playhead crosses.
 */
public class ExoAdapterLive {

    private static final int PLAYER_EVENT_TICK = 0;

    private VideoPlayerView videoPlayerView;
    // Set from the session thread, read on the player's thread.
    private volatile SessionLive session;

    /**
     * @param activity the activity hosting the player
     */
    public ExoAdapterLive(Activity activity) {
    }

    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        if (this.videoPlayerView != null) this.videoPlayerView.removeEventsListener(playerEventsListener);
        this.videoPlayerView = videoPlayerView;
        videoPlayerView.addEventsListener(playerEventsListener);
    }

    public void setSession(SessionLive session) {
        this.session = session;
    }

    private final IPlayerEventsListener playerEventsListener = new IPlayerEventsListener() {
        @Override
        public boolean onPlayerEvent(int eventId) {
            SessionLive currentSession = session;
            if (eventId == PLAYER_EVENT_TICK && currentSession != null && videoPlayerView != null) {
                currentSession.onPlayheadUpdate(videoPlayerView.getCurrentStreamPositionMS());
            }
            return false;
        }

        @Override
        public boolean onPlayerExtendedEvent(int eventId, int arg1, int arg2) {
            return false;
        }
    };
}
