/*
 * Bridges the player's playback, seek, buffering, ad and app-lifecycle callbacks to the comScore
 * StreamingAnalytics and Analytics APIs. init may run only after ComscoreStreamsense.appInitDone
 * is set. It creates a StreamingAnalytics held in a static field that every instance shares, and
 * cleanup ends any open session and clears that field, after which the tracking methods that use
 * it return early. A playback session is created on the first play through doTrackPlayEvent, and
 * sessionStarted then gates pause, resume and foreground reporting. Ad callbacks switch the
 * reported metadata between the ad built by convertAd and the content metadata set by the host,
 * while prerollExpected and the logical pause/resume flags suppress notifications that would
 * otherwise be sent twice.
 */
package com.akamai.amp.analytics.comscorestreamsense;

import com.akamai.amp.ads.AdPosition;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.analytics.AnalyticsTracker;
import com.akamai.amp.config.Config;
import com.akamai.amp.config.data.streamsense.StreamsenseData;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.utils.LogManager;
import com.comscore.Analytics;
import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.AdvertisementType;
import com.comscore.streaming.AssetMetadata;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;
import com.comscore.util.log.LogLevel;

import java.util.HashMap;
import java.util.Map;

public class StreamsenseEventsHandler extends AnalyticsTracker<StreamsenseData>
        implements AmpComscoreStreamsenseAnalyticsTracker {

    private static final String LOG_TAG = "StreamsenseEventsHandler";
    private static final String VERSION = "9.10.4";
    /**
     * Key under which the consent value is stored as a persistent label, both in
     * buildUserConsentPersistentLabels and in setUserConsent.
     */
    private static final String USER_CONSENT_LABEL = "cs_ucfr";

    // Comscore advertisement media types for each ad position
    private static final Map<AdPosition, Integer> ampToComscoreAdType = new HashMap<AdPosition, Integer>() {
        {
            put(AdPosition.PREROLL, AdvertisementType.ON_DEMAND_PRE_ROLL);
            put(AdPosition.MIDROLL, AdvertisementType.ON_DEMAND_MID_ROLL);
            put(AdPosition.POSTROLL, AdvertisementType.ON_DEMAND_POST_ROLL);
        }
    };

    /**
     * True from the first doTrackPlayEvent until trackFinish or trackError; while false, doPause,
     * trackResumeEvent and trackSendToForeground report nothing.
     */
    private boolean sessionStarted = false;
    /**
     * Tells trackPlayEvent whether to send ad or content metadata, and makes trackSeekComplete
     * take adsPaused into account.
     */
    private boolean latestPlayIsAd = false;
    private AdsInfo latestAd;
    private boolean adsPaused = false;
    /**
     * Reset to 1 on each video load and incremented after each midroll starts.
     */
    private int segmentNumber = 1;
    /**
     * Static, so the latest init replaces it for every instance and any cleanup nulls it for all
     * of them.
     */
    private static StreamingAnalytics streamingAnalytics;

    private ContentMetadata contentMetadata;
    private AdvertisementMetadata adMetadata;

    /**
     * Static, so a consent stored by buildUserConsentPersistentLabels before any handler is
     * created is what getUserConsent returns later.
     */
    private static UserConsent userConsent = UserConsent.NO_ACTION;

    /**
     * Set by trackLogicalResumeIsComing and consumed by the next trackResumeEvent while the player
     * is not paused, which then skips notifyPlay once.
     */
    private boolean logicalResumeIsComing = false;
    /**
     * Set by trackLogicalPauseIsComing and consumed by the next doPause that finds a
     * StreamingAnalytics, which then skips notifyPause once.
     */
    private boolean logicalPauseIsComing = false;

    /**
     * Set by expectPreroll and cleared when an ad starts or fails; while true, doPlayEvent,
     * doPause and doTrackPlayEvent send nothing.
     */
    private boolean prerollExpected = false;

    StreamsenseEventsHandler(StreamsenseData data) {
        super(data, LOG_TAG, VERSION);
    }

    StreamsenseEventsHandler(VideoPlayerView videoPlayerView, StreamsenseData data) {
        super(videoPlayerView, data, LOG_TAG, VERSION);
    }

    @Override
    public void init() {
        LogManager.log(LOG_TAG, "init()");

        // Fails fast instead of creating StreamingAnalytics before the application-level comScore
        // setup has run.
        if (!ComscoreStreamsense.appInitDone) {
            throw new IllegalStateException("StreamsenseEventsHandler.onApplicationCreate() must be called from your Application's onCreate() method");
        }

        Analytics.setLogLevel(LogManager.isLogEnabled() ? LogLevel.VERBOSE : LogLevel.NONE);

        // Each init replaces the shared instance, dropping any session the previous one held.
        streamingAnalytics = new StreamingAnalytics();

        streamingAnalytics.setMediaPlayerName(
                "Akamai AMP SDK Android");

        streamingAnalytics.setMediaPlayerVersion(VERSION);

        LogManager.log(LOG_TAG, "Created new StreamingAnalytics(), using version " + getExternalLibVersion());

        Map<String, String> labels = data.getPersistentLabels();

        // Persistent labels from the configuration are applied globally, so every later event
        // carries them.
        Analytics.getConfiguration().addPersistentLabels(labels);

        LogManager.log(LOG_TAG, "Analytics.getConfiguration().addPersistentLabels() " + labels);
    }

    @Override
    public void setContentLabel(String key, String value) {
        // All four label setters throw; content data goes through setContentMetadata and ad data
        // is built from AdsInfo instead.
        throw new IllegalStateException("Don't call this method for Comscore Streamsense");
    }

    @Override
    public void setContentLabels(Map<String, String> labels) {
        throw new IllegalStateException("Don't call this method for Comscore Streamsense");
    }

    @Override
    public void setAdLabel(String key, String value) {
        throw new IllegalStateException("Don't call this method for Comscore Streamsense");
    }

    @Override
    public void setAdLabels(Map<String, String> labels) {
        throw new IllegalStateException("Don't call this method for Comscore Streamsense");
    }

    @Override
    protected StreamsenseData loadDataFromConfig() {
        return Config.getConfig().streamsenseData;
    }

    @Override
    public void cleanup() {
        LogManager.log(LOG_TAG, "cleanup()");

        // The open session is ended before the instance is cleared, because trackFinish does
        // nothing once streamingAnalytics is null.
        if (sessionStarted)
            trackFinish();

        Analytics.notifyExitForeground();

        Analytics.notifyUxInactive();

        streamingAnalytics = null;
    }

    @Override
    public String getExternalLibVersion() {
        return Analytics.getVersion();
    }

    @Override
    public void trackSendToBackground() {
        LogManager.log(LOG_TAG, "trackSendToBackground()");

        // Converts the last reported position from seconds to milliseconds, e.g. 42 becomes 42000;
        // doPause only logs this value.
        int pos = super.latestReportedPositionSeconds * 1000;
        doPause(pos);

        Analytics.notifyExitForeground();

        Analytics.notifyUxInactive();
    }

    @Override
    public void trackSendToForeground() {
        // Without a session nothing is sent, not even the Analytics foreground and UX
        // notifications.
        if (!sessionStarted) {
            LogManager.log(LOG_TAG, "trackSendToForeground() !sessionStarted");
            return;
        }

        LogManager.log(LOG_TAG, "trackSendToForeground()");

        doPlayEvent("trackSendToForeground");

        Analytics.notifyEnterForeground();

        Analytics.notifyUxActive();
    }

    @Override
    public void trackPlayEvent() {
        doTrackPlayEvent(latestPlayIsAd);
    }

    @Override
    public void trackResumeEvent() {
        if (streamingAnalytics == null) {
            LogManager.error(LOG_TAG, "NULL StreamingAnalytics on trackResumeEvent()");
            return;
        }

        if (!sessionStarted) {
            LogManager.log(LOG_TAG, "trackResumeEvent() !sessionStarted");
            return;
        }

        // Resume is reported only if the player is actually playing; a pending logical resume
        // consumes the flag instead of calling notifyPlay.
        if (!mVideoPlayerView.isPaused()) {
            if (logicalResumeIsComing) {
                logicalResumeIsComing = false;
                LogManager.log(LOG_TAG, "trackResumeEvent avoiding notifyPlay() due to logicalResumeIsComing");
                return;
            }

            doPlayEvent("trackResumeEvent");
        }
    }

    private void doPlayEvent(String callerName) {
        if (streamingAnalytics == null) {
            return;
        }

        // Skip streamsensing while a preroll is expected
        if (prerollExpected) {
            return;
        }

        currentTimeInMillis = getCurrentPositionInMillis();

        // Anchoring the stream at the player's current position before notifyPlay makes the play
        // start from that position.
        streamingAnalytics.startFromPosition(currentTimeInMillis);

        streamingAnalytics.notifyPlay();

        LogManager.log(LOG_TAG, callerName + "() streamingAnalytics.notifyPlay() " + currentTimeInMillis);
    }

    @Override
    public void trackLogicalResumeIsComing() {
        logicalResumeIsComing = true;
        LogManager.log(LOG_TAG, "trackLogicalResumeIsComing");
    }

    @Override
    public void trackPauseEvent() {
        currentTimeInMillis = getCurrentPositionInMillis();
        doPause(currentTimeInMillis);
    }

    /**
     * Calls streamingAnalytics.notifyPause, as long as logicalPauseIsComing is false,
     * a session has started and no preroll is expected.
     *
     * @param currentTimeInMillis position used for logging
     */
    private void doPause(int currentTimeInMillis) {
        if (streamingAnalytics == null) {
            LogManager.error(LOG_TAG, "NULL StreamingAnalytics on doPause()");
            return;
        }

        // The flag is consumed before the session and preroll checks, so it is cleared even when
        // nothing would have been sent.
        if (logicalPauseIsComing) {
            logicalPauseIsComing = false;
            LogManager.log(LOG_TAG, "doPause() avoiding notifyPause() due to logicalPauseIsComing");
            return;
        }

        if (!sessionStarted) {
            LogManager.log(LOG_TAG, "doPause() avoiding notifyPause() due to !sessionStarted");
            return;
        }

        // Skip streamsensing while a preroll is expected
        if (prerollExpected) {
            LogManager.log(LOG_TAG, "doPause() avoiding notifyPause() due to prerollExpected");
            return;
        }

        streamingAnalytics.notifyPause();
        LogManager.log(LOG_TAG, "doPause() streamingAnalytics.notifyPause() " + currentTimeInMillis);
    }

    @Override
    public void trackLogicalPauseIsComing() {
        logicalPauseIsComing = true;
        LogManager.log(LOG_TAG, "trackLogicalPauseIsComing");
    }

    @Override
    public void trackStopPlaying() {
        // Stopping is reported exactly like a pause at the current position.
        trackPauseEvent();
    }

    @Override
    public void trackStartRebuffering() {
        if (streamingAnalytics == null) {
            LogManager.error(LOG_TAG, "NULL StreamingAnalytics on trackStartRebuffering()");
            return;
        }

        // Rebuffering is not gated by sessionStarted or prerollExpected; the position is anchored
        // before the buffer notification.
        currentTimeInMillis = getCurrentPositionInMillis();
        streamingAnalytics.startFromPosition(currentTimeInMillis);

        streamingAnalytics.notifyBufferStart();

        LogManager.log(LOG_TAG, "streamingAnalytics.notifyBufferStart() " + currentTimeInMillis);
    }

    @Override
    public void trackStopRebuffering() {
        if (streamingAnalytics == null) {
            LogManager.error(LOG_TAG, "NULL StreamingAnalytics on trackStopRebuffering()");
            return;
        }

        currentTimeInMillis = getCurrentPositionInMillis();
        streamingAnalytics.startFromPosition(currentTimeInMillis);

        streamingAnalytics.notifyBufferStop();

        LogManager.log(LOG_TAG, "streamingAnalytics.notifyBufferStop() " + currentTimeInMillis);
    }

    @Override
    public void trackFinish() {
        // Cleared even when streamingAnalytics is null, so the next play always goes through
        // session creation again.
        sessionStarted = false;
        if (streamingAnalytics == null) {
            return;
        }

        streamingAnalytics.notifyEnd();

        LogManager.log(LOG_TAG, "trackFinish streamingAnalytics.notifyEnd()");
    }

    @Override
    public void trackError(String errorReason) {
        // An error only closes the session flag and logs; no comScore call is made.
        sessionStarted = false;

        currentTimeInMillis = getCurrentPositionInMillis();
        LogManager.log(LOG_TAG, "trackError pos: " + currentTimeInMillis + ", error: " + errorReason);
    }

    @Override
    public void trackSeekStarted() {
        if (streamingAnalytics == null) {
            return;
        }

        currentTimeInMillis = getCurrentPositionInMillis();
        streamingAnalytics.startFromPosition(currentTimeInMillis);

        streamingAnalytics.notifySeekStart();

        LogManager.log(LOG_TAG, "streamingAnalytics.notifySeekStart " + currentTimeInMillis);
    }

    @Override
    public void trackSeekComplete() {
        if (streamingAnalytics == null) {
            return;
        }

        // An ad paused through trackAdsPaused counts as paused alongside the player view's own
        // state, so a seek finished while paused does not send a play.
        boolean playerIsPaused = mVideoPlayerView.isPaused() || (latestPlayIsAd && adsPaused);
        if (playerIsPaused) {
            LogManager.log(LOG_TAG, "trackSeekComplete() while paused, not invoking any streamsense methods");
            return;
        }

        doPlayEvent("trackSeekComplete");
    }

    @Override
    public void trackVideoLoad() {
        // Each newly loaded video restarts segment counting.
        segmentNumber = 1;
    }

    @Override
    public void trackAdsStarted(AdsInfo ad) {
        if (ad == null) {
            return;
        }
        latestPlayIsAd = true;
        latestAd = ad;
        adsPaused = false;

        //If the preroll already started, then we are not expecting it anymore...
        prerollExpected = false;

        // Ad state above is recorded even without StreamingAnalytics, so later calls still pick
        // the right metadata.
        if (streamingAnalytics == null) {
            return;
        }

        // The ad metadata links to the current contentMetadata, so content set after this ad
        // started is not attached to it.
        adMetadata = convertAd(latestAd);
        setMetadata(true);

        streamingAnalytics.notifyPlay();

        LogManager.log(LOG_TAG, "onAdsStarted streamingAnalytics.notifyPlay() " + adMetadata);

        if (ad.isMidroll()) {
            segmentNumber++;
        }
    }

    /**
     * Builds comScore ad metadata from AdsInfo, mapping the position to an ad type and converting
     * the length to milliseconds.
     */
    private AdvertisementMetadata convertAd(AdsInfo adInfo) {
        int comscoreAdType = getAdType(adInfo.adPosition);
        // Seconds to milliseconds, e.g. a 15 s ad gives 15000.
        int adLengthMs = adInfo.lengthInSeconds * 1000;

        return new AdvertisementMetadata.Builder().mediaType(comscoreAdType)
                .relatedContentMetadata(contentMetadata)
                .length(adLengthMs)
                .totalInBreak(adInfo.adBreakTotal)
                .numberInBreak(adInfo.positionInAdBreak)
                .build();
    }

    private Integer getAdType(AdPosition adPosition) {
        Integer mediaTypeInt = ampToComscoreAdType.get(adPosition);
        // Any position missing from the map, including null, is reported as
        // AdvertisementType.OTHER.
        if (mediaTypeInt == null) {
            mediaTypeInt = AdvertisementType.OTHER;
        }
        return mediaTypeInt;
    }

    @Override
    public void trackAdsError(String errorReason) {
        // A failed ad resets the ad state, so the next trackPlayEvent reports content metadata.
        latestPlayIsAd = false;
        adsPaused = false;

        //If the preroll already ended, then we are not expecting it anymore...
        prerollExpected = false;

        LogManager.log(LOG_TAG, "trackAdsError() " + errorReason);
    }

    @Override
    public void trackAdsPaused() {
        // Set before the null check so trackSeekComplete sees the paused ad; this notifyPause is
        // not gated by session or preroll state.
        adsPaused = true;

        if (streamingAnalytics == null) {
            return;
        }

        currentTimeInMillis = getCurrentPositionInMillis();

        streamingAnalytics.notifyPause();

        LogManager.log(LOG_TAG, "onAdsPaused streamingAnalytics.notifyPause() " + currentTimeInMillis);
    }

    @Override
    public void trackAdsEnded() {
        // Ends the ad stream with notifyEnd; content playback is resumed separately by
        // trackAdBreakEnd.
        latestPlayIsAd = false;
        adsPaused = false;

        if (streamingAnalytics == null) {
            return;
        }

        currentTimeInMillis = getCurrentPositionInMillis();

        streamingAnalytics.notifyEnd();

        LogManager.log(LOG_TAG, "onAdsEnded streamingAnalytics.notifyEnd() " + currentTimeInMillis);
    }

    @Override
    public void trackAdBreakEnd() {
        resumeContent();
    }

    private void resumeContent() {
        // Nothing to resume if no ad has started yet, or if the last ad was a postroll, since no
        // content follows it.
        if (latestAd == null)
            return;

        if (latestAd.isPostroll())
            return;

        LogManager.log(LOG_TAG, latestAd.adPosition + " resumeContent() onAdsEnded(); resuming content playback");

        // Forces content metadata regardless of latestPlayIsAd.
        doTrackPlayEvent(false);
    }

    /**
     * Sets the DVR window for live streams, starts the playback session if needed
     * and notifies play with ad or content metadata.
     *
     * @param thisIsAnAd whether the ad metadata should be used
     */
    private void doTrackPlayEvent(boolean thisIsAnAd) {
        // Live streams report the DVR window in milliseconds, e.g. a 120 s window gives 120000.
        if (super.isLive && streamingAnalytics != null) {
            long dvrWindowLengthMillis = mVideoPlayerView.getDVRLength() * 1000L;
            streamingAnalytics.setDvrWindowLength(dvrWindowLengthMillis);
            LogManager.log(LOG_TAG, "streamingAnalytics.setDvrWindowLength() " + dvrWindowLengthMillis);
        }

        Analytics.notifyUxActive();

        // Only the first play creates a session; the flag is set before the null check, so without
        // StreamingAnalytics no session is created for it.
        if (!sessionStarted) {
            sessionStarted = true;
            if (streamingAnalytics == null) {
                return;
            }

            streamingAnalytics.createPlaybackSession();
            LogManager.log(LOG_TAG, "doTrackPlayEvent() streamingAnalytics.createPlaybackSession()");
        }

        if (streamingAnalytics == null) {
            return;
        }

        // Skip streamsensing while a preroll is expected
        if (prerollExpected) {
            return;
        }

        // Metadata is sent before notifyPlay so the play is attributed to the right asset.
        AssetMetadata metadata = setMetadata(thisIsAnAd);

        streamingAnalytics.notifyPlay();

        LogManager.log(LOG_TAG, "doTrackPlayEvent() streamingAnalytics.notifyPlay() " + metadata);
    }

    /**
     * Sends the ad or content metadata to StreamingAnalytics and returns what was sent, or null
     * when there is no StreamingAnalytics.
     */
    private AssetMetadata setMetadata(boolean thisIsAnAd) {
        if (streamingAnalytics == null) {
            return null;
        }

        if (thisIsAnAd) {
            streamingAnalytics.setMetadata(adMetadata);
            LogManager.log(LOG_TAG, "streamingAnalytics.setMetadata() AD " + adMetadata);
            return adMetadata;
        } else {
            streamingAnalytics.setMetadata(contentMetadata);
            LogManager.log(LOG_TAG, "streamingAnalytics.setMetadata() CONTENT " + contentMetadata);
            return contentMetadata;
        }
    }

    @Override
    public void notifyHiddenEvent() {
        Analytics.notifyHiddenEvent();
        LogManager.log(LOG_TAG, "Analytics.notifyHiddenEvent()");
    }

    @Override
    public void notifyHiddenEvent(Map<String, String> labels) {
        Analytics.notifyHiddenEvent(labels);
        LogManager.log(LOG_TAG, "Analytics.notifyHiddenEvent(Map): " + labels);
    }

    @Override
    public void notifyViewEvent() {
        Analytics.notifyViewEvent();
        LogManager.log(LOG_TAG, "Analytics.notifyViewEvent()");
    }

    @Override
    public void notifyViewEvent(Map<String, String> labels) {
        Analytics.notifyViewEvent(labels);
        LogManager.log(LOG_TAG, "Analytics.notifyViewEvent(Map): " + labels);
    }

    @Override
    public UserConsent getUserConsent() {
        return userConsent;
    }

    @Override
    public void setUserConsent(UserConsent userConsent) {
        // Writes the shared static consent, then pushes it as a persistent label through
        // notifyLabelChange.
        this.userConsent = userConsent;

        String userConsentValue = this.userConsent.getValue();

        notifyLabelChange(USER_CONSENT_LABEL, userConsentValue);

        LogManager.log(LOG_TAG, "Analytics.setUserConsent() " + userConsent);
    }

    /**
     * Stores the consent in the static field and returns a one-entry label map keyed by
     * USER_CONSENT_LABEL with its value.
     */
    static Map<String, String> buildUserConsentPersistentLabels(UserConsent userConsent) {
        StreamsenseEventsHandler.userConsent = userConsent;

        Map<String, String> consentLabels = new HashMap<>();
        consentLabels.put(USER_CONSENT_LABEL, StreamsenseEventsHandler.userConsent.getValue());
        return consentLabels;
    }

    @Override
    public void notifyLabelChange(String key, String value) {
        // The label is set on the configured publisher's configuration, then a hidden event
        // carries the change out without counting a view.
        String publisherId = data.getStreamsenseData().getPublisherId();
        Analytics.getConfiguration().getPublisherConfiguration(publisherId).setPersistentLabel(key, value);
        Analytics.notifyHiddenEvent();
        LogManager.log(LOG_TAG, "Analytics.setPersistentLabel() and notifyHiddenEvent() " + key + " -> " + value);
    }

    @Override
    public void setContentMetadata(ContentMetadata contentMetadata) {
        // The field is stored even when StreamingAnalytics is missing, so later ads still link to
        // it and later plays still send it.
        this.contentMetadata = contentMetadata;
        setMetadata(false);
    }

    @Override
    public void expectPreroll() {
        // Suppresses play and pause reporting until trackAdsStarted or trackAdsError clears the
        // flag.
        prerollExpected = true;
    }
}
