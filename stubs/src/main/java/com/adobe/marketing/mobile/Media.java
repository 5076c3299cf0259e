/*
 * Stand-in for the Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile), which is not
 * served here. Not the real library: it sends nothing, it records each call it gets with one
 * android.util.Log line (name and values).
 */
package com.adobe.marketing.mobile;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in Media extension: builds the info maps and makes trackers that log what they are sent.
 */
public final class Media {

    static final String TAG = "AEPMedia";

    private static final String EXTENSION_VERSION = "stand-in-1.0";

    private static final String NAME = "Media";

    /**
     * The events sent through MediaTracker.trackEvent().
     */
    public enum Event {
        AdBreakStart,
        AdBreakComplete,
        AdStart,
        AdComplete,
        SeekStart,
        SeekComplete,
        BufferStart,
        BufferComplete,
        StateStart,
        StateEnd
    }

    /**
     * The kind of media of a session.
     */
    public enum MediaType {
        Audio,
        Video
    }

    private Media() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension(NAME);
    }

    /**
     * @return a tracker, or null when the extension is not registered or the core not started
     */
    public static MediaTracker createTracker(Map<String, Object> config) {
        if (!MobileCore.isReady(NAME)) {
            Log.e(TAG, "createTracker " + config + ": Media extension not registered or MobileCore not started");
            return null;
        }
        Log.i(TAG, "createTracker " + config + " appId=" + MobileCore.getAppId());
        return new LoggingTracker(config);
    }

    public static HashMap<String, Object> createMediaObject(String name, String id, double length,
                                                            String streamType, MediaType mediaType) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("media.name", name);
        info.put("media.id", id);
        info.put("media.length", length);
        info.put("media.streamType", streamType);
        info.put("media.type", mediaType == null ? null : mediaType.name().toLowerCase());
        return info;
    }

    public static HashMap<String, Object> createAdBreakObject(String name, long position, double startTime) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("adbreak.name", name);
        info.put("adbreak.position", position);
        info.put("adbreak.starttime", startTime);
        return info;
    }

    public static HashMap<String, Object> createAdObject(String name, String id, long position, double length) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("ad.name", name);
        info.put("ad.id", id);
        info.put("ad.position", position);
        info.put("ad.length", length);
        return info;
    }

    public static HashMap<String, Object> createStateObject(String stateName) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("state.name", stateName);
        return info;
    }

    // Logs each call with its values and the latest playhead it was given.
    private static final class LoggingTracker implements MediaTracker {

        private final Map<String, Object> config;
        private double playhead;

        LoggingTracker(Map<String, Object> config) {
            this.config = config == null ? new HashMap<>() : new HashMap<>(config);
        }

        @Override
        public void trackSessionStart(Map<String, Object> mediaInfo, Map<String, String> contextData) {
            record("trackSessionStart mediaInfo=" + mediaInfo + " contextData=" + contextData);
        }

        @Override
        public void trackPlay() {
            record("trackPlay");
        }

        @Override
        public void trackPause() {
            record("trackPause");
        }

        @Override
        public void trackComplete() {
            record("trackComplete");
        }

        @Override
        public void trackSessionEnd() {
            record("trackSessionEnd");
        }

        @Override
        public void trackEvent(Event event, Map<String, Object> info, Map<String, String> contextData) {
            record("trackEvent " + event + " info=" + info + " contextData=" + contextData);
        }

        @Override
        public void updateCurrentPlayhead(double time) {
            playhead = time;
            record("updateCurrentPlayhead " + time);
        }

        private void record(String call) {
            Log.i(TAG, "MediaTracker." + call + " playhead=" + playhead + " channel=" + config.get("config.channel"));
        }
    }
}
