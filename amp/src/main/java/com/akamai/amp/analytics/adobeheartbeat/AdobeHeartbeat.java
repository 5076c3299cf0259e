package com.akamai.amp.analytics.adobeheartbeat;

import com.akamai.amp.config.data.heartbeat.HeartbeatData;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;

import java.util.TimeZone;

public class AdobeHeartbeat {

    private static final String LOG_TAG = "AdobeHeartbeat";

    /**
     * Same string as the version given to the tracker constructors and the default app version.
     */
    public static final String VERSION = "9.10.4";

    public static final String EXTERNAL_SDK = "AdobeVideoHeartbeatSDK";

    public static final String KEY_MEDIA_ID =  "video_id";
    /**
     * Read from the video metadata only when the media resource has no title.
     */
    public static final String KEY_MEDIA_FRIENDLY_NAME = "s:asset:name";

    /**
     * Alias of KEY_MEDIA_ID, so code using the old name still reads the same key.
     */
    @Deprecated
    public static final String KEY_VIDEO_ID =  KEY_MEDIA_ID;

    /**
     * Alias of KEY_MEDIA_FRIENDLY_NAME.
     */
    @Deprecated
    public static final String KEY_ASSET_NAME =  KEY_MEDIA_FRIENDLY_NAME;



    public static final String KEY_LIVE_STREAM = "live_stream";
    public static final String DEFAULT_AD_BREAK_NAME = "AD_BREAK";
    /**
     * Null until setTimeZone() is called. getPlayheadPositionForLive() passes it on as it is.
     */
    private static TimeZone parameterizedTimeZone;


    /**
     * Creates the Adobe heartbeat analytics tracker.
     *
     * @return the Adobe heartbeat analytics tracker
     */
    public static AmpAdobeHeartbeatAnalyticsTracker create(HeartbeatData data) {
        return new AdobeEventsHandler(data);
    }

    /**
     * Creates the Adobe heartbeat analytics tracker for the given player view.
     *
     * @return the Adobe heartbeat analytics tracker
     */
    public static AmpAdobeHeartbeatAnalyticsTracker create(VideoPlayerView videoPlayerView, HeartbeatData data) {
        return new AdobeEventsHandler(videoPlayerView, data);
    }

    /**
     * Return the TimeZone used to calculate the seconds since midnight for live playhead positions
     */
    public static TimeZone getTimeZone() {
        return parameterizedTimeZone;
    }

    /**
     * Static, so it applies to every tracker in the process. Both values are logged side by side
     * for comparison.
     */
    public static void setTimeZone(TimeZone tz) {
        parameterizedTimeZone = tz;
        LogManager.log(LOG_TAG, "Setting java.util.TimeZone: " + tz);
        LogManager.log(LOG_TAG, "Seconds since midnight: Using the above TimeZone (" + Utils.Time.getSecondsSinceMidnight(tz) + ")");
        LogManager.log(LOG_TAG, "Seconds since midnight: Using the Local TimeZone (" + Utils.Time.getSecondsSinceMidnightInLocalTimeZone() + ")");
    }

}
