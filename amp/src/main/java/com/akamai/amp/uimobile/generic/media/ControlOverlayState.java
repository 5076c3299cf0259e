package com.akamai.amp.uimobile.generic.media;

import android.content.Context;

/**
 * What the controls overlay currently shows and knows about playback: paused, muted, fullscreen,
 * captions, ads, live position, skip steps, auto-hide. The overlay reads it whenever it redraws a
 * widget, so a freshly inflated layout comes back in the same state.
 */
public class ControlOverlayState {

    private boolean overlayReady;
    private boolean paused;
    private boolean volumeOn = true;
    private int previousVolumeLevel = -1;
    private boolean fullScreen;
    private boolean ccOn;
    private boolean ccButtonBeenPressed;
    private boolean adPlaying;
    private boolean adBreakBehaviorDisabled;
    private boolean playbackEnded;
    private boolean live;
    private int currentDVRPosition;
    private long lastTimeUpdateRequested;
    private boolean showNegativeTimeRemaining;
    private int replayToInSeconds;
    private int skipToInSeconds;
    private String currentThumbnailUrl;
    private boolean autoHide = true;

    public boolean isOverlayReady() {
        return overlayReady;
    }

    public void setOverlayReady(boolean overlayReady) {
        this.overlayReady = overlayReady;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isVolumeOn() {
        return volumeOn;
    }

    public void setVolumeOn(boolean volumeOn) {
        this.volumeOn = volumeOn;
    }

    /**
     * The music stream volume last read, or -1 before the first read.
     */
    public int getPreviousVolumeLevel() {
        return previousVolumeLevel;
    }

    public void setPreviousVolumeLevel(int previousVolumeLevel) {
        this.previousVolumeLevel = previousVolumeLevel;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isCCOn() {
        return ccOn;
    }

    public void setCCOn(boolean ccOn) {
        this.ccOn = ccOn;
    }

    public boolean hasCCButtonBeenPressed() {
        return ccButtonBeenPressed;
    }

    public void setHasCCButtonBeenPressed(boolean ccButtonBeenPressed) {
        this.ccButtonBeenPressed = ccButtonBeenPressed;
    }

    public boolean isAdPlaying() {
        return adPlaying;
    }

    public void setAdPlaying(boolean adPlaying) {
        this.adPlaying = adPlaying;
    }

    /**
     * When true, the overlay leaves its widgets alone during ad breaks.
     */
    public boolean isAdBreakBehaviorDisabled() {
        return adBreakBehaviorDisabled;
    }

    public boolean hasPlaybackEnded() {
        return playbackEnded;
    }

    public void setHasPlaybackEnded(boolean playbackEnded) {
        this.playbackEnded = playbackEnded;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    /**
     * Position in the live window, in seconds of the timeline.
     */
    public int getCurrentDVRPosition() {
        return currentDVRPosition;
    }

    public void setCurrentDVRPosition(int currentDVRPosition) {
        this.currentDVRPosition = currentDVRPosition;
    }

    /**
     * Records now as the time of the last seek request.
     */
    public void setLastTimeUpdateRequested() {
        lastTimeUpdateRequested = System.currentTimeMillis();
    }

    public long getLastTimeUpdateRequested() {
        return lastTimeUpdateRequested;
    }

    public boolean isShowingNegativeTimeRemaining() {
        return showNegativeTimeRemaining;
    }

    public void setShowNegativeTimeRemaining(boolean showNegativeTimeRemaining) {
        this.showNegativeTimeRemaining = showNegativeTimeRemaining;
    }

    public int getReplaytToInSeconds() {
        return replayToInSeconds;
    }

    public void setReplaytToInSeconds(int replayToInSeconds) {
        this.replayToInSeconds = replayToInSeconds;
    }

    public int getSkipToInSeconds() {
        return skipToInSeconds;
    }

    public void setSkipToInSeconds(int skipToInSeconds) {
        this.skipToInSeconds = skipToInSeconds;
    }

    public String getCurrentThumbnailUrl() {
        return currentThumbnailUrl;
    }

    public void setCurrentThumbnailUrl(String currentThumbnailUrl) {
        this.currentThumbnailUrl = currentThumbnailUrl;
    }

    /**
     * Turns auto-hide on or off. It never turns on while TalkBack is enabled, so a spoken-feedback
     * user always finds the controls.
     */
    public void enableAutoHide(Context context, boolean enable) {
        autoHide = enable && !AccessibilityHelper.isTalkBackEnabled(context);
    }

    public boolean isAutoHideEnabled() {
        return autoHide;
    }
}
