/*
 * Holds one process-wide media session for the TV controls' playback state and metadata. Until
 * init runs, and after releseSession, state and metadata calls reach no session, though the active
 * flag and the state are still stored.
 */
package com.akamai.amp.ui.tv;

import android.app.Activity;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

/**
 * Holds the one media session that the TV controls publish their state and metadata to.
 */
public class MediaSessionManager {

    private static final String SESSION_TAG = "AmpTvSession";

    private static final MediaSessionManager instance = new MediaSessionManager();

    private MediaSession session;
    private boolean sessionActive;
    private int sessionState = PlaybackState.STATE_NONE;

    public static MediaSessionManager getSession() {
        return instance;
    }

    public void init(Activity activity) {
        session = new MediaSession(activity, SESSION_TAG);
        // The state is reset to playing, and the next publish reports that.
        sessionState = PlaybackState.STATE_PLAYING;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean active) {
        sessionActive = active;
        if (session != null) {
            session.setActive(active);
        }
    }

    /**
     * @param state one of the {@link PlaybackState} STATE_ constants
     */
    public void setSessionState(int state) {
        sessionState = state;
        // Published at position 0, since a state change alone carries no position.
        updatePlaybackState(0);
    }

    /**
     * Publishes the current state at the given position, in milliseconds.
     */
    public void updatePlaybackState(long position) {
        if (session == null) {
            return;
        }
        // The speed is always 1.0, and the same three actions are offered in every state, whether
        // paused or playing.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND)
                .setState(sessionState, position, 1.0f)
                .build());
    }

    public void setSessionMedadata(MediaMetadata metadata) {
        if (session != null) {
            session.setMetadata(metadata);
        }
    }

    public void releseSession() {
        if (session != null) {
            session.release();
            // Cleared so that later calls are skipped until init creates a new session.
            session = null;
        }
    }
}
