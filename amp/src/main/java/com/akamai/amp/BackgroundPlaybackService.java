package com.akamai.amp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.utils.LogManager;

/**
 * Bound service that keeps the player going while the app is in the background. AudioServiceManager
 * binds it from the application context, hands it the PlayerManager of the AmpPlayer and asks it to
 * start the playback; the player then belongs to the service's lifetime instead of the Activity's.
 * <p>
 * Needs its manifest entry: {@code <service android:name="com.akamai.amp.BackgroundPlaybackService"
 * android:exported="false"/>}.
 */
public class BackgroundPlaybackService extends Service {

    private static final String TAG = "BackgroundPlaybackService";

    /** Gives the bound client the service itself (same process). */
    public class LocalBinder extends Binder {
        public BackgroundPlaybackService getService() {
            return BackgroundPlaybackService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private PlayerManager playerManager;
    private AmpPlaybackState lastPlaybackState;
    private boolean registeredAsEventListener = false;

    private final IPlayerEventsListener playerEventsListener = new IPlayerEventsListener() {
        @Override
        public boolean onPlayerEvent(int eventType) {
            // Pause, stop and finish keep the state to restore the playback from.
            if (eventType == 16 || eventType == 21 || eventType == 2) {
                saveState();
            }
            return true;
        }

        @Override
        public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2) {
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AudioServiceManager.getAudioServiceManager().context = this;
        LogManager.log(TAG, "onCreate()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogManager.log(TAG, "onBind()");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogManager.log(TAG, "onUnbind()");
        saveState();
        return false;
    }

    @Override
    public void onDestroy() {
        LogManager.log(TAG, "onDestroy()");
        saveState();
        // Nobody else releases a player whose AmpPlayer is gone (AmpPlayer.onDestroy keeps it in
        // background mode).
        if (playerManager != null && AudioServiceManager.getAudioServiceManager().isPlayerInstanceDestroyed()) {
            playerManager.onDestroy();
        }
        playerManager = null;
        AudioServiceManager.getAudioServiceManager().context = null;
        super.onDestroy();
    }

    void setPlayerManager(PlayerManager playerManager) {
        if (this.playerManager != playerManager) {
            registeredAsEventListener = false;
        }
        this.playerManager = playerManager;
    }

    /** Prepares the playback described by the state with the player handed to the service. */
    void startBackgroundPlayback(AmpPlaybackState playbackState) {
        if (playerManager == null) {
            LogManager.error(TAG, "startBackgroundPlayback() without a player");
            return;
        }
        LogManager.log(TAG, "startBackgroundPlayback() " + (playbackState.getPlaybackResources() == null ? null
                : playbackState.getPlaybackResources()[0]));
        lastPlaybackState = playbackState;
        playerManager.preparePlaybackWithState(playbackState);
    }

    /** Listens to the events of the player view once the container has created it. */
    void registerAsEventListener() {
        if (playerManager == null || registeredAsEventListener) {
            return;
        }
        playerManager.addEventListener(playerEventsListener);
        registeredAsEventListener = playerManager.getVideoPlayerView() != null;
    }

    /** @return the state of the current playback (its position included), or the last one kept */
    AmpPlaybackState getLastPlaybackState() {
        saveState();
        return lastPlaybackState;
    }

    private void saveState() {
        if (playerManager == null || playerManager.getVideoPlayerView() == null) {
            return;
        }
        lastPlaybackState = playerManager.savePlaybackState();
    }
}
