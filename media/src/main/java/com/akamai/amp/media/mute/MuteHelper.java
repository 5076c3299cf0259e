package com.akamai.amp.media.mute;

import android.media.MediaPlayer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the process-wide mute state, applies it to a player and tells the registered
 * {@link MuteListener}s about each change.
 */
public final class MuteHelper {

    /** The volume used while another app ducks the audio. */
    public static final float DUCK_VOLUME = 0.2f;

    private static final float FULL_VOLUME = 1f;

    private static boolean muted = false;
    private static final CopyOnWriteArrayList<MuteListener> listeners = new CopyOnWriteArrayList<>();

    private MuteHelper() {
    }

    public static boolean isMuted() {
        return muted;
    }

    public static void addListener(MuteListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(MuteListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sets the target's volume to 0 (a null target only records the state).
     */
    public static void mute(IMuteable target) {
        if (target != null) target.setVolume(0f);
        setMuted(true);
    }

    /**
     * Sets the target's volume back to full (a null target only records the state).
     */
    public static void unmute(IMuteable target) {
        if (target != null) target.setVolume(FULL_VOLUME);
        setMuted(false);
    }

    public static void mute(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) mediaPlayer.setVolume(0f, 0f);
        setMuted(true);
    }

    public static void unmute(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) mediaPlayer.setVolume(FULL_VOLUME, FULL_VOLUME);
        setMuted(false);
    }

    /**
     * Mutes or unmutes the target through its own mute() and unmute().
     */
    public static void setMuteState(IMuteable target, boolean isMuted) {
        if (target == null) {
            setMuted(isMuted);
        } else if (isMuted) {
            target.mute();
        } else {
            target.unmute();
        }
    }

    /**
     * Applies the current mute state to the target, for example a view created or resumed while
     * the player is muted.
     */
    public static void setCurrentMuteState(IMuteable target) {
        setMuteState(target, muted);
    }

    /**
     * Records a volume change of the target and tells the listeners. The target applies the
     * volume itself, so this never calls back into it.
     */
    public static void setVolume(IMuteable target, float volume) {
        for (MuteListener listener : listeners) {
            listener.onVolumeChanged(volume);
        }
    }

    private static void setMuted(boolean isMuted) {
        boolean changed = muted != isMuted;
        muted = isMuted;
        if (!changed) return;
        for (MuteListener listener : listeners) {
            if (isMuted) listener.onMuted();
            else listener.onUnmuted();
        }
    }
}
