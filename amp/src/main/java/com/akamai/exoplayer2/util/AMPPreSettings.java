package com.akamai.exoplayer2.util;

import com.google.android.exoplayer2.DefaultLoadControl;

import java.util.HashMap;

/**
 * Request and buffering settings given before playback (HTTP headers, user agent, chunkless
 * preparation, load control and low latency). One instance serves the whole process; the player
 * reads it each time it builds its data sources and load control.
 */
public class AMPPreSettings {

    /** The low latency buffer targets, in milliseconds. */
    public static class LowLatencySettings {

        private int targetLowLatencyBuffer = 3000;
        private int maxLowLatencyBuffer = 10000;

        public int getTargetLowLatencyBuffer() {
            return targetLowLatencyBuffer;
        }

        public void setTargetLowLatencyBuffer(int targetLowLatencyBuffer) {
            this.targetLowLatencyBuffer = targetLowLatencyBuffer;
        }

        public int getMaxLowLatencyBuffer() {
            return maxLowLatencyBuffer;
        }

        public void setMaxLowLatencyBuffer(int maxLowLatencyBuffer) {
            this.maxLowLatencyBuffer = maxLowLatencyBuffer;
        }
    }

    private static final AMPPreSettings instance = new AMPPreSettings();

    private HashMap<String, String> httpHeaders;
    private String userAgent;
    private boolean allowChunklessPreparation;
    private DefaultLoadControl defaultLoadControl;
    private boolean lowLatency;
    private boolean allowSeekJumps;
    private LowLatencySettings lowLatencySettings = new LowLatencySettings();

    private AMPPreSettings() {
    }

    public static AMPPreSettings getPreSettingsInstance() {
        return instance;
    }

    /**
     * Drops every setting, back to the defaults.
     */
    public void flush() {
        httpHeaders = null;
        userAgent = null;
        allowChunklessPreparation = false;
        defaultLoadControl = null;
        lowLatency = false;
        allowSeekJumps = false;
        lowLatencySettings = new LowLatencySettings();
    }

    /** @return the headers sent with every media request, or null */
    public HashMap<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(HashMap<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    /** @return the user agent of the media requests, or null for the player's default */
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean isAllowChunklessPreparation() {
        return allowChunklessPreparation;
    }

    public void setAllowChunklessPreparation(boolean allowChunklessPreparation) {
        this.allowChunklessPreparation = allowChunklessPreparation;
    }

    /** @return the load control the player is built with, or null for the default one */
    public DefaultLoadControl getDefaultLoadControl() {
        return defaultLoadControl;
    }

    public void setDefaultLoadControl(DefaultLoadControl defaultLoadControl) {
        this.defaultLoadControl = defaultLoadControl;
    }

    /**
     * Keeps live playback close to the live edge: when the buffer grows past the maximum low
     * latency buffer the player jumps to the live edge (allowSeekJumps) or plays faster.
     */
    public void turnOnLowLatency(boolean allowSeekJumps) {
        this.lowLatency = true;
        this.allowSeekJumps = allowSeekJumps;
    }

    public boolean isLowLatency() {
        return lowLatency;
    }

    public boolean isAllowSeekJumps() {
        return allowSeekJumps;
    }

    public LowLatencySettings getLowLatencySettings() {
        return lowLatencySettings;
    }
}
