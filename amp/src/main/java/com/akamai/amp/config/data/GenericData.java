package com.akamai.amp.config.data;

import com.akamai.amp.config.Config;
import com.akamai.amp.media.VideoPlayerView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key-value labels handed to an analytics SDK, kept in the order they were added.
 */
public class GenericData {

    private final Map<String, String> values = new LinkedHashMap<>();
    private VideoPlayerView videoPlayerView;

    /**
     * Sets the player whose playback these values describe: its media is the one #{media.x}
     * expressions read.
     */
    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        this.videoPlayerView = videoPlayerView;
    }

    public VideoPlayerView getVideoPlayerView() {
        return videoPlayerView;
    }

    /**
     * Sets the value of the key; a null key or value is ignored.
     */
    public void addValue(String key, String value) {
        if (key == null || value == null) return;
        values.put(key, value);
    }

    /**
     * Sets each value of the map, as {@link #addValue(String, String)} does.
     */
    public void addValues(Map<String, String> newValues) {
        if (newValues == null) return;
        for (Map.Entry<String, String> entry : newValues.entrySet()) {
            addValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sets the value of the key as it is, null included.
     */
    public void putValue(String key, String value) {
        values.put(key, value);
    }

    public String getValue(String key) {
        return values.get(key);
    }

    /**
     * @return a copy of the values, where each #{media.x} or #{app.x} expression is replaced by
     * its value for the current media and application
     */
    public Map<String, String> getValues() {
        Map<String, String> result = new LinkedHashMap<>();
        if (videoPlayerView != null && videoPlayerView.getMediaResource() != null) {
            Config.getConfig().jsEvaluator.createMediaJS(videoPlayerView.getMediaResource());
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result.put(entry.getKey(), Config.getConfig().jsEvaluator.evaluate(entry.getValue()));
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
