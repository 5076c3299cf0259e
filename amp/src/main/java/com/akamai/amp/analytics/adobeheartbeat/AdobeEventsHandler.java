/*
 * Bridges player and ad callbacks to an Adobe MediaHeartbeat session, turning them into session
 * start and end, play, pause, buffer, seek and ad events. init() is the only place the heartbeat
 * is created, so before it (or after cleanup()) track methods only update flags, log or return
 * early. The shared flags isPaused, sessionStarted and adsStarted gate every send so that play and
 * pause alternate and a session opens once; plays open the session lazily. trackAdsLoaded decides,
 * from the ads count, whether content play waits for a preroll and whether the session ends at
 * finish or after the postroll. While an ad runs, Adobe's playhead polls get the last ad playhead
 * instead of the content position.
 */
package com.akamai.amp.analytics.adobeheartbeat;

import com.adobe.mobile.AudienceManager;
import com.adobe.mobile.Config;
import com.adobe.primetime.va.Version;
import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;
import com.adobe.primetime.va.simple.MediaObject;
import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.analytics.AnalyticsTracker;
import com.akamai.amp.config.data.heartbeat.HeartbeatConfigurationData;
import com.akamai.amp.config.data.heartbeat.HeartbeatData;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.akamai.amp.analytics.adobeheartbeat.AdobeHeartbeat.DEFAULT_AD_BREAK_NAME;
import static com.akamai.amp.analytics.adobeheartbeat.AdobeHeartbeat.EXTERNAL_SDK;
import static com.akamai.amp.analytics.adobeheartbeat.AdobeHeartbeat.KEY_LIVE_STREAM;
import static com.akamai.amp.analytics.adobeheartbeat.AdobeHeartbeat.KEY_MEDIA_FRIENDLY_NAME;
import static com.akamai.amp.analytics.adobeheartbeat.AdobeHeartbeat.KEY_MEDIA_ID;

/**
 * It is the Adobe events handler which takes care of sending the proper events and data to Adobe.
 *
 * Note how <b>latestAdXX values</b> are being used to send the ad playhead and ad objects along with
 * the ad tracking. In general one or two operations are performed on the
 * heartbeat object in every <b>trackXX()</b> method.
 */
public class AdobeEventsHandler extends AnalyticsTracker<HeartbeatData>
                                       implements MediaHeartbeat.MediaHeartbeatDelegate, AmpAdobeHeartbeatAnalyticsTracker {

    private static final String LOG_TAG = "AdobeEventsHandler";

    /**
     * Created only in init() and set back to null by cleanup(); each send checks it, so events
     * while it is null reach Adobe nowhere.
     */
    private MediaHeartbeat heartbeat;

    /**
     * Starts true so the first trackPlay can go out; doTrackPlay clears it, while doTrackPause and
     * resetStateValues set it.
     */
    private boolean isPaused = true;            // Keep track of player pause state for calls to tryTrackPlay()
    /**
     * Set only by doSessionStart once trackSessionStart has been sent, and cleared by
     * resetStateValues.
     */
    private boolean sessionStarted = false;     // Keep track if the heartbeat session has started
    /**
     * True between trackAdsStarted and trackAdsEnded; while true getCurrentPlaybackTime reports
     * the ad playhead and a second ad start is ignored.
     */
    private boolean adsStarted = false;
    /**
     * While true, a non-resume play on VOD, or on live with ads, is held back by shouldTrackPlay;
     * trackAdsStarted clears it and sends the play itself. Starting true means plays wait until
     * trackAdsLoaded reports no prerolls or an ad starts.
     */
    private boolean trackPlayAfterAdStart = true;
    /**
     * Chooses where the session ends: true ends it in trackFinish, false ends it in trackAdsEnded
     * after a postroll. setTrackingPoints sets it from the postroll count.
     */
    private boolean trackSessionEndAfterTrackComplete = false;

    /**
     * Guards only isBuffering and isSeeking; the buffer and seek methods take it, nothing else
     * does.
     */
    private final Object lock = new Object();
    /**
     * Set even when there is no heartbeat, so BufferStart and BufferComplete stay paired once one
     * is sent.
     */
    private boolean isBuffering = false;
    private boolean isSeeking = false;

    // Holds values from the latest ads being played
    private int latestAdPlayhead = -1;
    /**
     * Sent with AdBreakStart and sent again with AdBreakComplete so Adobe can pair the two events;
     * latestAdInfo does the same for AdStart and AdComplete.
     */
    private MediaObject latestAdBreakInfo;
    private MediaObject latestAdInfo;

    // Refers to the ad currently being played, used to know whether it is a post-roll.
    private AdsInfo latestAd;
    /**
     * UNKNOWN until trackAdsLoaded stores a non-null count; setTrackingPoints reads its preroll
     * and postroll flags.
     */
    private AdsCount adsCount = AdsCount.UNKNOWN;
    /**
     * When false on a live stream, shouldTrackPlay sends every play without waiting for ads.
     */
    private boolean adsOnLive = false;
    /**
     * One announced resume: the next tryTrackPlay consumes it after opening the session and sends
     * no play.
     */
    private boolean isLogicalResumeComing = false;
    /**
     * One announced pause: the next tryTrackPause consumes it and sends no pause.
     */
    private boolean isLogicalPauseComing = false;

    public AdobeEventsHandler(HeartbeatData data) {
        super(data, LOG_TAG, AdobeHeartbeat.VERSION);
    }

    /**
     * The view supplies bitrate, fps, positions, duration and the media resource; getMediaInfo
     * throws IllegalStateException if it is null when a session starts.
     */
    public AdobeEventsHandler(VideoPlayerView videoPlayerView,HeartbeatData  data) {
        super(videoPlayerView, data, LOG_TAG, AdobeHeartbeat.VERSION);
    }


    /************************************
     * MediaHeartbeatDelegate interface *
     ************************************/

    @Override
    public MediaObject getQoSObject() {
        // Unknown values are reported as -1; startupTime and droppedFrames always stay -1, while
        // bitrate and fps are filled only when a view is present.
        long bitrate = -1;
        double startupTime = -1;
        double fps = -1;
        long droppedFrames = -1;
        if (mVideoPlayerView != null) {
            bitrate = mVideoPlayerView.getCurrentBitrate();
            fps = mVideoPlayerView.getFPS();
        }

        return MediaHeartbeat.createQoSObject(bitrate, startupTime, fps, droppedFrames);
    }

    @Override
    public Double getCurrentPlaybackTime() {
        // Returns the value last passed to trackAdsPlayheadUpdate; it is -1 until the first update
        // of each ad, because resetLatestAdInfo runs at every ad start.
        if (adsStarted) {
            return (double) latestAdPlayhead;
        }

        // NOTE: playhead position for live is the seconds since midnight, not seconds from player.getCurrentPosition()
        return (double) getPlayheadPosition();
    }

    @Override
    public void setContentLabel(String key, String value) {
        // Only stored on the HeartbeatData; nothing is sent to Adobe here.
        data.putContentData(key, value);
    }

    @Override
    public void setContentLabels(Map<String, String> customContentLabels) {
        data.setCustomVideoMetadata(customContentLabels);
    }

    @Override
    public void setAdLabel(String key, String value) {
        data.putAdData(key, value);
    }

    @Override
    public void setAdLabels(Map<String, String> customAdLabels) {
        data.setCustomAdMetadata(customAdLabels);
    }

    @Override
    public List<String> getVideoMetadataKeys() {
        // Returns the names of the fields declared on Adobe's key class, not their values.
        return getFieldsNames(MediaHeartbeat.VideoMetadataKeys.class);
    }

    @Override
    public List<String> getAdMetadataKeys() {
        return getFieldsNames(MediaHeartbeat.AdMetadataKeys.class);
    }


    @Override
    public List<String> getFieldsNames(Class c) {
        // getDeclaredFields returns every field the class itself declares, at any visibility and
        // without inherited ones, in no guaranteed order.
        Field[] fields = c.getDeclaredFields();
        List<String> keyNames = new ArrayList<>(fields.length);
        for (Field field : fields) {
            String keyName = field.getName();
            keyNames.add(keyName);
        }
        return keyNames;
    }

    /**
     * An open session is ended while heartbeat is still set. State values are reset even when there
     * is no heartbeat.
     */
    @Override
    public void cleanup() {
        if (heartbeat != null) {
            // For VOD this sends trackComplete before trackSessionEnd; the session is ended before
            // the heartbeat reference is dropped.
            if (sessionStarted) doTrackSessionEnd();
            heartbeat = null;
        }
        // Runs even without a heartbeat, so a later init() starts from paused with no session and
        // no ad open.
        resetStateValues();
        LogManager.log(LOG_TAG, "AdobeEventsHandler.cleanup()");
    }

    @Override
    public String getExternalLibVersion(){
        return Version.getVersion();
    }


    /*********************************************
     * AnalyticsTracker template method overrides *
     *********************************************/

    @Override
    public long getPlayheadPositionForLive() {
        // Seconds since 00:00 in the time zone set with AdobeHeartbeat.setTimeZone()
        return Utils.Time.getSecondsSinceMidnight(AdobeHeartbeat.getTimeZone());
    }

    @Override
    public String getHeartbeatStreamType() {
        // Passed as the stream type when the media object is built at session start.
        return isLive ? "live" : "vod";
    }


    /********************
     * Track operations *
     ********************/

    @Override
    public void trackPlayEvent() {
        tryTrackPlay("trackPlayEvent()", false, false);
    }

    private void tryTrackPlay(String invokingMethod, boolean comesFromAdStart, boolean isResume) {
        // The session opens lazily on the first play, with isResume false so the media info is not
        // marked resumed.
        if (!sessionStarted) {
            doSessionStart(invokingMethod, false);
        }

        // Checked after the session start so an announced resume still opens the session; the flag
        // is consumed by this single call.
        if (isLogicalResumeComing) {
            isLogicalResumeComing = false;
            return;
        }

        // shouldTrackPlay may also clear trackPlayAfterAdStart, so this call has a side effect.
        boolean shouldTrackPlay = shouldTrackPlay(comesFromAdStart, isResume);
        if (shouldTrackPlay) {
            // doTrackPlay still drops the send if playback is already tracked as playing or there
            // is no heartbeat.
            doTrackPlay(invokingMethod);
        } else {
            LogManager.log(LOG_TAG, invokingMethod + " did NOT invoke heartbeat.trackPlay()");
        }
    }

    @Override
    public void trackPauseEvent() {
        tryTrackPause("trackPauseEvent()");
    }

    @Override
    public void trackResumeEvent() {
        // Only track the resume if the player is not paused, to avoid tracking a play while paused.
        boolean playerIsPaused = mVideoPlayerView.isPaused();
        if (!playerIsPaused) {
            // isResume true makes shouldTrackPlay accept the play regardless of ads or paused
            // state; doTrackPlay then sends only if the handler is tracked as paused.
            tryTrackPlay("trackResumeEvent()", false, true);
        }
    }

    @Override
    public void trackStopPlaying() {
        // Stopping is reported to Adobe as a pause; there is no separate stop event.
        tryTrackPause("trackStopPlaying()");
    }

    @Override
    public void trackStartRebuffering() {
        synchronized (lock) {

            // A second BufferStart without a BufferComplete in between is ignored.
            if (isBuffering) {
                return;
            }

            isBuffering = true;

            // The flag is already set here, so a later trackStopRebuffering still clears it even
            // though nothing was sent.
            if (heartbeat == null) {
                return;
            }

            heartbeat.trackEvent(MediaHeartbeat.Event.BufferStart, null, null);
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

            if (heartbeat == null) {
                return;
            }

            heartbeat.trackEvent(MediaHeartbeat.Event.BufferComplete, null, null);
            LogManager.log(EXTERNAL_SDK, "trackBufferComplete()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(BufferComplete)");
        }
    }

    @Override
    public void trackSeekStarted() {
        synchronized (lock) {

            // Same pairing as buffering: repeated seek starts are ignored until a seek completes.
            if (isSeeking) {
                return;
            }

            isSeeking = true;

            if (heartbeat == null) {
                return;
            }

            heartbeat.trackEvent(MediaHeartbeat.Event.SeekStart, null, null);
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

            if (heartbeat == null) {
                return;
            }

            heartbeat.trackEvent(MediaHeartbeat.Event.SeekComplete, null, null);
            LogManager.log(EXTERNAL_SDK, "trackSeekComplete()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(SeekComplete)");
        }
    }

    @Override
    public void trackFinish() {
        if (heartbeat == null) {
            return;
        }

        // When false the session ends instead in trackAdsEnded, after the postroll.
        if (trackSessionEndAfterTrackComplete) {
            doTrackSessionEnd();
        }
    }

    @Override
    public void trackSendToBackground() {
        // Skips tryTrackPause, so there is no session check and an announced logical pause is not
        // consumed; doTrackPause still sends only while playing.
        doTrackPause("trackSendToBackground()");
    }

    @Override
    public void trackSendToForeground() {
        // Bypasses shouldTrackPlay(). doTrackPlay() still sends only while paused, and only in a
        // session: the Activity's first resume comes before the session start.
        if (sessionStarted) doTrackPlay("trackSendToForeground()");
    }

    /***************
     * AdsTracking *
     ***************/

    @Override
    public void trackAdsLoaded(AdsCount adsCount) {
        if (adsCount == null) {
            // Avoiding having to guard against calling adsCount.hasPrerolls() inside setTrackingPoints()
            return;
        }

        this.adsCount = adsCount;
        // Each new count recomputes both the play gate and the session end point.
        setTrackingPoints();
    }

    @Override
    public void trackAdsStarted(AdsInfo adsInfo) {
        // Runs before the null check, so even a null AdsInfo clears the previous ad objects and
        // playhead.
        resetLatestAdInfo();
        if (adsInfo == null) {
            LogManager.log(LOG_TAG, "onAdsStarted() AdsInfo is NULL (AdBreak)");
            return;
        }

        if (adsStarted) {
            return;
        }

        // If there is no preroll, session may not have been started so do it here
        if (!sessionStarted) {
            // Opens the session first so AdBreakStart and AdStart fall inside it, e.g. for a
            // mid-roll arriving before any content play.
            doSessionStart("onAdsStarted ", false);
        }

        LogManager.log(LOG_TAG, "onAdsStarted() " + adsInfo);
        // Set before the heartbeat check, so getCurrentPlaybackTime switches to the ad playhead
        // even when nothing is sent.
        adsStarted = true;

        if (heartbeat == null) {
            return;
        }

        // The break is named from DEFAULT_AD_BREAK_NAME plus the current millis, has position 1
        // and starts at the current timeline position.
        latestAdBreakInfo = getAdBreakInfo();
        heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakStart, latestAdBreakInfo, null);
        LogManager.log(EXTERNAL_SDK, "trackAdBreakStart()");
        LogManager.log(LOG_TAG, "heartbeat.trackEvent(AdBreakStart, latestAdBreakInfo, null)");

        latestAd = adsInfo;
        latestAdInfo = getAdInfo(adsInfo);
        Map<String,String> adData = data.getAdMetadata();
        // Ad metadata is passed as context data here and also attached to the ad object by
        // getAdInfo.
        heartbeat.trackEvent(MediaHeartbeat.Event.AdStart, latestAdInfo,adData);
        LogManager.log(EXTERNAL_SDK, "trackAdStart()");
        LogManager.log(LOG_TAG, "heartbeat.trackEvent(AdStart, latestAdInfo, data.getCustomAdMetadata()) " + adData);

        // This is the ad start that play waits for: later plays take the regular check.
        trackPlayAfterAdStart = false;
        // The play is sent here directly while paused, e.g. a preroll starting before any content
        // play has been sent.
        if (isPaused) {
            doTrackPlay("onAdsStarted");
        }
    }

    @Override
    public void trackAdsEnded() {
        if (adsStarted) {
            adsStarted = false;

            if (heartbeat == null) {
                return;
            }

            heartbeat.trackEvent(MediaHeartbeat.Event.AdComplete, latestAdInfo, null);
            LogManager.log(EXTERNAL_SDK, "trackAdComplete()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(AdComplete, latestAdInfo, null)");

            heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakComplete, latestAdBreakInfo, null);
            LogManager.log(EXTERNAL_SDK, "trackAdBreakComplete()");
            LogManager.log(LOG_TAG, "heartbeat.trackEvent(AdBreakComplete, latestAdBreakInfo, null)");
        }


        // Read before resetLatestAdInfo clears latestAd. Example: with postrolls,
        // trackSessionEndAfterTrackComplete is false, so the end of a postroll ad ends the session
        // here.
        boolean doSessionEnd = !trackSessionEndAfterTrackComplete && latestAd != null && latestAd.isPostroll();
        resetLatestAdInfo();

        if (doSessionEnd) {
            doTrackSessionEnd();
        }
    }

    @Override
    public void trackAdsError(String errorMessage) {
        // Recompute the tracking points from the known ads count
        setTrackingPoints();
    }

    @Override
    public void trackAdsPlayheadUpdate(int adsPlayhead) {
        // Save latest ad playhead position
        latestAdPlayhead = adsPlayhead;
    }

    @Override
    public void trackPlayAfterAdStart() {
        // Makes shouldTrackPlay hold back plays until an ad start clears the flag.
        trackPlayAfterAdStart = true;
    }

    @Override
    public void trackPlayAfterSessionStart() {
        // Lets plays go through the regular paused check from session start on.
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

    @Override
    public void trackLogicalResumeIsComing(){
        // Announces that the next play is a logical resume that Adobe should not see as a new
        // play.
        isLogicalResumeComing = true;
    }


    @Override
    public void trackLogicalPauseIsComing(){
        isLogicalPauseComing = true;
    }

    @Override
    public void adsOnLive(boolean active) {
        // Only changes how live plays are gated in shouldTrackPlay.
        adsOnLive = active;
    }

    /**
     * Resets the pause, session and ads state values.
     * It is invoked from cleanup() and doTrackSessionEnd().
     */
    private void resetStateValues() {
        // isPaused goes back to true so the first play of the next session can be sent.
        isPaused = true;
        sessionStarted = false;
        adsStarted = false;
    }



    /**
     * Must run before any event can reach Adobe: it sets the Adobe context, user id and Audience
     * Manager ids from the config, then creates the heartbeat.
     */
    public void init() {

        HeartbeatConfigurationData config = data.getConfig();
        Config.setContext(getOwner());
        Config.setUserIdentifier(config.getAdobeUserId());
        AudienceManager.setDpidAndDpuuid(config.getAudienceManagerDpid(), config.getAudienceManagerDpuuid());

        MediaHeartbeatConfig c = buildMediaHeartbeatConfig(config);
        c.debugLogging = LogManager.isLogEnabled();
        // This handler is the delegate, so Adobe calls getQoSObject and getCurrentPlaybackTime on
        // it.
        heartbeat = new MediaHeartbeat(this, c);
        LogManager.log(LOG_TAG, "AdobeEventsHandler.init()");
    }

    @Override
    protected HeartbeatData loadDataFromConfig() {
        // Reads the heartbeat section of the global configuration singleton.
        HeartbeatConfigurationData config = com.akamai.amp.config.Config.getInstance().heartbeatConfigurationData;
        return new HeartbeatData(config);
    }

    // Builds the Adobe configuration object
    private MediaHeartbeatConfig buildMediaHeartbeatConfig(HeartbeatConfigurationData config) {

        MediaHeartbeatConfig c = new MediaHeartbeatConfig();
        c.trackingServer = config.getTrackingServer();
        c.channel = config.getChannel();
        c.ovp = config.getOvp();
        setSslEnabled(config.getSslEnabled(), c);
        c.debugLogging = LogManager.isLogEnabled();

        // If no player name is provided, the default should be used instead
        String playerName = config.getPlayerName();
        c.playerName = playerName == null ? "Akamai AMP SDK Android" : playerName;

        String appVersion = config.getAppVersion();
        // Falls back to this library's own version when the config has no app version.
        c.appVersion = appVersion == null ? AdobeHeartbeat.VERSION : appVersion;

        return c;
    }

    private void setSslEnabled(final Boolean isSslEnabled,final MediaHeartbeatConfig c){
        // A null setting leaves the ssl field at the value MediaHeartbeatConfig already has.
        if (isSslEnabled == null) {
            return;
        }

        c.ssl  = isSslEnabled;
    }


    /*******************
     * Track Operation *
     *******************/

    private void doSessionStart(String context, boolean isResume) {
        // Guarantees one trackSessionStart per session even though plays and ad starts both call
        // this.
        if (sessionStarted) {
            return;
        }

        if (heartbeat == null) {
            return;
        }

        // Throws IllegalStateException when the view, media resource, name or id is missing;
        // sessionStarted then stays false and the exception reaches the caller of the track
        // method.
        MediaObject mediaInfo = getMediaInfo(isResume);
        Map<String, String> customData = data.getVideoMetadata();
        heartbeat.trackSessionStart(mediaInfo, customData);

        LogManager.log(EXTERNAL_SDK, "trackSessionStart()");
        LogManager.log(LOG_TAG, context + " invoked heartbeat.trackSessionStart " + customData);

        sessionStarted = true;
    }

    // Builds the media info for the current media resource.
    private MediaObject getMediaInfo( boolean isResume) {

        if (mVideoPlayerView == null) {
            throw new IllegalStateException("VideoPlayerView is null");
        }

        MediaResource mediaResource = mVideoPlayerView.getMediaResource();

        if (mediaResource == null) {
            throw new IllegalStateException("MediaResource is null");
        }

        // The name is the resource title, or else the metadata value under
        // KEY_MEDIA_FRIENDLY_NAME.
        String mediaName = getKey(mediaResource, KEY_MEDIA_FRIENDLY_NAME);
        return buildContentMediaInfo( isResume, mediaName);
    }

    // Builds the correct object for tracking videos or live streams
    private MediaObject buildContentMediaInfo( boolean isResume, String mediaName) {
        Map<String, String> videoData = data.getVideoMetadata();
        // The id must be present in the video metadata under KEY_MEDIA_ID, otherwise getKey
        // throws.
        MediaObject mediaInfo = MediaHeartbeat.createMediaObject(
                                      mediaName,
                                      getKey(videoData, KEY_MEDIA_ID),
                                      getDuration(),
                                      getHeartbeatStreamType());
        // Writes "true" or "false" into the map from getVideoMetadata before the map is attached
        // to the media object.
        videoData.put(KEY_LIVE_STREAM,getIsLive());

        mediaInfo.setValue("media_standard_content_metadata", videoData);

        if (isResume) {
            // Marks the session as a resumed one on the Adobe side.
            mediaInfo.setValue("resumed", true);

        }
        return mediaInfo;
    }

    private String getIsLive(){
        return String.valueOf(isLive);
    }

    // Live streams report a 24 hour duration.
    private double getDuration() {
        // VOD uses the player's timeline duration at the moment the session starts.
        return isLive ? 86400.0 : mVideoPlayerView.getTimelineDuration();
    }

    /**
     * Returns the title when there is one; otherwise the metadata value, throwing
     * IllegalStateException if it is null or empty.
     */
    private String getKey(MediaResource mediaResource, String key) {
        String title = mediaResource.getTitle();
        if (title == null) {
            // Without a title, the key needs to be present in the video metadata.
            Map<String, String> videoMetadata = data.getVideoMetadata();
            String assetName = videoMetadata.get(key);
            if (assetName == null || assetName.isEmpty()) {
                final String errorMessage = "<" + key + "> is mandatory and should be unique to the video played, set it on HeartbeatData standardVideoMetadata";
                throw new IllegalStateException(errorMessage);
            }

            return assetName;
        }

        return title;
    }

    /**
     * A null map, or a null or empty value, throws IllegalStateException with the key in the
     * message.
     */
    private String getKey(Map<String, String> standardVideoMetadata, String key) {

        if (standardVideoMetadata != null) {
            String videoId = standardVideoMetadata.get(key);
            if (videoId != null && !videoId.isEmpty()) {
                return videoId;
            }
        }

        final String errorMessage = "<" + key + "> is mandatory and should be unique to the video played, set it on HeartbeatData standardVideoMetadata";
        throw new IllegalStateException(errorMessage);
    }

    /**
     * Returns true only when trackPlay was actually sent; isPaused is flipped only then, so play
     * and pause alternate.
     */
    private boolean doTrackPlay(String logMessage) {

        if (heartbeat == null) {
            return false;
        }

        if (!isPaused) {
            return false;
        }

        heartbeat.trackPlay();
        LogManager.log(EXTERNAL_SDK, "trackPlay()");
        LogManager.log(LOG_TAG, logMessage + " invoked heartbeat.trackPlay()");
        isPaused = false;
        return true;
    }

    /**
     * Order matters. Example: VOD with prerolls, trackAdsLoaded sets the gate, so trackPlayEvent
     * returns false; trackAdsStarted clears the gate and sends play; the next trackPlayEvent takes
     * the regular check, finds isPaused false and sends nothing.
     */
    private boolean shouldTrackPlay(boolean comesFromAdStart, boolean isResume) {

        if (isResume) {
            return true;
        }

        // On live streams without ads, the play event is always sent.
        if (isLive && !adsOnLive) {
            return true;
        }

        // Other condition to override the following conditions
        if (trackPlayAfterAdStart) {
            // Only a play that comes from an ad start opens the gate, and it does so once.
            if (comesFromAdStart) {
                trackPlayAfterAdStart = false;
            }

            // Only send play once the ad has started.
            return comesFromAdStart;
        }

        // Regular case: send only if pause was sent previously and the player is not currently paused.
        return isPaused && !mVideoPlayerView.isPaused();
    }

    /**
     * Gates pauses as tryTrackPlay gates plays: no session, a pending logical pause or an
     * already-paused state each drop the send.
     */
    private void tryTrackPause(String logMessage) {

        // A pause before session start is logged as an error and dropped. It still consumes an
        // announced logical pause, as that pause is this one.
        if (!sessionStarted) {
            isLogicalPauseComing = false;
            final String errorMessage = "tryTrackPause() was called from " + logMessage + "(), but the session has not been started.";
            LogManager.error(EXTERNAL_SDK, errorMessage);
            return;
        }


        // One announced logical pause is consumed without sending trackPause.
        if(isLogicalPauseComing){
            isLogicalPauseComing = false;
            return;
        }

        // Avoids a second trackPause when the handler already tracked a pause.
        if (isPaused) {
            LogManager.log(LOG_TAG, logMessage + " did NOT invoke heartbeat.trackPause()");
            return;
        }

        doTrackPause(logMessage);
    }

    /**
     * Returns true only when trackPause was sent; it then sets isPaused so the next play can be
     * sent.
     */
    private boolean doTrackPause(String logMessage) {

        if (heartbeat == null) {
            return false;
        }

        if (isPaused) {
            return false;
        }

        heartbeat.trackPause();
        LogManager.log(EXTERNAL_SDK, "trackPause()");
        LogManager.log(LOG_TAG, logMessage + " invoked heartbeat.trackPause()");
        isPaused = true;
        return true;
    }

    private void doTrackSessionEnd() {
        // State is reset first so it reads as closed before the end events are sent; trackComplete
        // goes before trackSessionEnd.
        resetStateValues();
        doTrackComplete();

        heartbeat.trackSessionEnd();
        LogManager.log(EXTERNAL_SDK, "trackSessionEnd()");
        LogManager.log(LOG_TAG, "heartbeat.trackSessionEnd()");
    }

    private void doTrackComplete() {
        // Live streams never send trackComplete; only the session end goes out.
        if (isLive) {
            return;
        }

        if (heartbeat == null) {
            return;
        }

        heartbeat.trackComplete();
        LogManager.log(EXTERNAL_SDK, "trackComplete()");
        LogManager.log(LOG_TAG, "heartbeat.trackComplete()");
    }

    private void setTrackingPoints() {
        // Uses the stored count, which is UNKNOWN if trackAdsError runs before any trackAdsLoaded.
        if (adsCount.hasPrerolls()) {
            LogManager.log(LOG_TAG, "setTrackingPoints: adsCount.hasPrerolls(), calling trackPlayAfterAdStart()");
            trackPlayAfterAdStart();
        } else {
            LogManager.log(LOG_TAG, "setTrackingPoints: NOT adsCount.hasPrerolls(), calling trackPlayAfterSessionStart()");
            trackPlayAfterSessionStart();
        }

        if (adsCount.hasPostrolls()) {
            LogManager.log(LOG_TAG, "setTrackingPoints: adsCount.hasPostrolls(), calling trackSessionEndAfterPostrolls()");
            trackSessionEndAfterPostrolls();
        } else {
            LogManager.log(LOG_TAG, "setTrackingPoints: NOT adsCount.hasPostrolls(), calling trackSessionEndAfterTrackComplete()");
            trackSessionEndAfterTrackComplete();
        }
    }

    private void resetLatestAdInfo() {
        // Playhead goes back to -1 and every ad object is dropped, so getCurrentPlaybackTime
        // returns -1 until the next ad playhead update.
        latestAdPlayhead = -1;
        latestAdBreakInfo = null;
        latestAdInfo = null;
        latestAd = null;
    }


    /*******************************************************
     * Cluster logic: To handle operations on AdsBreak,Ad  *
     *******************************************************/


    private MediaObject getAdBreakInfo() {
        double timePosition = mVideoPlayerView.getCurrentTimelinePosition();
        return MediaHeartbeat.createAdBreakObject(generateUnique(DEFAULT_AD_BREAK_NAME), 1, timePosition);
    }

    private String generateUnique(String value) {
        // Appends the current epoch millis, e.g. "AD" becomes "AD_" followed by that number.
        return value + "_" + System.currentTimeMillis();
    }

    // We need to build our media object in order to send it to the Adobe backend.
    private MediaObject getAdInfo( AdsInfo adsInfo) {
        String paramAdId = adsInfo.adId;

        // If no value is provided prefixes generated unique strings with AD_
        String adId = paramAdId == null ? generateUnique("AD") : paramAdId;
        MediaObject adData = MediaHeartbeat.createAdObject(adsInfo.name, adId, adsInfo.positionInAdBreak, adsInfo.lengthInSeconds);

        Map<String, String> customAdMetadata = data.getAdMetadata();

        // The metadata is attached only when present; the ad object is built without it otherwise.
        if (customAdMetadata != null) {
            adData.setValue("media_standard_ad_metadata", customAdMetadata);
        }

        return adData;
    }
}
