/*
 * An Android overlay of playback controls that sits over a video player view, binds its widgets
 * from a caller-supplied layout, and keeps them in step with player, ad and cast events. A host
 * inflates a layout with setControlsLayout, binds each widget by id through the manage* methods,
 * then attaches the player with setVideoPlayerContainer, which registers the overlay as the
 * player's event listener and routes taps on the video into the show/hide logic. Player codes
 * arrive in onPlayerEvent, ad callbacks in iAdsComponentListener and cast callbacks in
 * ottDeviceEventsListener, and all of them read and write the shared ControlOverlayState. User
 * actions go back out as integer codes through fireEvent, while seeks and pauses go straight to
 * the player. The overlay's own visibility is changed only in setOverlayReady, which ignores every
 * request while a preroll is still awaited.
 */
package com.akamai.amp.uimobile.generic.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.cast.OTTDevice;
import com.akamai.amp.cast.OTTDeviceEventsListener;
import com.google.android.exoplayer2.text.Cue;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.plugins.VideoBasedPlugin;
import com.akamai.amp.ui.UIController;
import com.akamai.amp.ui.UIEventsListener;
import com.akamai.amp.ui.UserInterfacePlugin;
import com.akamai.amp.uimobile.R;
import com.akamai.amp.uimobile.generic.dialog.QualityPickerDialog;
import com.akamai.amp.uimobile.generic.listeners.IMediaPlayerControllerListener;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Widget fields stay null until their manage* method binds them, so most helpers null-check before
 * touching a widget; a few that do not, such as setControlsVisibility, doCastInitSequence and
 * confirmPlayPauseState, need the matching manage* call to have run first.
 */
public class PlayerControlsOverlay extends FrameLayout implements UserInterfacePlugin, IPlayerEventsListener {

    private static final String TAG = PlayerControlsOverlay.class.getSimpleName();

    /**
     * Current version of this AMP_UI_MOBILE_ANDROID module
     */
    public final static String VERSION = "9.10.4";

    protected Context mContext;
    /**
     * A CopyOnWriteArrayList, so fireEvent iterates a snapshot and a listener that adds or removes
     * listeners during onButtonClicked does not cause a ConcurrentModificationException.
     */
    protected List<IMediaPlayerControllerListener> mListeners;
    //messaging
    private IntentFilter volumeChangeIntentFilter;
    /**
     * Non-null exactly while the receiver is registered; registerVolumeReceiver and
     * unregisterVolumeReceiver use this to avoid registering twice or unregistering an
     * unregistered receiver.
     */
    private VolumeReceiver volumeLevelReceiver;
    //autohide
    protected AutoHideEffectHandler autohideEffectHandler;
    /**
     * Set by onDeviceSelected; while true, handlePlayPause updates the icon, state and listeners
     * but leaves the local player alone.
     */
    private boolean isDeviceSelected = false;
    /**
     * Together with prerollPlayed this gates setOverlayReady: while this is true and prerollPlayed
     * is false, every show or hide request is dropped.
     */
    private boolean waitForPreroll = false;
    /**
     * Becomes true once an ad starts, an ad error arrives or content resume is requested, which
     * releases the preroll gate in setOverlayReady; nothing shown sets it back to false.
     */
    private boolean prerollPlayed = false;
    /**
     * When false, the first occurrence of player code 18 only flips this back to true instead of
     * applying the ad-break overlay update.
     */
    private boolean showControlsAtStart = true;
    /**
     * The single state object shared by the widget handlers, the player event switch, the ad
     * listener and the volume receiver; icons are always redrawn from it by the confirm* methods
     * rather than from the widgets.
     */
    protected ControlOverlayState currentOverlayState;
    //general
    protected ImageButton playPauseButton;
    protected TextView currentPositionTextView;
    protected TextView videoDurationTextView;
    protected TextView timeRemainingTextView;
    protected SeekBar scrubBar;
    protected ImageButton volumeButton;
    protected ImageButton CCButton;
    protected ImageButton fullscreenButton;
    protected TextView liveNotificationTextView;
    private QualityPickerDialog qualityPickerDialog;
    protected VideoBasedPlugin mAdsPlugin;
    protected VideoPlayerView mVideoView;
    protected VideoPlayerContainer mVideoContainer;
    protected ThumbnailContainer thumbnailContainer;
    private AdsInfo latestAd;

    //icons
    private int playIconId = R.mipmap.amp_play;
    /**
     * Icon ids default to library resources and are replaced by the overloads that take icon
     * arguments; the caption, volume and skip-forward ids below have no default and stay 0 until
     * their manage* method sets them.
     */
    private int pauseIconId = R.mipmap.amp_pause;
    private int replayIconId = R.mipmap.amp_replay;
    private int CCOnIconId;
    private int CCOffIconId;
    private int volumeOnIconId;
    private int volumeOffIconId;
    private int fullscreenIconId = R.mipmap.amp_fullscreen_btn;
    private int inlineScreenIconId = R.mipmap.amp_non_fullscreen_btn;
    private int fwdIconOnId;
    private int fwdIconOffId;
    //Cast
    protected View castButton;
    /**
     * Kept so cue points passed in before the scrub bar exists can be applied once manageScrubbing
     * binds it.
     */
    private List<AdsInfo> cuePoints;
    private UIController uiController;

    protected ImageButton replayToButton;
    protected ImageButton skipToButton;
    protected ImageButton qualityLevelsButton;

    //longPress handling
    private final Handler longPressHandler = new Handler();
    private boolean enableLongPress = false;
    /**
     * The pending long-press task posted on longPressHandler, a Handler built with no arguments
     * and so tied to the looper of the thread that constructed the view; handleTouch cancels it on
     * up, cancel or a large move.
     */
    private Runnable mLongPressed;
    /**
     * Sum of x and y of the last down event, used as a cheap single-number position to detect
     * finger movement during a long press; reset to 0 when the press is cancelled.
     */
    private int coordinatesSum;

    /**
     * The overlay starts invisible through setOverlayReady(false), and since waitForPreroll is
     * still false at this point the request is always applied.
     */
    public PlayerControlsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        Utils.checkModuleVersion(TAG, VERSION);

        mListeners = new CopyOnWriteArrayList<>();
        uiController = new UIController();
        currentOverlayState = new ControlOverlayState();
        qualityPickerDialog = new QualityPickerDialog(context);

        mContext = context;
        setOverlayReady(false);
        setKeepScreenOn(true);

        bringToFront();

        autohideEffectHandler = new AutoHideEffectHandler(this);
    }

    //managing Events

    public void addUIEventListener(UIEventsListener eventsListener) {
        uiController.addEventsListener(eventsListener);
    }

    //Helper Methods
    public ControlOverlayState getCurrentOverlayState() {
        return currentOverlayState;
    }

    //laying out views
    public void setControlsLayout(int playerControlsOverlayId) {
        LayoutInflater.from(mContext).inflate(playerControlsOverlayId, this, true);
    }
    /**
     * Widgets are nulled before the views are removed so no helper keeps writing to detached
     * views; every manage* method must be called again afterwards to rebind the new layout, while
     * cuePoints and the overlay state survive.
     */
    public void overrideControlsLayout(int playerControlsOverlayId) {
        nullifyWidgets();
        removeAllViews();
        LayoutInflater.from(mContext).inflate(playerControlsOverlayId, this, true);
        bringToFront();
    }

    //getting widgets
    public void manageReplayToPosition(int replayToButtonId, int replayToDuration) {
        currentOverlayState.setReplaytToInSeconds(replayToDuration);
        replayToButton = (ImageButton) findViewById(replayToButtonId);
        replayToButton.setOnClickListener(getReplayToButtonClickEvent());
    }

    /**
     * Only the four-argument overload sets the enabled and disabled icons and applies the enabled
     * one; this one only wires the click handler and the step size.
     */
    public void manageSkipToPosition(int skipToButtonId, int skipToDuration) {
        currentOverlayState.setSkipToInSeconds(skipToDuration);
        skipToButton = (ImageButton) findViewById(skipToButtonId);
        skipToButton.setOnClickListener(getSkipToButtonClickEvent());
    }

    /**
     * The icon ids are stored before confirmSkipToButtonState runs so the enabled icon is drawn
     * straight away.
     */
    public void manageSkipToPosition(int skipToButtonId, int skipToDuration, int iconEnable, int iconDisable) {
        manageSkipToPosition(skipToButtonId, skipToDuration);
        fwdIconOnId = iconEnable;
        fwdIconOffId = iconDisable;
        confirmSkipToButtonState(true);
    }

    /**
     * setupPlayPause draws the icon from the stored paused state and then, if a player is attached
     * and paused, forces the play icon.
     */
    public void managePlayPause(int playPauseButtonId) {
        playPauseButton = (ImageButton) findViewById(playPauseButtonId);
        setupPlayPause();
    }

    public void managePlayPause(int buttonId, int playIcon, int pauseIcon) {
        playPauseButton = (ImageButton) findViewById(buttonId);
        this.playIconId = playIcon;
        this.pauseIconId = pauseIcon;
        setupPlayPause();
    }

    public void managePlayPause(int buttonId, int playIcon, int pauseIcon, int replayIcon) {
        playPauseButton = (ImageButton) findViewById(buttonId);
        this.playIconId = playIcon;
        this.pauseIconId = pauseIcon;
        this.replayIconId = replayIcon;

        setupPlayPause();
    }

    /**
     * Stored first so that, if the scrub bar is bound later, manageScrubbing can apply them;
     * applied now only when the bound bar is a CuePointSeekBar.
     */
    public void setCuePoints(List<AdsInfo> cuePoints) {
        this.cuePoints = cuePoints;
        setCurrentCuePoints();
    }

    /**
     * Order matters: the live label must be bound by setupLiveNotification before resetScrubBar,
     * because setupScruBarAfterPlaybackStarted changes the label's visibility without a null
     * check.
     */
    public void manageScrubbing(int scrubBarId, int liveNotificationId) {
        scrubBar = (SeekBar) findViewById(scrubBarId);
        scrubBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        if (cuePoints != null) {
            setCurrentCuePoints();
        }
        setupLiveNotification(liveNotificationId);
        resetScrubBar();
    }

    /**
     * Hidden until resetScrubBar shows it for non-live content.
     */
    public void manageCurrentPosition(int currentPositionTextViewId) {
        currentPositionTextView = (TextView) findViewById(currentPositionTextViewId);
        currentPositionTextView.setVisibility(GONE);
    }

    /**
     * If a player is already attached the total timeline length is shown at once; otherwise the
     * text is filled later by setupScruBarAfterPlaybackStarted.
     */
    public void manageVideoDuration(int videoDurationTextViewId) {
        videoDurationTextView = (TextView) findViewById(videoDurationTextViewId);

        if (mVideoView != null) {
            int timelineDuration = mVideoView.getTimelineDuration();
            setVideoDuration(PlayerControlUtils.getStringFromSeconds(timelineDuration));
        }
    }

    /**
     * Hidden until resetScrubBar shows it for live content.
     */
    public void manageTimeRemaining(int timeRemainingTextViewId) {
        timeRemainingTextView = (TextView) findViewById(timeRemainingTextViewId);
        timeRemainingTextView.setVisibility(GONE);
    }

    /**
     * Reads the device music-stream volume into the state; a level of 0 marks the volume as off,
     * so the mute icon is shown before any user action.
     */
    public void manageVolume(int muteButtonId, int volumeOnIconId, int volumeOffIconId) {
        this.volumeOffIconId = volumeOffIconId;
        this.volumeOnIconId = volumeOnIconId;

        volumeButton = (ImageButton) findViewById(muteButtonId);
        volumeButton.setOnClickListener(getVolumeButtonClickEvent());

        setNewVolumeLevel(getContext());
        if (currentOverlayState.getPreviousVolumeLevel() == 0) {
            currentOverlayState.setVolumeOn(false);
        }
        confirmVolumeButtonState();
    }

    public void manageQualityLevels(int qualityLevelsButtonId) {
        qualityLevelsButton = (ImageButton) findViewById(qualityLevelsButtonId);
        qualityLevelsButton.setOnClickListener(getQualityLevelsButtonClickEvent());
    }

    /**
     * Starts hidden; the icon reflects the stored caption state at bind time.
     */
    public void manageClosedCaptions(int CCButtonId, int CCOnId, int CCOffId) {
        CCButton = (ImageButton) findViewById(CCButtonId);
        CCOnIconId = CCOnId;
        CCOffIconId = CCOffId;

        CCButton.setOnClickListener(getCCButtonClickEvent());
        CCButton.setVisibility(GONE);
        confirmCCButtonState();
    }

    public void manageFullScreen(int fullScreenButtonId) {
        fullscreenButton = (ImageButton) findViewById(fullScreenButtonId);
        setupFullScreenButton();
    }

    public void manageFullScreen(int fullScreenButtonId, int inlineIconId, int fullscreenIconId) {
        this.fullscreenIconId = fullscreenIconId;
        this.inlineScreenIconId = inlineIconId;

        fullscreenButton = (ImageButton) findViewById(fullScreenButtonId);
        setupFullScreenButton();
    }

    //setting up events
    public void addEventsListener(IMediaPlayerControllerListener listener) {
        if (listener == null) {
            return;
        }

        mListeners.add(listener);
    }
    /**
     * A listener that is not registered is ignored by the list's remove.
     */
    public void removeEventListener(IMediaPlayerControllerListener listener) {
        mListeners.remove(listener);
    }
    /**
     * Clears both the button listeners and the UI event listeners held by uiController.
     */
    public void removeAllEventListener() {
        mListeners.clear();
        uiController.clearListeners();
    }

    //important set methods
    public void setVideoPlayerContainer(VideoPlayerContainer container) {
        mVideoContainer = container;

        if (mVideoContainer == null){
            return;
        }

        mVideoView = mVideoContainer.getVideoPlayer();
        if (mVideoView != null) {
            mVideoView.addEventsListener(this);
            mVideoView.addOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    handleTouch(event, v, getVisibility());
                    performClick();
                    return true;
                }
            });

        }
        else {
            LogManager.error("UI", "Video player View is not ready");
        }
    }
    /**
     * The same instance is returned on every call because the field is final.
     */
    public IAdsComponentListener getAdsComponentListener() {
        return iAdsComponentListener;
    }

    /**
     * The thumbnail holder must be a ThumbnailContainer in the layout; inflateThumbnailContainer
     * prepares it before any scrub gesture can show it.
     */
    public void manageThumbnails(int thumbnailsHolderId) {
        thumbnailContainer = (ThumbnailContainer)findViewById(thumbnailsHolderId);
        thumbnailContainer.inflateThumbnailContainer();
    }

    /**
     * Long press is only armed by handleTouch when the overlay is invisible; a normal tap is used
     * otherwise.
     */
    public void enableLongPress(boolean enableLongPress) {
        this.enableLongPress = enableLongPress;
    }

    /**
     * Returns the same instance as getCastEventsListener.
     */
    public OTTDeviceEventsListener getOttDeviceEventsListener() {
        return ottDeviceEventsListener;
    }

    public void setVideoAdsPlayerView(VideoBasedPlugin adsPlugin) {
        mAdsPlugin = adsPlugin;
    }

    /**
     * Shows the controls only when no ad is playing; during an ad this always hides them, subject
     * to the preroll gate in setOverlayReady.
     */
    public void updateOverlayDuringAds() {
        manageControlBarVisibility(!currentOverlayState.isAdPlaying());
    }

    /**
     * Listener lists are cleared before the player reference is dropped, so no button event can be
     * fired at listeners for a player that is gone.
     */
    public void removeVideoPlayerViewReference() {
        removeAllEventListener();

        if (mVideoView != null) {
            mVideoView.removeEventsListener(this);
        }
        mVideoContainer = null;
        mVideoView = null;
    }

    /**
     * Returns null until manageScrubbing has run.
     */
    public SeekBar getSeekBar() {
        return scrubBar;
    }

    //Exposing QualityPicker
    public void showQualityPicker(boolean value) {
        if (qualityPickerDialog != null) {
            if (value) {
                qualityPickerDialog.show();
            } else {
                qualityPickerDialog.hide();
            }
        }
    }

    /**
     * Reports false when no dialog exists.
     */
    public boolean isQualityPickerShowing() {
        if (qualityPickerDialog != null) {
            return qualityPickerDialog.isShowing();
        }
        return false;
    }

    /**
     * Delegates the checked index to the dialog; range handling is left to QualityPickerDialog.
     */
    public void setQualityLevel(int index) {

        if (qualityPickerDialog == null) {
            return;
        }

        qualityPickerDialog.setCheckedItem(index);
    }

    /**
     * Icon and accessibility text are derived from the stored volume flag only; call it after
     * changing the flag.
     */
    public void confirmVolumeButtonState() {

        if (volumeButton == null) {
            return;
        }

        if (currentOverlayState.isVolumeOn()) {
            PlayerControlUtils.changeButtonIcon(volumeButton, volumeOnIconId);
            volumeButton.setContentDescription(mContext.getString(R.string.mute));
        } else {
            PlayerControlUtils.changeButtonIcon(volumeButton, volumeOffIconId);
            volumeButton.setContentDescription(mContext.getString(R.string.unmute));
        }
    }

    //setting ui states
    public void setCCButtonState(boolean enabled) {
        if (currentOverlayState.hasCCButtonBeenPressed()) {
            return;
        }
        currentOverlayState.setCCOn(enabled);
        confirmCCButtonState();
    }

    /**
     * Toggles the player's mute state and flips the stored flag: on means mute, fire code 7 and
     * store off; off means unmute, fire code 6 and store on. With no player attached the flag is
     * left unchanged and only the icon is refreshed.
     */
    public void handleVolume() {
        if (mVideoView!= null) {
            boolean volumeState = false;

            if (currentOverlayState.isVolumeOn()) {
                fireEvent(7);
                volumeState = false;
                mVideoView.mute();
                if (volumeButton != null) {
                    volumeButton.setContentDescription(mContext.getString(R.string.volume_disabled));
                }
            } else {
                fireEvent(6);
                volumeState = true;
                mVideoView.unmute();
                if (volumeButton != null) {
                    volumeButton.setContentDescription(mContext.getString(R.string.volume_enabled));
                }
            }

            currentOverlayState.setVolumeOn(volumeState);
        }
        confirmVolumeButtonState();
    }

    /**
     * Only updates state and icon; the fullscreen switch itself is left to listeners of code 3
     * fired by the button.
     */
    public void fullScreenActionTriggered(boolean isFullScreenNewValue) {
        currentOverlayState.setFullScreen(isFullScreenNewValue);
        confirmFullScreenButtonState();
    }

    //Cast API
    public void onDeviceSelected() {
        isDeviceSelected = true;
        currentOverlayState.setPaused(false);
        confirmPlayPauseState();
    }

    /**
     * Only clears the flag; the play/pause icon is not refreshed here.
     */
    public void onDeviceUnselected() {
        isDeviceSelected = false;
    }

    /**
     * Expects manageScrubbing to have bound the scrub bar, since the bar is changed without a null
     * check; the fullscreen and cast buttons are optional.
     */
    public void setControlsVisibility(int visible) {
        scrubBar.setVisibility(visible);
        if (fullscreenButton != null) {
            fullscreenButton.setVisibility(visible);
        }
        if (castButton != null) {
            castButton.setVisibility(visible);
        }
    }

    /**
     * A null view is ignored and leaves any earlier cast button in place; a new button starts
     * hidden until doCastInitSequence shows it.
     */
    public void setChromecastButton(View castButton) {

        if (castButton == null) {
            return;
        }
        this.castButton = castButton;
        this.castButton.setVisibility(GONE);
    }

    public void onCastAppInit() {
        doCastInitSequence();
    }

    /**
     * Replaces the play/pause handler installed by setupPlayPause, so handlePlayPause no longer
     * runs on taps; managePlayPause must have bound the button first.
     */
    public void setPlayButtonClickListener(OnClickListener onClickListener) {
        playPauseButton.setOnClickListener(onClickListener);
    }

    //UserInterfacePlugin implementation
    @Override
    public View getView() {
        return this;
    }

    /**
     * Shares the same listener that getOttDeviceEventsListener returns.
     */
    @Override
    public OTTDeviceEventsListener getCastEventsListener() {
        return ottDeviceEventsListener;
    }

    /**
     * Applies the choice at once as a show or hide, which setOverlayReady may drop while a preroll
     * is awaited.
     */
    public void setShowControlsAtStart(boolean showControlsAtStart) {
        this.showControlsAtStart = showControlsAtStart;
        manageControlBarVisibility(showControlsAtStart);
    }

    public void waitForPreroll(boolean shouldWait) {
        // The show or hide request is issued while waitForPreroll is false, so setOverlayReady()
        // applies it; once true is stored, it ignores both until prerollPlayed becomes true.
        waitForPreroll = false;
        setShowControlsAtStart(!shouldWait);
        waitForPreroll = shouldWait;
    }

    /**
     * Updates the controls for the player event codes this overlay reacts to.
     */
    @Override
    public boolean onPlayerEvent(int event) {
        // Runs for every event before the switch, so code 21 unregisters and code 22 registers the
        // volume receiver in addition to any case below.
        handleVolumeChanges(event);

        // Codes are matched as raw integers; any code not listed changes nothing except through
        // handleVolumeChanges.
        switch (event) {
            case 0:
                // Progress ticks are applied only while playing, so a paused player never moves
                // the thumb; setScrubBarProgress also skips updates during a drag or just after a
                // seek.
                if (mVideoView != null) {
                    int progress = mVideoView.getCurrentTimelinePosition();
                    if (mVideoView.isPaused() == false) {
                        setScrubBarProgress(progress);
                        setupScruBarAfterPlaybackStarted(progress);
                    }
                }
                break;
            case 1:
                moveToLivePoint();
                resetScrubBar();
                validateCaptionsAvailable();
                break;
            // Swaps in the replay icon and hides the step buttons.
            case 2:
                setPlaybackEndedState();
                break;
            case 3:
                confirmVolumeButtonState();
                boolean autoHideHandled = false;
                // Without autoplay the overlay shows a paused state, lets the screen sleep and
                // turns auto-hide off; setPlaybackStartedState below then keeps the play icon
                // because paused is already true.
                if (mVideoView != null && !mVideoView.isAutoPlayOn()) {
                    setPlayButtonState(false);
                    currentOverlayState.setPaused(true);
                    setKeepScreenOn(false);
                    getCurrentOverlayState().enableAutoHide(mContext, false);

                }
                setPlaybackStartedState();
                // The live flag is stored before resetScrubBar so moveToLivePoint, reached through
                // setupScruBarAfterPlaybackStarted, sees the right value.
                currentOverlayState.setLive(mVideoView != null && mVideoView.isLive());
                resetScrubBar();
                resetCaptions();
                updateQualityLevels();
                break;
            case 14:
                enableScrubBar(false);
                enablePlayPauseButton(true);
                setPlayButtonState(true);
                break;
            case 15:
                // The reverse of code 3: when autoplay is off and the stream is still at position
                // 0, auto-hide is turned back on and its countdown started.
                if (mVideoView != null && !mVideoView.isAutoPlayOn() && (mVideoView.getCurrentStreamPosition() == 0)) {
                    getCurrentOverlayState().enableAutoHide(mContext, true);
                    autohideEffectHandler.startAutoHideCountDown();
                }
                setPlayButtonState(true);
                resetScrubBar();
                currentOverlayState.setPaused(false);
                setKeepScreenOn(true);
                break;
            case 16:
                setPlayButtonState(false);
                currentOverlayState.setPaused(true);
                setKeepScreenOn(false);
                break;
            case 18:
                // With showControlsAtStart false the first code 18 is absorbed and only re-enables
                // the flag; later ones apply the ad-break overlay update unless that behavior is
                // disabled.
                if (!showControlsAtStart) {
                    showControlsAtStart = true;
                } else {
                    if (!currentOverlayState.isAdBreakBehaviorDisabled()) {
                        updateOverlayDuringAds();
                    }
                }
                break;
            case 22:
                // Also clears the stored thumbnail url, unlike code 23 which only drops the cache.
                clearThumbnailsCache();
                currentOverlayState.setCurrentThumbnailUrl(null);
                break;
            case 23:
                clearThumbnailsCache();
                break;
            case 29:
                if (playPauseButton != null) {
                    playPauseButton.setVisibility(INVISIBLE);
                }
                break;
            case 30:
                if (playPauseButton != null) {
                    playPauseButton.setVisibility(VISIBLE);
                }
                break;
        }

        // Every event is reported as handled, whether or not a case matched.
        return true;
    }


    @Override
    public boolean onPlayerExtendedEvent(int event, int code, int value) {
        // Extended events are not handled and always report false.
        return false;
    }
    /**
     * Checks the module version once the view has been inflated
     */
    @Override
    protected void onFinishInflate() {
        // The same version check runs in the constructor; this covers the point after layout
        // inflation.
        super.onFinishInflate();
        Utils.checkModuleVersion(TAG, VERSION);
    }

    protected void validateCaptionsAvailable() {

    }

    /**
     * The caption flag is flipped first so onCaptionsButton flips it back: with captions on, the
     * flag becomes off, onCaptionsButton then fires code 4 and stores on again. The net effect
     * keeps the state and re-sends the matching event.
     */
    private void resetCaptions() {
        currentOverlayState.setCCOn(!currentOverlayState.isCCOn());
        onCaptionsButton();
    }

    /**
     * Shows the remaining-time text for live content and the position text otherwise, then seeds
     * the DVR position with the timeline length if it is still 0, before refreshing the bar's
     * range and thumb.
     */
    private void resetScrubBar() {
        if (mVideoView != null) {
            if (mVideoView.isLive()) {
                if (timeRemainingTextView != null) {
                    timeRemainingTextView.setVisibility(VISIBLE);
                }
            } else {
                if (currentPositionTextView != null) {
                    currentPositionTextView.setVisibility(VISIBLE);
                }
            }
            if (currentOverlayState.getCurrentDVRPosition() == 0) {
                currentOverlayState.setCurrentDVRPosition(mVideoView.getTimelineDuration());
            }
            setupScruBarAfterPlaybackStarted(mVideoView.getCurrentTimelinePosition());
            setScrubBarProgress(mVideoView.getCurrentTimelinePosition());
        }
    }

    /**
     * Only a down event on the video view itself starts anything; up, cancel and moves from any
     * view still run the cancellation switch below so a pending long press can be dropped.
     */
    protected void handleTouch(MotionEvent event, View v, int visibility) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
         //doing stuff for handle touch only if the action required is ACTION_DOWN and the touch has happened on VideoPlayerView
        boolean doAction = (action == MotionEvent.ACTION_DOWN && v == mVideoView);
        if (doAction) {
            // When long press is enabled and the overlay is hidden, the toggle waits for the
            // long-press timeout instead of firing on the down event.
            if (enableLongPress && visibility == View.INVISIBLE) {
                coordinatesSum = (int) (event.getX() + event.getY());
                manageLongTouchEvents(action);
            } else {
                manageTouchEvents(action);
            }
        }

         //doing stuff to reset the countdown values in case of a MOVE or CANCELLED, to make sure that longPress won't be considered
        final int GESTURE_THRESHOLD = 50;
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                coordinatesSum = 0;
                longPressHandler.removeCallbacks(mLongPressed);
                break;
            case MotionEvent.ACTION_MOVE:
                int newCoordinatesSum = (int) (event.getX() + event.getY());
                // Moving more than 50 in combined x plus y cancels the long press, e.g. down at
                // (100,200) gives 300 and a move to (140,230) gives 370, a change of 70.
                if (Math.abs(coordinatesSum - (newCoordinatesSum)) > GESTURE_THRESHOLD) {
                    coordinatesSum = 0;
                    longPressHandler.removeCallbacks(mLongPressed);
                }
                break;
        }
    }

    /**
     * Forces the overlay visible, hides the scrub bar and fullscreen button as INVISIBLE so the
     * layout keeps their space, and cancels auto-hide so the cast controls stay on screen; the
     * scrub bar and play/pause button must already be bound.
     */
    private void doCastInitSequence() {
        LogManager.log(TAG, "onCastAppConnected");
        manageControlBarVisibility(true);
        scrubBar.setVisibility(INVISIBLE);
        if (fullscreenButton != null) {
            fullscreenButton.setVisibility(INVISIBLE);
        }
        setPlayButtonState(false);
        playPauseButton.setVisibility(VISIBLE);
        if (castButton != null) {
            castButton.setVisibility(VISIBLE);
        }
        autohideEffectHandler.cancelAutoHide();
    }

    /**
     * A new runnable replaces the stored one on every call, so only the latest press can be
     * cancelled by handleTouch.
     */
    private void manageLongTouchEvents(final int action) {
        mLongPressed = new Runnable() {
            public void run() {
                manageTouchEvents(action);
            }
        };

        longPressHandler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Centers the thumbnail holder over the thumb in window coordinates and clamps it to a
     * 30-pixel margin. Example: bar at x 20, thumb center 180 and offset 10 give 210; a holder 160
     * wide starts at 130, inside the right limit of 1080 - 190 = 890 on a 1080-wide overlay. A
     * thumb at 50 would give -30, which is raised to 30.
     */
    private float calculateNewX(SeekBar seekBar) {

        int[] location = new int[2];
        seekBar.getLocationInWindow(location);

        float seekBarThumbXPosition = location[0] + seekBar.getThumb().getBounds().centerX() + seekBar.getThumbOffset();
        float thumbnailOffsetFromCenterX = thumbnailContainer.getWidth() / 2.0f;
        final int PADDING = 30;
        float rightBoundary = getWidth() - (thumbnailContainer.getWidth() + PADDING);

        float thumbnailHolderX = seekBarThumbXPosition - thumbnailOffsetFromCenterX;

        float x;

        if (thumbnailHolderX < PADDING) {
            x = PADDING;
        }
        else {
            x = Math.min(thumbnailHolderX, rightBoundary);
        }

        return x;
    }

    /**
     * Prepends the player's base path when it has one, e.g. "thumbs/" and "img5.jpg" give
     * "thumbs/img5.jpg"; without a base path the relative path is returned as is.
     */
    private String resolveThumbnailRelativePath(String relativePath) {
        String absolutePath = relativePath;

        String thumbnailBasePath = mVideoView.getThumbnailsBasePath();

        if (thumbnailBasePath != null) {
            absolutePath = String.format("%s%s", thumbnailBasePath, relativePath);
        }

        return absolutePath;
    }

    private void showThumbnails() {
        if (thumbnailContainer == null) {
            return;
        }
        thumbnailContainer.setVisibility(VISIBLE);
    }

    private void hideThumbnails() {
        if (thumbnailContainer == null) {
            return;
        }
        thumbnailContainer.setVisibility(INVISIBLE);
    }

    private void clearThumbnailsCache() {
        if (thumbnailContainer == null) {
            return;
        }

        thumbnailContainer.clearMemory();
    }

    /**
     * Works only while the holder is visible, which showThumbnails on touch start and
     * hideThumbnails on touch stop bound, so progress changes from playback do not load images.
     * The first cue at the bar's stream position supplies the relative image path.
     */
    private void updateThumbnail(SeekBar seekBar, int progress) {

        if (thumbnailContainer != null && thumbnailContainer.getVisibility() == VISIBLE && mVideoView.areThumbnailsEnabled()) {
            thumbnailContainer.updateTargetTime(PlayerControlUtils.getStringFromSeconds(progress));

            try {
                List<Cue> thumbnails = mVideoView.getThumbnailByPosition(mVideoView.getTimelineStreamPosition(seekBar.getProgress()));
                String thumbnailUrl = resolveThumbnailRelativePath(thumbnails.get(0).text.toString());

                if (!thumbnailUrl.equals(currentOverlayState.getCurrentThumbnailUrl())) {
                    currentOverlayState.setCurrentThumbnailUrl(thumbnailUrl);
                }
                thumbnailContainer.updateThumbnailImage(thumbnailUrl);

            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Log.e(TAG, "Valid thumbnail not yet found");
                thumbnailContainer.clearThumbnailImage();
            }

            thumbnailContainer.setX(calculateNewX(seekBar));
        }

    }

    /**
     * Returns the current music stream volume level
     */
    private int getCurrentVolumeLevel (Context context){
        // Reads the music stream, the same stream the volume receiver reacts to.
        AudioManager audio = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE);
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Handle volume receiver registration
     */
    private void handleVolumeChanges(int event) {
        // Only codes 21 and 22 touch the receiver; all other codes pass through.
        switch (event) {
            case 21:
                unregisterVolumeReceiver(getContext());
                break;
            case 22:
                registerVolumeReceiver(getContext());
                break;
        }
    }

    /**
     * Registration is skipped when a receiver already exists, so repeated code 22 events never
     * register twice.
     */
    protected void registerVolumeReceiver(Context context) {
        if (volumeLevelReceiver == null) {
            volumeChangeIntentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            volumeLevelReceiver = new VolumeReceiver();
            context.registerReceiver(volumeLevelReceiver, volumeChangeIntentFilter);
        }
    }

    /**
     * The field is cleared after unregistering so a later code 22 can register a fresh receiver.
     */
    protected void unregisterVolumeReceiver(Context context) {
        if (volumeLevelReceiver != null) {
            context.unregisterReceiver(volumeLevelReceiver);
            volumeLevelReceiver = null;
        }
    }

    private void accessibilityAdStarted(AdsInfo ad) {
        accessibilityAnnounce(ad, R.string.ad_start_message);
    }

    private void accessibilityAdEnded(AdsInfo ad) {
        accessibilityAnnounce(ad, R.string.ad_end_message);
    }

    /**
     * The message resource is formatted with the ad's position in its break and the break total,
     * e.g. 2 and 3; a null ad, such as an end event with no recorded start, announces nothing.
     */
    private void accessibilityAnnounce(AdsInfo ad, int resourceID) {
        if (ad == null) {
            return;
        }

        String text = mContext.getString(resourceID, ad.positionInAdBreak, ad.adBreakTotal);
        AccessibilityHelper.announce(text, mContext, getClass());
    }

    /**
     * While a preroll is expected and has not played, both show and hide requests are dropped and
     * the stored ready flag is left as it was.
     */
    protected void setOverlayReady(boolean isReady) {

        if (waitForPreroll && !prerollPlayed) {
            return;
        }
        currentOverlayState.setOverlayReady(isReady);

        if (isReady) {
            // Brought to the front on every show so it stays above views added to the parent since
            // the last show.
            bringToFront();
            setVisibility(VISIBLE);
        } else {
            setVisibility(INVISIBLE);
        }
    }

    private void setCurrentCuePoints() {
        if (cuePoints == null) {
            return;
        }

        // Cue points are drawn only by a CuePointSeekBar; a plain SeekBar keeps them stored but
        // unused.
        if (scrubBar instanceof CuePointSeekBar) {
            CuePointSeekBar cuePointSeekBar = (CuePointSeekBar) scrubBar;
            cuePointSeekBar.setCuePoints(cuePoints);
        }
    }

    private void nullifyWidgets() {
        playPauseButton = null;
        scrubBar = null;
        currentPositionTextView = null;
        videoDurationTextView = null;
        timeRemainingTextView = null;
        liveNotificationTextView = null;
        fullscreenButton = null;
        replayToButton = null;
        skipToButton = null;
        qualityLevelsButton = null;
        CCButton = null;
        volumeButton = null;
    }

    /**
     * Audio-only streams hand the player to the dialog but supply no quality list; a player must
     * be attached.
     */
    private void updateQualityLevels() {
        qualityPickerDialog.setVideoPlayerView(mVideoView);
        if (!mVideoView.isAudioOnly()) {
            qualityPickerDialog.setQualityLevels(mVideoView.getQualityLevels());
        }
    }

    /**
     * Unlike setPlayButtonState this also sets the accessibility text, and it expects the
     * play/pause button to be bound.
     */
    private void confirmPlayPauseState() {
        if (currentOverlayState.isPaused() == true) {
            PlayerControlUtils.changeButtonIcon(playPauseButton, playIconId);
            playPauseButton.setContentDescription(mContext.getString(R.string.play));
        } else {
            PlayerControlUtils.changeButtonIcon(playPauseButton, pauseIconId);
            playPauseButton.setContentDescription(mContext.getString(R.string.pause));
        }
    }

    private void confirmFullScreenButtonState() {
        if (fullscreenButton == null) {
            return;
        }

        if (currentOverlayState.isFullScreen()) {
            PlayerControlUtils.changeButtonIcon(fullscreenButton, inlineScreenIconId);
            fullscreenButton.setContentDescription(mContext.getString(R.string.exit_fullscreen));
        } else {
            PlayerControlUtils.changeButtonIcon(fullscreenButton, fullscreenIconId);
            fullscreenButton.setContentDescription(mContext.getString(R.string.enable_fullscreen));
        }
    }

    private void confirmCCButtonState() {
        if (currentOverlayState.isCCOn()) {
            PlayerControlUtils.changeButtonIcon(CCButton, CCOnIconId);
        } else {
            PlayerControlUtils.changeButtonIcon(CCButton, CCOffIconId);
        }
    }

    /**
     * Uses the icon ids set by the four-argument manageSkipToPosition; with the two-argument form
     * both ids are still 0.
     */
    private void confirmSkipToButtonState(boolean enable) {
        if (enable) {
            PlayerControlUtils.changeButtonIcon(skipToButton, fwdIconOnId);
        } else {
            PlayerControlUtils.changeButtonIcon(skipToButton, fwdIconOffId);
        }
    }

    private void setupLiveNotification(int liveLabelId) {
        liveNotificationTextView = (TextView) findViewById(liveLabelId);
        liveNotificationTextView.setOnClickListener(getLiveDVRNotificationClickEvent());
    }

    /**
     * The paused-player check runs after confirmPlayPauseState so the player's actual state wins
     * over the stored flag.
     */
    private void setupPlayPause() {
        confirmPlayPauseState();
        if (mVideoView != null && mVideoView.isPaused()) {
            setPlayButtonState(false);
        }

        playPauseButton.setOnClickListener(getPlayPauseButtonClickEvent());
    }

    private void setupFullScreenButton() {
        if (fullscreenButton == null) {
            return;
        }

        fullscreenButton.setOnClickListener(getFullScreenButtonClickEvent());
        confirmFullScreenButtonState();
    }

    /**
     * Marks the end in the state so handlePlayPause can tell a replay from a resume through the
     * player's finished flag, and hides the step buttons which have nothing to seek in.
     */
    protected void setPlaybackEndedState() {
        currentOverlayState.setHasPlaybackEnded(true);
        PlayerControlUtils.changeButtonIcon(playPauseButton, replayIconId);
        if (replayToButton != null) {
            replayToButton.setVisibility(INVISIBLE);
        }
        if (skipToButton != null) {
            skipToButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Restarts auto-hide and re-enables play/pause; the step buttons are shown again only when no
     * ad is playing, so an ad break keeps them hidden.
     */
    protected void setPlaybackStartedState() {
        currentOverlayState.setHasPlaybackEnded(false);
        autohideEffectHandler.startAutoHideCountDown();
        enablePlayPauseButton(true);
        if (!currentOverlayState.isPaused()) {
            setPlayButtonState(true);
            }
        if (mVideoView != null) {
            setupScruBarAfterPlaybackStarted(mVideoView.getCurrentTimelinePosition());
        }
        if (!currentOverlayState.isAdPlaying()) {
            if (replayToButton != null) {
                replayToButton.setVisibility(VISIBLE);
            }
            if (skipToButton != null) {
                skipToButton.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise; it does not touch the stored
     * paused flag.
     */
    private void setPlayButtonState(Boolean playing) {
        if (playPauseButton == null) {
            return;
        }
        if (playing) {
            PlayerControlUtils.changeButtonIcon(playPauseButton, pauseIconId);
        } else {
            PlayerControlUtils.changeButtonIcon(playPauseButton, playIconId);
        }
    }

    /**
     * The callback makes the newly created player autoplay, so the stream restarts without a
     * second tap; code 8 and then code 0 are sent to listeners.
     */
    private void replay() {
        setScrubBarProgress(0);
        mVideoContainer.addVideoPlayerContainerCallback(forceAutoplayCallback);
        mVideoContainer.prepareResource(mVideoView.getStreamUrl());
        fireEvent(8);
        fireEvent(0);
    }

    /**
     * Held in a final field so the same callback instance is registered on every replay.
     */
    private final VideoPlayerContainer.VideoPlayerContainerCallback forceAutoplayCallback = new VideoPlayerContainer.VideoPlayerContainerCallback() {

        @Override
        public void onVideoPlayerCreated() {
            mVideoContainer.getVideoPlayer().shouldAutoPlay(true);
        }

        @Override
        public void onResourceReady(MediaResource resource) {

        }

        @Override
        public void onResourceError(ErrorType error, Exception e) {

        }
    };

    /**
     * Sends the code to each registered listener in order of registration; with no listeners
     * nothing happens.
     */
    protected void fireEvent(int btn) {
        for(IMediaPlayerControllerListener listener : mListeners) {
            listener.onButtonClicked(btn);
        }
    }

    /**
     * For a positive timeline length the bar spans it and is enabled; live content then either
     * jumps to the live edge when the position equals the length or greys the live label and
     * enables skip forward. A zero or negative length shows a full, disabled bar of 100/100 and
     * the live label. manageScrubbing must have bound the live label.
     */
    private void setupScruBarAfterPlaybackStarted(int currentPosition) {
        if (scrubBar != null && mVideoView != null) {
            int timelineDuration = mVideoView.getTimelineDuration();
            setVideoDuration(PlayerControlUtils.getStringFromSeconds(timelineDuration));
            if (timelineDuration > 0) {
                scrubBar.setMax(timelineDuration);

                enableScrubBar(true);
                if (mVideoView.isLive()) {
                    liveNotificationTextView.setVisibility(VISIBLE);
                    scrubBar.setProgress(mVideoView.getPositionInDVR());
                    setCurrentPosition(PlayerControlUtils.getStringFromSeconds(currentPosition));
                    setTimeRemaining();
                    if (currentPosition == timelineDuration) {
                        moveToLivePoint();
                    } else {
                        updateLiveNotificationStatus(currentPosition);
                        scrubBar.setProgress(currentPosition);
                        setScrubBarProgress(currentPosition);
                    }
                } else {
                    liveNotificationTextView.setVisibility(GONE);
                }
            } else {
                liveNotificationTextView.setVisibility(VISIBLE);
                scrubBar.setMax(100);
                scrubBar.setProgress(100);
                enableScrubBar(false);
            }
        }
    }

    /**
     * Live content hides the position text but still updates it, so its value is current if it is
     * shown again.
     */
    private void setCurrentPosition(String position) {
        if  (currentPositionTextView == null) {
            return;
        }

        if (mVideoView != null && mVideoView.isLive()){
            currentPositionTextView.setVisibility(GONE);
        }
        currentPositionTextView.setText(position);
    }

    /**
     * Remaining time is the timeline length minus the bar's progress, e.g. 600 - 450 = 150, shown
     * with a leading minus when the state asks for negative time; at the end, 0 is shown without a
     * sign.
     */
    private void setTimeRemaining() {
        if (timeRemainingTextView == null) {
            return;
        }
        if (mVideoView == null) {
            return;
        }

        if (!mVideoView.isLive()){
            timeRemainingTextView.setVisibility(GONE);
        }
        int position = mVideoView.getTimelineDuration() - scrubBar.getProgress();
        String positionText = "";

        if (currentOverlayState.isShowingNegativeTimeRemaining() && position != 0) {
            positionText = String.format("-%s", PlayerControlUtils.getStringFromSeconds(position));
        } else {
            positionText = PlayerControlUtils.getStringFromSeconds(position);
        }

        timeRemainingTextView.setText(positionText);
    }

    private void setVideoDuration(String position) {
        if (videoDurationTextView == null) {
            return;
        }

        videoDurationTextView.setVisibility(VISIBLE);
        videoDurationTextView.setText(position);
    }

    private void enableScrubBar(boolean enabled) {
        if (scrubBar != null) {
            scrubBar.setEnabled(enabled);
        }
    }

    private void enablePlayPauseButton(boolean enabled) {
        if (playPauseButton != null) {
            playPauseButton.setEnabled(enabled);
        }
    }

    /**
     * Only acts for live content: greys out nothing, disables skip forward, seeks to the edge and
     * sets the DVR position and bar to the full timeline length, so remaining time becomes 0. A
     * player must be attached.
     */
    private void moveToLivePoint() {
        if (currentOverlayState.isLive()) {
            if (liveNotificationTextView != null) {
                liveNotificationTextView.setTextColor(Color.WHITE);
                enableSkipForwardButton(false);
            }

            mVideoView.seekToLive();
            currentOverlayState.setCurrentDVRPosition(mVideoView.getTimelineDuration());
            if (scrubBar != null) {
                scrubBar.setProgress(currentOverlayState.getCurrentDVRPosition());
            }
            setCurrentPosition(PlayerControlUtils.getStringFromSeconds(currentOverlayState.getCurrentDVRPosition()));
            setTimeRemaining();
        }
    }

    /**
     * Enabling and icon choice go together so the button never looks active while disabled.
     */
    protected void enableSkipForwardButton(boolean enable) {
        if (skipToButton != null) {
            skipToButton.setEnabled(enable);
            confirmSkipToButtonState(enable);
        }
    }

    /**
     * A down event flips visibility: a hidden overlay is shown and a visible one hidden.
     */
    protected void manageTouchEvents(int eventAction) {
        if (eventAction == MotionEvent.ACTION_DOWN) {
            manageControlBarVisibility(getVisibility() != VISIBLE);
        }
    }

    /**
     * A show request becomes a hide while an ad plays; each show restarts the auto-hide countdown.
     */
    protected void manageControlBarVisibility(boolean visible) {
        boolean setOverlay = visible && !currentOverlayState.isAdPlaying();
        if (setOverlay) {
            setOverlayReady(true);
            autohideEffectHandler.startAutoHideCountDown();
        } else {
            setOverlayReady(false);
        }
    }

    /**
     * At the live edge the label is white and skip forward disabled; any earlier position greys
     * the label and enables skip forward.
     */
    private void updateLiveNotificationStatus(int position) {
        boolean enableSkipButton = false;
        if (position == mVideoView.getTimelineDuration()) {
            liveNotificationTextView.setTextColor(Color.WHITE);
        } else {
            liveNotificationTextView.setTextColor(Color.GRAY);
            enableSkipButton = true;
        }
        enableSkipForwardButton(enableSkipButton);
    }

    /**
     * Records the request time first so setScrubBarProgress ignores player ticks for the next
     * second. For live streams with a timeline length of 0 the position is read as a percentage of
     * the DVR length, e.g. 50 of 3600 gives 1800. A finished player with a stream url is prepared
     * again instead of seeking, and code 2 is fired either way.
     */
    private void seekToPosition(int position) {

        if (mVideoView == null) {
            return;
        }

        currentOverlayState.setLastTimeUpdateRequested();

        if (mVideoView.isLive()) {
            if (mVideoView.getTimelineDuration() == 0) {
                position = (position * (int) mVideoView.getDVRLength()) / 100;
            } else {
                updateLiveNotificationStatus(position);
            }
            currentOverlayState.setCurrentDVRPosition(position);
        }

        if (mVideoView.isFinished() && mVideoView.getStreamUrl() != null && mVideoView.getStreamUrl().length() > 0) {
            mVideoContainer.prepareResource(mVideoView.getStreamUrl());
        } else {
            mVideoView.seek(mVideoView.getTimelineStreamPosition(position));
        }

        setCurrentPosition(PlayerControlUtils.getStringFromSeconds(position));
        setTimeRemaining();
        fireEvent(2);
    }

    /**
     * Updates are skipped with no bar, during an ad, while the user holds the bar, within 1000 ms
     * of a seek request, or when the value exceeds the bar's maximum, so player positions do not
     * fight the user's drag or a fresh seek.
     */
    private void setScrubBarProgress(int progress) {
        if (scrubBar == null || currentOverlayState.isAdPlaying()) {
            return;
        }

        if (scrubBar.isPressed()) {
            return;
        }

        boolean timeHasPassed = ((System.currentTimeMillis() - currentOverlayState.getLastTimeUpdateRequested()) > 1000);

        if (timeHasPassed) {
            boolean doProgress = (progress <= scrubBar.getMax());
            if (doProgress) {
                scrubBar.setProgress(progress);
                setCurrentPosition(PlayerControlUtils.getStringFromSeconds(progress));
                setTimeRemaining();
            }
        }
    }

    /**
     * A finished player with a non-empty url is replayed; otherwise the paused flag is toggled,
     * resume firing code 0 and pause firing code 1. The icon at the end is always drawn from the
     * stored flag, so a replay leaves it as it was.
     */
    private void handlePlayPause() {

        if (mVideoView == null) {
            return;
        }

        if (mVideoView.isFinished()) {
            String streamUrl = mVideoView.getStreamUrl();
            if (streamUrl != null && !streamUrl.isEmpty()) {
                replay();
            }
        } else {
            boolean playPauseState = true;
            if (currentOverlayState.isPaused()) {
                if (isDeviceSelected == false) {
					mVideoView.resumeAndRequestAudioFocus();
                }
                playPauseState = false;
                fireEvent(0);
                playPauseButton.setContentDescription(mContext.getString(R.string.pause)); // set new state playPauseButton
            } else {
                if (isDeviceSelected == false) {
                    mVideoView.pause();
                }
                playPauseState = true;
                fireEvent(1);
                playPauseButton.setContentDescription(mContext.getString(R.string.play)); // set new state playPauseButton
            }
            currentOverlayState.setPaused(playPauseState);
        }
        setPlayButtonState(!currentOverlayState.isPaused());
    }

    /**
     * Acts only when the ad plugin exists and is active; the icon shows pause when the plugin was
     * paused and has just been resumed.
     */
    private void handleAdsPlayPause() {
        if(mAdsPlugin != null && mAdsPlugin.isPluginActive()) {
            boolean pluginPlaying = mAdsPlugin.isPluginPlaying();
            if(pluginPlaying) {
                mAdsPlugin.pausePluginContent();
            }
            else {
                mAdsPlugin.resumePluginContent();
            }
            setPlayButtonState(!pluginPlaying);
        }
    }

    /**
     * The state is written only when the level differs from the stored one.
     */
    private void setNewVolumeLevel(Context context) {
        int newVolumeLevel = getCurrentVolumeLevel(context);
        if (currentOverlayState.getPreviousVolumeLevel() != newVolumeLevel) {
           currentOverlayState.setPreviousVolumeLevel(newVolumeLevel);
        }
    }

    /**---------------------------------------Events Listeners---------------------------------*/

    /*-----------------------SeekBarListener-----------------------*/
    private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Fires for programmatic progress changes too; updateThumbnail itself ignores them unless
        // the thumbnail holder is visible.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateThumbnail(seekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Auto-hide is cancelled so the controls stay up for the whole drag.
            autohideEffectHandler.cancelAutoHide();
            showThumbnails();
            updateThumbnail(seekBar, seekBar.getProgress());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek happens only on release, not during the drag, and auto-hide restarts from
            // that moment.
            autohideEffectHandler.startAutoHideCountDown();
            hideThumbnails();
            seekToPosition(seekBar.getProgress());
            uiController.onScrubbingEnded();
        }
    };
    //eventsListener
    private OnClickListener getReplayToButtonClickEvent() {
        return new OnClickListener() {
            // Steps back from the bar's current progress, clamped at 0, e.g. 8 - 10 gives 0; the
            // scrub bar must be bound.
            @Override
            public void onClick(View v) {
                autohideEffectHandler.startAutoHideCountDown();
                if (mVideoView != null) {

                    int targetPosition = scrubBar.getProgress() - currentOverlayState.getReplaytToInSeconds();
                    int resultPosition = (targetPosition < 0) ? 0 : targetPosition;
                    scrubBar.setProgress(resultPosition);
                    setScrubBarProgress(resultPosition);

                    seekToPosition(resultPosition);
                }
            }
        };
    }

    private OnClickListener getSkipToButtonClickEvent() {
        return new OnClickListener() {
            // Steps forward from the bar's progress, clamped to the player's stream duration, e.g.
            // 95 + 10 with a duration of 100 gives 100.
            @Override
            public void onClick(View v) {
                autohideEffectHandler.startAutoHideCountDown();
                if (mVideoView != null) {

                    int targetPosition = scrubBar.getProgress() + currentOverlayState.getSkipToInSeconds();
                    int resultPosition = (targetPosition > mVideoView.getStreamDuration()) ? mVideoView.getStreamDuration() : targetPosition;
                    scrubBar.setProgress(resultPosition);
                    setScrubBarProgress(resultPosition);

                    seekToPosition(resultPosition);
                }
            }
        };
    }

    /**
     * Toggles the dialog each tap based on whether it is currently showing.
     */
    private OnClickListener getQualityLevelsButtonClickEvent() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qualityPickerDialog.isShowing()) {
                    qualityPickerDialog.hide();
                } else {
                    qualityPickerDialog.show();
                }
            }
        };
    }

    /**
     * Restarts auto-hide so the controls stay up after the tap.
     */
    private OnClickListener getVolumeButtonClickEvent() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                autohideEffectHandler.startAutoHideCountDown();
                handleVolume();
            }
        };
    }

    /**
     * Marks the button as pressed, after which setCCButtonState no longer overrides the user's
     * choice.
     */
    private OnClickListener getCCButtonClickEvent() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                autohideEffectHandler.startAutoHideCountDown();
                currentOverlayState.setHasCCButtonBeenPressed(true);
                onCaptionsButton();
            }
        };
    }

    /**
     * Toggles the caption flag: turning off fires code 5 and turning on fires code 4, then the
     * icon is redrawn.
     */
    private void onCaptionsButton() {
        boolean CCState = true;
        if (currentOverlayState.isCCOn()) {
            CCState = false;
            fireEvent(5);
        } else {
            CCState = true;
            fireEvent(4);
        }

        currentOverlayState.setCCOn(CCState);
        confirmCCButtonState();
    }

    private OnClickListener getPlayPauseButtonClickEvent() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                autohideEffectHandler.startAutoHideCountDown();
                handlePlayPause();
            }
        };
    }

    /**
     * Jumps to the live edge only when the timeline has a positive length; a player must be
     * attached.
     */
    private OnClickListener getLiveDVRNotificationClickEvent() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                autohideEffectHandler.startAutoHideCountDown();

                int timelineDuration = mVideoView.getTimelineDuration();
                if (timelineDuration > 0) {
                    moveToLivePoint();
                }
            }
        };
    }

    /**
     * Code 3 is fired before the state flips, and the state is read again to flip it.
     */
    private OnClickListener getFullScreenButtonClickEvent() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                autohideEffectHandler.startAutoHideCountDown();
                fireEvent(3);
                fullScreenActionTriggered(!currentOverlayState.isFullScreen());
            }
        };
    }


    /*-----------------------AdsComponentListener-----------------------*/
    private final IAdsComponentListener iAdsComponentListener = new IAdsComponentListener() {


        // A null count is ignored; when prerolls exist, waitForPreroll(true) hides the overlay and
        // blocks further show or hide requests until prerollPlayed is set.
        @Override
        public void onAdsLoaded(AdsCount adsCount) {
            if (adsCount == null) {
                return;
            }

            if(adsCount.hasPrerolls()) {
                waitForPreroll(true);
            }
        }

        @Override
        public void onAdsInitialized() {

        }

        // The preroll gate opens on any ad start; the ad is recorded for the end announcement only
        // when ad-break behavior is enabled and info is present.
        @Override
        public void onAdsStarted(AdsInfo adsInfo) {
            prerollPlayed = true;
            if (!currentOverlayState.isAdBreakBehaviorDisabled() && adsInfo != null) {
                currentOverlayState.setAdPlaying(true);
                latestAd = adsInfo;
                accessibilityAdStarted(adsInfo);
            }
        }

        @Override
        public void onAdsPaused() {

        }

        // Treated like a tap on the video, but manageControlBarVisibility still refuses to show
        // the controls while an ad is flagged as playing.
        @Override
        public void onAdsTapped() {
            manageTouchEvents(MotionEvent.ACTION_DOWN);
        }

        @Override
        public void onAdBufferingStarted() {

        }

        @Override
        public void onAdBufferingEnded() {

        }

        @Override
        public void onAdsResumed() {

        }

        // Announces using the ad recorded at start and then forgets it, so a second end event
        // announces nothing.
        @Override
        public void onAdsEnded() {
            if (!currentOverlayState.isAdBreakBehaviorDisabled()) {
                accessibilityAdEnded(latestAd);
                latestAd = null;
            }
        }

        @Override
        public void onAdSkipped() {

        }

        @Override
        public void onAdRequest() {

        }

        // Opens the preroll gate and clears the ad flag so the controls can be shown again.
        @Override
        public void onAdsError(String errorMessage) {
            prerollPlayed = true;
            currentOverlayState.setAdPlaying(false);
        }

        // Opens the preroll gate without changing the ad flag.
        @Override
        public void onResumeContentRequested() {
            prerollPlayed = true;
        }

        // The ad flag is set before updateOverlayDuringAds so the overlay is hidden; the
        // play/pause button is hidden as well and must be bound.
        @Override
        public void onPauseContentRequested() {
            if (!currentOverlayState.isAdBreakBehaviorDisabled()) {
                currentOverlayState.setAdPlaying(true);
                updateOverlayDuringAds();
                playPauseButton.setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onAdsTrackProgress(int progress) {

        }

        @Override
        public void onAdsPlayheadUpdate(int mediaTime) {

        }

        @Override
        public void onAdBreakStarted() {

        }

        // Clears the ad flag and shows the play/pause button again; the overlay itself stays
        // hidden until the next show request.
        @Override
        public void onAdBreakEnded() {
            if (!currentOverlayState.isAdBreakBehaviorDisabled()) {
            currentOverlayState.setAdPlaying(false);
                playPauseButton.setVisibility(VISIBLE);
        }
        }

        // Acts only on the first such event of a break, while the ad flag is still false, so
        // repeated events do not re-hide the overlay.
        @Override
        public void onAdEvent() {
            if (!currentOverlayState.isAdBreakBehaviorDisabled() && !currentOverlayState.isAdPlaying()) {
            currentOverlayState.setAdPlaying(true);
            updateOverlayDuringAds();
            }
        }

        @Override
        public void onAllPostrollsEnded() {

        }

        @Override
        public void onListenerRegistered() {

        }
    };

    /*-----------------------CastAppEventsListener-----------------------*/
    private final OTTDeviceEventsListener ottDeviceEventsListener = new OTTDeviceEventsListener() {

        // Runs the same sequence as the public onCastAppInit method.
        @Override
        public void onCastAppInit() {
            doCastInitSequence();
        }

        @Override
        public void onCastAppConnected(OTTDevice device) {
            LogManager.log(TAG, "onCastAppConnected");
        }

        @Override
        public void onCastAppDisconnected() {
            LogManager.log(TAG, "onCastAppDisconnected");
        }
    };

    /*-----------------------VolumeReceiver-----------------------*/
    private class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The stored flag is set to the opposite of the wanted result because handleVolume
            // flips it: a level of 0 stores on, so handleVolume mutes and stores off; any other
            // level stores off, so handleVolume unmutes and stores on.
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                setNewVolumeLevel(context);
                boolean volumeState = false;
                if (currentOverlayState.getPreviousVolumeLevel() == 0) {
                    volumeState = true;
                }
                currentOverlayState.setVolumeOn(volumeState);
                handleVolume();

            }
        }
    }

}
