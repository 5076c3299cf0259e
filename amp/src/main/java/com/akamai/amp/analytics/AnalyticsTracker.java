package com.akamai.amp.analytics;

import android.content.Context;

import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.config.data.GenericData;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.utils.LogManager;

import java.util.Map;

/**
 * Base of the analytics trackers. It listens to the player view and to the ads plugins and turns
 * their events into the track methods (template methods) that each tracker implements for its
 * analytics library:
 * <ul>
 * <li>loading media: trackVideoLoad, trackPlayRequestedEvent</li>
 * <li>start of playback: trackStartPlaying, then trackPlayEvent</li>
 * <li>resume, pause, stop, end: trackResumeEvent, trackPauseEvent, trackStopPlaying, trackFinish</li>
 * <li>buffering, seeking, bitrate switch, error: trackStart/StopRebuffering, trackSeekStarted/Complete,
 * trackABR, trackError</li>
 * <li>Activity pause and resume: trackSendToBackground, trackSendToForeground</li>
 * <li>logical pause and resume signalled by an ads plugin: trackLogicalPause/ResumeIsComing</li>
 * <li>playhead changes (once per second): trackPositionUpdate</li>
 * <li>ads: trackAdsLoaded, trackAdsStarted, trackAdsPaused, trackAdsResumed, trackAdsEnded,
 * trackAdsError, trackAdBreakStart/End, trackAdsPlayheadUpdate, trackAdsTrackProgress,
 * trackPause/ResumeContentRequested</li>
 * </ul>
 * The tracker's {@link #init()} runs once, at the first player event, unless the tracker is
 * already initialized ({@link #isSessionInitialized}).
 *
 * @param <T> the tracker's data
 */
public abstract class AnalyticsTracker<T extends GenericData> implements BaseTracker {

    private final String logTag;
    private final String version;

    /** The tracker's data: the one given, or the one read from the configuration. */
    protected T data;
    protected VideoPlayerView mVideoPlayerView;
    /** Reporting is on unless a tracker turns it off. */
    protected boolean mEnabledReporting = true;
    /** Set when init() has run. */
    protected boolean isSessionInitialized = false;
    /** Whether the stream is live, known from the start of the playback. */
    protected boolean isLive = false;
    /** Duration of the stream in seconds, known from the start of the playback. */
    protected int duration = 0;
    /** Stream position, in seconds, of the latest position update. */
    protected int latestReportedPositionSeconds = 0;
    /** Stream position, in milliseconds, a tracker read last with getCurrentPositionInMillis(). */
    protected int currentTimeInMillis = 0;

    private final IPlayerEventsListener playerEventsListener = new IPlayerEventsListener() {
        @Override
        public boolean onPlayerEvent(int eventType) {
            handlePlayerEvent(eventType);
            // A tracker never holds the player: true leaves the AND of the listeners' results as it is.
            return true;
        }

        @Override
        public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2) {
            return true;
        }
    };

    private final IAdsComponentListener<AdsInfo> adsComponentListener = new IAdsComponentListener<AdsInfo>() {
        @Override
        public void onListenerRegistered() {
        }

        @Override
        public void onAdsInitialized() {
        }

        @Override
        public void onAdsLoaded(AdsCount adsCount) {
            trackAdsLoaded(adsCount);
        }

        @Override
        public void onAdsStarted(AdsInfo adsInfo) {
            trackAdsStarted(adsInfo);
        }

        @Override
        public void onAdsPaused() {
            trackAdsPaused();
        }

        @Override
        public void onAdsResumed() {
            trackAdsResumed();
        }

        @Override
        public void onAdsEnded() {
            trackAdsEnded();
        }

        @Override
        public void onAdsTapped() {
        }

        @Override
        public void onAdsTrackProgress(int progress) {
            trackAdsTrackProgress(progress);
        }

        @Override
        public void onAdsPlayheadUpdate(int position) {
            trackAdsPlayheadUpdate(position);
        }

        @Override
        public void onAdsError(String errorMessage) {
            trackAdsError(errorMessage);
        }

        @Override
        public void onPauseContentRequested() {
            trackPauseContentRequested();
        }

        @Override
        public void onResumeContentRequested() {
            trackResumeContentRequested();
        }

        @Override
        public void onAdBreakStarted() {
            trackAdBreakStart();
        }

        @Override
        public void onAdBreakEnded() {
            trackAdBreakEnd();
        }

        @Override
        public void onAdEvent() {
        }

        @Override
        public void onAllPostrollsEnded() {
        }
    };

    /**
     * @param data the tracker's data; when null it is read from the configuration
     */
    public AnalyticsTracker(T data, String logTag, String version) {
        this(null, data, logTag, version);
    }

    /**
     * @param videoPlayerView the player view to track, or null to connect one later
     * @param data the tracker's data; when null it is read from the configuration
     */
    public AnalyticsTracker(VideoPlayerView videoPlayerView, T data, String logTag, String version) {
        this.logTag = logTag;
        this.version = version;
        this.data = data != null ? data : loadDataFromConfig();
        LogManager.log(logTag, "Tracker version " + version);
        resetVideoPlayerView(videoPlayerView);
    }

    /**
     * @return the tracker's data read from the configuration, or null when it has none (the
     * default, for trackers that are always given their data)
     */
    protected T loadDataFromConfig() {
        return null;
    }

    /** Starts the analytics library's session. */
    public abstract void init();

    /** Ends the analytics library's session; called by onDestroy. */
    public void cleanup() {
    }

    /** @return the version of the analytics library */
    public abstract String getExternalLibVersion();

    @Override
    public T getData() {
        return data;
    }

    /** @return the Context of the tracked player view, or null without one */
    public Context getOwner() {
        if (mVideoPlayerView == null) {
            return null;
        }
        return mVideoPlayerView.getContext();
    }

    @Override
    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        resetVideoPlayerView(videoPlayerView);
    }

    /** Stops listening to the current player view and tracks the given one instead. */
    public void resetVideoPlayerView(VideoPlayerView playerView) {
        removeFromPlayerListeners();
        mVideoPlayerView = playerView;
        if (mVideoPlayerView != null) {
            mVideoPlayerView.addEventsListener(playerEventsListener);
        }
    }

    /** Stops listening to the player view. */
    protected void removeFromPlayerListeners() {
        if (mVideoPlayerView != null) {
            mVideoPlayerView.removeEventsListener(playerEventsListener);
        }
    }

    @Override
    public IAdsComponentListener getiAdsComponentListener() {
        return adsComponentListener;
    }

    @Override
    public void onDestroy() {
        LogManager.log(logTag, "onDestroy()");
        trackOnDestroy();
        removeFromPlayerListeners();
        cleanup();
    }

    /** @return the stream position in milliseconds, 0 without a player view */
    protected int getCurrentPositionInMillis() {
        if (mVideoPlayerView == null) {
            return 0;
        }
        return (int) mVideoPlayerView.getCurrentStreamPositionMS();
    }

    /**
     * @return the playhead in seconds: the stream position, or on a live stream
     * {@link #getPlayheadPositionForLive()}
     */
    public long getPlayheadPosition() {
        if (isLive) {
            return getPlayheadPositionForLive();
        }
        if (mVideoPlayerView == null) {
            return 0;
        }
        return mVideoPlayerView.getCurrentStreamPosition();
    }

    /** @return the playhead of a live stream: the current UTC time in seconds */
    public long getPlayheadPositionForLive() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Replaces each value of the data that is empty or whose expression could not be resolved
     * with the default value, logging the key.
     */
    protected void checkMissingMandatoryValues(GenericData genericData, String logTag, String defaultValue) {
        if (genericData == null) {
            return;
        }
        for (Map.Entry<String, String> entry : genericData.getValues().entrySet()) {
            String value = entry.getValue();
            if (value == null || value.isEmpty() || value.contains("#{")) {
                LogManager.error(logTag, "Missing value for <" + entry.getKey() + ">, using " + defaultValue);
                genericData.putValue(entry.getKey(), defaultValue);
            }
        }
    }

    /** Puts the value under the key in the map, unless the key or the value is null. */
    protected void addValue(String key, String value, Map<String, String> values) {
        if (key == null || value == null) {
            return;
        }
        values.put(key, value);
    }

    private void handlePlayerEvent(int eventType) {
        if (!isSessionInitialized) {
            isSessionInitialized = true;
            init();
        }
        switch (eventType) {
            case 0:
                updatePosition();
                break;
            case 2:
                trackFinish();
                break;
            case 3:
                isLive = mVideoPlayerView.isLive();
                duration = mVideoPlayerView.getStreamDuration();
                trackStartPlaying(duration, isLive, mVideoPlayerView.getStreamUrl());
                trackPlayEvent();
                break;
            case 4:
                trackError(getErrorMessage());
                break;
            case 5:
                trackStartRebuffering();
                break;
            case 6:
                trackStopRebuffering();
                break;
            case 8:
                trackABR();
                break;
            case 11:
                trackSeekComplete();
                break;
            case 13:
                trackSizeChange();
                break;
            case 14:
                trackVideoLoad();
                trackPlayRequestedEvent();
                break;
            case 15:
                trackResumeEvent();
                break;
            case 16:
                trackPauseEvent();
                break;
            case 17:
                trackSendToBackground();
                break;
            case 18:
                trackSendToForeground();
                break;
            case 19:
                trackSeekStarted();
                break;
            case 21:
                trackStopPlaying();
                break;
            case 26:
                trackLogicalResumeIsComing();
                break;
            case 27:
                trackLogicalPauseIsComing();
                break;
            case 31:
                trackSubtitlesEnabled();
                break;
            case 32:
                trackSubtitlesDisabled();
                break;
            default:
                break;
        }
    }

    /** Reports the playhead once each time the stream position reaches a new second. */
    private void updatePosition() {
        int positionSeconds = mVideoPlayerView.getCurrentStreamPosition();
        if (positionSeconds == latestReportedPositionSeconds) {
            return;
        }
        latestReportedPositionSeconds = positionSeconds;
        trackPositionUpdate(getPlayheadPosition());
    }

    private String getErrorMessage() {
        Exception exception = mVideoPlayerView.getLastException();
        if (exception != null && exception.getMessage() != null) {
            return exception.getMessage();
        }
        return "Player error " + mVideoPlayerView.getLastErrorCode();
    }

    /* Template methods: each tracker implements the ones its library reports. */

    /** The player view started loading a new media. */
    public void trackVideoLoad() {
    }

    /** Playback of a new media was requested. */
    public void trackPlayRequestedEvent() {
    }

    /** The playback started. */
    public void trackStartPlaying(int duration, boolean isLive, String streamUrl) {
    }

    /** The content started to play. */
    public void trackPlayEvent() {
    }

    public void trackResumeEvent() {
    }

    public void trackPauseEvent() {
    }

    public void trackStopPlaying() {
    }

    /** The content played to its end. */
    public void trackFinish() {
    }

    public void trackError(String errorMessage) {
        LogManager.error(logTag, "trackError: " + errorMessage);
    }

    public void trackStartRebuffering() {
    }

    public void trackStopRebuffering() {
    }

    public void trackSeekStarted() {
    }

    public void trackSeekComplete() {
    }

    /** The player switched bitrate. */
    public void trackABR() {
    }

    /** The Activity of the player was paused. */
    public void trackSendToBackground() {
    }

    /** The Activity of the player was resumed. */
    public void trackSendToForeground() {
    }

    /** The next resume is a logical one (for example content resuming after an ad). */
    public void trackLogicalResumeIsComing() {
    }

    /** The next pause is a logical one (for example content pausing for an ad). */
    public void trackLogicalPauseIsComing() {
    }

    public void trackSubtitlesEnabled() {
    }

    public void trackSubtitlesDisabled() {
    }

    /** The video size changed. */
    public void trackSizeChange() {
    }

    /** The playhead moved to a new second: see {@link #getPlayheadPosition()}. */
    public void trackPositionUpdate(long playheadPosition) {
    }

    /** The tracker is being destroyed with its player. */
    public void trackOnDestroy() {
    }

    public void trackAdsLoaded(AdsCount adsCount) {
    }

    public void trackAdsStarted(AdsInfo adsInfo) {
    }

    public void trackAdsPaused() {
    }

    public void trackAdsResumed() {
    }

    public void trackAdsEnded() {
    }

    public void trackAdsError(String errorMessage) {
        LogManager.error(logTag, "trackAdsError: " + errorMessage);
    }

    public void trackAdBreakStart() {
    }

    public void trackAdBreakEnd() {
    }

    /** The position inside the playing ad changed. */
    public void trackAdsPlayheadUpdate(int adPlayhead) {
    }

    /** The playing ad reached a quartile: see AdsHelper.translateProgressCode. */
    public void trackAdsTrackProgress(int code) {
    }

    /** An ads plugin paused the content for an ad break. */
    public void trackPauseContentRequested() {
    }

    /** An ads plugin gave the playback back to the content. */
    public void trackResumeContentRequested() {
    }
}
