package com.akamai.amp.uimobile.generic.listeners;

/**
 * Receives the buttons pressed on the player controls. Button ids: 0 play, 1 pause, 2 seek,
 * 3 fullscreen, 4 captions on, 5 captions off, 6 unmute, 7 mute, 8 replay, 9 close, 10 share.
 */
public interface IMediaPlayerControllerListener {

    void onButtonClicked(int buttonId);
}
