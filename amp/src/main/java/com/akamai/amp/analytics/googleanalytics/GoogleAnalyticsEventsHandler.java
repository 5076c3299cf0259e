/*
 * Reports video player activity to Google Analytics through one shared Tracker. init picks a
 * tracking ID from this handler's data or the global Config and creates the tracker. Playback,
 * rebuffering and caption-setting calls then become event hits whose category, action and label
 * come from the constants below, while the label setters send raw parameter maps. The tracker and
 * the two timestamps are static, so every instance shares them: init or cleanup on any instance
 * changes sending for all. Before a successful init, or after cleanup, every send is silently
 * dropped.
 */
package com.akamai.amp.analytics.googleanalytics;

import com.akamai.amp.analytics.AnalyticsTracker;
import com.akamai.amp.config.Config;
import com.akamai.amp.config.data.GoogleAnalyticsData;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles sending events/tracking information to the GoogleAnalytics data collector
 */
public class GoogleAnalyticsEventsHandler extends AnalyticsTracker<GoogleAnalyticsData> implements AmpGoogleAnalyticsTracker {

    private static final String LOG_TAG = "GoogleAnalyticsEventsHandler";


    /**
     * Passed to the AnalyticsTracker constructor together with LOG_TAG as this tracker's version.
     */
    public static final String VERSION = "9.10.4";


    public static final String APPLICATION_VERSION = "ak_sdk_app_version";


    public static final String AD_ENABLE = "ak_sdk_ad_enable_preroll";


    public static final String CLIP_TITLE = "ak_sdk_clip_title";


    public static final String CLIP_DURATION = "ak_sdk_clip_duration";


    public static final String CLIP_IS_LIVE = "ak_sdk_clip_type";


    public static final String BUFFER_COUNT = "ak_sdk_rebuffers_count";


    public static final String BUFFER_TIME = "ak_sdk_rebuffers_time";


    public static final String PAUSE_COUNT = "ak_sdk_pause_count";


    public static final String PLAY_TIME = "ak_sdk_play_time";

    /**
     * Used as the event action for play, pause and end hits, with the PLAY_CONTROL_EVENT_* values
     * below as the label.
     */
    public static final String PLAY_CONTROL_EVENT = "ak_sdk_play_event";

    public static final String ERROR_EVENT = "ak_sdk_error_event";

    public static final String SETTINGS_EVENT = "app_captions_display";

    public static final String PRESET_CATEGORY = "ak_sdk_app_captions_preset";

    public static final String FONT_SIZE = "ak_sdk_app_captions_fontsize";

    public static final String FONT_NAME_CHANGED_ROOT_NODE = "ak_sdk_app_captions_fontname";

    public static final String TEXT_STYLE_CHANGED_ROOT_NODE = "ak_sdk_app_captions_textstyle";

    public static final String SCROLLING_ROOT_NODE = "ak_sdk_app_captions_scrolling";

    public static final String TEXT_SCREEN_POSITION_ROOT_NODE = "ak_sdk_app_captions_textposition";

    public static final String TEXT_COLOR = "ak_sdk_app_captions_textcolor";

    public static final String BACKGROUND_COLOR = "ak_sdk_app_captions_backgroundcolor";

    public static final String WINDOW_COLOR = "ak_sdk_app_captions_windowcolor";

    public static final String NEW_ACTIVITY_CATEGORY = "ak_sdk_app_window_opened";

    public static final String PLAY_CONTROL_EVENT_PLAY = "play";
    public static final String PLAY_CONTROL_EVENT_PAUSE = "pause";
    public static final String PLAY_CONTROL_EVENT_END = "end";

    public static final String SETTINGS_EVENT_DISABLED = "disabled";

    public static final String SETTINGS_EVENT_ENABLED = "enabled";

    /**
     * The two categories every hit from sendHiddenEvent is filed under: playback and error hits
     * use PLAY_CONTROL_CATEGORY, caption-setting hits use SETTINGS_CATEGORY.
     */
    public static final String PLAY_CONTROL_CATEGORY = "ak_sdk_play_cat";
    public static final String SETTINGS_CATEGORY = "ak_sdk_settings_category";

    ///////////////////////////////////////////////////////////////////////////////////
    private static Tracker mTracker;
    /**
     * Set when playback starts or resumes and read by trackPauseEvent to compute play time;
     * static, so it is shared by all handler instances.
     */
    private static Date _lastPlayTime = null;
    /**
     * Set by trackStartRebuffering and cleared by trackStopRebuffering, so at most one rebuffering
     * interval is open at a time across all instances.
     */
    private static Date _lastStartBufferingTime = null;


    ///////////////////////////////////////////////////////////////////////////////////
    // c-tors
    public GoogleAnalyticsEventsHandler(GoogleAnalyticsData data) {
        super(data, LOG_TAG, VERSION);
    }

    public GoogleAnalyticsEventsHandler(VideoPlayerView videoPlayerView, GoogleAnalyticsData data) {
        super(videoPlayerView, data, LOG_TAG, VERSION);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // public Google Analytics helper methods
    public void setContentLabel(String tag, String value) {
        // Wraps the single pair in a map and sends it as the hit's parameters; unlike the track
        // methods, this path does not check mEnabledReporting.
        Map<String, String> labels = new HashMap<>();
        labels.put(tag, value);
        send(labels);
    }

    public void setContentLabels(Map<String, String> labels) {
        send(labels);
    }

    public void setAdLabel(String tag, String value) {
        Map<String, String> labels = new HashMap<>();
        labels.put(tag, value);
        send(labels);
    }

    public void setAdLabels(Map<String, String> labels) {
        send(labels);
    }

    /**
     * Common exit for the label setters; drops the map when no tracker exists, either because init
     * has not run, found no tracking ID, or cleanup cleared it.
     */
    private void send(Map<String, String> params) {
        if (mTracker != null) {
            mTracker.send(params);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    public void init() {
        // The handler's own tracking ID wins; the global Config's ID is used only when the
        // handler's is null and Config has Google Analytics data. Otherwise the handler's null ID
        // is kept and tracking stays off.
        String gaTrackingId = null;
        if (data.getTrackingId() == null && Config.getConfig().googleAnalyticsData != null) {
            gaTrackingId = Config.getConfig().googleAnalyticsData.getTrackingId();
        } else {
            gaTrackingId = data.getTrackingId();
        }

        // A null or empty ID leaves mTracker null, which turns every later send into a no-op
        // instead of an error.
        if (gaTrackingId != null && gaTrackingId.length() > 0) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(getOwner());
            mTracker = ga.newTracker(gaTrackingId);
            LogManager.log(LOG_TAG, "GoogleAnalytics tracking ID: " + gaTrackingId);
        } else {
            mTracker = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected GoogleAnalyticsData loadDataFromConfig() {
        // Returns null when Config has no Google Analytics section or no tracking ID; otherwise
        // returns a fresh data object that carries only the tracking ID.
        Config c = Config.getConfig();
        GoogleAnalyticsData configGaData = c.googleAnalyticsData;
        if (configGaData == null) {
            return null;
        }

        String trackingId = configGaData.getTrackingId();
        if (trackingId == null) {
            return null;
        }

        GoogleAnalyticsData gaData = new GoogleAnalyticsData();
        gaData.setTrackingId(trackingId);
        return gaData;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // AnalyticsTracker implementation

    public void cleanup() {
        // Clears the shared tracker, so sends from every instance stop until init runs again.
        mTracker = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    public String getExternalLibVersion() {
        // Reads the VERSION constant of the named Analytics class through Utils.getFieldName and
        // falls back to "UNKNOWN_VERSION" when it returns null.
        String version = Utils.getFieldName("com.google.analytics.tracking.android.AnalyticsConstants", "VERSION");
        if (version == null) {
            return "UNKNOWN_VERSION";
        }
        return version;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // public events methods
    public void trackStartPlaying(int durationValue, boolean isLive, String streamUrl) {
        // When reporting is disabled, nothing is sent and _lastPlayTime is left unchanged.
        if (!mEnabledReporting) {
            return;
        }

        if (mTracker != null) {
            // Build and send an Event.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("click")
                    .setLabel("submit")
                    .build());

            // A second hit carries the duration as custom dimension "&cd1"; for example, a
            // durationValue of 120 is sent as "120".
            mTracker.send(new HitBuilders.EventBuilder()
                    .set("&cd1", String.valueOf(durationValue))
                    .build());
        }
        // Recorded even when no tracker exists, so pause timing still works if a tracker is
        // created later.
        _lastPlayTime = new Date();
    }

    public void trackOnStart(String viewName) {
        if (!mEnabledReporting) {
            return;
        }

        if (mTracker != null) {
            // Sends the view name under the "&cd" parameter as its own hit.
            mTracker.send(new HitBuilders.EventBuilder()
                    .set("&cd", viewName)
                    .build());
        }
    }

    public void trackPauseEvent() {
        if (!mEnabledReporting) {
            return;
        }

        // how many times the user paused the video
        sendHiddenEvent(PLAY_CONTROL_CATEGORY, PLAY_CONTROL_EVENT, PLAY_CONTROL_EVENT_PAUSE);

        // Reports milliseconds since the last play start; for example, a play at 10,000 ms and a
        // pause at 12,500 ms gives "2500". _lastPlayTime is not reset here, so a second pause with
        // no play in between measures from the same start.
        if (_lastPlayTime != null) {
            Date pauseDate = new Date();
            sendHiddenEvent(PLAY_CONTROL_CATEGORY, PLAY_TIME, Long.toString(pauseDate.getTime() - _lastPlayTime.getTime()));
        }
    }

    public void trackPlayEvent() {
        // The timestamp is updated even when reporting is disabled; only the hit itself is gated,
        // inside sendHiddenEvent.
        _lastPlayTime = new Date();
        sendHiddenEvent(PLAY_CONTROL_CATEGORY, PLAY_CONTROL_EVENT, PLAY_CONTROL_EVENT_PLAY);
    }

    public void trackStopPlaying() {
        // Stopping is reported as a pause, so it sends both a pause event and the elapsed play
        // time.
        trackPauseEvent();
    }

    public void trackFinish() {
        // shows a play control "end" event
        sendHiddenEvent(PLAY_CONTROL_CATEGORY, PLAY_CONTROL_EVENT, PLAY_CONTROL_EVENT_END);
    }

    public void trackError(String errorMessage) {
        // The error text becomes the event label under the ERROR_EVENT action.
        sendHiddenEvent(PLAY_CONTROL_CATEGORY, ERROR_EVENT, errorMessage);
    }

    public void trackStartRebuffering() {
        if (!mEnabledReporting) {
            return;
        }

        // start rebuffering
        _lastStartBufferingTime = new Date();
    }

    public void trackStopRebuffering() {
        if (!mEnabledReporting) {
            return;
        }

        // A stop with no matching start sends nothing, because the start time is null.
        if (_lastStartBufferingTime != null) {
            Map<String, String> buffDict = new HashMap<>();

            Date stopDate = new Date();
            long time = stopDate.getTime() - _lastStartBufferingTime.getTime();

            String timeStr = Long.toString(time);

            buffDict.put(BUFFER_TIME, timeStr);

            // rebuffering time in ms
            sendHiddenEvent(PLAY_CONTROL_CATEGORY, BUFFER_TIME, timeStr);

            // Clearing the start time makes a repeated stop a no-op instead of reporting a growing
            // interval.
            _lastStartBufferingTime = null;
        }
    }

    public void trackSubtitlesDisabled() {
        sendHiddenEvent(SETTINGS_CATEGORY, SETTINGS_EVENT, SETTINGS_EVENT_DISABLED);
    }

    public void trackSubtitlesEnabled() {
        sendHiddenEvent(SETTINGS_CATEGORY, SETTINGS_EVENT, SETTINGS_EVENT_ENABLED);
    }

    public void trackTextSizeChanged(int newTextSize) {
        sendHiddenEvent(SETTINGS_CATEGORY, FONT_SIZE, Integer.toString(newTextSize));
    }

    public void trackScreenPositionChanges(String newScreenPosition) {
        sendHiddenEvent(SETTINGS_CATEGORY, TEXT_SCREEN_POSITION_ROOT_NODE, newScreenPosition);
    }

    public void trackTextStyleChanges(String newTextStyle) {
        sendHiddenEvent(SETTINGS_CATEGORY, TEXT_STYLE_CHANGED_ROOT_NODE, newTextStyle);
    }

    public void trackFontChanges(String newFontName) {
        // This early return duplicates the check inside sendHiddenEvent; the other settings
        // methods rely only on that inner check.
        if (!mEnabledReporting) {
            return;
        }
        sendHiddenEvent(SETTINGS_CATEGORY, FONT_NAME_CHANGED_ROOT_NODE, newFontName);
    }

    public void trackScrollingChanges(String newScrollingType) {
        sendHiddenEvent(SETTINGS_CATEGORY, SCROLLING_ROOT_NODE, newScrollingType);
    }

    public void trackWindowColorChanges(int newWindowColor) {
        // Only the low 24 RGB bits are kept, which drops alpha; for example, 0xFF336699 becomes
        // "#336699" and -1 becomes "#FFFFFF".
        sendHiddenEvent(SETTINGS_CATEGORY, WINDOW_COLOR, String.format("#%06X", (0xFFFFFF & newWindowColor)));
    }

    public void trackBackgroundColorChanges(int newBackgroundColor) {
        sendHiddenEvent(SETTINGS_CATEGORY, BACKGROUND_COLOR, String.format("#%06X", (0xFFFFFF & newBackgroundColor)));
    }

    public void trackFontColorChanges(int newFontColor) {
        sendHiddenEvent(SETTINGS_CATEGORY, TEXT_COLOR, String.format("#%06X", (0xFFFFFF & newFontColor)));
    }

    public void trackPresetChanges(String newPresetType) {
        sendHiddenEvent(SETTINGS_CATEGORY, PRESET_CATEGORY, newPresetType);
    }

    /**
     * Maps its arguments to Analytics fields: parentCategory becomes the category, category
     * becomes the action, and value becomes the label. Every track method except
     * trackStartPlaying, trackOnStart and trackStartRebuffering sends through here.
     */
    private void sendHiddenEvent(String parentCategory, String category, String value) {
        if (!mEnabledReporting) {
            return;
        }
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(parentCategory)
                    .setAction(category)
                    .setLabel(value)
                    .build());
        }
    }
}
