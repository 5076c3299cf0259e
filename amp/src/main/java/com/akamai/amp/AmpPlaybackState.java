/*
 * Holds the settings for one playback session as a serializable value object: the resource URLs,
 * auth and ad URLs, a playback type, start position and pause flag, content-type details,
 * 360-degree rendering modes, thumbnail sources and DRM settings. Callers fill it through setters
 * and read it back through getters. No method checks one field against another.
 */
package com.akamai.amp;

import com.akamai.amp.media.exowrapper2.drm.DrmScheme;

import java.io.Serializable;

public class AmpPlaybackState implements Serializable {

    /**
     * Values for playbackType. The field has no initializer, so a new instance reads as
     * NAKED_STREAM (0) until setPlaybackType is called.
     */
    public static final int NAKED_STREAM = 0;
    public static final int DAI_LIVE = 1;
    public static final int DAI_VOD = 2;
    public static final int STREAM_WITH_CSAI = 3;
    public static final int YOSPACE_LIVE_PROXY = 4;
    public static final int YOSPACE_LIVE_SESSION = 5;
    /**
     * Set through a varargs setter, so calling setPlaybackResources() with no arguments stores an
     * empty array, not null.
     */
    private String[] playbackResources;
    private String auth;
    private String adsURL;
    private int playbackType;
    private boolean isMuted;
    /**
     * Defaults to 0, so playback starts from the beginning unless a caller sets a position.
     */
    private int startPosition = 0;
    private boolean shouldPause = false;
    private boolean rotateOnFullscreen = true;
    private boolean isAdContentAtPosition = false;
    private String mimeType;
    private String videoContentType;
    private String extension;
    /**
     * Defaults to -1 until setDuration is called, so callers can tell an unset duration from a
     * real value.
     */
    private int duration = -1;
    /**
     * Defaults to -1 until setDebugFlags stores a real value.
     */
    private int debugFlags = -1;
    /* Properties for 360 video rendering */
    private boolean is360Rendering = false;
    /**
     * This and the next two modes are written only by setIs360Rendering, together with the 360
     * flag, and have no individual setters.
     */
    private int interactiveMode;
    private int projectionMode;
    private int displayMode;
    private String thumbnailsVtt;
    private String thumbnailsBasePath;
    private DrmScheme drmScheme;
    private String licenseURL;

    public boolean isAdContentAtPosition() {
        return isAdContentAtPosition;
    }

    public void setAdContentAtPosition(boolean isAdContentAtPosition) {
        this.isAdContentAtPosition = isAdContentAtPosition;
    }

    public boolean isRotateOnFullscreen() {
        return rotateOnFullscreen;
    }

    public void setRotateOnFullscreen(boolean rotateOnFullscreen) {
        this.rotateOnFullscreen = rotateOnFullscreen;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String[] getPlaybackResources() {
        return playbackResources;
    }

    /**
     * Stores the varargs array itself, so a caller passing an existing String[] shares that array
     * with this object.
     */
    public void setPlaybackResources(String... playbackResources) {
        this.playbackResources = playbackResources;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getAdsURL() {
        return adsURL;
    }

    public void setAdsURL(String adsURL) {
        this.adsURL = adsURL;
    }

    public int getPlaybackType() {
        return playbackType;
    }

    public void setPlaybackType(int playbackType) {
        this.playbackType = playbackType;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public boolean isShouldPause() {
        return shouldPause;
    }

    public void setShouldPause(boolean shouldPause) {
        this.shouldPause = shouldPause;
    }

    public String getVideoContentType() {
        return videoContentType;
    }

    public void setVideoContentType(String videoContentType) {
        this.videoContentType = videoContentType;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    public int getDebugFlags() {
        return debugFlags;
    }

    public void setDebugFlags(int debugFlags) {
        this.debugFlags = debugFlags;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isIs360Rendering() {
        return is360Rendering;
    }

    public int getInteractiveMode() {
        return interactiveMode;
    }

    public int getProjectionMode() {
        return projectionMode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public String getThumbnailsVtt() {
        return thumbnailsVtt;
    }

    public void setThumbnailsVtt(String thumbnailsVtt) {
        this.thumbnailsVtt = thumbnailsVtt;
    }

    public String getThumbnailsBasePath() {
        return thumbnailsBasePath;
    }

    public void setThumbnailsBasePath(String thumbnailsBasePath) {
        this.thumbnailsBasePath = thumbnailsBasePath;
    }

    /**
     * Turns 360 rendering on and stores all three modes in one call. No method sets is360Rendering
     * back to false, so it stays on for the life of the instance. The parameter order here
     * (interactive, display, projection) differs from the field declaration order.
     */
    public void setIs360Rendering(int interactiveMode, int displayMode, int projectionMode) {
        is360Rendering = true;
        this.displayMode = displayMode;
        this.interactiveMode = interactiveMode;
        this.projectionMode = projectionMode;
    }

    public DrmScheme getDrmScheme() {
        return drmScheme;
    }

    public void setDrmScheme(DrmScheme drmScheme) {
        this.drmScheme = drmScheme;
    }

    public String getLicenseURL() {
        return licenseURL;
    }

    public void setLicenseURL(String licenseURL) {
        this.licenseURL = licenseURL;
    }
}
