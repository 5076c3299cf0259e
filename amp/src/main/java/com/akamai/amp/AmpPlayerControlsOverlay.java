/*
 * Builds the playback controls overlay on top of PlayerControlsOverlay. It inflates the full
 * controls layout for the inline or fullscreen state, wires up its buttons and shows or hides the
 * panels as ads, touches and playback start or end come in. startControlOverlay or
 * startPlayerOverlayControlsWithState is the entry point. Each call records the mode and state,
 * then reloads the layout, and every later visibility method relies on the panel and button fields
 * that reload fills. backgroundColorRes doubles as the shown or hidden flag that lets a touch
 * toggle the bar.
 */
package com.akamai.amp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;

import com.akamai.amp.captioning.AmpCaptionComponent;
import com.akamai.amp.uimobile.generic.listeners.IMediaPlayerControllerListener;
import com.akamai.amp.uimobile.generic.media.AccessibilityHelper;
import com.akamai.amp.uimobile.generic.media.PlayerControlUtils;
import com.akamai.amp.uimobile.generic.media.PlayerControlsOverlay;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AmpPlayerControlsOverlay extends PlayerControlsOverlay {

    private int currentControlsState;
    private int currentControlsMode;
    /**
     * Set before the overlay starts. An inline start then begins muted with the controls hidden.
     * The first touch down clears it.
     */
    private boolean initAsMiniPlayer = false;
    private boolean displayShareButton;
    private View centerPanelOverlay;
    private View topPanelOverlay;
    private View bottomPanelOverlay;
    private View miniplayerPanelOverlay;
    private AmpCaptionComponent captionComponent;
    /**
     * Passed to the volume receiver register and unregister calls in place of the context the
     * superclass supplies.
     */
    private Context bindingContextForReceivers;
    /**
     * 0 while the panels are hidden, otherwise the control bar color. manageTouchEvents reads it
     * to decide whether a touch shows or hides the bar.
     */
    private int backgroundColorRes;
    private ImageButton closeButton;
    private ImageButton shareButton;

    public AmpPlayerControlsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addEventsListener(new IMediaPlayerControllerListener() {
            @Override
            public void onButtonClicked(int buttonId) {

                // fullscreen button
                if (3 == buttonId) {
                    setTransitionToFullScreen();
                }

            }
        });
    }

    public boolean isInitAsMiniPlayer() {
        return initAsMiniPlayer;
    }

    public void setInitAsMiniPlayer(boolean initAsMiniPlayer) {
        this.initAsMiniPlayer = initAsMiniPlayer;
    }

    public void setBindingContextForReceivers(Context broadcastBindingContext) {
        this.bindingContextForReceivers = broadcastBindingContext;
    }

    /**
     * Flips the state from the overlay's own fullscreen flag. For example, if it is fullscreen,
     * this reloads as INLINE_PLAYER.
     */
    public void setTransitionToFullScreen() {
        if (getCurrentOverlayState().isFullScreen()) {
            startPlayerOverlayControlsWithState(AmpPlayerControlsOverlay.State.INLINE_PLAYER);
        } else {
            startPlayerOverlayControlsWithState(AmpPlayerControlsOverlay.State.FULLSCREEN_PLAYER);
        }
    }

    public void setCaptionComponent(AmpCaptionComponent captionComponent) {
        this.captionComponent = captionComponent;
    }

    public int getCurrentControlsMode() {
        return currentControlsMode;
    }

    public void setCurrentControlsMode(int currentControlsMode) {
        this.currentControlsMode = currentControlsMode;
    }

    public int getCurrentControlsState() {
        return currentControlsState;
    }

    public void startPlayerOverlayControlsWithState(int newOverlayState) {

        // The state must be stored before loading, because loadViewBasedOnState, initCloseButton
        // and initFullControls all read it.
        currentControlsState = newOverlayState;
        loadViewBasedOnState();
    }

    /**
     * The mode is set before the state is started, because the reload reads the mode when it
     * decides how the close button looks.
     */
    public void startControlOverlay(int overlayState, int currentControlsMode) {
        setCurrentControlsMode(currentControlsMode);
        startPlayerOverlayControlsWithState(overlayState);
    }

    public void displayShareButton(boolean displayButton) {
        displayShareButton = displayButton;
        // The share button is null until a layout has loaded. The flag is still stored, and
        // initShareButton applies it when the button is created.
        if (shareButton == null) {
            return;
        }
        manageShareButtonVisibility();
    }

    private void manageShareButtonVisibility() {
        if (displayShareButton) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Both states inflate the same layout. Only the inline state also applies the miniplayer
     * start. A value other than the two states skips inflating and still runs the ended-or-ads
     * check below.
     */
    private void loadViewBasedOnState() {
        if (currentControlsState == State.INLINE_PLAYER) {
            initFullControls(R.layout.full_controls);
            initCloseButton();
            initShareButton();
            if (initAsMiniPlayer) {
                // A miniplayer start turns the volume off and keeps the controls hidden at first.
                this.getCurrentOverlayState().setVolumeOn(false);
                this.setShowControlsAtStart(false);
            } else {
                this.setShowControlsAtStart(true);
            }
        } else if (currentControlsState == State.FULLSCREEN_PLAYER) {
            initFullControls(R.layout.full_controls);
            initCloseButton();
            initShareButton();
        }
        // Applies the ended look if playback has already finished. Otherwise it syncs the panels
        // with any ad in progress.
        if (currentOverlayState.hasPlaybackEnded()) {
            setPlaybackEndedState();
        } else {
            updateOverlayDuringAds();
        }
    }

    private void initFullControls(int layoutId) {
        // The layout must be swapped in before the findViewById lookups, or they would return
        // views from the previous layout.
        this.overrideControlsLayout(layoutId);
        centerPanelOverlay = findViewById(R.id.center_panel);
        topPanelOverlay = findViewById(R.id.top_panel);
        bottomPanelOverlay = findViewById(R.id.bottom_panel);
        miniplayerPanelOverlay = findViewById(R.id.miniplayer_panel);
        getCurrentOverlayState().enableAutoHide(mContext, true);

        this.manageVolume(R.id.mute_button, IconsProvider.getVolumeOnIcon(), IconsProvider.getVolumeOffIcon());
        this.manageFullScreen(R.id.androidsdk_fullscreenCtrl, IconsProvider.getFullscreenCollapseIcon(), IconsProvider.getFullscreenExpandIcon());
        this.manageClosedCaptions(R.id.cc_button, IconsProvider.getCcOnIcon(), IconsProvider.getCcOffIcon());
        this.manageThumbnails(R.id.preview_container);

        int playIcon = IconsProvider.getPlayIcon();
        int pauseIcon = IconsProvider.getPauseIcon();
        int replayIcon = IconsProvider.getReplayIcon();

        int fwdIconOn = IconsProvider.getSkipFwdIcon();
        int fwdIconOff = IconsProvider.getSkipFwdInactiveIcon();
        int bwdIcon = IconsProvider.getSkipBwdIcon();

        // Fullscreen swaps every play, pause, replay and skip icon for its large variant. The
        // inline state keeps the defaults set above.
        if (State.FULLSCREEN_PLAYER == currentControlsState) {
            playIcon = IconsProvider.getPlayIconBig();
            pauseIcon = IconsProvider.getPauseIconBig();
            replayIcon = IconsProvider.getReplayIconBig();

            fwdIconOn = IconsProvider.getSkipFwdIconBig();
            fwdIconOff = IconsProvider.getSkipFwdInactiveIconBig();
            bwdIcon = IconsProvider.getSkipBwdIconBig();
        }

        // The backward and forward skip controls both use the value 10. The backward icon is
        // applied separately here, while the forward call takes its active and inactive icons
        // directly.
        this.manageReplayToPosition(R.id.scrub_back, 10);
        PlayerControlUtils.changeButtonIcon(replayToButton, bwdIcon);
        this.manageSkipToPosition(R.id.scrub_forward, 10, fwdIconOn, fwdIconOff);

        this.managePlayPause(R.id.androidsdk_playPauseCtrl, playIcon, pauseIcon, replayIcon);
        this.manageVideoDuration(R.id.video_duration);
        // Set before manageTimeRemaining so the remaining time is shown as a negative count.
        currentOverlayState.setShowNegativeTimeRemaining(true);
        this.manageTimeRemaining(R.id.time_remaining);
        this.manageCurrentPosition(R.id.current_position);
        this.manageScrubbing(R.id.androidsdk_seekbarCtrl, R.id.androidsdk_seekToLiveAction);
    }

    private void initShareButton() {
        shareButton = findViewById(R.id.share_button);
        // A click on share fires event 10 to the registered listeners.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // share event
                fireEvent(10);
            }
        });
        PlayerControlUtils.changeButtonIcon(shareButton, IconsProvider.getShareIcon());
        // Re-applies the stored flag so a reloaded layout keeps the share button's last requested
        // visibility.
        manageShareButtonVisibility();
    }

    private void initCloseButton() {
        closeButton = findViewById(R.id.close_player);
        int closeIcon = IconsProvider.getCloseIcon();

        // INLINE mode shows close except in fullscreen. CONTENT_LIST always shows it, with a back
        // icon. EMBEDDED, and INLINE in fullscreen, hide it.
        if (Mode.INLINE == currentControlsMode && State.FULLSCREEN_PLAYER != currentControlsState) {
            showCloseButton(true);
        } else if (Mode.CONTENT_LIST == currentControlsMode) {
            closeIcon = IconsProvider.getNavigateBackIcon();
            showCloseButton(true);
        } else {
            showCloseButton(false);
        }

        PlayerControlUtils.changeButtonIcon(closeButton, closeIcon);
        // A click on close fires event 9 to the registered listeners.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close event
                fireEvent(9);
            }
        });
    }

    private void showCloseButton(boolean show) {
        if (show) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onPlayerEvent(int iInEventType) {
        // media ready
        if (iInEventType == 3) {
            setOverlayReady(true);
        }
        return super.onPlayerEvent(iInEventType);
    }

    @Override
    public boolean onPlayerExtendedEvent(int iInEventType, int arg1, int arg2) {
        return super.onPlayerExtendedEvent(iInEventType, arg1, arg2);
    }


    /**
     * While an ad plays, the bar is shown and captions are hidden. Otherwise the bar is hidden,
     * and captions are shown only when CC is on; they are not hidden here when CC is off.
     */
    public void updateOverlayDuringAds() {
        if (currentOverlayState.isAdPlaying()) {
            manageControlBarVisibility(true);
            captionComponent.setVisibility(View.INVISIBLE);
        } else {
            manageControlBarVisibility(false);
            if (getCurrentOverlayState().isCCOn()) {
                captionComponent.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void manageControlBarVisibility(boolean visible) {
        // With TalkBack enabled, a hide request falls into the show branch, so the controls stay
        // on screen.
        if (!visible && !AccessibilityHelper.isTalkBackEnabled(mContext)) {
            backgroundColorRes = 0;
            topPanelOverlay.setVisibility(View.INVISIBLE);
            centerPanelOverlay.setVisibility(View.INVISIBLE);
            bottomPanelOverlay.setVisibility(View.INVISIBLE);
            miniplayerPanelOverlay.setVisibility(View.INVISIBLE);
        } else {
            backgroundColorRes = ContextCompat.getColor(getContext(), R.color.androidsdk_control_bar_background_color);
            topPanelOverlay.setVisibility(View.VISIBLE);
            // During an ad only the top and miniplayer panels stay visible. The share, CC and
            // volume buttons and the center and bottom panels are hidden.
            if (currentOverlayState.isAdPlaying()) {
                bottomPanelOverlay.setVisibility(View.INVISIBLE);
                shareButton.setVisibility(View.INVISIBLE);
                CCButton.setVisibility(View.INVISIBLE);
                centerPanelOverlay.setVisibility(View.INVISIBLE);
                volumeButton.setVisibility(View.INVISIBLE);
            } else {
                volumeButton.setVisibility(View.VISIBLE);
                bottomPanelOverlay.setVisibility(View.VISIBLE);
                // Share is shown only when requested, and it is not hidden here otherwise. CC
                // visibility depends on whether captions exist.
                if(displayShareButton){
                    shareButton.setVisibility(View.VISIBLE);
                }
                setCCButtonVisibility();
                centerPanelOverlay.setVisibility(View.VISIBLE);
            }
            miniplayerPanelOverlay.setVisibility(View.VISIBLE);
            // Each show restarts the auto-hide countdown.
            autohideEffectHandler.startAutoHideCountDown();
        }
        // The overlay view itself stays visible in both branches. Only its panels and background
        // change.
        setVisibility(View.VISIBLE);
        setBackgroundColor(backgroundColorRes);
    }

    @Override
    protected void handleTouch(MotionEvent event, View v, int visibility) {
        // Passes the center panel's visibility in place of the value given, so touch handling
        // follows whether the controls are shown.
        super.handleTouch(event, v, centerPanelOverlay.getVisibility());
    }

    private void setCCButtonVisibility() {
        // The initial VISIBLE is always overwritten by the check below.
        int visibility = View.VISIBLE;
        // only set visibility to visible if captions exist
        if (captionComponent.hasCaptions()) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        CCButton.setVisibility(visibility);
    }

    protected void validateCaptionsAvailable() {
        // Runs only while the bottom panel is visible, so the CC button is not shown during an ad
        // or while the bar is hidden.
        if (bottomPanelOverlay.getVisibility() == View.VISIBLE) {
            setCCButtonVisibility();
        }
    }

    protected void manageTouchEvents(int eventAction) {
        if (eventAction == MotionEvent.ACTION_DOWN) {
            // A touch down toggles the bar: a background of 0 means the panels are hidden, so it
            // shows them, and any other value hides them.
            if (backgroundColorRes == 0) {
                manageControlBarVisibility(true);
            } else {
                manageControlBarVisibility(false);
            }
            // Any touch down ends the miniplayer start, so a later inline reload shows the
            // controls at start.
            initAsMiniPlayer = false;
        }
    }

    @Override
    protected void setPlaybackEndedState() {
        super.setPlaybackEndedState();
        // After playback ends, auto-hide is turned off and the controls are shown, so they stay on
        // screen.
        getCurrentOverlayState().enableAutoHide(mContext, false);
        manageControlBarVisibility(true);
    }

    @Override
    protected void setPlaybackStartedState() {
        super.setPlaybackStartedState();
        // When playback starts, auto-hide is turned back on and the controls are hidden.
        getCurrentOverlayState().enableAutoHide(mContext, true);
        manageControlBarVisibility(false);
    }

    @Override
    protected void registerVolumeReceiver(Context context) {
        // Uses the context stored by setBindingContextForReceivers instead of the argument, so it
        // must be set before the superclass registers the receiver.
        super.registerVolumeReceiver(bindingContextForReceivers);
    }

    @Override
    protected void unregisterVolumeReceiver(Context context) {
        super.unregisterVolumeReceiver(bindingContextForReceivers);
    }

    /**
     * Values for currentControlsMode. They decide how the close button appears.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Mode.INLINE, Mode.EMBEDDED, Mode.CONTENT_LIST})
    public @interface Mode {
        int INLINE = 1;
        int EMBEDDED = 2;
        int CONTENT_LIST = 3;
    }

    /**
     * Values for currentControlsState. They pick the icon sizes and whether the miniplayer start
     * applies.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({State.INLINE_PLAYER, State.FULLSCREEN_PLAYER})
    public @interface State {
        int INLINE_PLAYER = 1;
        int FULLSCREEN_PLAYER = 2;
    }
}
