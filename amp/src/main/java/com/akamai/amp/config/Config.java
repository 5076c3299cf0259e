package com.akamai.amp.config;

import com.akamai.amp.config.data.FreewheelData;
import com.akamai.amp.config.data.GoogleAnalyticsData;
import com.akamai.amp.config.data.IMAData;
import com.akamai.amp.config.data.NielsenData;
import com.akamai.amp.config.data.heartbeat.HeartbeatConfigurationData;
import com.akamai.amp.config.data.streamsense.StreamsenseData;
import com.akamai.amp.media.elements.Media;

/**
 * The configuration shared by the container and the plugins: where it comes from (a remote URL or
 * local JSON), whether it has been loaded, and the settings read from it. One instance per process.
 */
public class Config {

    private static final Config instance = new Config();

    /** URL of the remote JSON configuration */
    public String configURL;
    /** True when the configuration is the local JSON in {@link #configJsonData} */
    public boolean isLocalJson;
    /** The local JSON configuration */
    public String configJsonData;
    /** True when the settings came from the remote configuration */
    public boolean isRemoteConfig;
    /** True once the settings have been read from a configuration */
    public boolean configLoaded;

    /** Resolves #{media.x} and #{app.x} expressions in configured values */
    public JsEvaluator jsEvaluator = new JsEvaluator();

    /** The media to play */
    public Media media;
    /** The URL of the media feed to play */
    public String feedURL;
    /** The media feed to play, as text */
    public String feedData;

    public IMAData imaData;
    public FreewheelData freewheelData;
    public GoogleAnalyticsData googleAnalyticsData;
    public StreamsenseData streamsenseData;
    public NielsenData nielsenData;
    public HeartbeatConfigurationData heartbeatConfigurationData;

    private Config() {
    }

    public static Config getConfig() {
        return instance;
    }

    public static Config getInstance() {
        return instance;
    }

    /**
     * Forgets the configuration source and every setting.
     */
    public void clearConfig() {
        configURL = null;
        isLocalJson = false;
        configJsonData = null;
        isRemoteConfig = false;
        configLoaded = false;
        jsEvaluator = new JsEvaluator();
        media = null;
        feedURL = null;
        feedData = null;
        imaData = null;
        freewheelData = null;
        googleAnalyticsData = null;
        streamsenseData = null;
        nielsenData = null;
        heartbeatConfigurationData = null;
    }
}
