package com.akamai.amp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.akamai.amp.utils.LogManager;

/**
 * Process-wide link between the AmpPlayer and the {@link BackgroundPlaybackService}: it binds the
 * service from the application context (so the binding outlives the Activity), tells the player's
 * listener when the service is connected, and forwards the player and the playback to it.
 */
public class AudioServiceManager {

    private static final String TAG = "AudioServiceManager";

    private static AudioServiceManager audioServiceManager;

    /**
     * Told when the service is connected and disconnected. AmpPlayer replays a playback queued
     * before the connection.
     */
    public interface AudioServiceListener {
        void playerConnectedToService();

        void playerDisconnectedFromService();
    }

    /** The running service's context, null while no service runs. Receivers bind to it. */
    Context context;

    private Context bindingContext;
    private BackgroundPlaybackService service;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean playerInstanceDestroyed = false;
    private AudioServiceListener audioServiceListener;
    private AmpPlaybackState lastPlaybackState;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof BackgroundPlaybackService.LocalBinder)) {
                LogManager.error(TAG, "onServiceConnected() with an unknown binder: " + binder);
                return;
            }
            service = ((BackgroundPlaybackService.LocalBinder) binder).getService();
            serviceBound = true;
            LogManager.log(TAG, "Player connected to the background playback service");
            if (audioServiceListener != null) {
                audioServiceListener.playerConnectedToService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            disconnected();
        }
    };

    private AudioServiceManager() {
    }

    public static synchronized AudioServiceManager getAudioServiceManager() {
        if (audioServiceManager == null) {
            audioServiceManager = new AudioServiceManager();
        }
        return audioServiceManager;
    }

    public void setAudioServiceListener(AudioServiceListener audioServiceListener) {
        this.audioServiceListener = audioServiceListener;
    }

    /** Binds the background playback service; the connection arrives later on the main thread. */
    public void bindAudioService(Context context) {
        if (bindRequested) {
            return;
        }
        bindingContext = context.getApplicationContext();
        Intent intent = new Intent(bindingContext, BackgroundPlaybackService.class);
        bindRequested = bindingContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        LogManager.log(TAG, "bindAudioService() " + bindRequested);
    }

    public void unbindAudioService() {
        if (!bindRequested) {
            return;
        }
        if (service != null) {
            lastPlaybackState = service.getLastPlaybackState();
        }
        bindRequested = false;
        bindingContext.unbindService(serviceConnection);
        LogManager.log(TAG, "unbindAudioService()");
        disconnected();
    }

    private void disconnected() {
        boolean wasBound = serviceBound;
        service = null;
        serviceBound = false;
        if (wasBound) {
            LogManager.log(TAG, "Player disconnected from the background playback service");
            if (audioServiceListener != null) {
                audioServiceListener.playerDisconnectedFromService();
            }
        }
    }

    public boolean isServiceBound() {
        return serviceBound;
    }

    /** @return true while the background playback service exists */
    public boolean isServiceRunning() {
        return context != null;
    }

    public void setPlayerInstanceDestroyed(boolean playerInstanceDestroyed) {
        this.playerInstanceDestroyed = playerInstanceDestroyed;
    }

    public boolean isPlayerInstanceDestroyed() {
        return playerInstanceDestroyed;
    }

    /** Hands the player to the bound service. */
    public void setPlayerToService(PlayerManager playerManager) {
        if (service != null) {
            service.setPlayerManager(playerManager);
        }
    }

    /** Asks the bound service to prepare the playback described by the state. */
    public void startBackgroundPlayback(AmpPlaybackState playbackState) {
        if (service != null) {
            service.startBackgroundPlayback(playbackState);
        }
    }

    /** Lets the bound service listen to the events of the player view. */
    public void registerServiceAsEventListener() {
        if (service != null) {
            service.registerAsEventListener();
        }
    }

    /**
     * @return the state of the service's playback, or the one kept when the service was last
     * unbound (null if there was none)
     */
    public AmpPlaybackState getLastPlaybackStateFromService() {
        if (service != null) {
            lastPlaybackState = service.getLastPlaybackState();
        }
        return lastPlaybackState;
    }
}
