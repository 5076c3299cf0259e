/*
 * Connects a TV media control bar, a video player view, an ads component and a media session. The
 * player and ads listeners are handed out by getters for the caller to register;
 * setVideoPlayerView registers the player one itself. Their callbacks set shared flags for ad
 * playing, preroll seen, content versus ad mode, and live, DVR or VOD. Those flags decide what the
 * control bar shows and whether remote input is honoured. Remote keys and control-bar actions pass
 * through one gate, reactOnKeyEvent, then become play, pause or seek calls plus a media-session
 * state and metadata update. The constructor starts the session and endMediaSession releases it.
 */
package com.akamai.amp.ui.tv;

import android.app.Activity;
import android.app.FragmentManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.akamai.amp.R;

import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.PlayerEvents;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.ui.UIController;
import com.akamai.amp.ui.UIEventsListener;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;

@Deprecated
public class MediaControlBarManager {

    /**
     * Passed with TAG to Utils.checkModuleVersion in the constructor.
     */
    public static final String VERSION = "9.10.4";

    private static final String TAG = "MediaControlBarManager";

    /**
     * Used for colour lookups, media session init and the framework FragmentManager in
     * hideControls and showControls, so it must be non-null when those run.
     */
    private Activity activity;
    private OnRemoteControlActionsListener remoteActionListener;

    /**
     * pauseVideo, resumeVideo and setUiPlayState check it for null; the seek helpers and the
     * player-event cases that read it do not.
     */
    private VideoPlayerView mVideoView;

    /**
     * Supplied by the constructor; only setVideoContentType, hideControls and showControls test it
     * for null, every other use dereferences it directly.
     */
    private MediaPlayerController mediaplayerControlBarFragment;

    /**
     * Static, so one setting is shared by every instance; stored in milliseconds although the
     * setters take seconds.
     */
    private static int FF_JUMP_MILLIS = 15000;
    private static int REW_JUMP_MILLIS = 15000;

    /**
     * Set on player event 3: a live stream with a positive timeline duration, meaning a seekable
     * live window.
     */
    private boolean isDVRLive = false;

    /**
     * Set on player event 3 as the opposite of isLive(); it is false until then, so the countdown
     * checks on !isVOD treat a not-yet-set-up stream as live.
     */
    private boolean isVOD = false;

    // Targeted Ads container to stop countdown progress on ad's ending
    private AdsUIContainer adsUI;

    /**
     * Ad start or the first ad progress tick sets it false, and ad end sets it true, via
     * setVideoContentType; while false, fast forward and rewind actions are ignored.
     */
    private boolean isVideoContent = true;

    /**
     * When true, ad start, ad end and ad progress leave the progress bar and the content mode
     * untouched.
     */
    private boolean disableAdBreakBehavior = false;

    /**
     * Once set by hideControlsWhenLive it is never cleared here; it blocks every non-caption
     * action and key in reactOnKeyEvent.
     */
    private boolean hideControlsWhenLive = false;

    /**
     * True between onAdsStarted and onAdsEnded or onAdsError; consulted only when
     * disableRemoteControlOnAds is set.
     */
    private boolean isAdPlaying = false;

    /**
     * Becomes true on the first ad start, ad error or ad break end and is never reset here, so the
     * preroll gate in reactOnKeyEvent opens once per manager.
     */
    private boolean prerollPlayed = false;

    private boolean disableRemoteControlOnAds = false;

    /**
     * Written by setShowControlsAtStart and read only there.
     */
    private boolean showControlsAtStart = true;

    /**
     * Set true when the ads listener is registered, then replaced by the loaded count's preroll
     * flag, and cleared by setVideoPlayerView; together with prerollPlayed it blocks remote input
     * until a preroll is reached.
     */
    private boolean hasPrerollAds = false;

    /**
     * Created fresh in the constructor; receives UI listeners and the scrubbing-ended notice from
     * onKeyUp.
     */
    private UIController uiController;

    /**
     * Reset to empty by initMediaSession, so setTitle must come after that call to reach the
     * control bar and the media metadata.
     */
    private String controlBarTitle;

    private String controlbarSubtitle;

    /**
     * The colour defaults come from resources in the constructor; the setters override them, and
     * the values reach the control bar only when player event 3 calls setupControlsPresenter.
     */
    private int progressBarColor;

    private int controlBarBackgroundColor;

    /**
     * Set on player event 3 and cleared by initMediaSession and endMediaSession; until it is true,
     * play/pause, fast forward and rewind keys are consumed without acting, and some countdown
     * resets are skipped.
     */
    private boolean playbackStarted = false;

    @Deprecated
    public void setTitle(String title) {
        this.controlBarTitle = title;
    }

    @Deprecated
    public void setSubtitle(String subtitle) {
        this.controlbarSubtitle = subtitle;
    }


    @Deprecated
    public void setPlayerControllerBackgroundColor(int backgroundColor) {
        this.controlBarBackgroundColor = backgroundColor;
    }

    @Deprecated
    public void allowHideTimeStamps(boolean allowHideTimeStamps) {
        LogManager.log(TAG, "allowHideTimeStamps " + allowHideTimeStamps);
        mediaplayerControlBarFragment.setAllowHideTimeStamps(allowHideTimeStamps);
    }

    @Deprecated
    public void setPlayerControllerProgressBarColor(int progressBarColor){
        LogManager.log(TAG, "setPlayerControllerProgressBarColor " + progressBarColor);
        this.progressBarColor = progressBarColor;
    }

    @Deprecated
    public void setVideoPlayerView(VideoPlayerView mVideoView) {
        LogManager.log(TAG, "setVideoPlayerView " + mVideoView);
        // Registers this manager's player listener on the view; passing null only clears the
        // field. hasPrerollAds is cleared so a new video starts ungated until the ads component
        // reports prerolls.
        this.mVideoView = mVideoView;
        if (this.mVideoView != null) {
            this.mVideoView.addEventsListener(getPlayerEventsListener());
        }
        this.hasPrerollAds = false;
    }

    @Deprecated
    public void disableAdBreakBehavior(boolean disable) {
        LogManager.log(TAG, "disableAdBreakBehavior " + disable);
        this.disableAdBreakBehavior = disable;
    }

    @Deprecated
    public void setAdsUIContainer(AdsUIContainer adsUI) {
        this.adsUI = adsUI;
    }

    // Listens to ads events and adapts the controls UI to the different states of the ad.

    private final IAdsComponentListener iAdsComponentListener = new IAdsComponentListener() {
        @Override
        public void onAdsStarted(AdsInfo ad) {
            // Any ad start counts as the preroll having played, which opens the preroll gate in
            // reactOnKeyEvent.
            prerollPlayed = true;
            isAdPlaying = true;
            handleUIwhenAdStarted(ad);
        }

        @Override
        public void onAdsEnded() {
            // The UI is switched back to content before the flag clears; the end and error paths
            // both leave isAdPlaying false.
            handleUIwhenAdEnded();
            isAdPlaying = false;
        }

        @Override
        public void onAdsError(String error) {
            handleUIwhenAdEnded();
            isAdPlaying = false;
            // An ad error also opens the preroll gate, so a failed preroll cannot keep remote
            // input blocked.
            prerollPlayed = true;
        }

        @Override
        public void onAdsLoaded(AdsCount counter) {
            // Replaces the true set in onListenerRegistered with whether the loaded schedule
            // actually contains prerolls.
            hasPrerollAds = counter.hasPrerolls();
        }

        @Override
        public void onAdsInitialized() {

        }

        @Override
        public void onListenerRegistered() {
            // Assumes prerolls until onAdsLoaded says otherwise, so remote input stays blocked
            // while ads load.
            hasPrerollAds = true;
        }

        @Override
        public void onAllPostrollsEnded() {

        }

        @Override
        public void onAdsPlayheadUpdate(final int milliseconds) {
        }

        @Override
        public void onAdsTrackProgress(final int milliseconds) {
            // Runs on every ad progress tick; after the first tick switches to ad mode,
            // isVideoContent is false and later ticks do nothing.
            validateAdPlaybackAtStart();
        }

        @Override
        public void onAdRequest() {

        }

        @Override
        public void onAdBufferingStarted() {

        }

        @Override
        public void onAdBufferingEnded() {

        }

        @Override
        public void onPauseContentRequested() {

        }

        @Override
        public void onResumeContentRequested() {

        }

        @Override
        public void onAdEvent() {

        }

        @Override
        public void onAdsTapped() {

        }

        @Override
        public void onAdBreakStarted() {

        }

        @Override
        public void onAdBreakEnded() {
            prerollPlayed = true;
        }

        @Override
        public void onAdSkipped() {

        }

        @Override
        public void onAdsPaused() {
            // Ad pause and resume drive the countdown only for live streams, where isVOD is false.
            if (adsUI != null && !isVOD) {
                adsUI.stopCountdown();
            }
        }

        @Override
        public void onAdsResumed() {
            if (adsUI != null && !isVOD) {
                adsUI.resetCountDown();
            }
        }
    };

    // Player events listener allows the correct adapting of the controls UI as to being content or ads.

    private final IPlayerEventsListener iPlayerEventsListener = new IPlayerEventsListener() {

        @Override
        public boolean onPlayerEvent(int eventId) {
            int dur;
            LogManager.log(TAG, "onPlayerEvent " + PlayerEvents.toString(eventId));
            switch (eventId) {
                // For VOD and for live without a DVR window, the bar follows the current timeline
                // position multiplied by 1000. DVR live skips this, so the bar stays where
                // setScrollBarBehavior put it. VOD also refreshes the ads timer.
                case 0:
                    if (!isDVRLive) {
                        mediaplayerControlBarFragment
                                .updateProgressAutomation(mVideoView.getCurrentTimelinePosition() * 1000);
                    }

                    if (adsUI != null && isVOD) {
                        adsUI.updateTimer();
                    }
                    break;
                // Stops and releases the media session and resets playbackStarted, so keys stop
                // acting until event 3 arrives again.
                case 2:
                    endMediaSession();
                    break;
                case 3:
                    // Example: a live stream with timeline duration 3600 gives isDVRLive true,
                    // isVOD false and dur 3600. A live stream reporting 0 gives both false and dur
                    // 0. A non-live stream gives isVOD true and dur equal to its duration.
                    isDVRLive = (mVideoView.isLive() && mVideoView.getTimelineDuration() > 0);
                    isVOD = !mVideoView.isLive();

                    if (hideControlsWhenLive) {
                        mediaplayerControlBarFragment.hideControlsWhenLive();
                    }

                    mediaplayerControlBarFragment.setLive(!isVOD);

                    dur = (isVOD || isDVRLive) ? mVideoView.getTimelineDuration() : 0;

                    // jumping to the live point
                    if (isDVRLive) {
                        // DVR playback starts at the live edge rather than at the start of the
                        // window.
                        mVideoView.seekToLive();
                    }

                    // Must precede setupControlsPresenter so that live streams get the Live
                    // subtitle.
                    setDefaultTitle();

                    // Applies the stored title, subtitle and colours; this class does not push
                    // setter calls made after this point to the control bar.
                    mediaplayerControlBarFragment.setupControlsPresenter(dur, controlBarTitle, controlbarSubtitle,
                            controlBarBackgroundColor, progressBarColor);

                    // setting scrollbar behavior
                    setScrollBarBehavior();

                    // setting the playback started to make sure how to stop the countdown on adStart
                    playbackStarted = true;

                    // restarts the targeted ads countdown on stream content
                    if (!isVideoContent) {
                        if (adsUI != null && !isVOD) {
                            adsUI.resetCountDown();
                        }
                    }

                    break;
                // Both ids take the ad-ended path, restoring content mode and the progress bar.
                case 4:
                case 21:
                    handleUIwhenAdEnded();
                    break;
                // Ids 5 and 6 stop and restart the countdown only during an ad on a live stream
                // after playback has started. Ids 15 and 16 do the same without the
                // playbackStarted check, with 15 resetting and 16 stopping.
                case 5:
                    if (adsUI != null && !isVideoContent() && !isVOD && playbackStarted) {
                        adsUI.stopCountdown();
                    }
                    break;
                case 6:
                    if (adsUI != null && !isVideoContent() && !isVOD && playbackStarted) {
                        adsUI.resetCountDown();
                    }
                    break;
                case 15:
                    if (adsUI != null && !isVideoContent() && !isVOD) {
                        adsUI.resetCountDown();
                    }
                    break;
                case 16:
                    if (adsUI != null && !isVideoContent() && !isVOD) {
                        adsUI.stopCountdown();
                    }
                    break;
                case 18:
                    // Syncs the play/pause control with the player's own paused state.
                    setUiPlayState();
                    break;
                default:
                    break;
            }
            // Every event, including unhandled ids, is reported as handled.
            return true;
        }

        @Override
        public boolean onPlayerExtendedEvent(int type, int extra1, int extra2) {
            return true;
        }

    };


    @Deprecated
    public enum RemoteControlAction {
        /// Play
        PLAY,
        /// Pause
        PAUSE,
        /// Fast Forward
        FAST_FORWARD,
        /// Rewind
        REWIND,
        /// CC Enabled
        CAPTION_ON,
        /// CC Disabled
        CAPTION_OFF,
        /// Skip to Previous Stream
        SKIP_PREVIOUS,
        /// Skip to Next Stream
        SKIP_NEXT,
        /// Repeat stream
        REPEAT,
        /// Toggle Picture In Picture
        PICTURE_IN_PICTURE;

        /**
         * Used as the bypass flag in reactOnKeyEvent: caption toggles still pass when
         * hideControlsWhenLive blocks everything else.
         */
        public boolean isCaptionEvent() {
            return this == CAPTION_ON || this == CAPTION_OFF;
        }
    }

    @Deprecated
    public enum LeanbackPlaybackState {
        /**
         * IDLE before a session starts and after it ends; initMediaSession moves IDLE to PLAYING,
         * and onKeyDown reads the value to choose the toggle direction.
         */
        PLAYING, PAUSED, IDLE
    }

    @Deprecated
    public interface OnRemoteControlActionsListener {
        /**
         * Called with each action that passes the gate in the control-bar listener, after the
         * manager has acted on it.
         */
        boolean onRemoteActionReceived(RemoteControlAction remoteAction);
    }

    @Deprecated
    public interface StopCountDownProgress {
        void stopCountdown();
    }

    @Deprecated
    public void setVideoContentType(boolean isContent) {
        LogManager.log(TAG, "setVideoContentType " + isContent);
        // Also enables or disables the control bar actions. Because ad start, ad progress and ad
        // end call this internally, a manual value is overwritten at the next ad transition.
        this.isVideoContent = isContent;
        if (mediaplayerControlBarFragment != null) {
            mediaplayerControlBarFragment.setControlsActionEnabled(isVideoContent);
        }
    }

    @Deprecated
    public boolean isVideoContent() {
        return isVideoContent;
    }

    // Listener to play/pause clicked on the controls
    private final MediaPlayerController.OnPlayPauseClickedListener onPlayPauseClickedListener = new MediaPlayerController.OnPlayPauseClickedListener() {
        @Override
        public void onActionReceived(int position, RemoteControlAction action) {

            // A blocked action returns before any playback change, listener call or session
            // update.
            if (!reactOnKeyEvent("onActionReceived " + action.name(), action.isCaptionEvent())) {
                return;
            }

            // handle playback state independently of the content type
            if (action == RemoteControlAction.PLAY) {
                handlePlayPauseBehavior(position, true);
            } else if (action == RemoteControlAction.PAUSE) {
                handlePlayPauseBehavior(position, false);
            }

            // ff and rew are disabled on ads
            if (isVideoContent) {
                if (action == RemoteControlAction.FAST_FORWARD) {
                    handleFastForwardBehavior(position);
                } else if (action == RemoteControlAction.REWIND) {
                    handleRewindBehavior(position);
                }
            }

            // The external listener sees every allowed action. That includes fast forward and
            // rewind ignored during ads, and caption, skip, repeat and picture-in-picture actions
            // that this class does not handle itself.
            if (remoteActionListener != null) {
                remoteActionListener.onRemoteActionReceived(action);
            }

            // updateUI
            MediaSessionManager.getSession().updatePlaybackState(position);
            updateMetadata();

        }
    };

    @Deprecated
    public MediaPlayerController.OnPlayPauseClickedListener getOnPlayPauseClickedListener() {
        return onPlayPauseClickedListener;
    }

    @Deprecated
    public IPlayerEventsListener getPlayerEventsListener() {
        return iPlayerEventsListener;
    }


    @Deprecated
    public IAdsComponentListener getAdsComponentListener() {
        return iAdsComponentListener;
    }

    @Deprecated
    public void CCActionEnabled(boolean enable, boolean isCaptionSelected) {
        LogManager.log(TAG, "CCActionEnabled enabled: " + enable + " captionsON: " + isCaptionSelected);
        mediaplayerControlBarFragment.setCCEnabled(enable, isCaptionSelected);
    }

    @Deprecated
    public void selectOtherVideoEnabled(boolean enable) {
        LogManager.log(TAG, "selectOtherVideoEnabled " + enable);
        mediaplayerControlBarFragment.setPreviousNextEnabled(enable);
    }

    @Deprecated
    public void pictureInPictureEnabled(boolean enable) {
        LogManager.log(TAG, "pictureInPictureEnabled " + enable);
        mediaplayerControlBarFragment.setPictureInPictureEnabled(enable);
    }

    @Deprecated
    public void repeatEnabled(boolean enable) {
        LogManager.log(TAG, "repeatEnabled " + enable);
        mediaplayerControlBarFragment.setRepeatEnabled(enable);
    }

    @Deprecated
    public void setShowControlsAtStart(boolean show) {
        LogManager.log(TAG, "setShowControlsAtStart " + show);
        // Takes effect immediately: true calls tickle() and false hides the overlay.
        showControlsAtStart = show;
        if (showControlsAtStart) {
            mediaplayerControlBarFragment.tickle();
        } else {
            mediaplayerControlBarFragment.hideControlsOverlay(false);
        }
    }

    @Deprecated
    public void hideControlsWhenLive() {
        LogManager.log(TAG, "hideControlsWhenLive()");
        // The control bar is hidden only at the next stream setup on player event 3, but the
        // remote gate applies at once.
        this.hideControlsWhenLive = true;
    }

    /**
     * constructor
     *
     * @param activity
     */
    @Deprecated
    public MediaControlBarManager(Activity activity, OnRemoteControlActionsListener remoteControlListener,
                                  MediaPlayerController controller) {

        Utils.checkModuleVersion(TAG, VERSION);

        // Each manager creates its own controller and clears it before any listeners are added.
        uiController = new UIController();
        uiController.clearListeners();

        this.activity = activity;

        remoteActionListener = remoteControlListener;

        mediaplayerControlBarFragment = controller;

        // Control-bar actions are routed through the gated listener above.
        mediaplayerControlBarFragment.setOnPlayPauseClickedListener(getOnPlayPauseClickedListener());

        // Resource defaults that later setter calls replace.
        progressBarColor = ContextCompat.getColor(activity, R.color.progressBarColor);
        controlBarBackgroundColor = ContextCompat.getColor(activity, R.color.backgroundColor);

        // Activates the media session and resets title, subtitle and playbackStarted.
        initMediaSession();
    }

    @Deprecated
    public void addUIEventListener(UIEventsListener listener) {
        LogManager.log(TAG, "addUIEventListener " + listener);
        uiController.addEventsListener(listener);
    }

    @Deprecated
    public void disableRemoteControlOnAds() {
        LogManager.log(TAG, "disableRemoteControlOnAds()");
        disableRemoteControlOnAds = true;
    }

    /**
     * Shared gate for remote keys and control-bar actions, checked in order. It refuses while an
     * ad plays with remote disabled, while a preroll is expected but not yet seen, and for
     * non-caption events when hideControlsWhenLive is set. Example: hasPrerollAds true and
     * prerollPlayed false refuse every key until onAdsStarted, onAdsError or onAdBreakEnded runs.
     */
    private boolean reactOnKeyEvent(String methodCaller, boolean isCaptionEvent) {

        if (disableRemoteControlOnAds && isAdPlaying) {
            LogManager.log(TAG, String.format("%s disableRemoteControlOnAds(%b) isAdPlaying(%b) RETURNING FALSE",
                    methodCaller,
                    disableRemoteControlOnAds,
                    isAdPlaying));

            return false;
        } else if (hasPrerollAds && !prerollPlayed) {
            LogManager.log(TAG,
                    String.format("%s hasPrerollAds(%b) prerollPlayed(%b) RETURNING FALSE", methodCaller,
                            hasPrerollAds,
                            prerollPlayed));
            return false;
        } else if (hideControlsWhenLive && !isCaptionEvent) {
            LogManager.log(TAG, String.format("%s hideControlsWhenLive(%b) forceCaptions(%b) RETURNING FALSE",
                    methodCaller,
                    hideControlsWhenLive,
                    isCaptionEvent));
            return false;
        }
        LogManager.log(TAG, String.format("%s RETURNING TRUE", methodCaller));
        return true;
    }

    /**
     * Returns true when the key is consumed: blocked keys and any key other than play/pause, fast
     * forward and rewind. Those three return false so handleRemoteControlActions goes on to
     * onKeyDown, and a fast-forward or rewind release ends scrubbing first.
     */
    public boolean onKeyUp(int keyCode) {

        if (reactOnKeyEvent("onKeyUp " + KeyEvent.keyCodeToString(keyCode), false)) {

            switch (keyCode) {

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    return false;

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    uiController.onScrubbingEnded();
                    return false;

                default:
                    // Any other key restarts the controls' auto-hide timer.
                    mediaplayerControlBarFragment.startAutoHide();
                    return true;

            } // case
        }

        return true;
    }

    /**
     * Handles only play/pause, fast forward and rewind. Each restarts auto-hide, acts only once
     * playback has started and reports the key consumed either way; blocked or other keys return
     * false.
     */
    public boolean onKeyDown(int keyCode) {

        if (reactOnKeyEvent("onKeyDown " + KeyEvent.keyCodeToString(keyCode), false)) {

            switch (keyCode) {

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    mediaplayerControlBarFragment.startAutoHide();
                    if (playbackStarted) {
                        // The direction follows mPlaybackState, which only handlePlayPauseBehavior
                        // and the session init and end methods change, not the player's own pause
                        // state.
                        if (mPlaybackState == LeanbackPlaybackState.PLAYING) {
                            mediaplayerControlBarFragment.togglePlayback(false);
                        } else {
                            mediaplayerControlBarFragment.togglePlayback(true);
                        }
                    }

                    return true;

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    mediaplayerControlBarFragment.startAutoHide();
                    if (playbackStarted) {
                        mediaplayerControlBarFragment.toggleFastForward();
                    }
                    return true;

                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    mediaplayerControlBarFragment.startAutoHide();
                    if (playbackStarted) {
                        mediaplayerControlBarFragment.toggleRewind();
                    }
                    return true;

                default:
                    return false;

            } // case

        }

        return false;
    }

    /**
     * Unified method that would handle all remote control actions.
     *
     * @param keyCode the int value received from the activity key-event
     * @return true if remotes stops response and control passes to the calling
     * activity
     */
    @Deprecated
    public boolean handleRemoteControlActions(final int keyCode) {

        // The short-circuit matters: onKeyDown runs only when onKeyUp returned false, that is, for
        // allowed play/pause, fast forward or rewind keys. Example: an allowed fast-forward key
        // ends scrubbing in onKeyUp, then toggles fast forward in onKeyDown and returns true. A
        // blocked key returns true from onKeyUp alone.
        return onKeyUp(keyCode) || onKeyDown(keyCode);

    }

    @Deprecated
    public static int getFastForwardJumpMillis() {
        return FF_JUMP_MILLIS;
    }

    /**
     * @param FFJumpSeconds seconds to jump.
     */
    @Deprecated
    public static void setFastForwardJumpSeconds(int FFJumpSeconds) {
        LogManager.log(TAG, "setFastForwardJumpSeconds " + FFJumpSeconds);
        // Example: 10 seconds stores 10000; being static, it changes the jump for every manager.
        MediaControlBarManager.FF_JUMP_MILLIS = FFJumpSeconds * 1000;
    }

    @Deprecated
    public static int getRewindJumpMillis() {
        return REW_JUMP_MILLIS;
    }

    /**
     * @param REWJumpSeconds seconds to jump.
     */
    @Deprecated
    public static void setRewindJumpSeconds(int REWJumpSeconds) {
        LogManager.log(TAG, "setRewindJumpSeconds " + REWJumpSeconds);
        MediaControlBarManager.REW_JUMP_MILLIS = REWJumpSeconds * 1000;
    }

    /**
     * position is in milliseconds. The target is clamped to the stream duration times 1000,
     * truncated to whole seconds and mapped through getTimelineStreamPosition. Example: position
     * 50500, jump 15000 and duration 60 give 65500, clamped to 60000, then 60. On DVR live, a
     * mapped value equal to the duration seeks to live; live without DVR does nothing.
     */
    private void handleFastForwardBehavior(int position) {
        LogManager.log(TAG, "handleFastForwardBehavior " + position);
        if (isDVRLive || isVOD) {
            int newPosition = mVideoView.getTimelineStreamPosition(
                    (position + FF_JUMP_MILLIS > mVideoView.getStreamDuration() * 1000
                            ? mVideoView.getStreamDuration() * 1000 : position + FF_JUMP_MILLIS) / 1000);
            mediaplayerControlBarFragment.updateProgressAutomation(newPosition * 1000);

            if (newPosition == mVideoView.getStreamDuration() && isDVRLive) {
                // jumping forward to the live point
                mVideoView.seekToLive();
            } else {
                mVideoView.seek(newPosition);
            }
        }
    }

    /**
     * Works like fast forward but is clamped at zero. Position 10000 with a 15000 jump goes to 0;
     * 40900 goes to 25900, truncated to 25 before mapping. It never seeks to live.
     */
    private void handleRewindBehavior(int position) {
        LogManager.log(TAG, "handleRewindBehavior " + position);
        if (isDVRLive || isVOD) {
            int newPosition = mVideoView.getTimelineStreamPosition(
                    (position - REW_JUMP_MILLIS < 0 ? 0 : position - REW_JUMP_MILLIS) / 1000);
            mediaplayerControlBarFragment.updateProgressAutomation(newPosition * 1000);
            mVideoView.seek(newPosition);
        }
    }

    /**
     * Tracks the last requested play or pause, not the player's actual state.
     */
    private LeanbackPlaybackState mPlaybackState = LeanbackPlaybackState.IDLE;

    /**
     * The state is recorded before the call, so onKeyDown sees it even when no video view is set
     * and nothing plays.
     */
    private void handlePlayPauseBehavior(int position, Boolean playPause) {
        LogManager.log(TAG, "handlePlayPauseBehavior " + position + " playPause " + playPause);
        if (playPause) {
            mPlaybackState = LeanbackPlaybackState.PLAYING;
            resumeVideo();
        } else {
            mPlaybackState = LeanbackPlaybackState.PAUSED;
            pauseVideo();
        }
    }

    private void pauseVideo() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    private void resumeVideo() {
        if (mVideoView != null) {
            mVideoView.resumeAndRequestAudioFocus();
        }
    }

    /**
     * Publishes the title under both the display-title and title keys; the subtitle is not sent to
     * the session.
     */
    private void updateMetadata() {

        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        // publish the title to the media session
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
                controlBarTitle);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE,
                controlBarTitle);
        MediaSessionManager.getSession().setSessionMedadata(
                metadataBuilder.build());
    }

    @Deprecated
    public void hideControls() {
        LogManager.log(TAG, "hideControls()");
        if (mediaplayerControlBarFragment != null) {
            // Uses the framework FragmentManager, so the controller must be a framework Fragment;
            // the hide is scheduled by the committed transaction rather than applied
            // synchronously.
            FragmentManager fm = activity.getFragmentManager();
            fm.beginTransaction().hide(mediaplayerControlBarFragment).commit();
        }
    }

    @Deprecated
    public void showControls() {
        LogManager.log(TAG, "showControls()");
        if (mediaplayerControlBarFragment != null) {
            FragmentManager fm = activity.getFragmentManager();
            fm.beginTransaction().show(mediaplayerControlBarFragment).commit();
        }
    }

    /**
     * Runs for player event 18; does nothing before a video view is set.
     */
    private void setUiPlayState() {
        if (mVideoView == null) {
            return;
        }
        boolean isPaused = mVideoView.isPaused();
        mediaplayerControlBarFragment.togglePlayback(!isPaused);
        LogManager.log(TAG, "The player is " + toString(isPaused) + " by " +
                "external reasons, setting the UI accordingly");
    }

    private String toString(boolean flag) {
        return flag ? "paused" : "playing";
    }

    /**
     * For live streams the bar is set to the full timeline duration, while VOD is left to the
     * progress ticks.
     */
    private void setScrollBarBehavior() {
        if (!isVOD) {
            mediaplayerControlBarFragment.updateProgressAutomation(mVideoView.getTimelineDuration() * 1000);
        }
    }

    /**
     * Live streams always get the subtitle Live, replacing any set earlier; the title is stored
     * again unchanged.
     */
    private void setDefaultTitle() {
        if (!isVOD) {
            setSubtitle("Live");
        }
        setTitle(controlBarTitle);
    }

    /**
     * Covers an ad whose start did not switch modes, for example when onAdsStarted received a null
     * ad; unlike the start path it does not call adsUI.adStarted.
     */
    private void validateAdPlaybackAtStart() {
        // switch the controls to the ads behavior once ad progress is reported
        if (!disableAdBreakBehavior && isVideoContent()) {
            mediaplayerControlBarFragment.setStopUpdateProgress(true);
            // make sure the remotes maintain the ads behavior
            setVideoContentType(false);
        }
    }

    private void handleUIwhenAdStarted(AdsInfo ad) {
        if (!disableAdBreakBehavior) {
            // A null ad leaves the UI in content mode until the first ad progress tick.
            if (ad != null) {
                mediaplayerControlBarFragment.setStopUpdateProgress(true);
                // make sure the remotes maintain the ads behavior
                setVideoContentType(false);
                if (adsUI != null) {
                    adsUI.adStarted(ad);
                    // The countdown restarts only for live streams once content playback has
                    // begun.
                    if (!isVOD && playbackStarted) {
                        adsUI.resetCountDown();
                    }
                }
            }
        }
    }

    private void handleUIwhenAdEnded() {

        // Runs for ad end, ad error and player events 4 and 21. It may run when no ad was shown,
        // which still sets content mode and calls adEnded.
        if (!disableAdBreakBehavior) {
            // resume progress bar progress if it was stoped
            mediaplayerControlBarFragment.setStopUpdateProgress(false);
            // make sure the remotes maintain the content behavior (ff/rew/play/pause enabled)
            setVideoContentType(true);
            if (adsUI != null) {
                adsUI.adEnded();
            }
        }
    }

    @Deprecated
    public void initMediaSession() {
        LogManager.log(TAG, "initMediaSession()");

        controlBarTitle = "";
        controlbarSubtitle = "";
        playbackStarted = false;
        // The session is initialised only if it is not already active, so repeated calls keep the
        // existing session but still clear title, subtitle and playbackStarted.
        if (!MediaSessionManager.getSession().isSessionActive()) {
            MediaSessionManager.getSession().init(activity);
            MediaSessionManager.getSession().setSessionActive(true);
        }

        // PLAYING or PAUSED is left untouched; only IDLE, from construction or endMediaSession,
        // becomes PLAYING.
        if (mPlaybackState == LeanbackPlaybackState.IDLE) {
            mPlaybackState = LeanbackPlaybackState.PLAYING;
        }

    }

    @Deprecated
    public void endMediaSession() {
        LogManager.log(TAG, "endMediaSession()");
        playbackStarted = false;
        mPlaybackState = LeanbackPlaybackState.IDLE;
        // Stops, deactivates and releases the session only while it is active, so a second call
        // only resets the local state.
        if (MediaSessionManager.getSession().isSessionActive()) {
            MediaSessionManager.getSession().setSessionState(
                    PlaybackState.STATE_STOPPED);
            MediaSessionManager.getSession().setSessionActive(false);
            MediaSessionManager.getSession().releseSession();
        }
    }

}
