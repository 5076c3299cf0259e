package com.akamai.amp.plugins;

/**
 * A plugin that plays its own video over the content, such as an ads plugin. The controls overlay
 * pauses and resumes it while it is active.
 */
public interface VideoBasedPlugin {

    /**
     * True while the plugin owns the screen (an ad has started).
     */
    boolean isPluginActive();

    /**
     * True while the plugin's own video plays.
     */
    boolean isPluginPlaying();

    void pausePluginContent();

    void resumePluginContent();
}
