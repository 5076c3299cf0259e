package com.akamai.amp.analytics.adobeexperienceplatform;

import static com.akamai.amp.analytics.adobeexperienceplatform.AdobeExperience.DEFAULT_AD_BREAK_NAME;
import static com.akamai.amp.analytics.adobeexperienceplatform.AdobeExperience.EXTERNAL_SDK;

import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.Media.Event;
import com.adobe.marketing.mobile.Media.MediaType;
import com.adobe.marketing.mobile.MediaTracker;
import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.analytics.AnalyticsTracker;
import com.akamai.amp.config.data.experienceplatform.ExperiencePlatformData;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.media.mute.MuteListener;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.ReflectionUtils;
import com.akamai.amp.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Rich events handler for AEP Extensions for Media Mobile Core Android SDK
 */
public class AdobeExperienceEventsHandler
        extends AnalyticsTracker<ExperiencePlatformData>
        implements
            AmpAdobeExperienceAnalyticsTracker,
            MuteListener {

    private static final String LOG_TAG = AdobeExperienceEventsHandler.class.getSimpleName();

    /**
     * This is not your Media Hearbeat's Media Player ;-)
     */
    private MediaTracker _tracker;
    /**
     * Keeps track of the playback state in order to decide whether to
     * trackPlay()
     * or not
     */
    private boolean isPaused = true;
    /**
     * Keeps track of the session status in order to decide whether to
     * trackSessionStart()
     * or not
     */
    private boolean sessionStarted = false;
    /**
     * Keeps track of the ads state in order to decide whether to track Ads
     * related stuff or
     * not
     */
    private boolean adsStarted = false;
    /**
     * Based on flavors (prerolls,postrolls), this value will be set to true
     * (prerolls) or false
     * (no prerolls or after postrolls).
     */
    private boolean trackPlayAfterAdStart = true;
    /**
     * Based on flavors (no postrolls, postrolls), this value will be set to
     * true (no
     * postrolls) or false (after postrolls).
     */
    private boolean trackSessionEndAfterTrackComplete = false;
    /**
     * Guards only the isBuffering and isSeeking check-and-set pairs. The other state flags are
     * read and written without it.
     */
    private final Object lock = new Object();
    private boolean isBuffering = false;
    private boolean isSeeking = false;

    /**
     * <p>
     * The <code>AdBreakInfo</code> dictionary passed to trackEvent(AdBreakStart).
     * You can find this model in {@link #getAdBreakInfo() getAdBreakInfo}. {@link #resetLatestAdInfo() resetLatestAdInfo} sets this object, as well as the rest of Ads-related fields, to null.
     *     </p>
     */
    private Map<String, Object> latestAdBreakInfo;
    /**
     * <p>The <code>AdInfo</code> dictionary passed to trackEvent(AdStart).
     * You can find this model in {@link #getAdInfo(AdsInfo) getAdInfo}. {@link #resetLatestAdInfo() resetLatestAdInfo} sets this object, as well as the rest of Ads-related fields, to null.
     * </p>
     */
    private Map<String, Object> latestAdInfo;
    /**
     * <p>
     * The {@link AdsInfo adInfo} received after calling {@link #trackAdsStarted(AdsInfo) trackAdsStarted()}, or null after calling {@link #resetLatestAdInfo() resetLatestAdInfo} or {@link #trackAdsEnded() trackAdsEnded}.
     * {@link #trackAdsEnded() trackAdsEnded()} uses this object.
     * </p>
     */
    private AdsInfo latestAd;
    /**
     * Set in {@link #trackAdsLoaded(AdsCount)}
     */
    private AdsCount adsCount = AdsCount.UNKNOWN;

    /**
     * Indicates whether the client has Ads or not on their Live streams
     */
    private boolean adsOnLive = false;
    /**
     * Set to true when the logical resume is coming (to be later unset), thus indicating that the following trackPlay() call should be omitted
     */
    private boolean isLogicalResumeComing = false;
    /**
     * Set to true when the logical pause is coming (to be later unset), thus indicating that the following trackPause() call should be omitted
     */
    private boolean isLogicalPauseComing = false;

    /**
     * <p>Dummy constructor</p>
     *
     * @param data instance of {@link ExperiencePlatformData}, which must contain Channel String, Content name,
     *             Content ID
     */
    public AdobeExperienceEventsHandler(ExperiencePlatformData data) {
        super(data, LOG_TAG, AdobeExperience.VERSION);
    }

    /**
     * <p>Real video player constructor</p>
     *
     * @param videoPlayerView instance of {@link VideoPlayerView}, in order to allow automatic invocations on
     *                        supported methods
     * @param data instance of {@link ExperiencePlatformData}, which must contain Channel String, Content name,
     *             Content ID
     */
    public AdobeExperienceEventsHandler(VideoPlayerView videoPlayerView, ExperiencePlatformData data) {
        super(videoPlayerView, data, LOG_TAG, AdobeExperience.VERSION);
    }

    @Override
    public String getExternalLibVersion() {
        // The version is read by reflection instead of referencing the field, so it reflects the
        // Media library present at runtime.
        return ReflectionUtils.tryToReadDeclaredField(
                Media.class, "EXTENSION_VERSION");
    }

    @Override
    public void init() {
        LogManager.log(LOG_TAG, "init() " + LOG_TAG + " with external version " + getExternalLibVersion());
        // Throws IllegalStateException when no tracker could be created. The mute listener is then
        // never added.
        initTracker();
        MuteHelper.addListener(this);
    }

    private void initTracker() {

        // create configuration -> mediaInfo.getConfig()
        final Map<String, Object> config = new HashMap<>();
        config.put("config.channel", data.getChannel());
        // The channel is the only configuration entry passed to the tracker.
        _tracker = Media.createTracker(config);
        if (_tracker == null) {
            throw new IllegalStateException(
                    "Don't forget to call " + AdobeExperience.class.getCanonicalName()
                            + ".onApplicationCreate() on your Application's onCreate()");
        }
    }

    /**
     * Must be called when tracking has concluded. If somehow you skipped
     * trackFinish() but are calling
     * cleanup(), the latter will take care of invoking first
     * heartbeat.trackComplete(), then
     * heartbeat.trackSessionEnd().
     */
    @Override
    public void cleanup() {
        // A session end is sent only while a tracker exists and a session is open, but the state
        // flags are reset in every case.
        if (_tracker != null) {
            if (sessionStarted) doTrackSessionEnd();
            // After this, every track call returns early until init() runs again.
            _tracker = null;
        }
        resetStateValues();
        MuteHelper.removeListener(this);
        LogManager.log(LOG_TAG, "AdobeEventsHandler.cleanup()");
    }

    @Override
    public void trackPositionUpdate(long playheadPosition) {
        if (_tracker == null) {
            return;
        }
        _tracker.updateCurrentPlayhead(playheadPosition);
        LogManager.log(EXTERNAL_SDK, "trackPositionUpdate() " + playheadPosition);
        LogManager.log(LOG_TAG, "trackPositionUpdate() " + playheadPosition);
    }

    @Override
    public long getPlayheadPositionForLive() {
        // Live position is seconds since midnight. For example, 01:30:00 gives 5400, which stays
        // inside the 86400-second live duration from getDuration().
        return Utils.Time.getSecondsSinceMidnight(AdobeExperience.getTimeZone());
    }

    @Override
    public void trackPlayEvent() {
        tryTrackPlay("trackPlayEvent()", false, false);
    }

    /**
     * @param invokingMethod  the name of the invoker method
     * @param comesFromAdStart
     * @param isResume
     */
    private void tryTrackPlay(final String invokingMethod,
                              final boolean comesFromAdStart,
                              final boolean isResume) {
        // A play may open the session. It always passes isResume false, so "media.resumed" is not
        // set from this path.
        if (!sessionStarted) {
            doSessionStart(invokingMethod, false);
        }

        // The logical-resume flag is consumed only after the session is started, so the session
        // still starts but this one trackPlay is skipped.
        if (isLogicalResumeComing) {
            isLogicalResumeComing = false;
            return;
        }

        // event flow order could not be the expected, we need to decide whether to
        // trackPlay()
        // or not depending on different scenarios

        final boolean shouldTrackPlay = shouldTrackPlay(comesFromAdStart, isResume);

        if (shouldTrackPlay) {
            doTrackPlay(invokingMethod);
        } else {
            LogManager.log(LOG_TAG, invokingMethod + " did NOT invoke heartbeat.trackPlay()");
        }
    }

    /**
     * Idempotent. If there is no tracker, sessionStarted stays false, so a later call tries again.
     */
    private void doSessionStart(final String logMessage, final boolean isResume) {
        if (sessionStarted) {
            return;
        }
        if (_tracker == null) {
            return;
        }

        // Throws IllegalStateException when no VideoPlayerView or MediaResource is attached.
        final Map<String, Object> mediaInfo = getMediaInfo(isResume);
        final Map<String, String> videoMetadata = data.getMetadata();

        _tracker.trackSessionStart(mediaInfo, videoMetadata);

        LogManager.log(EXTERNAL_SDK, "trackSessionStart()");
        LogManager.log(LOG_TAG, logMessage + " invoked heartbeat.trackSessionStart " + videoMetadata);
        // Set only after trackSessionStart returns. If an exception is thrown, the session stays
        // unstarted.
        sessionStarted = true;
    }

    /**
     * Returns a Media Heartbeat (VOD) or Live Media (Live) MediaInfo object
     * based on Content ID
     *
     * @param isResume needed for createMediaObject
     * @return a Map containing the Media Info
     * @throws IllegalStateException when the VideoPlayerView
     *                                  or its MediaResource is null
     */
    private Map<String, Object> getMediaInfo(final boolean isResume) {
        if (mVideoPlayerView == null) {
            throw new IllegalStateException("VideoPlayerView is null");
        }
        MediaResource mediaResource = mVideoPlayerView.getMediaResource();
        if (mediaResource == null) {
            throw new IllegalStateException("MediaResource is null");
        }

        return buildContentMediaInfo(isResume);
    }

    /**
     * Creates a heartbeat media object for Content
     *
     * @return info for content streams
     */
    private Map<String, Object> buildContentMediaInfo(final boolean isResume) {
        // MediaObject -> Map<String, Object> Media.createMediaObject
        HashMap<String, Object> mediaInfo =
                Media.createMediaObject(
                        data.getVideoName(),
                        data.getVideoID(),
                        getDuration(),
                        isLive ? "live" : "vod",
                        getIsAudioOnly()
                                ? MediaType.Audio
                                : MediaType.Video);
        // The key is added only for resumes. Otherwise it is absent rather than false.
        if (isResume) {
            mediaInfo.put("media.resumed", true);
        }
        return mediaInfo;
    }

    // Live streams report a fixed 24-hour duration
    private double getDuration() {
        if (isLive) {
            // 24 h × 3600 s = 86400 s.
            return 86400.0;
        }
        if (mVideoPlayerView == null) {
            return -100;
        }
        return mVideoPlayerView.getStreamDuration();
    }

    private boolean getIsAudioOnly() {
        if (mVideoPlayerView == null) {
            return false;
        }
        return mVideoPlayerView.isAudioOnly();
    }

    /**
     * Returns a copy of the passed in metadata or an empty HashMap
     *
     * @param metadata a Map containing metadata info or null
     * @return a metadata Map
     */
    private Map<String, String> create(final Map<String, String> metadata) {
        if (metadata == null) {
            return new HashMap<String, String>();
        } else {
            return new HashMap<String, String>(metadata);
        }
    }

    @Override
    public void trackPauseEvent() {
        tryTrackPause("trackPauseEvent()");
    }

    @Override
    public void trackResumeEvent() {
        // This local shadows the isPaused field. It reads the player's state, not the tracked
        // state. A resume is tracked only if the player is actually playing.
        final boolean isPaused = mVideoPlayerView.isPaused();
        if (!isPaused) {
            tryTrackPlay("trackResumeEvent()", false, true);
        }
    }

    @Override
    public void trackStopPlaying() {
        tryTrackPause("trackStopPlaying()");
    }

    @Override
    public void trackStartRebuffering() {
        synchronized (lock) {
            // Check-and-set under the lock, so overlapping buffer starts send a single
            // BufferStart.
            if (isBuffering) {
                return;
            }
            // The flag is set even without a tracker. A later stop then clears it without sending
            // BufferComplete.
            isBuffering = true;
            if (_tracker == null) {
                return;
            }
            _tracker.trackEvent(Event.BufferStart, null, null);
            LogManager.log(EXTERNAL_SDK, "trackBufferStart()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(BufferStart)");
        }
    }

    @Override
    public void trackStopRebuffering() {
        synchronized (lock) {
            if (!isBuffering) {
                return;
            }
            isBuffering = false;
            if (_tracker == null) {
                return;
            }
            _tracker.trackEvent(Event.BufferComplete, null, null);
            LogManager.log(EXTERNAL_SDK, "trackBufferComplete()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(BufferComplete)");
        }
    }

    @Override
    public void trackSeekStarted() {
        synchronized (lock) {
            // Same pairing rule as buffering: one SeekStart per SeekComplete.
            if (isSeeking) {
                return;
            }
            isSeeking = true;
            if (_tracker == null) {
                return;
            }
            _tracker.trackEvent(Event.SeekStart, null, null);
            LogManager.log(EXTERNAL_SDK, "trackSeekStart()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(SeekStart)");
        }
    }

    @Override
    public void trackSeekComplete() {
        synchronized (lock) {
            if (!isSeeking) {
                return;
            }
            isSeeking = false;
            if (_tracker == null) {
                return;
            }
            _tracker.trackEvent(Event.SeekComplete, null, null);
            LogManager.log(EXTERNAL_SDK, "trackSeekComplete()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(SeekComplete)");
        }
    }

    @Override
    public void trackFinish() {
        if (_tracker == null) {
            return;
        }
        // When postrolls are expected, the session end is sent from trackAdsEnded() after the
        // postroll instead.
        if (trackSessionEndAfterTrackComplete) {
            // session end called and we're done
            doTrackSessionEnd();
        }
    }

    @Override
    public void trackSendToBackground() {
        // Goes straight to doTrackPause, skipping the session-started check and the logical-pause
        // flag.
        doTrackPause("trackSendToBackground()");
    }

    @Override
    public void trackSendToForeground() {
        // Skips shouldTrackPlay and does not start a session. A play is sent whenever the tracked
        // state is paused inside a session (the Activity's first resume comes before its start).
        if (sessionStarted) doTrackPlay("trackSendToForeground()");
    }

    @Override
    public void trackAdsLoaded(final AdsCount adsCount) {
        // A null count keeps the previous adsCount and flags.
        if(adsCount == null) {
            return;
        }
        this.adsCount = adsCount;
        setTrackingPoints();
    }

    @Override
    public void trackAdsStarted(final AdsInfo ad) {

        // global field reset
        resetLatestAdInfo();

        if (ad == null) {
            LogManager.log(LOG_TAG, "onAdsStarted() " + "AdsInfo is NULL (AdBreak)");

        } else {
            // Only one ad per break is tracked. A second start before trackAdsEnded() is ignored.
            if (adsStarted) {
                return;
            }
            if (!sessionStarted) {
                doSessionStart("onAdsStarted ", false);
            }

            LogManager.log(LOG_TAG, "onAdsStarted() " + ad);

            adsStarted = true;

            if (_tracker == null) {
                return;
            }

            // YES, we compute it here
            latestAdBreakInfo = getAdBreakInfo();
            // adBreakObject and Empty hashmap in our case
            _tracker.trackEvent(Event.AdBreakStart, latestAdBreakInfo, null);
            LogManager.log(EXTERNAL_SDK, "trackAdBreakStart()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(AdBreakStart"
                    + ", latestAdBreakInfo, null)");

            latestAd = ad;
            // adObject
            latestAdInfo = getAdInfo(ad);
            final Map<String, String> adData = data.getAdMetadata();
            _tracker.trackEvent(Event.AdStart, latestAdInfo, adData);
            LogManager.log(EXTERNAL_SDK, "trackAdStart()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(AdStart"
                    + ", latestAdInfo, data.getAdMetadata()) " + adData);

            // This is the ad start that play waits for: later plays take the regular check.
            trackPlayAfterAdStart = false;
            // invoke trackPlay() after trackAdStart()
            if (isPaused) {
                doTrackPlay("onAdsStarted");
            }
        }
    }

    @Override
    public void trackAdsEnded() {
        // AdComplete and AdBreakComplete are always sent together, matching the one-ad-per-break
        // start.
        if (adsStarted) {
            adsStarted = false;

            if (_tracker == null) {
                return;
            }

            _tracker.trackEvent(Event.AdComplete, null, null);
            LogManager.log(EXTERNAL_SDK, "trackAdComplete()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(AdComplete"
                    + ", latestAdInfo, null)");

            _tracker.trackEvent(Event.AdBreakComplete, null, null);
            LogManager.log(EXTERNAL_SDK, "trackAdBreakComplete()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(AdBreakComplete"
                    + ", latestAdBreakInfo, null)");
        }

        // Must be computed before resetLatestAdInfo(), which nulls latestAd.
        final boolean shouldTrackSessionEnd = !trackSessionEndAfterTrackComplete
                && latestAd != null && latestAd.isPostroll();

        resetLatestAdInfo();

        if (shouldTrackSessionEnd) {
            doTrackSessionEnd();
        }
    }

    @Override
    public void trackAdsError(final String ignoreError) {
        // hard reset
        setTrackingPoints();
    }

    /**
     * Makes the next play be tracked only when it comes from an ad start.
     */
    @Override
    public void trackPlayAfterAdStart() {
        // setTrackingPoints() overwrites this on the next ads load or ads error.
        trackPlayAfterAdStart = true;
    }

    @Override
    public void trackPlayAfterSessionStart() {
        trackPlayAfterAdStart = false;
    }

    @Override
    public void trackSessionEndAfterTrackComplete() {
        trackSessionEndAfterTrackComplete = true;
    }

    @Override
    public void trackSessionEndAfterPostrolls() {
        trackSessionEndAfterTrackComplete = false;
    }

    /**
     * Prevents the next tryTrackPlay() from actually
     * invoking trackPlay()
     */
    @Override
    public void trackLogicalResumeIsComing() {
        isLogicalResumeComing = true;
    }

    /**
     * Prevents the next tryTrackPause() from actually
     * invoking trackPause()
     */
    @Override
    public void trackLogicalPauseIsComing() {
        isLogicalPauseComing = true;
    }

    /**
     * Sets the adsOnLive flag: if false and the stream is LIVE, play is always tracked
     * @param hasAds
     */
    @Override
    public void adsOnLive(final boolean hasAds) {
        adsOnLive = hasAds;
    }

    private void resetStateValues() {
        // Only these three flags are reset. The preroll and postroll modes, logical flags,
        // buffering and seeking flags, adsCount and adsOnLive carry over into the next session.
        isPaused = true;
        sessionStarted = false;
        adsStarted = false;
   }

    private void doTrackPlay(String invokingMethod) {
        if (_tracker == null) {
            return;
        }
        // trackPlay is sent only on a tracked paused-to-playing transition, so repeated plays are
        // dropped.
        if (!isPaused) {
            return;
        }
        _tracker.trackPlay();
        LogManager.log(EXTERNAL_SDK, "trackPlay()");
        LogManager.log(LOG_TAG, invokingMethod
                + " invoked heartbeat.trackPlay()");
        isPaused = false;
    }

    /**
     * Hard-coded logic to decide whether we should animadversously invoke
     * heartbeat.trackPlay().
     *
     * @param comesFromAdStart
     * @param isResume
     * @return true if we should, false otherwise
     */
    private boolean shouldTrackPlay(final boolean comesFromAdStart, final boolean isResume) {
        // Order matters: a resume always wins, then live without ads, then the preroll rule, then
        // player state.
        if (isResume) {
            return true;
        }
        if(isLive && !adsOnLive) {
            return true;
        }
        if (trackPlayAfterAdStart) {
            if (comesFromAdStart) {
                // Preroll mode is consumed by the first ad-start play. Later plays fall through to
                // the player-state rule.
                trackPlayAfterAdStart = false;
            }

            // In preroll mode, plays that do not come from an ad start are dropped.
            return comesFromAdStart;

        } else {
            // Requires a VideoPlayerView. A play is tracked only if the tracked state is paused
            // and the player is playing.
            return isPaused && !mVideoPlayerView.isPaused();
        }
    }

    /**
     * Invokes {@link #doTrackPause(String)} when the session has started, no logical
     * pause is pending and playback is not already paused
     *
     * @param invokingMethod the name of the invoker method, to log it before actually
     *                       invoking heartbeat.trackPause()
     */
    private void tryTrackPause(String invokingMethod) {
        // A pause before the session starts is logged as an error and dropped. It still consumes a
        // pending logical pause, as that pause is this one.
        if (!sessionStarted) {
            isLogicalPauseComing = false;
            final String errorMessage = "tryTrackPause() was called from "
                    + invokingMethod + "(), but the session has not been started.";
            LogManager.error(EXTERNAL_SDK, errorMessage);

            return;
        }
        // Consumed once. Only this pause is swallowed.
        if (isLogicalPauseComing) {
            isLogicalPauseComing = false;

            return;
        }

        if (isPaused) {
            LogManager.log(LOG_TAG, invokingMethod
                    + " did NOT invoke heartbeat.trackPause()");

        } else {
            doTrackPause(invokingMethod);
        }
    }

    private void doTrackPause(String invokingMethod) {
        if (_tracker == null) {
            return;
        }
        if (isPaused) {
            return;
        }
        _tracker.trackPause();
        LogManager.log(EXTERNAL_SDK, "trackPause()");
        LogManager.log(LOG_TAG, invokingMethod + " invoked heartbeat.trackPause()");
        isPaused = true;
    }

    private void doTrackSessionEnd() {
        // Reset first so that isPaused is true and the next play can start a fresh session.
        // _tracker must be non-null here.
        resetStateValues();

        // trackComplete precedes trackSessionEnd and is skipped for live streams.
        doTrackComplete();

        _tracker.trackSessionEnd();
        LogManager.log(EXTERNAL_SDK, "trackSessionEnd()");
        LogManager.log(LOG_TAG, "heartbeat.trackSessionEnd()");
    }

    /**
     * <p>trackComplete not sent if stream is live</p>
     */
    private void doTrackComplete() {
        if (isLive) {
            return;
        }
        if (_tracker == null) {
            return;
        }
        _tracker.trackComplete();
        LogManager.log(EXTERNAL_SDK, "trackComplete()");
        LogManager.log(LOG_TAG, "heartbeat.trackComplete()");
    }

    private void setTrackingPoints() {
        // Prerolls mean the play is sent after the ad start. Without prerolls it is sent after the
        // session start.
        if (adsCount.hasPrerolls()) {
            LogManager.log(LOG_TAG, "setTrackingPoints: adsCount.hasPrerolls(), "
                    + "calling trackPlayAfterAdStart()");
            trackPlayAfterAdStart();

        } else {
            LogManager.log(LOG_TAG, "setTrackingPoints: NOT adsCount.hasPrerolls(), "
                    + "calling trackPlayAfterSessionStart()");
            trackPlayAfterSessionStart();
        }

        // Postrolls mean trackAdsEnded() ends the session. Without postrolls, trackFinish() ends
        // it.
        if (adsCount.hasPostrolls()) {
            LogManager.log(LOG_TAG, "setTrackingPoints: adsCount.hasPostrolls(), "
                    + "calling trackSessionEndAfterPostrolls()");
            trackSessionEndAfterPostrolls();

        } else {
            LogManager.log(LOG_TAG, "setTrackingPoints: NOT adsCount.hasPostrolls(), "
                    + "calling trackSessionEndAfterTrackComplete()");
            trackSessionEndAfterTrackComplete();
        }
    }

    /**
     * Sets the latest AdBreakInfo, AdInfo and AdsInfo to null
     */
    private void resetLatestAdInfo() {
        latestAdBreakInfo = null;
        latestAdInfo = null;
        latestAd = null;
    }

    /**
     * Creates an AdBreak Object with a unique name at the current timeline position
     *
     * @return a new AdBreakObject
     */
    private Map<String, Object> getAdBreakInfo() {
        // Requires a VideoPlayerView.
        double timePosition = mVideoPlayerView.getCurrentTimelinePosition();

        // The name is "AD_BREAK_" followed by the current epoch milliseconds. Two breaks in the
        // same millisecond share a name.
        return Media.createAdBreakObject(generateUnique(DEFAULT_AD_BREAK_NAME), 1, timePosition);
    }

    /**
     * Generate a unique id based on the given name and appending the time in millis from epoch.
     *
     * @param name the input name to suffix
     * @return a unique identifier
     */
    private String generateUnique(String name) {
        return name + "_" + System.currentTimeMillis();
    }

    /**
     * @param ad instance of AdsInfo
     * @return the AdObject
     */
    private Map<String, Object> getAdInfo(final AdsInfo ad) {
        return Media.createAdObject(ad.name,
                        ad.adId,
                        ad.positionInAdBreak,
                        ad.lengthInSeconds);
    }

    @Override
    public void onMuted() {
        // Does nothing before init() and after cleanup().
        if(_tracker == null) return;
        LogManager.log(LOG_TAG, "MuteListener.onMuted()");
        // Start and end both use the same "mute" state name so the SDK can pair them.
        HashMap<String, Object> stateInfo = Media.createStateObject("mute");
        _tracker.trackEvent(Event.StateStart, stateInfo, null);
    }

    @Override
    public void onUnmuted() {
        if(_tracker == null) return;
        LogManager.log(LOG_TAG, "MuteListener.onUnmuted()");
        HashMap<String, Object> stateInfo = Media.createStateObject("mute");
        _tracker.trackEvent(Event.StateEnd, stateInfo, null);
    }

    @Override
    public void onVolumeChanged(float volume) {

    }
}
