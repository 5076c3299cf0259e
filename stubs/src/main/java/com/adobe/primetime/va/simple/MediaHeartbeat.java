/*
 * Stand-in for the Adobe Media Heartbeat SDK (com.adobe.primetime.va.simple), which is not served
 * here. Not the real library: it sends nothing, it records each call it gets (one android.util.Log
 * line per call, with its name and values, and the playhead the delegate reports at that moment).
 */
package com.adobe.primetime.va.simple;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in media heartbeat tracker.
 */
public class MediaHeartbeat {

    private static final String TAG = "MediaHeartbeat";

    /**
     * Gives the tracker the player's playhead and quality values.
     */
    public interface MediaHeartbeatDelegate {
        MediaObject getQoSObject();

        Double getCurrentPlaybackTime();
    }

    /**
     * The events sent through trackEvent().
     */
    public enum Event {
        /**
         * Only eight events exist in this stub. The real SDK's Event enum also has others, such as
         * ChapterStart and BitrateChange, and code built against this stub cannot send them.
         */
        AdBreakStart,
        AdBreakComplete,
        AdStart,
        AdComplete,
        SeekStart,
        SeekComplete,
        BufferStart,
        BufferComplete
    }

    /**
     * Names of the standard video metadata keys.
     */
    public static final class VideoMetadataKeys {
        public static final String SHOW = "a.media.show";
        public static final String SEASON = "a.media.season";
        public static final String EPISODE = "a.media.episode";
        public static final String ASSET_ID = "a.media.asset";
        public static final String GENRE = "a.media.genre";
        public static final String FIRST_AIR_DATE = "a.media.airDate";
        public static final String ORIGINATOR = "a.media.originator";
        public static final String NETWORK = "a.media.network";
        public static final String SHOW_TYPE = "a.media.type";
        public static final String FEED = "a.media.feed";
        public static final String STREAM_FORMAT = "a.media.format";
    }

    /**
     * Names of the standard ad metadata keys.
     */
    public static final class AdMetadataKeys {
        public static final String ADVERTISER = "a.media.ad.advertiser";
        public static final String CAMPAIGN_ID = "a.media.ad.campaign";
        public static final String CREATIVE_ID = "a.media.ad.creative";
        public static final String PLACEMENT_ID = "a.media.ad.placement";
        public static final String SITE_ID = "a.media.ad.site";
        public static final String CREATIVE_URL = "a.media.ad.creativeURL";
    }

    private final MediaHeartbeatDelegate delegate;
    private final MediaHeartbeatConfig config;

    public MediaHeartbeat(MediaHeartbeatDelegate delegate, MediaHeartbeatConfig config) {
        this.delegate = delegate;
        this.config = config;
        Log.i(TAG, "new MediaHeartbeat config=" + config);
    }

    public static MediaObject createMediaObject(String name, String mediaId, Double length, String streamType) {
        MediaObject mediaObject = new MediaObject();
        mediaObject.setValue("name", name);
        mediaObject.setValue("id", mediaId);
        mediaObject.setValue("length", length);
        mediaObject.setValue("streamType", streamType);
        return mediaObject;
    }

    public static MediaObject createAdBreakObject(String name, long position, double startTime) {
        MediaObject mediaObject = new MediaObject();
        mediaObject.setValue("name", name);
        mediaObject.setValue("position", position);
        mediaObject.setValue("startTime", startTime);
        return mediaObject;
    }

    public static MediaObject createAdObject(String name, String adId, long position, double length) {
        MediaObject mediaObject = new MediaObject();
        mediaObject.setValue("name", name);
        mediaObject.setValue("id", adId);
        mediaObject.setValue("position", position);
        mediaObject.setValue("length", length);
        return mediaObject;
    }

    public static MediaObject createQoSObject(long bitrate, double startupTime, double fps, long droppedFrames) {
        MediaObject mediaObject = new MediaObject();
        mediaObject.setValue("bitrate", bitrate);
        mediaObject.setValue("startupTime", startupTime);
        mediaObject.setValue("fps", fps);
        mediaObject.setValue("droppedFrames", droppedFrames);
        return mediaObject;
    }

    public void trackSessionStart(MediaObject mediaInfo, Map<String, String> contextData) {
        record("trackSessionStart mediaInfo=" + mediaInfo + " contextData=" + contextData);
    }

    public void trackPlay() {
        record("trackPlay qos=" + (delegate == null ? null : delegate.getQoSObject()));
    }

    public void trackPause() {
        record("trackPause");
    }

    public void trackComplete() {
        record("trackComplete");
    }

    public void trackSessionEnd() {
        record("trackSessionEnd");
    }

    public void trackEvent(Event event, MediaObject info, Map<String, String> contextData) {
        record("trackEvent " + event + " info=" + info + " contextData=" + contextData);
    }

    // One log line per call, with the playhead the delegate gives at that moment.
    private void record(String call) {
        // This stub reads the delegate only when a call is logged. The real tracker keeps polling
        // the delegate for the playhead on its own while a session runs.
        Double playhead = delegate == null ? null : delegate.getCurrentPlaybackTime();
        Log.i(TAG, call + " playhead=" + playhead + " channel=" + config.channel);
    }
}
