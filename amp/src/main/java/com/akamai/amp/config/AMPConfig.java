/*
 * Collects player settings in code and moves them into the process-wide Config. Builder setters
 * fill mutable fields, build() copies them into an immutable AMPConfig, and assignConfigToPlayer()
 * writes that snapshot into Config.getConfig(), where the rest of the player reads it.
 */
package com.akamai.amp.config;

import com.akamai.amp.config.data.FreewheelData;
import com.akamai.amp.config.data.GoogleAnalyticsData;
import com.akamai.amp.config.data.IMAData;
import com.akamai.amp.config.data.NielsenData;
import com.akamai.amp.config.data.heartbeat.HeartbeatConfigurationData;
import com.akamai.amp.config.data.streamsense.StreamsenseData;
import com.akamai.amp.media.elements.Media;

/**
 * A configuration made in code with {@link Builder}, handed to the player with
 * VideoPlayerContainer.setConfig(AMPConfig). It holds the same settings as a JSON configuration.
 */
public class AMPConfig {

    /**
     * Each field is final and set once from the builder; any setting the builder never received
     * stays null here.
     */
    private final Media media;
    private final String feedURL;
    private final String feedData;
    private final IMAData imaData;
    private final FreewheelData freewheelData;
    private final GoogleAnalyticsData googleAnalyticsData;
    private final StreamsenseData streamsenseData;
    private final NielsenData nielsenData;
    private final HeartbeatConfigurationData heartbeatConfigurationData;

    /**
     * The constructor is private, so Builder.build() is the only way to create an instance. It
     * copies the builder's values at that moment, so setters called on the builder afterwards do
     * not change a config that was already built.
     */
    private AMPConfig(Builder builder) {
        media = builder.media;
        feedURL = builder.feedURL;
        feedData = builder.feedData;
        imaData = builder.imaData;
        freewheelData = builder.freewheelData;
        googleAnalyticsData = builder.googleAnalyticsData;
        streamsenseData = builder.streamsenseData;
        nielsenData = builder.nielsenData;
        heartbeatConfigurationData = builder.heartbeatConfigurationData;
    }

    /**
     * Copies these settings into the shared {@link Config} and marks it as loaded.
     */
    public void assignConfigToPlayer() {
        // Every setting field of the shared Config is overwritten, nulls included. A setting left
        // unset in the builder therefore clears any value an earlier JSON load put there.
        // configURL, isLocalJson, configJsonData and isRemoteConfig are not touched.
        Config c = Config.getConfig();
        c.media = media;
        c.feedURL = feedURL;
        c.feedData = feedData;
        c.imaData = imaData;
        c.freewheelData = freewheelData;
        c.googleAnalyticsData = googleAnalyticsData;
        c.streamsenseData = streamsenseData;
        c.nielsenData = nielsenData;
        c.heartbeatConfigurationData = heartbeatConfigurationData;
        // This is set even when every setting is null, so the shared config counts as loaded once
        // this method runs.
        c.configLoaded = true;
    }

    /** Builds an {@link AMPConfig}; every setting is optional */
    public static class Builder {

        /**
         * All builder fields start null. Each setter overwrites its field, so the last call wins,
         * and returns the builder so calls can be chained.
         */
        private Media media;
        private String feedURL;
        private String feedData;
        private IMAData imaData;
        private FreewheelData freewheelData;
        private GoogleAnalyticsData googleAnalyticsData;
        private StreamsenseData streamsenseData;
        private NielsenData nielsenData;
        private HeartbeatConfigurationData heartbeatConfigurationData;

        public Builder setMedia(Media media) {
            this.media = media;
            return this;
        }

        public Builder setFeedURL(String feedURL) {
            this.feedURL = feedURL;
            return this;
        }

        public Builder setFeedData(String feedData) {
            this.feedData = feedData;
            return this;
        }

        public Builder setIMAData(IMAData imaData) {
            this.imaData = imaData;
            return this;
        }

        public Builder setFreewheelData(FreewheelData freewheelData) {
            this.freewheelData = freewheelData;
            return this;
        }

        public Builder setGoogleAnalyticsData(GoogleAnalyticsData googleAnalyticsData) {
            this.googleAnalyticsData = googleAnalyticsData;
            return this;
        }

        public Builder setStreamsenseData(StreamsenseData streamsenseData) {
            this.streamsenseData = streamsenseData;
            return this;
        }

        public Builder setNielsenData(NielsenData nielsenData) {
            this.nielsenData = nielsenData;
            return this;
        }

        public Builder setHeartbeatConfigurationData(HeartbeatConfigurationData heartbeatConfigurationData) {
            this.heartbeatConfigurationData = heartbeatConfigurationData;
            return this;
        }

        /**
         * Each call returns a separate snapshot, so one builder can produce several configs that
         * differ only in settings changed between calls.
         */
        public AMPConfig build() {
            return new AMPConfig(this);
        }
    }
}
