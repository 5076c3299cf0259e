/*
 * Connects a video player view to the FreeWheel ad SDK for client-side ads. It builds an ad
 * request, plays the returned preroll, midroll and postroll slots, and switches visibility between
 * its own layout and the content view around each break. Player events arrive as message codes on
 * a main-looper Handler. That Handler, or the bidder callback once bids are known, starts
 * initialization: it creates the ad context, loads extensions, submits the request and pauses
 * content. SDK events pass through one IEventListener to the slot, impression, error and buffering
 * handlers, each of which notifies the registered IAdsComponentListeners. Preroll and postroll
 * lists are consumed front to back, midrolls are matched to the stream position by a polling Timer
 * or after a forward scrub, and onDestroy tears down the handlers, the timer and the context.
 */
package com.akamai.amp.ads.freewheel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.akamai.amp.ads.AdPosition;
import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.ads.bidder.AdsBidder;
import com.akamai.amp.ads.bidder.Bid;
import com.akamai.amp.ads.bidder.BidderCallback;
import com.akamai.amp.config.Config;
import com.akamai.amp.config.data.FreewheelData;
import com.google.android.exoplayer2.util.Log;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.Listeners;
import com.akamai.amp.media.PlayerEvents;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.ui.UIEventsListener;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdInstance;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.ICreativeRendition;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;
import tv.freewheel.ad.request.config.KeyValueConfiguration;
import tv.freewheel.ad.request.config.SiteSectionConfiguration;
import tv.freewheel.ad.request.config.TemporalSlotConfiguration;
import tv.freewheel.ad.request.config.VideoAssetConfiguration;
import tv.freewheel.ad.request.config.utils.Size;
import tv.freewheel.extension.ExtensionManager;
import tv.freewheel.extension.IExtension;
import tv.freewheel.renderers.temporal.VideoAdView;
import tv.freewheel.utils.Logger;

/**
 * A FrameLayout that sits over the player inside the VideoPlayerContainer; setVisibilities keeps
 * exactly one of this layout and the video view visible at a time.
 */
public class FreewheelAdsHandler extends FrameLayout implements AmpFreewheelManager {

    private static final String TAG = FreewheelAdsHandler.class.getSimpleName();
    private static final String POPUP_TITLE = "Advertisement";
    private static final String POPUP_YES_BUTTON = "Yes";
    private static final String POPUP_NO_BUTTON = "No";
    /**
     * Passed to Utils.checkModuleVersion by the constructor that takes explicit network
     * parameters.
     */
    public static final String VERSION = "9.10.4";
    /**
     * Arguments for setVisibilities: true shows this layout and hides the video view, false does
     * the reverse.
     */
    private static final boolean AD_VISIBLE_VIDEO_GONE = true;
    private static final boolean VIDEO_VISIBLE_AD_GONE = false;

    private SurfaceView holderView;
    private Activity mActivity;
    private VideoPlayerContainer videoContainer;
    private VideoPlayerView videoView;
    /**
     * These three stay null until initialize() runs; fwContext is the gate most methods test, and
     * onDestroy sets it back to null on a background thread.
     */
    private IAdManager fwAdm = null;
    private IAdContext fwContext = null;
    private IConstants fwConstants = null;
    /**
     * Replaced in initialize() by getSupportedEventNames; addEvents registers iEventListener for
     * each name in it.
     */
    private List<String> supportedEventNames = new ArrayList<>();

    /**
     * Filled in handleAdManagerRequestComplete and consumed by removing each slot as it starts
     * playing, so a list's size is the number of slots still to play and null means no request has
     * completed yet.
     */
    private List<ISlot> fwPrerollSlots;
    private List<ISlot> fwPostrollSlots;
    private List<ISlot> fwPauseMidrollSlots;
    /**
     * The slot most recently started; pauseAd and resumeAd act on it while isInAdBreak is set.
     */
    private ISlot currentSlot;

    private int fwNetworkId;
    private String fwAdsURL;
    private String fwProfile;
    private String fwSiteSectionId;
    private String fwVideoAssetId;
    private String warningMessage;

    /**
     * Content position in milliseconds, taken from message 0 while the player is not seeking and
     * reset to 0 whenever a slot starts; playSkippedMidroll compares the new position against it.
     */
    private int currentPosition = 0;
    /**
     * Set at the end of continueInitialization; afterwards messages 15 and 16 and videoCompleted
     * forward video state to the context, and checkInitialized no longer repeats the request when
     * there is no bidder.
     */
    private boolean fwInitialSequenceCompleted = false;
    /**
     * True from the slot-started event to the slot-ended event; while set, message 2 does not
     * complete the video and onPause/onResume pause and resume currentSlot.
     */
    private boolean isInAdBreak = false;
    /**
     * True between an ad impression and its impression-end event; updateTimer reports a playhead
     * only while it is set.
     */
    private boolean isAdPlaying = false;
    // Check if clients set the network parameters directly or through config
    private boolean manualParameters = false;
    /**
     * Set by message 2; onContentResumeRequested then goes to videoCompleted and the postrolls
     * instead of resuming content.
     */
    private boolean playBackFinished = false;
    /**
     * While the click-warning dialog is open, onResume neither resumes the ad nor reports RESUMED
     * to the context.
     */
    private boolean isPopupVisible = false;
    /**
     * Both flags stop updateTimer from advancing the ad playhead; buffering is cleared by the
     * buffering-end and error events, the error flag by the next slot start, impression or ad
     * resume.
     */
    private boolean isAdBuffering = false;
    private boolean isEventError = false;

    private boolean adsEnabled = true;
    /**
     * Created by playNextMidroll and cancelled in videoCompleted and onDestroy.
     */
    private Timer fwCuepointTimer = null;
    /**
     * Set by addTemporalSlots; when non-null each entry is sent as a temporal slot in the request,
     * and message 22 may start initialization even without a known duration.
     */
    private List<AdSlot> adSlots;
    /**
     * The slot paused when the click warning opens; the dialog's No button and its cancel path
     * resume it and clear this field.
     */
    private ISlot slotInterruptedByBrowser = null;
    /**
     * When set, doAdRequest turns off the SDK's click detection and each ad tap opens the warning
     * dialog before any click is processed.
     */
    private boolean warnOnAdClick = false;
    /**
     * Seconds; used in the video asset configuration when above 0, otherwise the timeline duration
     * from the video view is sent.
     */
    private int videoDuration = 0;

    /**
     * Each Bid becomes a key-value pair in the request; onBidsNotFound replaces this with null,
     * which setRequestConfigParams skips.
     */
    private List<Bid> adRequestParameters = new ArrayList<>();
    private Map<String, String> adRequestMetadata;

    // Time controls
    private int previousPosition = -1;
    /**
     * Reset to 0 at slot start and end and pre-incremented in getAdInfo, so the first ad of a
     * break reports position 1.
     */
    private int positionInAdBreak = 0;
    /**
     * Ad playhead in whole ticks of updateRate, reset to 0 at each impression.
     */
    private int currentTime = 0;
    /**
     * Milliseconds between playhead ticks, so currentTime counts seconds of ad playback.
     */
    private long updateRate = 1000;
    private boolean showProgressBarBetweenAds = true;
    private Runnable mRunnable;
    /**
     * new Handler() binds to the looper of the thread that constructs this view; the playhead loop
     * runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by getAdInfo; adImpressionEnd uses its position class to pick the next list, and
     * slotEndedListener uses it to tell a postroll break from others.
     */
    private FreewheelAdsInfo latestAdInfo;
    /**
     * Set by the SDK's ad-resume event and cleared by message 1 and before each request; while
     * set, playhead ticks are skipped.
     */
    boolean isResumingFromBackground = false;
    private Listeners<IAdsComponentListener<FreewheelAdsInfo>> mListeners = new Listeners<>();
    /**
     * Once set, checkInitialized only creates the context and leaves the request to onBidsFound.
     */
    private AdsBidder bidder;

    public FreewheelAdsHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
        // videoView is still null here, so this call returns without touching any progress bar;
        // the same holds in the other constructors.
        showProgressBar(true);
        LogManager.log(TAG, String.format("FreeWheel component created: context(%s) AttributeSet(%s)", context, attrs));
    }

    public FreewheelAdsHandler(Context context) {
        super(context);
        // The context is cast to Activity, so a non-Activity context fails with
        // ClassCastException.
        mActivity = (Activity) context;
        createSurfaceView(context);
        showProgressBar(true);
        LogManager.log(TAG, String.format("FreeWheel component created: context(%s)", context));
    }

    public FreewheelAdsHandler(Context context, int networkId, String adsURL, String siteSectionId, String videoAssetId, String profile) {
        super(context);
        Utils.checkModuleVersion(TAG, VERSION);
        mActivity = (Activity) context;
        fwNetworkId = networkId;
        fwAdsURL = adsURL;
        fwProfile = profile;
        fwSiteSectionId = siteSectionId;
        fwVideoAssetId = videoAssetId;

        // Keeps setValuesFromConfig from overwriting the network parameters passed to this
        // constructor.
        manualParameters = true;
        createSurfaceView(context);
        showProgressBar(true);
        LogManager.log(TAG, String.format("FreeWheel component created: networkId(%s) adsURL(%s) siteSectionId(%s) videoAssetId(%s) profile(%s)",
                networkId, adsURL, siteSectionId, videoAssetId, profile));
    }

    public String getExternalLibVersion() {
        return "6.56.0-713707ee-202305032312";
    }

    public String getAdsURL() {
        return fwAdsURL;
    }

    public void setVideoDuration(int videoDurationInSeconds) {
        videoDuration = videoDurationInSeconds;
    }

    public UIEventsListener getUIEventsListener() {
        return uiEventsListener;
    }

    public BidderCallback getBidderCallback() {
        return bidderCallback;
    }

    /**
     * The view is first removed from any current parent, because Android refuses to add a view
     * that already has one; it then fills the container, whose size fireAdRequest later waits for.
     */
    public void setVideoPlayerContainer(VideoPlayerContainer container) {
        videoContainer = container;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Utils.tryRemoveFromParent(this);
        LogManager.log(TAG, "setVideoPlayerContainer LayoutParams: " + lp.width + "x" + lp.height);
        videoContainer.addView(this, lp);
    }

    /**
     * Registers the player listener so player events start reaching messageHandler, adds the
     * view's own ads listener, then loads configured values; this must happen before player events
     * are expected, and only the manual constructor keeps its values from being overwritten here.
     */
    public void setVideoPlayerView(VideoPlayerView view) {
        videoView = view;
        videoView.addEventsListener(iPlayerEventsListener);
        addEventsListener(videoView.getAdsComponentListener());
        setValuesFromConfig();
    }

    /**
     * A null listener is ignored; a non-null one is told at once through onListenerRegistered.
     */
    public void addEventsListener(IAdsComponentListener listener) {
        LogManager.log(TAG, "addEventListener " + listener);
        if (listener == null) return;
        mListeners.add(listener);
        listener.onListenerRegistered();
    }

    /**
     * Server-side ad entry points are not supported by this client-side handler and always throw
     * IllegalStateException.
     */
    public void playWithServerAds(String assetKey) {
        throwIllegalMethodCall("playWithServerAds");
    }

    public void playWithServerAds(String vodContentSourceId, String videoId) {
        throwIllegalMethodCall("playWithServerAds");
    }

    public void setAdsUrl(String adsUrl) {
        throwIllegalMethodCall("setAdsUrl");
    }

    public void setURLSuffix(String suffix) {
        throwIllegalMethodCall("setURLSuffix");
    }

    public void removeEventListener(IAdsComponentListener listener) {
        LogManager.log(TAG, "removeEventListener: " + listener);
        mListeners.remove(listener);
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * A loaded config's FreeWheel data can overwrite this flag when setVideoPlayerView runs,
     * unless manual parameters were given.
     */
    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    /**
     * Only affects requests made after this call, since the click-detection parameter is set in
     * doAdRequest.
     */
    public void warnOnAdClick(String message) {
        warningMessage = message;
        warnOnAdClick = true;
    }

    /**
     * Replaces any earlier list; the value is read when doAdRequest builds the request.
     */
    public void setRequestParameters(List<Bid> params) {
        LogManager.log(TAG, "setRequestParameters: " + params);
        adRequestParameters = params;
    }

    /**
     * Replaces earlier slots with a fixed-size list view over the arguments; it must be set before
     * the request is built.
     */
    public void addTemporalSlots(AdSlot... slots) {
        adSlots = Arrays.asList(slots);
    }

    /**
     * Lists only the midroll slots not yet played, since playing removes them, and is empty before
     * a request completes; each info carries just the slot's time position.
     */
    public List<FreewheelAdsInfo> getCuePoints() {
        List<FreewheelAdsInfo> cuepoints = new ArrayList<>();
        if (fwPauseMidrollSlots == null) return cuepoints;

        for (ISlot s : fwPauseMidrollSlots) {
            FreewheelAdsInfo info = new FreewheelAdsInfo(new FreewheelData(), null);
            info.positionInStream = s.getTimePosition();
            cuepoints.add(info);
        }
        return cuepoints;
    }

    /**
     * Starts a self-reposting loop: every updateRate ms it runs updateTimer through
     * videoView.safeRun and schedules itself again. destroyRunnable first removes any earlier loop
     * so two loops never tick at once; slot end, pauseAd and onDestroy stop it.
     */
    public void updateSlotsTimePosition() {
        destroyRunnable();
        mRunnable = new Runnable() {
            public void run() {
                videoView.safeRun(new Runnable() {
                    public void run() {
                        updateTimer();
                        mHandler.postDelayed(mRunnable, updateRate);
                    }
                });
            }
        };
        mHandler.postDelayed(mRunnable, updateRate);
    }

    /**
     * Pauses an active break before reporting PAUSED; nothing happens before the context exists.
     */
    public void onPause() {
        LogManager.log(TAG, "onPause()");
        if (fwContext != null) {
            pauseAd();
            fwContext.setActivityState(IConstants.ActivityState.PAUSED);
        }
    }

    /**
     * Resuming is skipped while the click warning is open, so the ad stays paused until the dialog
     * is answered.
     */
    public void onResume() {
        LogManager.log(TAG, "onResume()");
        if (fwContext != null) {
            if (!isPopupVisible) {
                resumeAd();
                fwContext.setActivityState(IConstants.ActivityState.RESUMED);
            }
        }
    }

    public void onStart() {
        LogManager.log(TAG, "onStart()");
        if (fwContext != null) fwContext.setActivityState(IConstants.ActivityState.STARTED);
    }

    public void onStop() {
        LogManager.log(TAG, "onStop()");
        if (fwContext != null) fwContext.setActivityState(IConstants.ActivityState.STOPPED);
    }

    public void onRestart() {
        LogManager.log(TAG, "onRestart()");
        if (fwContext != null) fwContext.setActivityState(IConstants.ActivityState.RESTARTED);
    }

    public void onDestroy() {
        LogManager.log(TAG, "onDestroy()");
        // Removing the player listener first stops new messages from reaching messageHandler
        // during teardown.
        if (videoView != null) videoView.removeEventsListener(iPlayerEventsListener);
        // Player messages still queued would reach the context disposed below.
        messageHandler.removeCallbacksAndMessages(null);

        destroyRunnable();

        if (fwCuepointTimer != null) {
            fwCuepointTimer.cancel();
            fwCuepointTimer = null;
        }

        // dispose runs on an AsyncTask background thread; the null check inside covers a context
        // already cleared by an earlier onDestroy call.
        if (fwContext != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (fwContext == null) return;
                    fwContext.dispose();
                    fwContext = null;
                }
            });
        }
    }

    /**
     * Logs that the call has no meaning here and returns false.
     */
    public boolean getPlayButtonVisibilityOnAds() {
        invalid("getPlayButtonVisibilityOnAds");
        return false;
    }

    public boolean canPreparePlayback() {
        invalid("canPreparePlayback");
        return false;
    }

    /**
     * Ads are played separately from the content stream, so content and stream positions and
     * durations are the same value.
     */
    public int getContentPosition(int streamPosition) {
        return streamPosition;
    }

    public int getStreamPosition(int contentPosition) {
        return contentPosition;
    }

    public int getContentDuration(int streamDuration) {
        return streamDuration;
    }

    public boolean isClientSideAds() {
        return true;
    }

    public boolean isServerSideAds() {
        return false;
    }

    public void doProxyInit() {}

    public void doSessionInit() {}

    public void doProxyInit(int debugFlags) {}

    public void doSessionInit(int debugFlags) {}

    /**
     * The surface view's parent is this layout, which doAdRequest registers with the context as
     * the video display base.
     */
    private void createSurfaceView(Context context) {
        holderView = new SurfaceView(mActivity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LogManager.log(TAG, "createSurfaceView LayoutParams: " + lp.width + "x" + lp.height);
        addView(holderView, lp);
    }

    /**
     * Content resumes through onContentResumeRequested, which sends it to videoCompleted instead
     * if playback already finished.
     */
    private void playMainVideo() {
        LogManager.log(TAG, "Starting main video");
        LogManager.log(TAG, "video view playing main video");
        onContentResumeRequested();
    }

    private void setVisibilities(boolean showAd) {
        this.setVisibility(showAd ? View.VISIBLE : View.GONE);
        videoView.setVisibility(showAd ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns without change when config is not loaded, has no FreeWheel data, or manual
     * parameters were supplied.
     */
    private void setValuesFromConfig() {
        Config config = Config.getConfig();
        if (!config.configLoaded) return;
        FreewheelData data = config.freewheelData;
        if (data == null) return;
        if (manualParameters) return;
        fwNetworkId = data.getFwNetworkId();
        fwAdsURL = data.getFwAdsURL();
        fwProfile = data.getFwProfile();
        fwSiteSectionId = data.getFwSiteSectionId();
        fwVideoAssetId = data.getFwVideoAssetId();
        adsEnabled = data.isFreewheelEnabled();
    }

    /**
     * With a container, the request waits for the next global layout so getVideoDimensions can
     * read a real size; the listener removes itself so the request fires once.
     */
    private void fireAdRequest() {
        if (videoContainer != null) {
            videoContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            videoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            doAdRequest();
                        }
                    });
        } else {
            doAdRequest();
        }
    }

    /**
     * Builds the request from size, bid key-values, site section, video asset, metadata and
     * temporal slots, then binds the context to the activity and display and submits it.
     */
    private void doAdRequest() {
        LogManager.log(TAG, "submitting Ad Request");
        String adType = "";
        AdRequestConfiguration fwAdRequestConfiguration;
        // Null only when there is no context, in which case the request is built without a size.
        Size fwSize = getVideoDimensions();

        if (fwSize == null) {
            fwAdRequestConfiguration = new AdRequestConfiguration(fwAdsURL, fwProfile);
        } else {
            fwAdRequestConfiguration = new AdRequestConfiguration(fwAdsURL, fwProfile, fwSize);
        }

        setRequestConfigParams(fwAdRequestConfiguration, adRequestParameters);

        SiteSectionConfiguration fwSiteSectionConfiguration = new SiteSectionConfiguration(fwSiteSectionId, IConstants.IdType.CUSTOM);
        fwAdRequestConfiguration.setSiteSectionConfiguration(fwSiteSectionConfiguration);

        // With videoDuration 0 the player's timeline duration is sent instead.
        VideoAssetConfiguration fwVideoAssetConfiguration =
                new VideoAssetConfiguration(fwVideoAssetId, IConstants.IdType.CUSTOM,
                        videoDuration > 0 ? videoDuration : videoView.getTimelineDuration(),
                        IConstants.VideoAssetDurationType.EXACT, IConstants.VideoAssetAutoPlayType.ATTENDED);

        fwAdRequestConfiguration.setVideoAssetConfiguration(fwVideoAssetConfiguration);
        addMetadata(fwAdRequestConfiguration);
        // adType starts empty and is only overwritten for known slot types, so a slot with an
        // unknown type reuses the previous slot's type, or the empty string if it comes first.
        addTemporalSlots(adType, fwAdRequestConfiguration);

        // The configuration is built before this check, but nothing is submitted without a
        // context.
        if (fwContext == null) {
            LogManager.error(TAG, "Freewheel context is not initialized, Ad request aborted");
            return;
        }

        fwContext.setActivity(mActivity);
        // The parent of holderView is this layout; getAdViewOrThis later searches its children for
        // a VideoAdView.
        FrameLayout videoManagerView = (FrameLayout) holderView.getParent();
        fwContext.registerVideoDisplayBase(videoManagerView);

        if (warnOnAdClick) {
            fwContext.setParameter(fwConstants.PARAMETER_CLICK_DETECTION(), "false", IConstants.ParameterLevel.GLOBAL);
        }

        // Listeners are added before submitting so the request-complete event is caught.
        isResumingFromBackground = false;
        addEvents();
        fwContext.submitRequestWithConfiguration(fwAdRequestConfiguration, 10);
    }

    /**
     * Returns null only without a context; otherwise the size is always in dp.
     */
    private Size getVideoDimensions() {
        Context ctx = getContext();
        int viewWidth = videoContainer == null ? 0 : videoContainer.getWidth();
        int viewHeight = videoContainer == null ? 0 : videoContainer.getHeight();

        if (ctx == null) return null;

        // Before layout, or without a container, the size is 0, so the display size in pixels is
        // used instead; either is converted to dp below, so 1080 px at density 3.0 gives 360.
        if (viewWidth == 0 || viewHeight == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            viewWidth = metrics.widthPixels;
            viewHeight = metrics.heightPixels;
        }
        return new Size(FreewheelUtils.convertPixelsToDp(viewWidth, ctx), FreewheelUtils.convertPixelsToDp(viewHeight, ctx));
    }

    /**
     * Each metadata entry becomes a key-value pair, added after the bid pairs.
     */
    private void addMetadata(AdRequestConfiguration fwAdRequestConfiguration) {
        if (adRequestMetadata == null) return;

        for (String key : adRequestMetadata.keySet()) {
            String value = adRequestMetadata.get(key);
            KeyValueConfiguration entry = new KeyValueConfiguration(key, value);
            fwAdRequestConfiguration.addKeyValueConfiguration(entry);
        }
    }

    /**
     * Each configured slot becomes a temporal slot with its name, mapped ad unit and time.
     */
    private void addTemporalSlots(String adType, AdRequestConfiguration fwAdRequestConfiguration) {
        if (adSlots != null) {
            for (AdSlot adSlot : adSlots) {
                switch (adSlot.getType()) {
                    case "preroll":
                        adType = fwConstants.ADUNIT_PREROLL();
                        break;
                    case "postroll":
                        adType = fwConstants.ADUNIT_POSTROLL();
                        break;
                    case "midroll":
                        adType = fwConstants.ADUNIT_MIDROLL();
                        break;
                }

                TemporalSlotConfiguration slotConfiguration = new TemporalSlotConfiguration(adSlot.getName(), adType, adSlot.getTime());
                fwAdRequestConfiguration.addSlotConfiguration(slotConfiguration);
            }
        }
    }

    /**
     * A null configuration or bid list adds nothing.
     */
    private void setRequestConfigParams(AdRequestConfiguration adrequestConfig, List<Bid> adRequestparams) {
        if (adrequestConfig == null) return;
        if (adRequestparams == null) return;

        for (Bid bid : adRequestparams) {
            KeyValueConfiguration keyValue;
            String key = bid.getKey();
            String value = bid.getValue();
            keyValue = new KeyValueConfiguration(key, value);
            adrequestConfig.addKeyValueConfiguration(keyValue);

            LogManager.log(TAG, "setRequestConfigParams: " + key + ", " + value);
        }
    }

    /**
     * Resolves the slot from the event's custom id and the ad from its ad id, returning false at
     * the first missing piece; the caller then starts a fallback ad info. The progress bar is
     * hidden and currentTime reset even when this fails.
     */
    private boolean adImpression(IEvent e) {
        LogManager.log(TAG, "adImpression");
        currentTime = 0;

        showProgressBar(false);

        if (e == null) return false;

        HashMap<String, Object> data = e.getData();
        if (data == null) return false;

        Object customIdObj = data.get(fwConstants.INFO_KEY_SLOT_CUSTOM_ID());
        if (customIdObj == null) return false;
        String customId = (String) customIdObj;

        ISlot slot = fwContext.getSlotByCustomId(customId);
        if (slot == null) return false;

        Object adIdObj = data.get(fwConstants.INFO_KEY_AD_ID());
        if (adIdObj == null) return false;
        // The ad id must be an Integer; any other type fails the cast.
        int adId = (Integer) adIdObj;

        return reportAdStarted(slot, adId);
    }

    /**
     * Logs every instance's rendition and starts only the instance whose id matches; adBreakTotal
     * is the instance count with a floor of 1, so a slot with 3 instances reports 3 and an empty
     * slot reports 1. If no instance matches, it returns true without notifying anyone.
     */
    private boolean reportAdStarted(ISlot slot, int adId) {
        LogManager.log(TAG, "reportAdStarted() " + ISlot.class.getCanonicalName() + " width and height: " + slot.getWidth() + " x " + slot.getHeight());
        boolean isSuccess = true;
        boolean isThisAd;
        List<IAdInstance> adInstances = slot.getAdInstances();
        int totalAds = adInstances.size();
        int adBreakTotal = Math.max(totalAds, 1);

        for (IAdInstance adInstance : adInstances) {
            logCreativeRendition(adInstance.getActiveCreativeRendition());
            isThisAd = adInstance.getAdId() == adId;
            if (isThisAd) {
                isSuccess = isSuccess && onAdStarted(slot, adBreakTotal, adInstance);
            }
        }

        return isSuccess;
    }

    private void logCreativeRendition(ICreativeRendition creativeRendition) {
        if (creativeRendition == null) return;

        LogManager.log(TAG, "reportAdStarted() " + ICreativeRendition.class.getCanonicalName() + " width and height: " + creativeRendition.getWidth() + " x " + creativeRendition.getHeight());
    }

    /**
     * Order matters: getAdInfo increments positionInAdBreak and sets latestAdInfo, the playhead
     * loop restarts, listeners are told, and only then is the tap listener attached for this ad.
     */
    private boolean onAdStarted(ISlot playingSlot, int adBreakTotal, IAdInstance adInstance) {
        FreewheelAdsInfo info = getAdInfo(playingSlot, adInstance, adBreakTotal);
        updateSlotsTimePosition();
        doListenerOnAdStarted(info);
        addOnClickListener(adInstance, playingSlot);
        LogManager.log(TAG, "onAdStarted " + info.adPosition);
        return true;
    }

    /**
     * When progress between ads is shown, the bar shown at slot start is hidden once an ad starts.
     */
    private void doListenerOnAdStarted(FreewheelAdsInfo info) {
        isAdPlaying = true;
        if (showProgressBarBetweenAds) {
            showProgressBar(false);
        }
        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdsStarted(info);
    }

    /**
     * Replaces the touch listener on each new ad; returning false leaves the touch unconsumed so
     * other handling still sees it.
     */
    private void addOnClickListener(final IAdInstance ad, final ISlot playingSlot) {
        this.getAdViewOrThis().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onAdTapped();
                    if (warnOnAdClick) showPopup(playingSlot, ad);
                }
                return false;
            }
        });
    }

    /**
     * The slot is paused and remembered before the dialog appears, so No or cancel can resume it.
     */
    private void showPopup(ISlot playingSlot, IAdInstance ad) {
        playingSlot.pause();
        slotInterruptedByBrowser = playingSlot;
        showExternalAdPopup(ad);
        isPopupVisible = true;
    }

    private void onAdTapped() {
        LogManager.log(TAG, "onAdTapped");
        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdsTapped();
    }

    private void onResumeContentRequested() {
        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onResumeContentRequested();
    }

    private void onPauseContentRequested() {
        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onPauseContentRequested();
    }

    /**
     * Returns the first VideoAdView child, falling back to this layout when none is attached.
     */
    private View getAdViewOrThis() {
        for (int x = 0; x < getChildCount(); x++) {
            View child = this.getChildAt(x);
            if (child instanceof VideoAdView) return child;
        }
        return this;
    }

    /**
     * Yes sends the click event to the ad's renderer controller without resuming the slot; No and
     * cancel resume the paused slot. All three clear isPopupVisible.
     */
    private void showExternalAdPopup(final IAdInstance ad) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.videoView.getContext());
        builder.setTitle(POPUP_TITLE);
        builder.setMessage(warningMessage);
        builder.setIcon(17301659);

        builder.setPositiveButton(POPUP_YES_BUTTON, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ad.getRendererController().processEvent(fwConstants.EVENT_AD_CLICK());
                isPopupVisible = false;
            }
        });

        builder.setNegativeButton(POPUP_NO_BUTTON, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                isPopupVisible = false;
                checkResumeSlotInterruptedByBrowser();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkResumeSlotInterruptedByBrowser();
                isPopupVisible = false;
            }
        });
        // A touch outside the dialog cancels it and goes through the cancel listener.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void checkResumeSlotInterruptedByBrowser() {
        if (slotInterruptedByBrowser == null) return;
        slotInterruptedByBrowser.resume();
        slotInterruptedByBrowser = null;
    }

    /**
     * After every ad ends, playNextAd continues with the list matching the latest ad's position
     * class; for example a MIDROLL ad leads to playNextMidroll, which restarts the cuepoint timer.
     */
    private void adImpressionEnd() {
        LogManager.log(TAG, "adImpressionEnd");
        isAdPlaying = false;
        if (showProgressBarBetweenAds) {
            showProgressBar(true);
        }
        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdsEnded();

        if (latestAdInfo != null) {
            playNextAd(latestAdInfo.adPosition);
        }
    }

    private void playNextAd(AdPosition adPosition) {
        switch (adPosition) {
            case PREROLL:
                playNextPreroll();
                break;
            case MIDROLL:
                playNextMidroll();
                break;
            case POSTROLL:
                playNextPostroll();
                break;
        }
    }

    /**
     * Splits the returned slots by position class and reports their counts. Playing the first
     * preroll is posted to the activity's main looper, while the midroll timer starts right away;
     * with zero prerolls, playNextPreroll goes straight to content.
     */
    private void handleAdManagerRequestComplete() {
        LogManager.log(TAG, "handleAdManagerRequestComplete");
        fwPrerollSlots = getSlotsByTimePositionClass(IConstants.TimePositionClass.PREROLL);
        fwPauseMidrollSlots = getSlotsByTimePositionClass(IConstants.TimePositionClass.MIDROLL);
        fwPostrollSlots = getSlotsByTimePositionClass(IConstants.TimePositionClass.POSTROLL);

        LogManager.log(TAG, String.format("FREEWHEEL found: prerolls(%d) midrolls(%d) postrolls(%d)", fwPrerollSlots.size(), fwPauseMidrollSlots.size(), fwPostrollSlots.size()));
        AdsCount adsCount = new AdsCount(fwPrerollSlots.size(), fwPauseMidrollSlots.size(), fwPostrollSlots.size());

        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdsLoaded(adsCount);

        android.os.Handler mainHandler = new android.os.Handler(mActivity.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() { playNextPreroll(); }
        });

        playNextMidroll();
    }

    private void printTimes(List<ISlot> fwPauseMidrollSlots) {
        for (ISlot s : fwPauseMidrollSlots) {
            double startTime = s.getTimePosition();
            double endTime = s.getEndTimePosition();
            LogManager.error(TAG, startTime + " to " + endTime);
        }
    }

    /**
     * The wrapper makes the Timer thread's size checks and the main thread's removals synchronize
     * on one lock.
     */
    private List<ISlot> getSlotsByTimePositionClass(IConstants.TimePositionClass timePositionClass) {
        List<ISlot> list = fwContext.getSlotsByTimePositionClass(timePositionClass);
        return Collections.synchronizedList(list);
    }

    /**
     * Takes the first remaining preroll and plays it; an empty list, or a null one before any
     * request completes, starts the content instead.
     */
    private void playNextPreroll() {

        if (this.fwPrerollSlots != null) {
            if (this.fwPrerollSlots.size() > 0) {
                currentSlot = this.fwPrerollSlots.remove(0);
                if (currentSlot == null) {
                    LogManager.error(TAG, "currentSlot is NULL");
                    return;
                }
                LogManager.log(TAG, "Playing preroll slot: " + currentSlot.getCustomId());
                currentPosition = 0;
                currentSlot.play();
                return;
            } else {
                LogManager.log(TAG, "Finished all prerolls. Starting main content.");
            }
        }
        playMainVideo();
    }

    /**
     * Plays the next postroll if one is left; once none remain it hides this layout, reports
     * COMPLETED and shows the video view again. A null list does nothing.
     */
    private void playNextPostroll() {

        if (this.fwPostrollSlots != null) {
            int totalPostrolls = this.fwPostrollSlots.size();
            LogManager.log(TAG, "Postrolls found: " + totalPostrolls);
            if (totalPostrolls > 0) {
                currentSlot = this.fwPostrollSlots.remove(0);
                LogManager.log(TAG, "Playing Postrolls slot: " + currentSlot.getCustomId());
                currentPosition = 0;
                currentSlot.play();
            } else {
                LogManager.log(TAG, "Finished all Postrolls.");
                setVisibility(INVISIBLE);
                fwContext.setVideoState(IConstants.VideoState.COMPLETED);
                showFreewheelsPlayer(false);
            }
        }
    }

    private void showFreewheelsPlayer(boolean isShow) {
        showProgressBar(isShow);
        setVisibilities(isShow);
    }

    /**
     * The timer starts only when at least one midroll remains.
     */
    private void playNextMidroll() {
        boolean hasMidrolls = (fwPauseMidrollSlots != null) && (fwPauseMidrollSlots.size() > 0);
        if (hasMidrolls) {
            LogManager.log(TAG, "Start midroll/overlay timer");

            // Called again after each midroll ad, so the earlier timer is replaced, not doubled.
            if (fwCuepointTimer != null) fwCuepointTimer.cancel();
            fwCuepointTimer = new Timer();
            // Polls every 500 ms after a 500 ms delay. The timer is cancelled only in
            // videoCompleted and onDestroy, so it keeps ticking after the last midroll is gone.
            fwCuepointTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    boolean hasMidrolls = (fwPauseMidrollSlots != null) && (fwPauseMidrollSlots.size() > 0);
                    if (hasMidrolls) {
                        videoView.safeRun(new Runnable() {
                            public void run() {
                                playMidroll();
                            }
                        });
                    }
                }
            }, 500, 500);
        }
    }

    /**
     * Looks for the first midroll within 1000 ms of the stream position. Both values are cut to
     * whole seconds before scaling, so a stream at 59 s and a slot at 60.4 s give 59000 and 60000,
     * a difference of 1000, and the slot plays.
     */
    private void playMidroll() {
        int index = 0;
        if (fwPauseMidrollSlots != null) {
            for (index = 0; index < fwPauseMidrollSlots.size(); index++) {
                ISlot slotToCompare = fwPauseMidrollSlots.get(index);
                int position = videoView.getCurrentStreamPosition() * 1000;
                int timePosition = ((int) slotToCompare.getTimePosition())*1000;
                double difference = (timePosition > position) ? timePosition - position : position - timePosition;

                if (difference <= 1000) {
                    LogManager.log(TAG, "Playing midroll or overlay slot:" + slotToCompare.getCustomId());
                    break;
                }
            }
            if (index == fwPauseMidrollSlots.size())
                return;// if we are here , means we could not find the slot and index is out of limit
        }
        // The posted runnable checks the size again, since the list may have shrunk before it runs
        // on the main looper.
        final int finalIndex = index;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fwPauseMidrollSlots != null && fwPauseMidrollSlots.size() > finalIndex) {
                    currentSlot = fwPauseMidrollSlots.get(finalIndex);
                    fwPauseMidrollSlots.remove(finalIndex);
                    LogManager.error(TAG, "fwPauseMidrollSlots.remove " + currentSlot.getCustomId());
                    onContentPauseRequested();
                    currentPosition = 0;
                    currentSlot.play();
                }
            }
        });
    }

    /**
     * Receives player event codes as msg.what on the main looper, so all of these cases run on the
     * main thread.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3: {
                    checkInitialized();
                    break;
                }
                case 0: {
                    if (!videoView.isSeeking()) {
                        currentPosition = videoView.getCurrentStreamPosition() * 1000;
                    }
                    break;
                }
                case 2: {
                    // During an ad break completion is deferred: slotEndedListener calls
                    // onContentResumeRequested, which sees playBackFinished and calls
                    // videoCompleted.
                    playBackFinished = true;
                    if (!isInAdBreak) {
                        videoCompleted();
                    }
                    break;
                }
                case 1: {
                    isResumingFromBackground = false;
                    break;
                }
                case 23: {
                    onDestroy();
                    break;
                }
                // Initialization starts only once a media duration or manual ad slots exist.
                // Otherwise it is left to a later message that calls checkInitialized. While the
                // media reports no duration, one given through setVideoDuration is kept.
                case 22: {
                    int mediaDuration = videoView.getMediaResource().getDuration();
                    if (mediaDuration > 0) videoDuration = mediaDuration;
                    if (videoDuration > 0 || adSlots != null) {
                        Log.d(TAG, "video duration or ad slots were provided manually, ad initialization can start now");
                        checkInitialized();
                    } else {
                        Log.d(TAG, "video duration is not available yet, waiting for the player to extract it");
                    }
                    break;
                }
                case 15:
                    if (fwInitialSequenceCompleted)
                        fwContext.setVideoState(IConstants.VideoState.PLAYING);
                    break;
                case 16:
                    if (fwInitialSequenceCompleted)
                        fwContext.setVideoState(IConstants.VideoState.PAUSED);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Used when a bidder is in play: bids become request parameters, the context is created, and
     * the request and initial content pause follow.
     */
    private BidderCallback bidderCallback = new BidderCallback() {
        @Override
        public void setBidder(AdsBidder bidder) {
            LogManager.log(TAG, "setBidder: " + bidder);
            FreewheelAdsHandler.this.bidder = bidder;
        }

        @Override
        public void onBidsFound(List<Bid> bids) {
            LogManager.log(TAG, "onBidsFound: " + bids);
            setRequestParameters(bids);
            checkInitialized();
            // No context when ads are disabled: nothing is requested and the content is left playing.
            if (fwContext == null) return;
            fireAdRequest();
            continueInitialization();
        }

        @Override
        public void onBidsNotFound() {
            LogManager.log(TAG, "onBidsNotFound");
            onBidsFound(null);
        }
    };

    /**
     * Each player event is queued as an empty message so it is handled on the main looper;
     * returning true reports that it was queued, and extended events are ignored.
     */
    private IPlayerEventsListener iPlayerEventsListener = new IPlayerEventsListener() {
        @Override
        public boolean onPlayerEvent(int iPlayerEventType) {
            if (messageHandler == null) {
                LogManager.error(TAG, "onPlayerEvent() messageHandler is NULL, " + PlayerEvents.toString(iPlayerEventType));
                return false;
            }
            messageHandler.sendEmptyMessage(iPlayerEventType);
            return true;
        }

        @Override
        public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2) {
            return false;
        }
    };

    private UIEventsListener uiEventsListener = new UIEventsListener() {
        // A scrub that ends exactly at the end of the timeline skips the midroll check.
        public void onScrubbingEnded() {
            if (videoView == null || videoView.getTimelineDuration() == videoView.getCurrentTimelinePosition()) return;

            playSkippedMidroll();
        }
    };

    /**
     * With ads disabled nothing is created and content plays untouched. With a bidder, only the
     * context is created and the request waits for onBidsFound; without one, initialization,
     * request and content pause happen once.
     */
    private void checkInitialized() {
        if (!adsEnabled) {
            LogManager.error(TAG, "Ads marked as disabled, Freewheel was not initialized");
            return;
        }

        if (bidder != null) {
            initialize();
        } else if (!fwInitialSequenceCompleted) {
            initialize();
            fireAdRequest();
            continueInitialization();
        }
    }

    /**
     * Repeat calls return early. The first call shows this layout over the video, creates the
     * context for the configured network, and loads extensions after the context exists so
     * loadExtension has one.
     */
    private void initialize() {
        if (fwContext != null) {
            LogManager.log(TAG, "Freewheel context already instantiated");
            return;
        }

        showFreewheelsPlayer(true);

        LogManager.log(TAG, "Loading AdManager");
        fwAdm = AdManager.getInstance(getContext());
        fwAdm.setNetwork(fwNetworkId);
        fwContext = fwAdm.newContext();
        fwConstants = fwContext.getConstants();
        supportedEventNames = getSupportedEventNames(fwConstants);
        initExtensions();
    }

    /**
     * Requires fwContext to be set. It moves the context through PLAYING then PAUSED and pauses
     * content so ads can go first, setting the completion flag last.
     */
    private void continueInitialization() {
        fwContext.setVideoState(IConstants.VideoState.PLAYING);
        videoView.signalLogicalPause();
        videoView.pause();
        fwContext.setVideoState(IConstants.VideoState.PAUSED);
        fwInitialSequenceCompleted = true;
    }

    // After a forward seek, plays the latest midroll that was skipped over
    private void playSkippedMidroll() {
        // Stream position is in seconds; multiplied here to match currentPosition in milliseconds.
        final int lastPosition = videoView.getCurrentStreamPosition() * 1000;
        if (currentPosition < lastPosition) {
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (fwPauseMidrollSlots == null)
                        return;
                    // Searching from the end plays only the latest skipped slot: with midrolls at
                    // 30 s and 60 s and a seek from 10 s to 90 s, the 60 s slot plays and the 30 s
                    // slot stays in the list.
                    int index = fwPauseMidrollSlots.size() - 1;
                    for (int i = index; i >= 0; i--) {
                        ISlot slot = fwPauseMidrollSlots.get(i);
                        int timePosition = ((int) slot.getTimePosition())*1000;
                        if (lastPosition > timePosition && currentPosition < timePosition) {
                            playSlot(slot, i);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * The slot is removed before it plays so the cuepoint timer cannot select it again.
     */
    private void playSlot(ISlot currentSlot, int position) {
        LogManager.log(TAG, currentSlot.getCustomId() + "");
        this.currentSlot = currentSlot;
        if (fwPauseMidrollSlots != null)
            fwPauseMidrollSlots.remove(position);
        onContentPauseRequested();
        currentPosition = 0;
        this.currentSlot.play();
    }

    /**
     * The progress bar shown here stays until an ad impression hides it.
     */
    private void slotStartedListener(IEvent e) {
        LogManager.log(TAG, "slot started listener");
        isInAdBreak = true;
        positionInAdBreak = 0;
        showProgressBar(true);
        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdBreakStarted();
    }

    /**
     * One increment per tick, so currentTime counts seconds only while ticks are not skipped;
     * skipped ticks are not made up, so two ticks lost to buffering leave the reported value two
     * behind wall time.
     */
    private void updateTimer() {
        if (!isAdPlaying || videoView.isInBackground()) {
            return;
        }
        if (isAdBuffering) {
            LogManager.log(TAG, "Ad is BUFFERING, the ad playhead is NOT being updated");
            return;
        }
        if (isResumingFromBackground) {
            LogManager.log(TAG, "previousEventIsAdResume, the ad playhead is NOT being updated");
            return;
        }
        if (isEventError) {
            LogManager.log(TAG, "isEventError, the ad playhead is NOT being updated");
            return;
        }

        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdsPlayheadUpdate(currentTime);
        currentTime++;
    }

    /**
     * Safe to call repeatedly; the second call finds mRunnable null and does nothing.
     */
    private void destroyRunnable() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
    }

    /**
     * A postroll break reports onAllPostrollsEnded and leaves content alone; any other break
     * resumes content, or completes it when playback already finished.
     */
    private void slotEndedListener(IEvent e) {
        LogManager.log(TAG, "slot ended listener");
        isInAdBreak = false;
        positionInAdBreak = 0;
        destroyRunnable();
        showProgressBar(false);
        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdBreakEnded();
        boolean isPostroll = latestAdInfo != null && latestAdInfo.isPostroll();
        if (isPostroll) {
            for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAllPostrollsEnded();
        } else {
            onContentResumeRequested();
        }
    }

    /**
     * Success needs both the request-complete type and a success value that reads as "true";
     * anything else goes to onError with the event's message and content plays.
     */
    private void requestCompleteListener(IEvent e) {
        String eType = e.getType();
        String eSuccess = e.getData().get(fwConstants.INFO_KEY_SUCCESS()).toString();
        if (fwConstants.EVENT_REQUEST_COMPLETE().equals(eType) && Boolean.valueOf(eSuccess)) {
            LogManager.log(TAG, "Request completed successfully");
            handleAdManagerRequestComplete();
        } else {
            String msg = e.getData().get(fwConstants.INFO_KEY_MESSAGE()).toString();
            onError(msg);
        }
    }

    private void onError(String msg) {
        notifyAdError(msg);
        LogManager.log(TAG, "Request failed. Playing main content.");
        playMainVideo();
    }

    private void notifyAdError(String msg) {
        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdsError("Request failed: " + msg);
        LogManager.error(TAG, msg);
    }

    /**
     * Only notifies listeners and clears buffering so the playhead is not held by it; playback
     * flow is unchanged while the error flag set by the caller holds the playhead.
     */
    private void errorNotificationOnly(IEvent e) {
        isAdBuffering = false;
        HashMap<String, Object> data = e.getData();
        String msgData = (data == null) ? "" : (" " + data);
        notifyAdError("EVENT_ERROR" + msgData);
    }

    /**
     * Listeners hear of the pause first, then this layout takes over the screen and the content is
     * paused.
     */
    private void onContentPauseRequested() {
        onPauseContentRequested();
        setVisibilities(AD_VISIBLE_VIDEO_GONE);
        videoView.signalLogicalPause();
        videoView.pause();
    }

    /**
     * A null video view or finished playback leads to videoCompleted and the postrolls; otherwise
     * listeners are told and the content view is brought to front and resumed.
     */
    private void onContentResumeRequested() {
        showFreewheelsPlayer(false);

        if (videoView == null || playBackFinished) {
            videoCompleted();
        } else {
            onResumeContentRequested();
            videoView.signalLogicalResume();
            videoView.bringToFront();
            videoView.resume();
        }
    }

    /**
     * Besides building the info it increments positionInAdBreak and stores the result in
     * latestAdInfo; the ad length is truncated, so 15.9 s becomes 15.
     */
    private FreewheelAdsInfo getAdInfo(ISlot currentSlot, IAdInstance adInstance, int adBreakTotal) {
        FreewheelData configData = new FreewheelData();
        FreewheelAdsInfo adInfo = new FreewheelAdsInfo(configData, adInstance);

        if (currentSlot != null) {
            adInfo.name = currentSlot.getCustomId();
            adInfo.positionInStream = currentSlot.getTimePosition();
            adInfo.adPosition = convertTimePosition(currentSlot.getSlotTimePositionClass());
        }

        if (adInstance != null) {
            adInfo.adId = getAdId(adInstance);
            double length = adInstance.getDuration();
            adInfo.lengthInSeconds = (int) length;
        }

        adInfo.adBreakTotal = adBreakTotal;
        adInfo.positionInAdBreak = ++positionInAdBreak;

        LogManager.log(TAG, "Created FreewheelAdsInfo: " + adInfo);
        latestAdInfo = adInfo;
        return adInfo;
    }

    /**
     * Uses the active rendition's id, or a time-based id when the instance has no active
     * rendition.
     */
    private String getAdId(IAdInstance adInstance) {
        String adId;
        ICreativeRendition activeCR = adInstance.getActiveCreativeRendition();
        if (activeCR != null) {
            adId = String.valueOf(activeCR.getId());
        } else {
            adId = "AD_" + System.currentTimeMillis();
        }
        return adId;
    }

    /**
     * Any class other than PREROLL or POSTROLL, null included, maps to MIDROLL.
     */
    private AdPosition convertTimePosition(IConstants.TimePositionClass timePositionId) {
        if (timePositionId == IConstants.TimePositionClass.PREROLL) {
            return AdPosition.PREROLL;
        }
        if (timePositionId == IConstants.TimePositionClass.POSTROLL) {
            return AdPosition.POSTROLL;
        }
        return AdPosition.MIDROLL;
    }

    /**
     * After initialization a missing context leads only to onDestroy. Otherwise the cuepoint timer
     * stops, remaining midrolls are dropped so none can play after the end, this layout is shown
     * and postrolls start; with none left, playNextPostroll hides it again.
     */
    private void videoCompleted() {
        if (fwInitialSequenceCompleted) {
            if (fwContext == null) {
                onDestroy();
                return;
            }
            fwContext.setVideoState(IConstants.VideoState.COMPLETED);
        }

        if (fwCuepointTimer != null) {
            fwCuepointTimer.cancel();
            fwCuepointTimer = null;
        }

        setVisibilities(AD_VISIBLE_VIDEO_GONE);

        if (fwPauseMidrollSlots != null && fwPauseMidrollSlots.size() > 0) {
            fwPauseMidrollSlots.removeAll(fwPauseMidrollSlots);
        }

        playNextPostroll();
    }

    /**
     * Does nothing without a video view or progress bar, and never shows the bar once the video
     * has finished.
     */
    private void showProgressBar(boolean show) {
        if (videoView == null) return;
        View progressBar = videoView.getProgressBarControl();
        if (progressBar == null) return;
        boolean isGoodToShow = (show && !videoView.isFinished());
        progressBar.setVisibility(isGoodToShow ? VISIBLE : GONE);
    }

    /**
     * Pausing stops the playhead loop; resumeAd restarts it with updateSlotsTimePosition.
     */
    private void pauseAd() {
        if (isInAdBreak) {
            currentSlot.pause();
            destroyRunnable();
            for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdsPaused();
        }
    }

    private void resumeAd() {
        if (isInAdBreak) {
            currentSlot.resume();
            for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdsResumed();
            updateSlotsTimePosition();
        }
    }

    private void invalid(String methodName) {
        LogManager.log(TAG, methodName + " invalid on Freewheel");
    }

    private void throwIllegalMethodCall(String methodName) {
        throw new IllegalStateException(methodName + "() is not meant to be used with Freewheel");
    }

    //** AmpFreewheelManager methods **//

    @Override
    public void setExternalLogLevel(int level) {
        // Sets the FreeWheel SDK logger's level, separate from LogManager output.
        Logger.setLogLevel(level);
    }

    public void showProgressBarBetweenAds() {
        showProgressBarBetweenAds = true;
    }

    public void hideProgressBarBetweenAds() {
        showProgressBarBetweenAds = false;
    }

    public void setAdRequestMetadata(Map<String, String> metadata) {
        adRequestMetadata = metadata;
    }

    public IAdContext getFwContext() {
        return fwContext;
    }

    /**
     * Static, so extensions added through any instance are loaded by every handler initialized
     * afterwards; adding the same name again replaces its class.
     */
    private static final Map<String, Class<? extends IExtension>> extensions = new HashMap<>();

    /**
     * Must be called before initialize() for the extension to be loaded into the context.
     */
    public void addExtension(String extensionName, Class<? extends IExtension> extensionClass) {
        extensions.put(extensionName, extensionClass);
    }

    private void initExtensions() {
        for (String extensionName : extensions.keySet()) {
            Class<? extends IExtension> extensionClass = extensions.get(extensionName);
            initExtension(extensionName, extensionClass);
        }
    }

    /**
     * Registers the class with the SDK, then loads it into the current context if there is one.
     */
    private void initExtension(String extensionName, Class<? extends IExtension> extensionClass) {
        registerExtension(extensionName, extensionClass);
        loadExtension(extensionName);
    }

    private void registerExtension(String extensionName, Class<? extends IExtension> extensionClass) {
        ExtensionManager.registerExtension(extensionName, extensionClass);
        LogManager.log(TAG, "ExtensionManager.registerExtension(" + extensionName + ") " + extensionClass);
    }

    private void loadExtension(String extensionName) {
        if (fwContext == null) return;
        fwContext.loadExtension(extensionName);
        LogManager.log(TAG, "fwContext.loadExtension(" + extensionName + ")");
    }

    /**
     * The events iEventListener is registered for; activity-state-changed and ad-started match
     * none of its branches, so they are only logged.
     */
    private List<String> getSupportedEventNames(IConstants fwConstants) {
        return Arrays.asList(
        fwConstants.EVENT_REQUEST_COMPLETE(),
        fwConstants.EVENT_SLOT_STARTED(),
        fwConstants.EVENT_AD_IMPRESSION(),
        fwConstants.EVENT_AD_IMPRESSION_END(),
        fwConstants.EVENT_SLOT_ENDED(),
        fwConstants.EVENT_ERROR(),
        fwConstants.EVENT_AD_BUFFERING_START(),
        fwConstants.EVENT_AD_BUFFERING_END(),
        fwConstants.EVENT_AD_RESUME(),
        fwConstants.EVENT_ACTIVITY_STATE_CHANGED(),
        fwConstants.EVENT_AD_STARTED());
    }

    /**
     * Routes each SDK event by type; slot start, impression and ad resume clear the error flag so
     * playhead ticks can continue.
     */
    private IEventListener iEventListener = new IEventListener() {
        @Override
        public void run(IEvent e) {
            String eType = e.getType();

            LogManager.log(TAG, "Event type: " + eType);
            if (eType.equals(fwConstants.EVENT_REQUEST_COMPLETE())) {
                requestCompleteListener(e);
            } else if (eType.equals(fwConstants.EVENT_SLOT_STARTED())) {
                isEventError = false;
                slotStartedListener(e);
            } else if (eType.equals(fwConstants.EVENT_SLOT_ENDED())) {
                slotEndedListener(e);
            } else if (eType.equals(fwConstants.EVENT_AD_IMPRESSION())) {
                isEventError = false;
                boolean result = adImpression(e);
                if (!result) {// try to start the ad anyway, but with lots of missing info
                    // The fallback info has no ad instance, so listeners get the start with
                    // default fields.
                    FreewheelData configData = new FreewheelData();
                    FreewheelAdsInfo adInfo = new FreewheelAdsInfo(configData, null);
                    doListenerOnAdStarted(adInfo);
                }
            } else if (eType.equals(fwConstants.EVENT_AD_IMPRESSION_END())) {
                adImpressionEnd();
            } else if (eType.equals(fwConstants.EVENT_ERROR())) {
                isEventError = true;
                errorNotificationOnly(e);
            } else if (eType.equals(fwConstants.EVENT_AD_BUFFERING_START())) {
                onAdBufferingStarted();
            } else if (eType.equals(fwConstants.EVENT_AD_BUFFERING_END())) {
                onAdBufferingEnded();
            } else if (eType.equals(fwConstants.EVENT_AD_RESUME())) {
                // Holds playhead ticks until message 1 or the next request clears this flag.
                isResumingFromBackground = true;
                isEventError = false;
            }
        }
    };

    /**
     * The flag pauses playhead ticks until buffering ends or an error event clears it.
     */
    private void onAdBufferingStarted() {
        isAdBuffering = true;

        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdBufferingStarted();
    }

    private void onAdBufferingEnded() {
        isAdBuffering = false;

        for (IAdsComponentListener<FreewheelAdsInfo> listener : mListeners) listener.onAdBufferingEnded();
    }

    /**
     * Called from doAdRequest before each submit; nothing is registered without a context.
     */
    private void addEvents() {
        if (supportedEventNames == null) {
            return;
        }

        if (fwContext == null) {
            return;
        }

        for (String eventName : supportedEventNames) {
            fwContext.addEventListener(eventName, iEventListener);
        }
    }
}
