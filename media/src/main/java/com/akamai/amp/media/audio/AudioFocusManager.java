/*
 * Wraps the platform AudioManager to take and release full media audio focus. It remembers whether
 * focus was requested and whether it was granted. requestAudioFocus stores the listener, and on
 * Android O and later it also stores the AudioFocusRequest, which abandonAudioFocus uses to
 * release the same focus. Both calls do nothing when no AudioManager was obtained.
 */
package com.akamai.amp.media.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and abandons the audio focus for media playback.
 */
public class AudioFocusManager {

    private final AudioManager audioManager;
    /**
     * The listener is kept because on older APIs focus is abandoned by passing the same listener
     * back.
     */
    private AudioManager.OnAudioFocusChangeListener listener;
    /**
     * The request is kept because on Android O and later focus is released with the exact
     * AudioFocusRequest that took it.
     */
    private AudioFocusRequest focusRequest;
    private boolean audioFocusRequested = false;
    private boolean audioFocusGranted = false;

    public AudioFocusManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Asks for the full audio focus for music playback; focus changes go to the listener.
     */
    public void requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        // getSystemService can return null, and then both request and abandon become no-ops.
        if (audioManager == null) return;
        this.listener = listener;
        int result;
        // On API 26 and later the AudioFocusRequest form is used, while older versions pass the
        // listener and stream type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build())
                    .setOnAudioFocusChangeListener(listener)
                    .build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // The request is marked even when focus is refused, so a later abandon still runs and
        // clears the listener.
        audioFocusRequested = true;
        audioFocusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Gives the audio focus back; does nothing when none was requested.
     */
    public void abandonAudioFocus() {
        if (audioManager == null || !audioFocusRequested) return;
        // If no request object was kept, the listener form is used even on newer APIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(listener);
        }
        // Clearing all state makes a second abandon a no-op and lets a new request start fresh.
        focusRequest = null;
        listener = null;
        audioFocusRequested = false;
        audioFocusGranted = false;
    }

    public boolean isAudioFocusRequested() {
        return audioFocusRequested;
    }

    public boolean isAudioFocusGranted() {
        return audioFocusGranted;
    }
}
