/*
 * Connects a video player view to the IMA SDK, both for client-side ad tags and for server-side
 * stream requests, and leaves the ads manager, the load and start hooks and playback-end handling
 * to subclasses. Player events arrive through iPlayerEventsListener. A qualifying start event
 * expands the #{...} placeholders in the tag URL, builds an AdsRequest from it and arms a timeout
 * on timeOutHandler. The loader answers through adsLoadedListener, which configures and
 * initializes the manager, or through adErrorListener. Manager events then flow through
 * adEventListener, which updates the shared flags mIsAdStarted, mIsAdPlaying, latestAd and
 * isAdRequested, pauses or resumes content, and passes each change to every registered
 * IAdsComponentListener. The static allowIMAInit flag is cleared by auto recovery and set again by
 * onDestroy, and it decides whether setVideoPlayerView wires anything up.
 */
package com.akamai.amp.ads.ima;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.akamai.amp.ads.AdPosition;
import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.ads.ima.ImaSDK.AdsPlayerHolder;
import com.akamai.amp.ads.ima.ImaSDK.AdsVideoView;
import com.akamai.amp.ads.ima.ImaSDK.CompanionAd;
import com.akamai.amp.ads.ima.adprogress.AdProgressChecker;
import com.akamai.amp.ads.ima.adprogress.AdProgressData;
import com.akamai.amp.config.Config;
import com.akamai.amp.config.data.IMAData;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.Listeners;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.networking.IAutoRecoveryCallback;
import com.akamai.amp.parser.feed.FeedParser;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdProgressInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.BaseManager;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One object plays both the client-side role (AmpIMAManager) and the stream role (AmpDAIManager),
 * and isClientSideAds and isServerSideAds checks pick the path at each point. Both constructors
 * call initialize, so the factory, ads frame, player holder and stream display container exist
 * before any setter such as setCompanionAds uses mImaSdkFactory.
 */
public abstract class IMAAdsHandler implements AmpIMAManager, AmpDAIManager, IMAAdsPlugin.IMAVideoBasedPlugin {

    private static final String TAG = IMAAdsHandler.class.getName();
    public static final String VERSION = "9.10.4";
    /**
     * Only compared with videoTimeout. The load-video timeout is written to the rendering settings
     * only when a caller set a value other than this default.
     */
    private static final int DEFAULT_TIMEOUT = 8000;
    /**
     * Initial VAST load timeout given to each AdsRequest, unless setVastTimeout changes it.
     */
    private static final int DEFAULT_VAST_TIMEOUT = 5000;
    private static final String VOD = "VOD";
    private static final String LIVE = "LIVE";
    /**
     * Delay in milliseconds, as Handler.sendEmptyMessageDelayed expects, after which
     * timeOutHandler gives up on an ad request that has produced no ad event.
     */
    private final int ADS_TIMEOUT = 10000;
    /**
     * Cleared when an ad is requested with autoplay off. While it is false, STARTED does not
     * notify listeners, a prepared preroll is paused, and both the notification and the resume
     * wait for player event 15.
     */
    private boolean autoPlayHandled = true;
    private Context context = null;
    private VideoPlayerContainer mVideoPlayerContainer = null;
    protected VideoPlayerView mVideoPlayerView = null;
    private FrameLayout adsMainFrame = null;
    protected ImaSdkFactory mImaSdkFactory = null;
    protected ImaSdkSettings mImaSdkSettings = null;
    protected AdsLoader mAdsLoader = null;
    protected BaseManager mAdsManager = null;
    protected AdsPlayerHolder mAdsPlayerHolder = null;
    protected AdDisplayContainer mAdsContainer = null;
    private ContentProgressProvider mContentProgressProvider = null;
    private StreamDisplayContainer mDisplayContainer = null;
    private ArrayList<CompanionAdSlot> companionAdSlots;
    private boolean disableAdsCountdown;
    /**
     * Only a true value is written to the rendering settings; false leaves the SDK setting as it
     * is.
     */
    private boolean enablePreoloading = false;
    /**
     * Set by player event 2 and cleared by event 3. While it is true, resumeContentVideo does not
     * restart the content.
     */
    private boolean playBackFinished = false;
    /**
     * Set by any ad event or by a prepared ad video. The timeout handler acts only while this is
     * still false.
     */
    private boolean mAdsLoaded = false;
    /**
     * Set when the request times out. adEventListener then drops every event until requestAd
     * clears the flag.
     */
    private boolean mAdsInterrupted = false;
    protected boolean mIsAdStarted = false;
    private boolean mIsAdPlaying = false;
    private boolean mResumeVideoAutomatically = true;
    /**
     * True from requestAd until content starts (event 3), ads complete, resumeContentVideo runs or
     * event 4 arrives. While it is true, event 3 pauses the content for the pending ad.
     */
    private boolean isAdRequested = false;
    protected boolean isIMADataSetManually = false;
    protected boolean missedCuePoint = false;
    private int adsOrigin;
    private String streamRequestType;
    /**
     * The value -1 is passed to the rendering settings as it is, unless setBitrateKbps changes it.
     */
    private int bitrate = -1;
    private boolean disableAdsUI = false;
    private int videoTimeout = DEFAULT_TIMEOUT;
    private int vastTimeout = DEFAULT_VAST_TIMEOUT;
    private String[] mimeType;
    /**
     * Static, so every handler in the process shares it. Auto recovery clears it, onDestroy sets
     * it again, and setVideoPlayerView does nothing while it is false.
     */
    private static boolean allowIMAInit = true;
    protected double mBookMarkContentTime;
    /**
     * Position to seek back to when a stream ad break ends. Only a positive value causes a seek,
     * and the value is reset to 0 afterwards.
     */
    protected double mSnapBackTime;
    private Listeners<IAdsComponentListener> mListeners = new Listeners<IAdsComponentListener>();
    private boolean adsEnabled = true;
    protected String tagURL;
    private String liveAssetKey;
    private String vodContentSourceId;
    private String vodVideoId;
    private String manifestSuffix;
    /**
     * Passed to each stream request. setAdTagParameters replaces the map reference instead of
     * copying entries.
     */
    private Map<String, String> adParameters = new HashMap<String, String>();
    private String fallbackURL;
    private LogManager.Logs adLogs;
    /**
     * Last ad reported by LOADED or STARTED. COMPLETED clears it, and the autoplay path and
     * onVideoPrepared read it to classify the ad.
     */
    private Ad latestAd = null;

    @Override
    public void forceError() {
        // Reports the progress checker's message as fatal. The ads layer is hidden and content
        // resumes, or for server-side ads the fallback stream loads instead.
        doOnAdError(adProgressChecker.getErrorMessage(), true);
    }

    /**
     * Built with this handler. onAdProgress feeds it every AD_PROGRESS sample.
     */
    private final AdProgressChecker adProgressChecker = new AdProgressChecker(this);

    /**
     * Forwards the playhead seconds reported by the ads player holder to every listener.
     */
    private IPlayheadUpdate iPlayheadUpdate = new IPlayheadUpdate() {
        @Override
        public void onPlayheadUpdate(int seconds) {
            for (IAdsComponentListener listener : getListeners()) {
                listener.onAdsPlayheadUpdate(seconds);
            }
        }
    };

    private AdsVideoView.TrackingVideoCallback trackingVideoCallback = new AdsVideoView.TrackingVideoCallback() {
        @Override
        public void onComplete() {
            LogManager.log("Url Options", "AdEvent On Complete");
        }

        // Runs when the ad video is ready. It marks the ad started, playing and loaded, hides the
        // spinner and resizes the ad video. When autoplay was off, a preroll is paused at once and
        // resumed later by player event 15.
        @Override
        public void onVideoPrepared() {
            mIsAdStarted = true;
            mIsAdPlaying = true;
            mAdsLoaded = true;
            showProgressBar(false);
            mAdsPlayerHolder.resizeVideo();
            GoogleAdsInfo adsInfo = convert(latestAd);
            if(adsInfo != null && adsInfo.adPosition == AdPosition.PREROLL && !autoPlayHandled) {
                pauseAd();
            }
        }

        // A failed ad video hands playback back to the content through resumeContentVideo.
        @Override
        public void onVideoError() {
            resumeContentVideo();
        }
    };

    /**
     * Reacts to numeric player event types. The ad-related branches return false, and any other
     * event returns true. The first three branches also require ads to be enabled and the view not
     * to be resuming after an activity resume.
     */
    private IPlayerEventsListener iPlayerEventsListener = new IPlayerEventsListener() {
        @Override
        public boolean onPlayerEvent(int iInEventType) {

            // Requests ads only for a non-empty tag URL at stream position 0. With autoplay off,
            // autoPlayHandled is cleared so the ad start is held back until event 15.
            if (adsEnabled && 22 == iInEventType && !mVideoPlayerView.isResumingAfterActivityResume()
                    && tagURL != null && tagURL.length() > 0 && mVideoPlayerView.getCurrentStreamPosition() == 0) {
                if(!mVideoPlayerView.isAutoPlayOn()){
                    autoPlayHandled = false;
                }
                requestAd();
                return false;
            }
            // Completes the held-back start. It notifies listeners with the stored ad, runs
            // doOnAdStarted, resumes the paused ad and marks autoplay handled. adsInfo cannot be
            // null here because latestAd was checked.
            if (adsEnabled && 15 == iInEventType && !mVideoPlayerView.isResumingAfterActivityResume() && !autoPlayHandled && latestAd != null) {
                GoogleAdsInfo adsInfo = convert(latestAd);
                for (IAdsComponentListener listener : getListeners()) {
                    listener.onAdsStarted(adsInfo);
                }
                doOnAdStarted(adsInfo.adId);
                resumeAd();
                autoPlayHandled = true;
                return false;
            }
            // Clears the finished flag. If a request is still pending, the content is paused so
            // the ad can take over.
            if (adsEnabled && 3 == iInEventType && !mVideoPlayerView.isResumingAfterActivityResume()) {
                playBackFinished = false;
                if (isAdRequested) {
                    isAdRequested = false;
                    onContentPauseRequested();
                }
                return false;
            }

            if(2 == iInEventType){
                playBackFinished = true;
                // Ended counts when the position is within 2 of a positive duration. For example,
                // duration 120 with position 118 gives 120 <= 120, which is true; position 117
                // gives 120 <= 119, which is false.
                handlePlaybackFinishedEvent(mVideoPlayerView.getStreamDuration() > 0 && mVideoPlayerView.getStreamDuration() <= mVideoPlayerView.getCurrentStreamPosition() + 2);
            } else if(19 == iInEventType) {
                onSeekingStarted();
            } else if (11 == iInEventType) {
                missedCuePoint = false;
            } else if (17 == iInEventType) {
                pauseAd();
                return false;
            } else if(18 == iInEventType){
                resumeAd();
                return false;
            } else if(23 == iInEventType){
                // Event 23 clears the container views and destroys the ads manager.
                doManagerDestroy();
                return false;
            } else if (4 == iInEventType) {
                isAdRequested = false;
                return false;
            }

            return true;
        }

        @Override
        public boolean onPlayerExtendedEvent(int iInEventType, int arg1, int arg2) {
            return true;
        }
    };

    private AdEvent.AdEventListener adEventListener = new AdEvent.AdEventListener() {
        @Override
        public void onAdEvent(AdEvent event) {

            // Once a timeout has interrupted the request, every late SDK event is ignored, so none
            // of the handlers below run over resumed content.
            if(mAdsInterrupted){
                return;
            }

            // Any event answers the request, so the pending timeout message is removed and the
            // request counts as loaded.
            timeOutHandler.removeMessages(0);
            mAdsLoaded = true;

            AdEvent.AdEventType adEventType = event.getType();

            Ad ad = event.getAd();

            LogManager.log(TAG, "onAdEvent: " + adEventType + " / " + adToString(ad) + " / AdData: " + event.getAdData());

            switch (adEventType) {
                case TAPPED:
                    onTapped();
                    break;
                case LOADED:
                    latestAd = ad;
                    doOnAdLoaded(ad);
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    onContentPauseRequested();
                    break;
                case CONTENT_RESUME_REQUESTED:
                    onContentResumeRequested();
                    break;
                case STARTED:
                    // For client-side ads, the first ad of a pod also signals a break start.
                    // AD_BREAK_STARTED and the stream player's onAdBreakStarted signal it too.
                    if (isClientSideAds()) {
                        checkFirstAdsStart(event);
                    }
                    onStarted(ad);
                    break;
                case AD_BREAK_STARTED:
                    onAdBreakStart();
                    break;
                case AD_BREAK_ENDED:
                    // AD_BREAK_ENDED clears the ad state, then sends ended and break-ended to
                    // listeners.
                    onAllAdsCompleted();
                    onAdBreakEnd();
                    break;
                case SKIPPED:
                    // There is no break here, so a skip also runs the COMPLETED handling below.
                    // Listeners get onAdSkipped, then the completion progress and, for client-side
                    // ads, the pod check.
                    onSkipped();
                case COMPLETED:
                    log("AMP/IMAAdsPlugin: Fourth quartile finished");
                    onCompleted();
                    if (isClientSideAds()) {
                        checkAllAdsCompleted(event);
                    }
                    break;
                case ALL_ADS_COMPLETED:
                    break;
                case PAUSED:
                    onPaused();
                    break;
                case RESUMED:
                    onResumed();
                    break;
                case FIRST_QUARTILE:
                    log("AMP/IMAAdsPlugin: First quartile finished");
                    onFirstQuartile();
                    break;
                case MIDPOINT:
                    log("AMP/IMAAdsPlugin: midpoint (Second Quartile finished)");
                    onMidpoint();
                    break;
                case THIRD_QUARTILE:
                    log("AMP/IMAAdsPlugin: Third quartile finished");
                    onThirdQuartile();
                    break;
                case LOG:
                    // LOG events carry SDK diagnostics in the ad data. They are reported as
                    // non-fatal, so the ads layer stays and content is not resumed, though a
                    // server-side fallback URL is still loaded.
                    Map<String,String> adData = event.getAdData();
                    String errorMessage = buildErrorMessage(adData);
                    doOnAdError(errorMessage, false);
                    break;
                case AD_PROGRESS:
                    // A progress event without an ad is still checked, under the id "NULL AD ".
                    String adId = ad == null?"NULL AD ":ad.getAdId();
                    String progressMessage = onAdProgress(adId);
                    log(progressMessage);
                    break;
                default:
                    log("AMP/IMAAdsPlugin: " + adEventType);
                    break;
            }
        }
    };

    /**
     * Builds the AD_PROGRESS log line and feeds the position to the progress checker. With no
     * manager or no progress info it returns the base message and checks nothing. Otherwise
     * current time 3.5 and duration 15.0 append " 3.5 of 15.0".
     */
    private String onAdProgress(String adId) {
        String progressMessage = "AMP/IMAAdsPlugin: Ad progress";
        if (mAdsManager == null) {
            return progressMessage;
        }
        AdProgressInfo adProgressInfo = mAdsManager.getAdProgressInfo();
        if (adProgressInfo == null) {
            return progressMessage;
        }
        double currentTime = adProgressInfo.getCurrentTime();
        double duration = adProgressInfo.getDuration();
        String timeMessage = " " + currentTime + " of " + duration;
        progressMessage += timeMessage;
        LogManager.log(TAG, "AD_PROGRESS: AD ID: " + adId + timeMessage);
        adProgressChecker.checkAdProgress(new AdProgressData(adId, currentTime, duration));
        return progressMessage;
    }

    /**
     * Runs once the loader returns a manager. The subclass picks the manager, this class attaches
     * both listeners and applies the rendering settings, then init runs and listeners hear that
     * ads are initialized.
     */
    private AdsLoader.AdsLoadedListener adsLoadedListener =
            new AdsLoader.AdsLoadedListener() {
                @Override
                public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                    LogManager.log(TAG, "onAdsManagerLoaded");

                    // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
                    // events for ad playback and errors.
                    mAdsManager = getManager(adsManagerLoadedEvent);

                    // Attach event and error event listeners.
                    mAdsManager.addAdErrorListener(adErrorListener);
                    mAdsManager.addAdEventListener(adEventListener);

                    // Ads rendering settings to tell the SDK how to play the ads.
                    AdsRenderingSettings adsRenderingSettings = mImaSdkFactory.createAdsRenderingSettings();
                    // Mime types default to video/mp4 through getAdsMimeType.
                    adsRenderingSettings.setMimeTypes(Arrays.asList(getAdsMimeType()));
                    if(videoTimeout != DEFAULT_TIMEOUT) {
                        adsRenderingSettings.setLoadVideoTimeout(videoTimeout);
                    }
                    // Bitrate is always applied, including the -1 default.
                    adsRenderingSettings.setBitrateKbps(bitrate);
                    adsRenderingSettings.setDisableUi(disableAdsUI);
                    if (enablePreoloading) {
                        adsRenderingSettings.setEnablePreloading(true);
                    }
                    if (disableAdsCountdown) {
                        // An empty set of UI elements hides the countdown
                        Set<UiElement> set = new HashSet<UiElement>();
                        set = Collections.synchronizedSet(set);
                        adsRenderingSettings.setUiElements(set);
                    }

                    // Initialize the ads manager.
                    mAdsManager.init(adsRenderingSettings);
                    onAdsInitialized();
                }
            };

    private IAutoRecoveryCallback iAutoRecoveryCallback = new IAutoRecoveryCallback() {
        @Override
        public void onAutoRecoveryTriggered() {
            LogManager.log(TAG, "AutoRecovery triggered");
            // After auto recovery, later setVideoPlayerView calls are skipped until onDestroy
            // restores the flag.
            allowIMAInit = false;
        }
    };

    /**
     * Returns a fixed version string for the external ad library.
     */
    public String getExternalLibVersion() {
        return "17.1.2";
    }

    @Override
    public IAutoRecoveryCallback getAutoRecoveryCallback() {
        return iAutoRecoveryCallback;
    }

    /**
     * Becomes the manifest suffix of every stream request built by buildStreamRequest.
     */
    public void setURLSuffix(String urlSuffix) {
        manifestSuffix = Utils.requireNonNull(urlSuffix);
        LogManager.log(TAG, "setURLSuffix " + urlSuffix);
    }

    @Override
    public void setAdTagParameters(Map<String, String> adParams) {
        adParameters = adParams;
        LogManager.log(TAG, "setAdTagParameters " + adParams);
    }

    @Override
    public Map<String, String> getAdTagParemeters() {
        return adParameters;
    }

    /**
     * Called by requestAd before the request is built.
     */
    protected abstract void onContentComplete();
    /**
     * Receives whether the content really reached its end when player event 2 arrives.
     */
    protected abstract void handlePlaybackFinishedEvent(boolean isEnded);
    /**
     * Called on player event 19.
     */
    protected abstract void onSeekingStarted();

    @Override
    public void setLog(LogManager.Logs aLog) {
        adLogs = aLog;
    }

    /**
     * Writes to the log sink set by setLog. Messages are dropped while no sink is set.
     */
    @Override
    public void log(String message) {
        if (adLogs != null) {
            adLogs.log(message);
        }
    }

    /**
     * Supplies the manager for the loaded event. The loaded listener dereferences the result at
     * once, so it must not return null.
     */
    protected abstract BaseManager getManager(AdsManagerLoadedEvent adsManagerLoadedEvent);

    @Override
    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }

    public void setVideoPlayerContainer(VideoPlayerContainer videoPlayerContainer) {
        mVideoPlayerContainer = Utils.requireNonNull(videoPlayerContainer);
    }

    /**
     * Wires the view only while allowIMAInit is set. It registers this handler's player listener,
     * adds the view's own ads listener, reads the tag URL and enabled flag from the loaded config
     * unless data was set manually, hides the ads layer and attaches the frame. A null view skips
     * registration, but the frame is still attached when a container was set first.
     */
    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        if (allowIMAInit) {
            mVideoPlayerView = videoPlayerView;
            if (mVideoPlayerView != null) {
                mVideoPlayerView.addEventsListener(iPlayerEventsListener);
                addEventsListener(mVideoPlayerView.getAdsComponentListener());
            }

            if (!isIMADataSetManually) {
                loadIMADataFromConfig();
            }

            hideAdsContainer();
            extractMetadata();
            attachToVideoPlayerContainer();
        }
    }

    /**
     * Ignores null with an error log and skips a listener that is already present, so each
     * listener is notified once per event.
     */
    public void addEventsListener(IAdsComponentListener listener) {
        if (listener == null) {
            LogManager.error(TAG, "NULL IAdsComponentListener sent to AdsComponent.addEventsListener()");
        } else {
            if(!getListeners().contains(listener)) {
                getListeners().add(listener);
            }
        }
    }

    @Override
    public void clearEventsListener() {
        mListeners.clear();
    }

    @Override
    public void setResumeVideoAutomatically(boolean value) {
        mResumeVideoAutomatically = value;
    }

    @Override
    public void setBookMarkTime(double seconds) {
        mBookMarkContentTime = seconds;
    }

    @Override
    public Ad getLatestAd() {
        return latestAd;
    }

    @Override
    public boolean isAdPlaying() {
        return mIsAdPlaying;
    }

    @Override
    public boolean isAdStarted() {
        return mIsAdStarted;
    }

    @Override
    public void setAdsEnabled(boolean value) {
        adsEnabled = value;
    }

    /**
     * Allows initialization again for the next setVideoPlayerView, then releases the views and the
     * manager.
     */
    public void onDestroy() {
        allowIMAInit = true;
        doManagerDestroy();
    }

    @Override
    public abstract void onResume(boolean isPlaying);

    @Override
    public abstract void onPause();

    public boolean getPlayButtonVisibilityOnAds(){
        return true;
    }
    public boolean canPreparePlayback() {
        return true;
    }

    /**
     * Plugin state mirrors ad state: active means an ad has started, and playing means it is not
     * paused.
     */
    public boolean isPluginActive() {
        return mIsAdStarted;
    }

    public boolean isPluginPlaying() {
        return mIsAdPlaying;
    }

    public void pausePluginContent() {
        pauseAd();
    }

    public void resumePluginContent() {
        resumeAd();
    }

    /**
     * Defaults lazily to a single video/mp4 entry. Setting null restores that default on the next
     * call.
     */
    @Override
    public String[] getAdsMimeType() {
        if (mimeType == null) {
            mimeType = new String[] {"video/mp4"};
        }
        return mimeType;
    }

    @Override
    public void setAdsMimeType(String[] mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void setBitrateKbps(int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public void setLoadVideoTimeout(int timeoutInMillis) {
        this.videoTimeout = timeoutInMillis;
    }

    @Override
    public void enableAdsUI() {
        disableAdsUI = false;
    }

    @Override
    public void disableAdsUI() {
        disableAdsUI = true;
    }

    @Override
    public boolean isAdsCountdownEnabled() {
        return !disableAdsCountdown;
    }

    @Override
    public boolean isAdPreloadingEnabled() {
        return enablePreoloading;
    }

    @Override
    public void enableAdPreloading() {
        this.enablePreoloading = true;
    }

    @Override
    public void disableAdPreloading() {
        this.enablePreoloading = false;
    }

    /**
     * Replaces any earlier slots with one SDK slot per companion, built from its container and
     * size. buildAdsRequest attaches them to mAdsContainer.
     */
    @Override
    public void setCompanionAds(ArrayList<CompanionAd> companionAds) {
        companionAdSlots = new ArrayList<CompanionAdSlot>();
        for(CompanionAd companionAd : companionAds){
            CompanionAdSlot companionAdSlot = mImaSdkFactory.createCompanionAdSlot();
            companionAdSlot.setContainer(companionAd.getCompanionContainer());
            companionAdSlot.setSize(companionAd.getCompanionWidth(), companionAd.getCompanionHeight());
            companionAdSlots.add(companionAdSlot);
        }
    }

    @Override
    public void setVastTimeout(int vastTimeout) {
        this.vastTimeout = vastTimeout;
    }

    /**
     * Both loaders register the same error and loaded listeners. The client-side loader renders
     * into mAdsContainer, and the stream loader into the mDisplayContainer built in initialize.
     */
    protected void createClientSideAdsLoader() {
        mAdsLoader = mImaSdkFactory.createAdsLoader(context, getImaSdkSettings(), mAdsContainer);
        mAdsLoader.addAdErrorListener(adErrorListener);
        mAdsLoader.addAdsLoadedListener(adsLoadedListener);
    }

    protected void createServerSideAdsLoader() {
        mAdsLoader = mImaSdkFactory.createAdsLoader(context, getImaSdkSettings(), mDisplayContainer);
        mAdsLoader.addAdErrorListener(adErrorListener);
        mAdsLoader.addAdsLoadedListener(adsLoadedListener);
    }

    /**
     * A live asset key makes buildStreamRequest issue a live request; either VOD setter switches
     * it back.
     */
    protected void setLiveAssetKey(String assetKey) {
        liveAssetKey = Utils.requireNonNull(assetKey);
        streamRequestType = LIVE;
        LogManager.log(TAG, "setLiveAssetKey " + assetKey);
    }

    /**
     * Either VOD setter selects a VOD request, and buildStreamRequest reads both id fields
     * together.
     */
    protected void setVodContentSourceId(String contentSourceId) {
        this.vodContentSourceId = Utils.requireNonNull(contentSourceId);
        streamRequestType = VOD;
        LogManager.log(TAG, "setVodContentSourceId " + contentSourceId);
    }

    protected void setVodVideoID(String videoID) {
        this.vodVideoId = Utils.requireNonNull(videoID);
        streamRequestType = VOD;
        LogManager.log(TAG, "setVodVideoID " + videoID);
    }

    private AdErrorEvent.AdErrorListener adErrorListener = new AdErrorEvent.AdErrorListener() {
        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            // An error answers the request too, so its timeout cannot act on later content or
            // on a later request.
            timeOutHandler.removeMessages(0);
            doOnAdError(adErrorEvent.getError().toString(), true);
        }
    };

    /**
     * Marks the ad not started, hides the ads layer on fatal errors, clears the view's ad-playing
     * state for client-side ads and notifies listeners. Server-side ads with a fallback URL then
     * switch the container to that URL, fatal or not. In every other case, only fatal errors
     * resume content.
     */
    private void doOnAdError(String errMsg, boolean fatal) {
        mIsAdStarted = false;
        LogManager.error(TAG, "AdEvent-Error: " + errMsg);
        if (fatal) {
            hideAdsContainer();
        }
        if (isClientSideAds() && mVideoPlayerView != null) {
            mVideoPlayerView.setAdPlaying(false);
        }
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdsError(errMsg);
        }
        if (isServerSideAds() && fallbackURL != null) {
            mVideoPlayerContainer.prepareResource(fallbackURL);
            log("AMP/IMAAdsPlugin: FALLBACK URL LOADED:" + fallbackURL);
            Log.e(TAG, "DAI fallback URL loaded: " + fallbackURL);
        } else if (fatal) {
            LogManager.error(TAG, "doOnAdError() -> " + errMsg);
            resumeContentVideo();
        }
    }

    /**
     * The user can define their own ImaSDK settings to pass language and other data to the SDK.
     */
    private ImaSdkSettings getImaSdkSettings(){
        if(mImaSdkSettings == null){
            mImaSdkSettings = mImaSdkFactory.createImaSdkSettings();
        }
        return mImaSdkSettings;
    }

    /**
     * With no fallback URL, server-side errors resume content instead of loading another stream.
     */
    public IMAAdsHandler(Context context, boolean disableAdsCountdown, ImaSdkSettings sdkSettings){
        this.context = context;
        this.disableAdsCountdown = disableAdsCountdown;
        this.mImaSdkSettings = sdkSettings;
        LogManager.log(TAG, "IMAAdsHandler created with context " + context + " and fallbackURL " + fallbackURL + " and ImaSdkSettings " + sdkSettings);
        initialize();
    }

    public IMAAdsHandler(Context context, String fallbackURL, boolean disableAdsCountdown, ImaSdkSettings sdkSettings) {
        this.context = context;
        this.fallbackURL = fallbackURL;
        this.disableAdsCountdown = disableAdsCountdown;
        this.mImaSdkSettings = sdkSettings;
        LogManager.log(TAG, "IMAAdsHandler created with context " + context + " and fallbackURL " + fallbackURL + " and ImaSdkSettings " + sdkSettings);
        initialize();
    }

    /**
     * Called from onLoaded after the ads layer is shown and before listeners hear of the load.
     */
    protected abstract void startOnLoaded();

    /**
     * Called from both constructors after context is stored, because the frame and the holder are
     * built from it. Since it runs inside a constructor, an override executes before a subclass's
     * own field initializers.
     */
    protected void initialize() {
        Utils.checkModuleVersion(TAG, VERSION);
        mImaSdkFactory = ImaSdkFactory.getInstance();

        adsMainFrame = new FrameLayout(context);

        mAdsPlayerHolder = new AdsPlayerHolder(context);
        mAdsPlayerHolder.setCompletionCallback(trackingVideoCallback);
        mAdsPlayerHolder.setPlayheadUpdateMember(iPlayheadUpdate);

        mContentProgressProvider = buildContentProgressProvider();

        // Set up display container.
        VideoStreamPlayer videoStreamPlayer = createVideoStreamPlayer();
        // With the countdown disabled, the stream container gets a new view group, never attached
        // here, whose onLayout does nothing, instead of the visible ads frame.
        if(disableAdsCountdown) {
            ViewGroup viewHolder = new ViewGroup(context) {
                @Override
                protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                    // do nothing.
                }
            };
            mDisplayContainer = ImaSdkFactory.createStreamDisplayContainer(viewHolder, videoStreamPlayer);
        } else {
            mDisplayContainer = ImaSdkFactory.createStreamDisplayContainer(adsMainFrame, videoStreamPlayer);
        }

    }

    /**
     * Content progress for the SDK reads as not ready until a view with a positive duration
     * exists. Otherwise it gives the period position clamped at 0, so -40 becomes 0, with the
     * duration multiplied by 1000.
     */
    private ContentProgressProvider buildContentProgressProvider() {
        return new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                boolean timeNotReady = mVideoPlayerView == null || mVideoPlayerView.getStreamDuration() <=0;
                if(timeNotReady) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }

                long timePosition = mVideoPlayerView.getCurrentPositionPeriod()<0
                        ?0:mVideoPlayerView.getCurrentPositionPeriod();
                return new VideoProgressUpdate(timePosition, mVideoPlayerView.getStreamDuration() * 1000);
            }
        };
    }

    /**
     * Called for each LOADED event with the raw SDK ad.
     */
    protected abstract void doOnAdLoaded(Ad ad);

    protected abstract void doOnAdStarted(String adId);

    protected abstract void doOnAdBreakEnded();
    /**
     * Hook run by setVideoPlayerView before the frame is attached; it does nothing here.
     */
    protected void extractMetadata () { }

    /**
     * Hooks for the stream callbacks the SDK registers through the VideoStreamPlayer; nothing is
     * stored by default.
     */
    protected void addVideoStreamPlayerCallback(com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer.VideoStreamPlayerCallback videoStreamPlayerCallback) {}

    protected void removeVideoStreamPlayerCallback(com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer.VideoStreamPlayerCallback videoStreamPlayerCallback) {}

    /**
     * A LIVE type uses the asset key. Any other type, including none set, builds a VOD request
     * from the content source and video ids. Both kinds get the manifest suffix and the ad tag
     * parameters.
     */
    protected StreamRequest buildStreamRequest() {
        StreamRequest request;
        if(LIVE.equals(streamRequestType)) {
            request = mImaSdkFactory.createLiveStreamRequest(
                    liveAssetKey,
                    null);
        } else {
            request = mImaSdkFactory.createVodStreamRequest(
                    vodContentSourceId,
                    vodVideoId,
                    null);
        }
        request.setManifestSuffix(manifestSuffix);
        request.setAdTagParameters(adParameters);
        return request;
    }

    /**
     * Factory method to create the VideoStreamPlayer.
     */
    private VideoStreamPlayer createVideoStreamPlayer() {
        // The SDK drives the stream through this player. Pause and resume go to the content view,
        // loadUrl prepares the stream URL in the container, and the break callbacks notify
        // listeners.
        return new VideoStreamPlayer() {
            @Override
            public int getVolume() {
                return Utils.getDeviceVolume(context);
            }

            public void pause() {
                pauseContentVideo();
            }

            public void resume() {
                resumeContentVideo();
            }

            @Override
            public void loadUrl(String url, List adPodInfos) {
                // The URL is decoded once before it is handed to the container.
                url = Uri.decode(url);
                mVideoPlayerContainer.prepareResource(url);
                log("AMP/IMAAdsPlugin: URL LOADED:" + url);
            }

            @Override
            public void addCallback(com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer.VideoStreamPlayerCallback videoStreamPlayerCallback) {
                addVideoStreamPlayerCallback(videoStreamPlayerCallback);
            }

            @Override
            public void removeCallback(com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer.VideoStreamPlayerCallback videoStreamPlayerCallback) {
                removeVideoStreamPlayerCallback(videoStreamPlayerCallback);
            }

            @Override
            public void onAdPeriodStarted() {

            }

            @Override
            public void onAdPeriodEnded() {

            }

            @Override
            public void onAdBreakStarted() {
                onAdBreakStart();
                LogManager.log(TAG, "IMAAdsPlugin AD BREAK STARTED");
            }

            @Override
            public void onAdBreakEnded() {
                onAdBreakEnd();
                // Snaps back to the stored position, rounded to the nearest whole value, so 42.6
                // seeks to 43. The value is then reset so the next break does not seek again.
                if (mSnapBackTime > 0) {
                    LogManager.log("IMAAdsPlugin", "seeking " + mSnapBackTime);
                    mVideoPlayerView.seek((int) Math.round(mSnapBackTime));
                }
                mSnapBackTime = 0;
                doOnAdBreakEnded();
                LogManager.log("AMP", "AMP/IMAAdsPlugin: Ads break ended");
            }

            // Unlike the content progress provider, this passes a negative position through
            // unclamped.
            public VideoProgressUpdate getContentProgress() {
                if (mVideoPlayerView != null) {
                    return new VideoProgressUpdate(mVideoPlayerView.getCurrentPositionPeriod(),
                            mVideoPlayerView.getStreamDuration() * 1000);
                }
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }

            @Override
            public void seek(long seekDuration) {

            }

        };
    }

    /**
     * Request ads from the ad server using the SDK.
     */
    private void requestAd() {
        // Clears the loaded and interrupted flags so the new timeout and event filter start fresh,
        // and marks a request pending. After handing the request to the loader it arms the
        // ADS_TIMEOUT message, 10000 ms. Needs mAdsLoader from one of the create-loader methods.
        LogManager.log(TAG, "requestAd");
        mAdsLoaded = false;
        mAdsInterrupted = false;
        isAdRequested = true;
        onContentComplete();
        // Create an ad request with our ad tag.
        AdsRequest adsRequest = buildAdsRequest();
        LogManager.log(TAG, adsRequestToString(adsRequest));
        mAdsLoader.requestAds(adsRequest);
        timeOutHandler.sendEmptyMessageDelayed(0, ADS_TIMEOUT);
    }

    private String adsRequestToString(AdsRequest adsRequest) {
        if(adsRequest == null){
            return "AdsRequest is NULL";
        }
        return "AdsRequest: " + adsRequest.getAdTagUrl() + " / "
                + "Params: " + adsRequest.getExtraParameters() + " / "
                + "Response: " + adsRequest.getAdsResponse();
    }

    /**
     * Companion slots are set on the display container before the request. A null or empty tag URL
     * yields a request without a tag.
     */
    private AdsRequest buildAdsRequest() {
        if(mAdsContainer != null && companionAdSlots != null && !companionAdSlots.isEmpty()){
            mAdsContainer.setCompanionSlots(companionAdSlots);
        }

        AdsRequest request = mImaSdkFactory.createAdsRequest();
        request.setVastLoadTimeout(vastTimeout);
        if (tagURL != null && tagURL.length() > 0) {
            // Placeholders are expanded first, then remaining literal spaces become %20. For
            // example, "a b#{now}" becomes "a%20b" followed by the epoch time.
            String sDecodedAdsUrl = evaluateUrl(tagURL);
            sDecodedAdsUrl = sDecodedAdsUrl.replace(" ", "%20");
            request.setAdTagUrl(sDecodedAdsUrl);
        }

        request.setContentProgressProvider(mContentProgressProvider);

        return request;
    }

    /**
     * Always clears the pending request and hides the ads layer. The view resumes only if
     * automatic resume is on, a view exists and playback has not finished.
     */
    public void resumeContentVideo() {
        isAdRequested = false;
        if (mResumeVideoAutomatically && mVideoPlayerView != null && !playBackFinished) {
            mVideoPlayerView.signalLogicalResume();
            mVideoPlayerView.resume();
        }
        hideAdsContainer();
    }

    public void pauseContentVideo() {
        if (mVideoPlayerView != null) {
            mVideoPlayerView.signalLogicalPause();
            mVideoPlayerView.pause();
        }
    }

    /**
     * Only client-side ads have their own layer. Showing it turns the frame background black, and
     * hiding it makes the background transparent.
     */
    private void showAdsContainer() {
        if (isClientSideAds()) {
            mAdsPlayerHolder.showVideoAdsLayer();
            adsMainFrame.setBackgroundColor(Color.BLACK);
        }
    }

    private void hideAdsContainer() {
        if (isClientSideAds()) {
            mAdsPlayerHolder.hideVideoAdsLayer();
            adsMainFrame.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Detaches the ads frame from any earlier parent first, since a view can belong to only one
     * parent. It then adds the frame full size and centred at the container's next index. For
     * client-side ads the player holder is moved into the frame the same way.
     */
    private void attachToVideoPlayerContainer() {
        Utils.tryRemoveFromParent(adsMainFrame);

        if (mVideoPlayerContainer == null) {
            return;
        }

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lParams.gravity = Gravity.CENTER;
        mVideoPlayerContainer.addView(adsMainFrame, Utils.getNextIndex(mVideoPlayerContainer), lParams);
        mVideoPlayerContainer.requestLayout();
        mVideoPlayerContainer.forceLayout();

        if (isClientSideAds() && mAdsPlayerHolder != null) {
            Utils.tryRemoveFromParent(mAdsPlayerHolder);
            adsMainFrame.addView(mAdsPlayerHolder);
        }
    }

    /**
     * Changes nothing unless the config is loaded and has IMA data; otherwise the tag URL and
     * enabled flag are overwritten from it.
     */
    private void loadIMADataFromConfig() {
        Config config = Config.getConfig();
        if (!config.configLoaded) {
            return;
        }
        IMAData imaData = config.imaData;
        if (imaData == null) {
            return;
        }
        tagURL = imaData.getAdTagUrl();
        adsEnabled = imaData.getAdsEnabled();
    }

    /**
     * Swaps visibility between the ads frame and the content view and forces a relayout.
     * mVideoPlayerContainer must be set whenever the view is.
     */
    private void hideVideoPlayerLayer() {
        adsMainFrame.setVisibility(View.VISIBLE);
        if (mVideoPlayerView != null) {
            mVideoPlayerView.setVisibility(View.GONE);

            mVideoPlayerContainer.requestLayout();
            mVideoPlayerView.requestLayout();
            mVideoPlayerContainer.forceLayout();
        }
    }

    private void showVideoPlayerLayer() {
        adsMainFrame.setVisibility(View.GONE);
        if (mVideoPlayerView != null) {
            mVideoPlayerView.setVisibility(View.VISIBLE);

            // Reapplies the current full-screen mode after the view becomes visible again.
            mVideoPlayerView.setFullScreenMode(mVideoPlayerView.getFullScreenMode());

            mVideoPlayerContainer.requestLayout();
            mVideoPlayerView.requestLayout();
            mVideoPlayerContainer.forceLayout();
        }
    }

    /**
     * Created on the Looper of the thread that builds this object, so handleMessage runs there.
     * Message 0 is the request timeout. If no ad event arrived, later events are blocked, the ad
     * player is stopped and paused content resumes; a timeout that fires after loading does
     * nothing.
     */
    private Handler timeOutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if(!mAdsLoaded) {
                LogManager.log("Url Options", "AdEvent - Timeout - Starting video playback");
                mAdsInterrupted = true;
                mAdsPlayerHolder.stop();
                // Content that is already playing, or not paused, is left alone.
                if (!mVideoPlayerView.isPlaying() && mVideoPlayerView.isPaused()) {
                    resumeContentVideo();
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Does nothing without a view or a progress bar control.
     */
    protected void showProgressBar(boolean show) {
        if (mVideoPlayerView != null) {
            View progressBar = mVideoPlayerView.getProgressBarControl();
            if (progressBar != null) {
                if (show) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Summary for logging only; a null ad gives a fixed text.
     */
    private String adToString(Ad ad) {
        if (ad == null) {
            return "Ad is NULL";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Ad: ");
        builder.append(ad.getAdId());
        builder.append(" / ");
        builder.append(ad.getContentType());
        builder.append(" / ");
        builder.append(ad.getDescription());
        builder.append(" / ");
        builder.append(ad.getSurveyUrl());
        builder.append(" / ");
        builder.append(ad.getTitle());
        builder.append(" / ");
        builder.append(ad.getAdPodInfo());
        return builder.toString();
    }

    /**
     * Builds "class ERROR type (code): message" from LOG ad data, with missing keys as empty text.
     * For example, a missing errorCode gives "... ERROR type (): message".
     */
    private String buildErrorMessage(Map<String, String> adData) {
        String type = getParam(adData, "type");
        String errorCode = getParam(adData, "errorCode");
        String errorMessage= getParam(adData, "errorMessage");

        StringBuilder builder = new StringBuilder();
        builder.append(IMAAdsHandler.class.getName());
        builder.append(" ERROR ");
        builder.append(type);
        builder.append(" (");
        builder.append(errorCode);
        builder.append("): ");
        builder.append(errorMessage);
        return builder.toString();
    }

    private String getParam(Map<String, String> adData, String key) {
        String value = adData.get(key);
        return value == null?"":value;
    }

    /**
     * Client-side pods end on their last ad. When the ad's position equals the pod total, as in 3
     * of 3, all-completed and break-end run; for 1 or 2 of 3, listeners get only onAdsEnded. An
     * event with no ad or no pod info does nothing.
     */
    private void checkAllAdsCompleted(AdEvent event) {
        Ad ad = event.getAd();
        if(ad == null) {
            return;
        }

        AdPodInfo adPodInfo = ad.getAdPodInfo();
        if(adPodInfo == null){
            return;
        }

        int adPosition = adPodInfo.getAdPosition();
        int totalAds = adPodInfo.getTotalAds();
        if(adPosition == totalAds) {
            onAllAdsCompleted();
            onAdBreakEnd();
        } else {
            onEnded();
        }
    }

    /**
     * Sends a break start only for the first ad of a pod, position 1. Later ads and events without
     * pod info send nothing.
     */
    private void checkFirstAdsStart(AdEvent event) {
        Ad ad = event.getAd();
        if(ad == null) {
            return;
        }

        AdPodInfo adPodInfo = ad.getAdPodInfo();
        if(adPodInfo == null){
            return;
        }

        int adPosition = adPodInfo.getAdPosition();
        if(adPosition == 1) {
            onAdBreakStart();
        }
    }

    private void onSkipped() {
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdSkipped();
        }
    }

    /**
     * Progress indexes follow playback order: 0 for the first quartile, 1 for the midpoint, 2 for
     * the third quartile and 3 for completion.
     */
    private void onThirdQuartile() {
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdsTrackProgress(2);
        }
    }

    private void onMidpoint() {
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdsTrackProgress(1);
        }
    }

    private void onFirstQuartile() {
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdsTrackProgress(0);
        }
    }

    /**
     * PAUSED and RESUMED only toggle mIsAdPlaying; mIsAdStarted stays set.
     */
    private void onResumed() {
        mIsAdPlaying = true;
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdsResumed();
        }
    }

    private void onPaused() {
        mIsAdPlaying = false;

        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdsPaused();
        }
    }

    /**
     * Clears the ad state, and the view's ad-playing flag for client-side ads, then sends
     * onAdsEnded. Both callers send break-end themselves afterwards.
     */
    private void onAllAdsCompleted() {
        if (isClientSideAds()) {
            mVideoPlayerView.setAdPlaying(false);
        }
        isAdRequested = false;
        mIsAdStarted = false;
        mIsAdPlaying = false;
        onEnded();
    }

    /**
     * Forgets the finished ad and clears the started and playing flags before sending completion
     * index 3.
     */
    private void onCompleted() {
        latestAd = null;
        mIsAdStarted = false;
        mIsAdPlaying = false;
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdsTrackProgress(3);
        }
    }

    private void onEnded() {
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdsEnded();
        }
    }

    private void onOtherAdEvent() {
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdEvent();
        }
    }

    private void onAdBreakStart() {
        LogManager.log(TAG, "onAdBreakStart()");
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdBreakStarted();
        }
    }

    private void onAdBreakEnd() {
        LogManager.log(TAG, "onAdBreakEnd()");
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdBreakEnded();
        }
    }

    /**
     * Records the ad, marks it started and playing, and removes the poster. Listeners and
     * doOnAdStarted are told only when autoplay is handled; otherwise player event 15 tells them
     * later. A null ad is still stored and reported as a null info.
     */
    private void onStarted(Ad ad) {
        if (isClientSideAds()) {
            mVideoPlayerView.setAdPlaying(true);
        }
        if (ad == null) {
            LogManager.log(TAG, "onStarted with a NULL ad, so this *might* be an AdBreakStart instead");
        } else {
            LogManager.log(TAG, "onStarted: " + ad.getAdId() + " and title: " + ad.getTitle());
        }
        latestAd = ad;
        mIsAdStarted = true;
        mIsAdPlaying = true;
        mVideoPlayerContainer.removePoster();
        GoogleAdsInfo adsInfo = convert(latestAd);
        LogManager.log(TAG, "onStarted: GoogleAdsInfo " + adsInfo);
        if(autoPlayHandled) {
            for (IAdsComponentListener listener : getListeners()) {
                listener.onAdsStarted(adsInfo);
            }
            doOnAdStarted(adsInfo == null ? null : adsInfo.adId);
        }
        showProgressBar(false);
    }

    /**
     * Copies the id, the title and the duration truncated to whole seconds, so 15.7 gives 15. Pod
     * position and sizes are added when pod info exists, and a null ad gives null.
     */
    protected GoogleAdsInfo convert(Ad ad) {
        if(ad == null) {
            return null;
        }

        GoogleAdsInfo result = new GoogleAdsInfo(new IMAData(), ad);
        result.adId = ad.getAdId();
        result.name = ad.getTitle();
        result.lengthInSeconds = (int) ad.getDuration(); //ad.getDuration comes in seconds
        AdPodInfo adPodInfo = ad.getAdPodInfo();
        if (adPodInfo != null) {
            result.adPosition = convert(adPodInfo);
            result.adBreakTotal = adPodInfo.getTotalAds();
            result.positionInAdBreak = adPodInfo.getAdPosition();
            result.adPodMaxDuration = adPodInfo.getMaxDuration();
        }
        return result;
    }

    /**
     * Pod index -1 maps to postroll, and 1 or above to midroll. An index of 0, any other negative
     * index, or missing info maps to preroll.
     */
    private AdPosition convert(AdPodInfo adPodInfo) {
        if(adPodInfo == null) {
            return AdPosition.PREROLL;
        }
        int podIndex = adPodInfo.getPodIndex();
        if (podIndex == -1) {
            return AdPosition.POSTROLL;
        }
        if (podIndex >= 1) {
            return AdPosition.MIDROLL;
        }
        return AdPosition.PREROLL;
    }

    /**
     * Listeners hear the resume request before the content restarts, while for a pause the content
     * is paused first.
     */
    private void onContentResumeRequested() {
        for (IAdsComponentListener listener : getListeners()) {
            listener.onResumeContentRequested();
        }
        resumeContentVideo();
    }

    private void onContentPauseRequested() {
        pauseContentVideo();
        for (IAdsComponentListener listener : getListeners()) {
            listener.onPauseContentRequested();
        }
    }

    /**
     * Shows the ads layer, runs the subclass start hook, then reports the counts built from the ad
     * info.
     */
    protected void onLoaded(GoogleAdsInfo ad) {
        showAdsContainer();
        startOnLoaded();
        AdsCount count = new AdsCount(ad);
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdsLoaded(count);
        }
    }

    private void onTapped() {
        LogManager.log(TAG, "TAPPED");
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdsTapped();
        }
    }

    /**
     * Clears every child of the container, the ads frame included, then destroys the manager.
     */
    private void doManagerDestroy() {
        LogManager.log(TAG, "onDestroy");
        resetContainerFrame();
        releaseStreamManager();
        releaseAdsManager();
    }

    private void resetContainerFrame() {
        if (mVideoPlayerContainer != null) {
            mVideoPlayerContainer.removeAllViews();
        }
    }

    private void releaseAdsManager() {
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
            hideAdsContainer();
        }
    }

    private void releaseStreamManager() {
        if (mAdsManager != null) {
            mAdsManager.destroy();
        }
        mAdsManager = null;
    }

    private void onAdsInitialized() {
        for (IAdsComponentListener listener : getListeners()) {
            listener.onAdsInitialized();
        }
    }

    /**
     * Replaces each "#{expr}" whose body holds letters, digits, underscores, brackets or dots with
     * evaluateExpression's result, and copies text outside matches unchanged. For example,
     * "x?t=#{now}" becomes "x?t=" followed by the epoch milliseconds.
     */
    private String evaluateUrl(String sUrl) {
        String sRegExprPattern = "(\\#\\{)([a-zA-Z0-9_()\\.]+)(\\})";

        String sRes = "";
        Pattern p = Pattern.compile(sRegExprPattern);
        Matcher m = p.matcher(sUrl);
        StringBuffer result = new StringBuffer();

        while (m.find()) {
            String sExpr = m.group(2);
            sRes = evaluateExpression(sExpr);
            m.appendReplacement(result, sRes);
        }

        m.appendTail(result);

        return result.toString();
    }

    /**
     * Strips an encodeURIComponent wrapper by removing the prefix and every ")". It then maps the
     * expression to a value and URI-encodes it, and for wrapped expressions it encodes the percent
     * signs a second time.
     */
    private String evaluateExpression(String sExpr) {
        String sRes = "";
        String tempExpr = sExpr;

        boolean bEncoded = false;
        if (tempExpr.indexOf("encodeURIComponent(") >= 0) {
            tempExpr = tempExpr.replace("encodeURIComponent(", "");
            tempExpr = tempExpr.replace(")", "");
            bEncoded = true;
        }

        // "now" gives the current time in epoch milliseconds. Any other expression not starting
        // with "media.", "player.mode", "player.version" or "app.name", or a media expression with
        // no media resource, gives an empty value.
        if (tempExpr.equals("now")) {
            Date oDate = new Date();
            sRes = String.valueOf(oDate.getTime());
        } else if (tempExpr.startsWith("player.mode")) {
            sRes = "Android SDK";
        } else if (tempExpr.startsWith("player.version")) {
            sRes = "Akamai Android SDK " + VERSION + " player";
        } else if (tempExpr.startsWith("app.name")) {
            sRes = Utils.getApplicationName(context);
        } else if (tempExpr.startsWith("media.")) {
            MediaResource res = mVideoPlayerView.getMediaResource();
            if (res != null) {
                if (tempExpr.startsWith("media.title"))
                    sRes = res.getTitle();
                else {
                    sRes = FeedParser.getStringPropertyByPath(tempExpr, res);
                    // An empty media property becomes "-", and a null one falls through to the
                    // expression text below.
                    if (sRes != null && sRes.length() == 0)
                        sRes = "-";
                }
            }
        }

        // A null value, such as a missing title or application name, is replaced by the expression
        // text itself.
        if (sRes == null)
            sRes = tempExpr;

        // encode
        sRes = Uri.encode(sRes);
        if (bEncoded) {
            // Second encoding for wrapped expressions: a title "a b" becomes "a%20b", then
            // "a%2520b".
            sRes = sRes.replace("%", "%25");
        }

        return sRes;
    }



    /**
     * Drops any null entry before each use, so the loops never call a null listener.
     */
    private Listeners<IAdsComponentListener> getListeners() {
        mListeners.remove(null);
        return mListeners;
    }

    /**
     * Logs, with the ads type as tag, that the named method does not apply to that type.
     */
    protected void reportInvalid(String adsType, String methodName) {
        LogManager.error(adsType, methodName + " is not valid for " + adsType);
    }

    @Override
    public AdProgressChecker getAdProgressChecker() {
        return adProgressChecker;
    }
}
