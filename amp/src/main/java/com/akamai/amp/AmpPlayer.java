package com.akamai.amp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.ads.IAdsPlugin;
import com.akamai.amp.analytics.BaseTracker;
import com.akamai.amp.captioning.AmpCaptionComponent;
import com.akamai.amp.downloader.DownloadRequestProvider;
import com.akamai.amp.errors.IErrorCallback;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.media.errors.IErrorsReporter;
import com.akamai.amp.media.exowrapper2.drm.DrmScheme;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.rendering.AmpRenderingManager;
import com.akamai.amp.rendering.RendererBuilder;
import com.akamai.amp.rendering.SurfaceReadyListener;
import com.akamai.amp.uimobile.generic.listeners.IMediaPlayerControllerListener;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;

/**
 * <p>This view includes a VideoPlayerView, Progress Bar, captions and PlayerControls View in a FrameLayout wrapper
 * in order to simplify the setup of the video player.
 * <p/>
 * * In order to use it with an Activity you should set up a few methods:
 * <p/>
 * * onPause() - pause playback
 * * onResume() - resume playback
 * * onDestroy() - release resources
 */
public class AmpPlayer extends FrameLayout {

    public static final String VERSION = "9.10.4";

    private static final String LOG_TAG = "AMP FN";
    /**
     * Set by rotatePlayer just before it requests an orientation. The configuration change that
     * follows then skips the resize and overlay switch already done by the fullscreen button. It
     * is cleared only when validateFullScreenStateWhenRotating next runs.
     */
    private boolean isRotationForced = false;
    private int currentWidth;
    private int currentHeight;
    private Activity activity;
    private boolean allowBackgroundPlayback = false;
    private boolean preparePlaybackInQueue = false;
    private boolean unbindServiceOnDestroy;
    private PlayerManager playerManager;
    private ProgressBar progressBar;
    private AmpCaptionComponent captionComponent;
    private AmpPlayerControlsOverlay ampPlayerControlsOverlay;
    private IErrorCallback errorCallback;
    private AudioServiceManager.AudioServiceListener audioServiceListener = new AudioServiceManager.AudioServiceListener() {

        @Override
        public void playerConnectedToService() {
            // Only a request queued by startBackgroundPlayback is replayed; a connection with
            // nothing queued does nothing. The flag is cleared first, and the replay finds the
            // service bound, so it does not queue again.
            if (preparePlaybackInQueue) {
                preparePlaybackInQueue = false;
                startBackgroundPlayback();
            }
        }

        @Override
        public void playerDisconnectedFromService() {
        }
    };
    /**
     * Shared by every AmpPlayer in the process. An exception class seen by one instance suppresses
     * the same class in a later instance until nullifyLatestException() clears it.
     */
    private static Class<?> latestException;
    private DownloadRequestProvider downloadRequestProvider;

    public AmpPlayer(Context context) {
        super(context);
        // Each new player resets the shared background flag to false.
        VideoPlayerContainer.isAppInBackground = false;
        Utils.checkModuleVersion(LOG_TAG, VERSION);
    }

    public AmpPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        VideoPlayerContainer.isAppInBackground = false;
        Utils.checkModuleVersion(LOG_TAG, VERSION);
    }

    /**
     * @deprecated use {@link AmpPlayer#configure(Activity, IMediaPlayerControllerListener)}.
     * @param activity
     * @param ampLicense
     * @param uiCallback
     */
    @Deprecated
    public void configure(Activity activity, String ampLicense, IMediaPlayerControllerListener uiCallback) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initViews(activity, ampLicense, null);
        this.ampPlayerControlsOverlay.addEventsListener(uiCallback);
    }

    /**
     * @deprecated use {@link AmpPlayer#configure(Activity, IMediaPlayerControllerListener, boolean)}.
     * @param activity
     * @param ampLicense
     * @param uiCallback
     * @param allowBackgroundPlayback
     */
    @Deprecated
    public void configure(Activity activity, String ampLicense, IMediaPlayerControllerListener uiCallback, boolean allowBackgroundPlayback) {
        // Set before the configure chain runs, so the service listener is in place before any
        // connection arrives. Unbinding on destroy starts as true and can be changed with
        // setUnbindServiceOnDestroy.
        this.allowBackgroundPlayback = allowBackgroundPlayback;
        this.unbindServiceOnDestroy = true;
        AudioServiceManager.getAudioServiceManager().setAudioServiceListener(audioServiceListener);
        configure(activity, ampLicense, uiCallback);
    }

    /**
     * @deprecated use configure(Activity activity)
     */
    @Deprecated
    public void configure(Activity activity, String ampLicense) {
        configure(activity, ampLicense, null);
        configureVisually(AmpPlayerControlsOverlay.State.INLINE_PLAYER, AmpPlayerControlsOverlay.Mode.INLINE, true, true);
    }

    /** Configures the player
     * @param activity The activity
     * @param uiCallback Set of callbacks to receive updates on certain visual things from the player
     */
    public void configure(Activity activity, IMediaPlayerControllerListener uiCallback) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initViews(activity, null, null);
        this.ampPlayerControlsOverlay.addEventsListener(uiCallback);
    }

    /** Configures the player
     * @param apiKey The API Key
     * @param activity The activity
     * @param uiCallback Set of callbacks to receive updates on certain visual things from the player
     */
    public void configure(String apiKey, Activity activity, IMediaPlayerControllerListener uiCallback) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initViews(activity, null, apiKey);
        this.ampPlayerControlsOverlay.addEventsListener(uiCallback);
    }

    /** Configures the player
     * @param activity The activity
     * @param uiCallback Set of callbacks to receive updates on certain visual things from the player
     * @param allowBackgroundPlayback Set to true to enable background playback
     */
    public void configure(Activity activity, IMediaPlayerControllerListener uiCallback, boolean allowBackgroundPlayback) {
        // Set before the configure chain runs, so the service listener is in place before any
        // connection arrives. Unbinding on destroy starts as true and can be changed with
        // setUnbindServiceOnDestroy.
        this.allowBackgroundPlayback = allowBackgroundPlayback;
        this.unbindServiceOnDestroy = true;
        AudioServiceManager.getAudioServiceManager().setAudioServiceListener(audioServiceListener);
        configure(null, activity, uiCallback);
    }

    /** Configures the player
     * @param apiKey The API Key
     * @param activity The activity
     * @param uiCallback Set of callbacks to receive updates on certain visual things from the player
     * @param allowBackgroundPlayback Set to true to enable background playback
     */
    public void configure(String apiKey, Activity activity, IMediaPlayerControllerListener uiCallback, boolean allowBackgroundPlayback) {
        // Same setup as the overload without an API key; the key is passed through to initViews.
        this.allowBackgroundPlayback = allowBackgroundPlayback;
        this.unbindServiceOnDestroy = true;
        AudioServiceManager.getAudioServiceManager().setAudioServiceListener(audioServiceListener);
        configure(apiKey, activity, uiCallback);
    }

    /** Configures the player
     * @param apiKey The API Key
     * @param activity The activity
     */
    public void configure(String apiKey, Activity activity) {
        configure(apiKey, activity, null);
        configureVisually(AmpPlayerControlsOverlay.State.INLINE_PLAYER, AmpPlayerControlsOverlay.Mode.INLINE, true, true);
    }

    /** Configures the player
     * @param activity The activity
     */
    public void configure(Activity activity) {
        configure(null, activity, null);
        configureVisually(AmpPlayerControlsOverlay.State.INLINE_PLAYER, AmpPlayerControlsOverlay.Mode.INLINE, true, true);
    }

    private void initViews(Activity activity, String ampLicense, String apiKey) {
        this.activity = Utils.requireNonNull(activity);
        // Reversed by onDestroy.
        AudioServiceManager.getAudioServiceManager().setPlayerInstanceDestroyed(false);
        LayoutInflater.from(activity).inflate(R.layout.amp_player, this, true);
        // The view must already have layout params here, since they are read without a check.
        // These values are what expandPlayer(true) restores: a 640 by 360 player returns to 640 by
        // 360, and a MATCH_PARENT or WRAP_CONTENT constant comes back unchanged.
        this.currentWidth = getLayoutParams().width;
        this.currentHeight = getLayoutParams().height;
        this.progressBar = findViewById(R.id.progress_bar);
        this.ampPlayerControlsOverlay = findViewById(R.id.playerControls);
        this.captionComponent = findViewById(R.id.captionView);
        // The manager is built only on the first configure. Later calls reuse it, so a license or
        // API key passed then is not used.
        if (playerManager == null) {
            playerManager = new PlayerManager(ampLicense, apiKey, (VideoPlayerContainer) findViewById(R.id.container), getVideoPlayerContainerCallback());
        }

        this.ampPlayerControlsOverlay.addEventsListener(getMediaPlayerControllerListener());
        this.ampPlayerControlsOverlay.setCaptionComponent(captionComponent);
        invalidate();
    }

    /**
     * Stops the current playback and starts the PlayerControlsOverlay
     * with the given state and controls mode.
     * @param playerControlState
     * @param controlsMode
     * @param rotateOnFullscreen
     */
    public void configureVisually(int playerControlState, int controlsMode, boolean rotateOnFullscreen){
        // Stops the current playback first, so configure must already have created the manager.
        stop();
        displayShareButton(true);
        playerManager.getPlaybackState().setRotateOnFullscreen(rotateOnFullscreen);
        if (ampPlayerControlsOverlay != null) {
            ampPlayerControlsOverlay.getCurrentOverlayState().setVolumeOn(true);
            ampPlayerControlsOverlay.getCurrentOverlayState().setAdPlaying(false);
            ampPlayerControlsOverlay.getCurrentOverlayState().enableAutoHide(getContext(), true);
            ampPlayerControlsOverlay.startControlOverlay(playerControlState, controlsMode);

            // Mode 3 starts expanded to fill the parent; validateExpandWhenRotating leaves that
            // size alone afterwards.
            if (ampPlayerControlsOverlay.getCurrentControlsMode() == AmpPlayerControlsOverlay.Mode.CONTENT_LIST) {
                expandPlayer(false);
            }
        }
    }

    /**
     * Same as {@link AmpPlayer#configureVisually(int, int, boolean)}, additionally
     * setting whether the player starts as a mini player.
     * @param playerControlState
     * @param controlsMode
     * @param rotateOnFullscreen
     * @param initAsMiniPlayer
     */
    public void configureVisually(int playerControlState, int controlsMode, boolean rotateOnFullscreen, boolean initAsMiniPlayer) {
        // The mini player flag is set before the overlay is started.
        initAsMiniPlayer(initAsMiniPlayer);
        configureVisually(playerControlState, controlsMode, rotateOnFullscreen);
    }

    /**
     * This method will change the layout to the desired playerControlState
     * used for example when the app receives an event, and you have to move it from
     * full mode to mini mode
     * @param playerControlState
     * @param controlsMode
     */
    public void overrideOverlay(int playerControlState, int controlsMode) {
        if (ampPlayerControlsOverlay != null) {
            // Only state 2 counts as fullscreen.
            boolean isFullScreen = playerControlState == AmpPlayerControlsOverlay.State.FULLSCREEN_PLAYER;
            ampPlayerControlsOverlay.fullScreenActionTriggered(isFullScreen);
            ampPlayerControlsOverlay.startControlOverlay(playerControlState, controlsMode);
        }
    }

    /**
     * Get the AmpRenderingManager
     */
    public AmpRenderingManager getCustomRenderer() {
        return playerManager.getAmpRenderingManager();
    }

    /**
     * Get the VideoPlayerContainer
     */
    public VideoPlayerContainer getVideoPlayerContainer() {
        return playerManager.getPlayerContainer();
    }

    /**
     * Shows or hides the share button
     */
    public void displayShareButton(boolean displayShareButton) {
        if (ampPlayerControlsOverlay != null) {
            ampPlayerControlsOverlay.displayShareButton(displayShareButton);
        }
    }

    public VideoPlayerView getVideoPlayerView() {
        return playerManager.getVideoPlayerView();
    }

    public AmpCaptionComponent getCaptionComponent() {
        return captionComponent;
    }

    public ProgressBar getProgressBar() {
        return this.progressBar;
    }

    /**
     * Should be called on Android onResume() of the main Activity hosting the Player
     */
    public void onResume() {
        // The manager is resumed first; event 18 is sent only if a video view exists.
        playerManager.onResume(allowBackgroundPlayback);
        VideoPlayerView videoPlayerView = playerManager.getVideoPlayerView();
        if (videoPlayerView == null) {
            return;
        }
        videoPlayerView.fireEvent(18);
    }

    public void onStart() {
        // Binds only when background playback was enabled in configure. Once bound,
        // startBackgroundPlayback runs at once instead of queuing.
        if (allowBackgroundPlayback) {
            bindBackgroundPlayback();
        }
    }

    public void bindBackgroundPlayback() {
        AudioServiceManager.getAudioServiceManager().bindAudioService(getContext());
    }

    public void unbindBackgroundPlayback() {
        AudioServiceManager.getAudioServiceManager().unbindAudioService();
    }

    public void setUnbindServiceOnDestroy(boolean unbindServiceOnDestroy) {
        this.unbindServiceOnDestroy = unbindServiceOnDestroy;
    }

    /**
     * Should be called on Android onPause() of the main Activity hosting the Player
     */
    public void onPause() {
        if (getVideoPlayerView() == null) {
            return;
        }
        if (!allowBackgroundPlayback) {
            // Without background playback only VOD content outside an ad is paused; live streams
            // and ads keep running.
            if (!getVideoPlayerView().isLive() && !ampPlayerControlsOverlay.getCurrentOverlayState().isAdPlaying()) {
                getVideoPlayerView().pause();
            }
        } else {
            VideoPlayerView videoPlayerView = playerManager.getVideoPlayerView();
            if (videoPlayerView == null) {
                return;
            }
            // With background playback nothing is paused; the view only receives event 17.
            videoPlayerView.fireEvent(17);
        }

        // Reached in both modes, but skipped when no video view exists.
        playerManager.onPause(allowBackgroundPlayback);
    }

    public void onDestroy() {
        // The service is unbound only if background playback was enabled and
        // unbindServiceOnDestroy is still true.
        if (allowBackgroundPlayback && unbindServiceOnDestroy) {
            unbindBackgroundPlayback();
        }
        AudioServiceManager.getAudioServiceManager().setPlayerInstanceDestroyed(true);
        // With background playback the manager, its view and the overlay receivers are kept for
        // the service; only the destroyed flag is set.
        if (!allowBackgroundPlayback) {
            if (ampPlayerControlsOverlay != null) {
                ampPlayerControlsOverlay.unregisterVolumeReceiver(getContext());
                ampPlayerControlsOverlay.removeVideoPlayerViewReference();
            }
            playerManager.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Read before any rotation handling so the mute state can be reapplied once the layout has
        // changed.
        boolean isMutedBeforeRotation = MuteHelper.isMuted();
        super.onConfigurationChanged(newConfig);
        if (activity == null) {
            LogManager.error(LOG_TAG, "onConfigurationChanged() called, 'activity' is null");
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            LogManager.error(LOG_TAG, "onConfigurationChanged() called, 'window' is null");
            return;
        }
        validateOrientation(newConfig.orientation, window);
        forceMute(isMutedBeforeRotation);
    }

    private void forceMute(boolean muted) {
        // handleVolume toggles, so the flag is set to the muted value to leave that state applied.
        // The mini player branch runs at most once, because it clears the mini player flag.
        if (ampPlayerControlsOverlay.isInitAsMiniPlayer()) {
            ampPlayerControlsOverlay.getCurrentOverlayState().setVolumeOn(muted);
            ampPlayerControlsOverlay.setInitAsMiniPlayer(false);
        } else {
            ampPlayerControlsOverlay.getCurrentOverlayState().setVolumeOn(muted);
        }
        ampPlayerControlsOverlay.handleVolume();
    }

    private void validateOrientation(int newOrientation, Window window) {
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            validateFullScreenStateWhenRotating(false);
        } else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Going back to portrait restores the saved size and overlay only when rotate on
            // fullscreen is enabled. Orientation values other than landscape and portrait change
            // nothing.
            if (playerManager.getPlaybackState().isRotateOnFullscreen()) {
                validateFullScreenStateWhenRotating(true);
            }
        }
    }

    private void validateFullScreenStateWhenRotating(boolean isFullScreen) {
        // Runs on every landscape change, but on a portrait change only when rotate on fullscreen
        // is on. The flag is cleared whether or not this change was skipped, so one forced
        // rotation suppresses exactly one change.
        if (!isRotationForced) {
            validateExpandWhenRotating(isFullScreen);
            // The overlay receives the new state, the opposite of the argument. Landscape passes
            // false here and switches to fullscreen with state 2; portrait passes true and returns
            // to state 1.
            ampPlayerControlsOverlay.fullScreenActionTriggered(!isFullScreen);
            if (isFullScreen) {
                ampPlayerControlsOverlay.startPlayerOverlayControlsWithState(AmpPlayerControlsOverlay.State.INLINE_PLAYER);
            } else {
                ampPlayerControlsOverlay.startPlayerOverlayControlsWithState(AmpPlayerControlsOverlay.State.FULLSCREEN_PLAYER);
            }
        }
        isRotationForced = false;
    }

    private void validateExpandWhenRotating(boolean isFullScreen) {
        // In controls mode 3 the view was already expanded by configureVisually and is never
        // resized on rotation.
        if (ampPlayerControlsOverlay.getCurrentControlsMode() != AmpPlayerControlsOverlay.Mode.CONTENT_LIST) {
            expandPlayer(isFullScreen);
        }
    }

    private void rotatePlayer(boolean isFullScreen) {
        // Leaving fullscreen requests sensor portrait; entering it requests sensor landscape.
        int orientation = (isFullScreen) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        // Must be set before setRequestedOrientation, since that request can lead to
        // onConfigurationChanged.
        isRotationForced = true;
        activity.setRequestedOrientation(orientation);
    }

    private IMediaPlayerControllerListener getMediaPlayerControllerListener() {
        return new IMediaPlayerControllerListener() {

            @Override
            public void onButtonClicked(int buttonId) {
                switch (buttonId) {
                    case 3:
                        // This is the state before the toggle, which is what expandPlayer and
                        // rotatePlayer expect: true means leaving fullscreen.
                        boolean isFullScreen = ampPlayerControlsOverlay.getCurrentOverlayState().isFullScreen();
                        validateExpandWhenRotating(isFullScreen);
                        if (playerManager.getPlaybackState().isRotateOnFullscreen()) {
                            // Without rotate on fullscreen only the size changes and no
                            // orientation is requested, so isRotationForced stays false.
                            rotatePlayer(isFullScreen);
                        }
                        break;
                    case 4:
                        loadCaptions(true);
                        break;
                    case 5:
                        loadCaptions(false);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private boolean loadCaptions(boolean enableCaptions) {
        if (captionComponent == null) {
            return false;
        }
        // Captions are always requested in English. The result is false when there is no caption
        // component.
        return captionComponent.loadCaptionsLanguage(enableCaptions, "en");
    }

    /**
     * The argument is the state being left. False expands both sides to MATCH_PARENT; true
     * restores the size captured in initViews.
     */
    private void expandPlayer(boolean isFullScreen) {
        if (!isFullScreen) {
            getLayoutParams().width = LayoutParams.MATCH_PARENT;
            getLayoutParams().height = LayoutParams.MATCH_PARENT;
        } else {
            getLayoutParams().width = currentWidth;
            getLayoutParams().height = currentHeight;
        }
    }

    private VideoPlayerContainer.VideoPlayerContainerCallback getVideoPlayerContainerCallback() {

        return new VideoPlayerContainer.VideoPlayerContainerCallback() {

            @Override
            public void onVideoPlayerCreated() {
                getVideoPlayerView().setReactToAudioFocusInTheBackground(allowBackgroundPlayback);
                playerManager.getVideoPlayerView().setProgressBarControl(progressBar);
                ampPlayerControlsOverlay.setVideoPlayerContainer(playerManager.getPlayerContainer());
                // Receivers bind to the service manager's context when it has one, otherwise to
                // this view's context.
                getVideoPlayerView().setBindingContextForReceivers(getOriginalContext());
                ampPlayerControlsOverlay.setBindingContextForReceivers(getOriginalContext());
                captionComponent.setVideoPlayerView(playerManager.getVideoPlayerView());
                captionComponent.hide();
                playerManager.addAdsEventsListener(ampPlayerControlsOverlay.getAdsComponentListener());

                if (allowBackgroundPlayback) {
                    AudioServiceManager.getAudioServiceManager().registerServiceAsEventListener();
                }

                playerManager.addEventListener(new IPlayerEventsListener() {

                    @Override
                    public boolean onPlayerExtendedEvent(int event, int param1, int param2) {
                        return false;
                    }

                    @Override
                    public boolean onPlayerEvent(int event) {
                        // Events are forwarded to the broadcast only while this player both uses
                        // and unbinds the service.
                        if (allowBackgroundPlayback && unbindServiceOnDestroy) {
                            playerManager.firePlayerEventToBroadcast(event);
                        }

                        // On event 1 captions are re-evaluated. A choice made with the CC button
                        // wins; otherwise the system captioning setting decides.
                        if (event == 1 && captionComponent != null) {
                            captionComponent.validateCaptionsAvailable("en");
                            if (ampPlayerControlsOverlay.getCurrentOverlayState().hasCCButtonBeenPressed()) {
                                loadCaptions(captionComponent.isCCEnabled());
                            } else {
                                checkCaptionsInAccesibilitySettings();
                            }
                        }
                        // Without background playback, event 3 releases the service binding.
                        if (event == 3 && !allowBackgroundPlayback) {
                            unbindBackgroundPlayback();
                        }
                        // true: this listener never holds a load (see PlayerManager).
                        return true;
                    }
                });
                // Applies a provider that was set before the view existed; the public setter only
                // stores it in that case.
                setDownloadRequestProvider();
                validateThumbnails();
            }

            @Override
            public void onResourceReady(MediaResource resource) {
                if (playerManager.getVideoPlayerView() == null) {
                    // A missing view is reported with a null exception, which alreadyThrown never
                    // suppresses.
                    onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR,null);
                    return;
                }
                // The volume button follows the mute flag in the playback state. checkPause marks
                // the overlay paused when the state asks to pause at start.
                ampPlayerControlsOverlay.getCurrentOverlayState().setVolumeOn(!playerManager.getPlaybackState().isMuted());
                ampPlayerControlsOverlay.confirmVolumeButtonState();
                checkPause();
            }
            @Override
            public void onResourceError(ErrorType errorType, Exception e) {
                LogManager.error(LOG_TAG, "onResourceError()");
                // Without a callback the method returns before alreadyThrown. The exception class
                // is then not recorded, so a callback set later still receives the first error of
                // that class.
                if(errorCallback == null) {
                    return;
                }

                if (alreadyThrown(e)) {
                    return;
                }
                errorCallback.onError(errorType, e);

                // The service binding is released only after an error has been delivered, and
                // never in background mode.
                if (!allowBackgroundPlayback) {
                    unbindBackgroundPlayback();
                }
            }
        };
    }

    private void validateThumbnails() {
        String vtt = playerManager.getPlaybackState().getThumbnailsVtt();
        String basePath = playerManager.getPlaybackState().getThumbnailsBasePath();
        // Without a VTT URL no thumbnails are set, even if a base path was given.
        if (vtt != null) {
            if (basePath != null) {
                getVideoPlayerView().setThumbnails(vtt, basePath);
            } else {
                getVideoPlayerView().setThumbnails(vtt);
            }
        }
    }

    private void checkCaptionsInAccesibilitySettings() {
        boolean isCaptioningManagerEnabled = captionComponent.isCaptioningManagerEnabled();
        // Shows the caption view and follows the system setting, keeping the CC button in step
        // with it.
        captionComponent.show();
        loadCaptions(isCaptioningManagerEnabled);
        ampPlayerControlsOverlay.setCCButtonState(isCaptioningManagerEnabled);
    }

    /**
     * Returns true when the exception has the same class as the last one seen,
     * otherwise remembers its class and returns false.
     */
    public static boolean alreadyThrown(Exception error) {
        // A null error is never suppressed and leaves the remembered class unchanged, so errors
        // reported without an exception always reach the callback.
        if (error == null) {
            return false;
        }
        Class<?> newException = error.getClass();
        if (latestException == null) {
            latestException = newException;
            return false;
        }
        // Only back-to-back repeats are suppressed. IOException then IOException reports once.
        // IOException, IllegalStateException, IOException reports all three, because each new
        // class replaces the remembered one.
        boolean alreadyThrown = latestException.equals(newException);
        if (alreadyThrown) {
            return true;
        }
        latestException = newException;
        return false;
    }

    public static void nullifyLatestException() {
        latestException = null;
    }

    private void checkPause() {
        if (playerManager.getPlaybackState().isShouldPause()) {
            ampPlayerControlsOverlay.getCurrentOverlayState().setPaused(true);
        }
    }

    /**
     * Get the Ads Plugins.
     * @return
     */
    public IAdsPlugin[] getAdsManager() {
        return playerManager.getAds();
    }

    /**
     * Will setup an Ads Plugin to the player and add the given listeners.
     * @param adsComponentListeners Set of listeners Could send nothing, one or a set of listeners.
     * @param adsPlugin
     */
    public void setAdsPlugin(IAdsPlugin adsPlugin, IAdsComponentListener... adsComponentListeners) {
        setAdsPlugins(adsPlugin);
        for (IAdsComponentListener listener : adsComponentListeners) {
            addAdsComponentListener(listener);
        }
    }

    /**
     * Will set the Ads Plugins to the player. If no Ads Plugins are provided this method does nothing.
     * @param adsPlugins
     */
    public void setAdsPlugins(IAdsPlugin... adsPlugins) {
        // A null array or a missing manager makes this a no-op without error.
        if (adsPlugins == null) {
            return;
        }
        if (playerManager == null) {
            return;
        }
        playerManager.setAds(adsPlugins);
    }

    /**
     * Sets the analytics plugins of the player.
     * @param trackers
     */
    public void setAnalyticsPlugins(BaseTracker... trackers) {
        playerManager.setTrackers(trackers);
    }

    /**
     * Will setup a set of plugins to the player.
     * @param trackers
     */
    public void setPlugins(IAdsPlugin ads, BaseTracker... trackers) {
        setAdsPlugins(ads);
        setAnalyticsPlugins(trackers);
    }

    /**
     * Prepare player to play a single stream.
     * @param resource
     * @deprecated use {@link AmpPlayer#prepare()}
     */
    @Deprecated
    public void preparePlayback(String resource) {
        playerManager.getPlaybackState().setStartPosition(0);
        playerManager.getPlaybackState().setShouldPause(false);
        playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.NAKED_STREAM);
        playerManager.getPlaybackState().setPlaybackResources(resource);
        preparePlaybackAction(resource);
    }

    private void preparePlaybackAction(String resource) {
        // Clears the content type, so both preparePlayback(String) and preparePlayback(String,
        // int) prepare without live or VOD information.
        playerManager.getPlaybackState().setVideoContentType(null);
        if (allowBackgroundPlayback) {
            startBackgroundPlayback();
        } else {
            playerManager.preparePlayback(resource);
        }
    }

    /** Specify the extension explicitly in cases when it cannot be inferred based on the path
     * @param resource URL pointing to HLS, DASH, or progressive streams
     * @param extension Extension of the stream
     */
    public void playWithExtension(String resource, String extension) {
        AmpPlaybackState playbackState = playerManager.getPlaybackState();
        playbackState.setStartPosition(0);
        playbackState.setShouldPause(false);
        playbackState.setPlaybackType(AmpPlaybackState.NAKED_STREAM);
        playbackState.setExtension(extension);
        playbackState.setPlaybackResources(resource);
        if (allowBackgroundPlayback) {
            startBackgroundPlayback();
        } else {
            playerManager.preparePlaybackWithExtension(resource, extension);
        }
    }

    /**
     * The same as {@link AmpPlayer#preparePlayback(String, String, boolean)} but without
     * specifying whether the stream is live or vod.
     * @param resource
     * @param contentType
     * @deprecated use {@link AmpPlayer#prepare()}
     */
    @Deprecated
    public void preparePlayback(String resource, String contentType) {
        playerManager.getPlaybackState().setVideoContentType(null);
        doPrepareWithMimeType(resource, contentType);
    }

    /**
     * Prepare player to play single stream with specified content type
     *
     * @param resource    URL pointing to HLS or DASH streams,
     * @param contentType MIME type of the stream
     * @param isLive      Is the asset live
     * @deprecated use {@link AmpPlayer#prepare()}
     */
    @Deprecated
    public void preparePlayback(String resource, String contentType, boolean isLive) {
        // The content type set here is kept, because doPrepareWithMimeType does not clear it.
        playerManager.getPlaybackState().setVideoContentType(isLive ? "LIVE" : "VOD");
        doPrepareWithMimeType(resource, contentType);
    }

    private void doPrepareWithMimeType(String resource, String contentType) {
        playerManager.getPlaybackState().setStartPosition(0);
        playerManager.getPlaybackState().setShouldPause(false);
        playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.NAKED_STREAM);
        playerManager.getPlaybackState().setMimeType(contentType);
        playerManager.getPlaybackState().setPlaybackResources(resource);
        if (allowBackgroundPlayback) {
            startBackgroundPlayback();
        } else {
            playerManager.preparePlayback(resource, contentType);
        }
    }

    /** Prepare player to play a stream from specified start position
     * @param resource URL pointing to HLS or DASH streams
     * @param startPositionInSec Position where the playback should start
     * @deprecated use {@link AmpPlayer#prepare()}
     */
    @Deprecated
    public void preparePlayback(String resource, int startPositionInSec) {
        playerManager.getPlaybackState().setStartPosition(startPositionInSec);
        playerManager.getPlaybackState().setShouldPause(false);
        playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.NAKED_STREAM);
        playerManager.getPlaybackState().setPlaybackResources(resource);
        preparePlaybackAction(resource);
    }

    /** Prepare player to play live stream with Server Side ads.
     * Call this method when specifying AssetKey
     * @param assetKey
     * @deprecated use {@link AmpPlayer#prepare()}
     */
    @Deprecated
    public void prepareLiveStreamWithServerAds(String assetKey) {
        playerManager.getPlaybackState().setVideoContentType(null);
        playerManager.getPlaybackState().setStartPosition(0);
        playerManager.getPlaybackState().setShouldPause(false);
        playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.DAI_LIVE);
        playerManager.getPlaybackState().setPlaybackResources(assetKey);
        if (allowBackgroundPlayback) {
            startBackgroundPlayback();
        } else {
            playerManager.prepareDAIPlayback(assetKey);
        }
    }

    /** Prepare player to play VOD stream with Server Side ads.
     * Call this method when specifying ContentSourceId and VideoId
     *
     * @param contentSourceId - prepare call with contentSourceId and videoId comes in pair
     * @param videoId         - prepare call with contentSourceId and videoId comes in pair
     * @deprecated use {@link AmpPlayer#prepare()}
     */
    @Deprecated
    public void prepareVodStreamWithServerAds(String contentSourceId, String videoId) {
        playerManager.getPlaybackState().setVideoContentType(null);
        playerManager.getPlaybackState().setStartPosition(0);
        playerManager.getPlaybackState().setShouldPause(false);
        playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.DAI_VOD);
        playerManager.getPlaybackState().setPlaybackResources(contentSourceId, videoId);
        if (allowBackgroundPlayback) {
            startBackgroundPlayback();
        } else {
            playerManager.prepareDAIPlayback(contentSourceId, videoId);
        }
    }

    /** Prepare player to play stream with Client Side ads
     *
     * @param resource URL pointing to HLS or DASH streams
     * @param adsUrl   URL pointing to VAST/VPAID/VMAP Ads
     * @deprecated use {@link AmpPlayer#prepare()}
     */
    @Deprecated
    public void prepareStreamWithClientAds(String resource, String adsUrl) {
        playerManager.getPlaybackState().setVideoContentType(null);
        playerManager.getPlaybackState().setStartPosition(0);
        playerManager.getPlaybackState().setShouldPause(false);
        playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.STREAM_WITH_CSAI);
        playerManager.getPlaybackState().setAdsURL(adsUrl);
        playerManager.getPlaybackState().setPlaybackResources(resource);
        if (allowBackgroundPlayback) {
            startBackgroundPlayback();
        } else {
            playerManager.prepareStreamWithClientAds(resource, adsUrl);
        }
    }

    /**
     * Sets the manifest suffix and then prepares the live stream with server side ads.
     * @param assetKey
     * @param manifestSuffix
     *
     * @deprecated use {@link AmpPlayer#prepare()}
     */
    @Deprecated
    public void prepareLiveStreamWithServerAdsAndManifestSuffix(String assetKey, String manifestSuffix) {
        setManifestSuffix(manifestSuffix);
        prepareLiveStreamWithServerAds(assetKey);
    }

    public void stop() {
        playerManager.stop();
    }

    public void abort() {
        if (playerManager == null) {
            return;
        }
        playerManager.abort();
    }


    /**
     * When developer wants to play a stream but in pause state, call this method.
     *
     * @deprecated use {@link AmpPlayer.PrepareBuilder#shouldPauseAtStart(boolean)}
     */
    @Deprecated
    public void setPausedPlayback() {
        // The deprecated preparePlayback methods reset this flag to false, so calling this before
        // them has no effect.
        playerManager.getPlaybackState().setShouldPause(true);
    }

    public void mute() {
        playerManager.setMuteState(true);
        forceMute(true);
    }

    public void unMute() {
        playerManager.setMuteState(false);
        forceMute(false);
    }

    /**
     * This method will apply the manifest suffix to the player.
     * @param manifestSuffix
     */
    public void setManifestSuffix(String manifestSuffix) {
        playerManager.setManifestSuffix(manifestSuffix);
    }

    public AmpPlaybackState savePlaybackState() {
        // Asks the manager to save first, then returns the state object it holds afterwards.
        playerManager.savePlaybackState();
        return playerManager.getPlaybackState();
    }

    /**
     * Verify if the Player is currently playing an ad.
     * @return
     */
    public boolean isAdPlayingAtCurrentPosition() {
        if (ampPlayerControlsOverlay == null) {
            return false;
        }
        return ampPlayerControlsOverlay.getCurrentOverlayState().isAdPlaying();
    }

    private void preparePlaybackWithState(AmpPlaybackState ampPlaybackState) {
        playerManager.setPlaybackState(ampPlaybackState);
        // The overlay's ad flag is restored from the state before preparation starts, so onPause
        // treats a restored ad as an ad.
        ampPlayerControlsOverlay.getCurrentOverlayState().setAdPlaying(ampPlaybackState.isAdContentAtPosition());
        if (allowBackgroundPlayback) {
            startBackgroundPlayback();
        } else {
            playerManager.preparePlaybackWithState(ampPlaybackState);
        }
    }

    public void restorePlaybackState(AmpPlaybackState ampPlaybackState) {
        preparePlaybackWithState(ampPlaybackState);
    }

    private void initAsMiniPlayer(boolean initAsMiniPlayer) {
        ampPlayerControlsOverlay.setInitAsMiniPlayer(initAsMiniPlayer);
    }

    /**
     * Until the audio service is bound the request is only flagged, and playerConnectedToService()
     * replays it. Several requests made before binding collapse into one, which uses whatever
     * playback state is current when the service connects.
     */
    private void startBackgroundPlayback() {
        if (!AudioServiceManager.getAudioServiceManager().isServiceBound()) {
            preparePlaybackInQueue = true;
            return;
        }
        // Reset before the manager is handed to the service, the same way the constructors reset
        // it.
        VideoPlayerContainer.isAppInBackground = false;
        AudioServiceManager.getAudioServiceManager().setPlayerToService(playerManager);
        AudioServiceManager.getAudioServiceManager().startBackgroundPlayback(playerManager.getPlaybackState());
    }

    public boolean isBackgroundPlaybackRunning() {
        return AudioServiceManager.getAudioServiceManager().isServiceRunning();
    }

    public void restoreBackgroundPlayback() {
        restorePlaybackState(AudioServiceManager.getAudioServiceManager().getLastPlaybackStateFromService());
    }


    /** Sets the PlaybackInfo of the player
     * @param playbackInfo
     */
    public void setPlaybackInfo(PlaybackInfo playbackInfo) {
        playerManager.setPlaybackInfo(playbackInfo);
    }

    /**
     * Get notified when an error occurs
     * @param errorCallback
     */
    public void setErrorCallback(IErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
        // Before configure the callback is only kept for onResourceError in this class; initViews
        // does not pass it to the manager later.
        if (playerManager == null) {
            return;
        }
        playerManager.setErrorCallback(this.errorCallback);
    }

    /**
     * You can make some assertions in those instance of errors to determine if you want to restart
     * the player or do something else
     * @return
     */
    public IErrorsReporter errors(){
        return playerManager.errors();
    }

    /**
     * Add a event listener.
     * @param playerEventsListener
     */
    public void addPlayerEventsListener(IPlayerEventsListener playerEventsListener) {
        playerManager.setProvidedPlayerEventsListener(playerEventsListener);
    }

    private Context getOriginalContext() {
        if (AudioServiceManager.getAudioServiceManager().context == null) {
            return getContext();
        }
        return AudioServiceManager.getAudioServiceManager().context;
    }

    public void addAdsComponentListener(IAdsComponentListener adsComponentListener) {
        // A null listener or a missing manager is ignored without error.
        if (adsComponentListener == null) {
            return;
        }
        if (playerManager == null) {
            return;
        }
        playerManager.addAdsEventsListener(adsComponentListener);
    }

    /**Simplified method for all in one set up. Provide the stream URL and this configures the player
     * with the default controls and prepares the playback.
     * @param resource
     * @param activity
     * @param ampLicense
     */
    public void play(String resource, Activity activity, String ampLicense) {
        // This configure already stops any current playback through configureVisually before the
        // new stream is prepared.
        configure(activity, ampLicense);
        preparePlayback(resource);
    }

    /** Optional, use only for downloading streams.
     * Set a DownloadRequestProvider to the player and it will be assigned to the video player view.
     */
    public void setDownloadRequestProvider(DownloadRequestProvider keyProvider) {
        this.downloadRequestProvider = keyProvider;
        // Stored even before the view exists; onVideoPlayerCreated applies it then.
        if (playerManager == null) {
            return;
        }
        setDownloadRequestProvider();
    }

    private void setDownloadRequestProvider() {
        if(this.downloadRequestProvider == null){
            return;
        }
        if(playerManager == null) {
            return;
        }
        VideoPlayerView playerView = playerManager.getVideoPlayerView();
        if(playerView == null){
            return;
        }
        playerView.setOfflineStreamKeyProvider(this.downloadRequestProvider);
    }

    public PrepareBuilder prepare() {
        return new PrepareBuilder();
    }

    public class PrepareBuilder {

        public PrepareBuilder() {
            // Only the content type is reset. Every other value left in the playback state by an
            // earlier prepare stays; for example, an ads URL from a previous withClientSideIMA
            // keeps withStream from setting type 0.
            playerManager.getPlaybackState().setVideoContentType(null);
        }

        /**
         * When calling this method the player will know that you want to play the content with a CUSTOM RENDERER.
         *
         * @param builder The rendering pipeline
         * @param interactiveMode
         * @param displayMode
         * @param projectionMode
         */
        public PrepareBuilder withCustomRenderer(RendererBuilder builder, int interactiveMode, int displayMode, int projectionMode) {
            // Marks the state for 360 rendering, which makes init() wait for the renderer's
            // surface.
            playerManager.getPlaybackState().setIs360Rendering(interactiveMode, displayMode, projectionMode);
            playerManager.setRendererBuilder(builder);
            ampPlayerControlsOverlay.enableLongPress(true);
            return this;
        }

        /**
         * Sets the URL of the stream to be prepared by the player.
         * If no ads URL has been set, the playback type becomes a single resource.
         *
         * @param streamUrl  Mandatory
         */
        public PrepareBuilder withStream(String streamUrl) {
            // Called after withDAILive, withDAIVOD or the type 4 or 5 methods, this sets type 0
            // again unless an ads URL is set. The URL also replaces any resources those methods
            // stored.
            if (playerManager.getPlaybackState().getAdsURL() == null) {
                playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.NAKED_STREAM);
            }
            playerManager.getPlaybackState().setPlaybackResources(streamUrl);
            return this;
        }

        /**
         * When the video does not provide HLS or DASH as resource extension but provide the resource previous knowledge
         * with the extension then this method would be required. Example : if the resource provides mp4 then you
         * have to call this method indicating "mp4" (without quotes), same for 3gp or any other video container.
         */
        public PrepareBuilder withExtension(String extension) {
            playerManager.getPlaybackState().setExtension(extension);
            return this;
        }

        /** Optional
         * Sets the thumbnails VTT URL and the base path of the thumbnail images.
         * @param vttUrl
         * @param imageURL
         */
        public PrepareBuilder withThumbnails(String vttUrl, String imageURL) {
            playerManager.getPlaybackState().setThumbnailsVtt(vttUrl);
            playerManager.getPlaybackState().setThumbnailsBasePath(imageURL);
            return this;
        }

        /** Optional
         * Sets the thumbnails VTT URL.
         * @param vttUrl
         */
        public PrepareBuilder withThumbnails(String vttUrl) {
            playerManager.getPlaybackState().setThumbnailsVtt(vttUrl);
            return this;
        }

        /** Optional
         * Sets the MIME type of the stream.
         */
        public PrepareBuilder withMimeType(String mimeType) {
            playerManager.getPlaybackState().setMimeType(mimeType);
            return this;
        }

        /** Optional
         * Determines at what position in the video the PlayerManager, once prepared,
         * should start the playback at.
         * @param startPosition
         */
        public PrepareBuilder atPosition(int startPosition) {
            playerManager.getPlaybackState().setStartPosition(startPosition);
            return this;
        }

        /** Optional
         * Duration of the stream in seconds.
         */
        public PrepareBuilder withDuration(int duration) {
            playerManager.getPlaybackState().setDuration(duration);
            return this;
        }
        /** Optional
         * Determines if the player, once prepared, should not start the video automatically.
         * This could be called explicitly with false value if you desire.
         */
        public PrepareBuilder shouldPauseAtStart(boolean shouldPause) {
            playerManager.getPlaybackState().setShouldPause(shouldPause);
            return this;
        }

        /** Optional
         * Dictates if the stream is live or vod.
         */
        public PrepareBuilder isLive(boolean isLive) {
            playerManager.getPlaybackState().setVideoContentType(isLive ? "LIVE" : "VOD");
            return this;
        }

        /** Prepares a live stream with server side ads (DAI).
         * Call this method when specifying the assetKey.
         *
         * @param assetKey
         */
        public PrepareBuilder withDAILive(String assetKey) {
            playerManager.getPlaybackState().setPlaybackResources(assetKey);
            playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.DAI_LIVE);
            return this;
        }

        /** Prepares a VOD stream with server side ads (DAI).
         * Call this method when specifying VideoId and ContentSourceId
         *
         * @param contentSourceId
         * @param videoId
         */
        public PrepareBuilder withDAIVOD(String contentSourceId, String videoId) {
            playerManager.getPlaybackState().setPlaybackResources(contentSourceId, videoId);
            playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.DAI_VOD);
            return this;
        }

        /** Prepares the stream with client side ads.
         *
         * @param adsUrl The URL of the VAST, VMAP to be prepared.
         */
        public PrepareBuilder withClientSideIMA(String adsUrl) {
            playerManager.getPlaybackState().setAdsURL(adsUrl);
            playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.STREAM_WITH_CSAI);
            return this;
        }

        /** Optional
         * Sets the manifest suffix to be applied by the player.
         */
        public PrepareBuilder withManifestSuffix(String manifestSuffix) {
            playerManager.setManifestSuffix(manifestSuffix);
            return this;
        }

        /** Prepares the playback using the Yospace proxy setup for the ads.
         */
        public PrepareBuilder withYospaceProxy() {
            playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.YOSPACE_LIVE_PROXY);
            return this;
        }

        /** Prepares the playback using the Yospace session setup for the ads.
         */
        public PrepareBuilder withYospaceSession() {
            playerManager.getPlaybackState().setPlaybackType(AmpPlaybackState.YOSPACE_LIVE_SESSION);
            return this;
        }

        /** Optional
         * Debug flags passed to the Yospace preparation.
         */
        public PrepareBuilder withDebugFlags(int debugFlags) {
            playerManager.getPlaybackState().setDebugFlags(debugFlags);
            return this;
        }

        /** Optional
         * If the stream is DRM protected, a valid drmScheme and a licenseURL are required.
         * The configured drmScheme should match the protection scheme used for request
         */
        public PrepareBuilder withDRM(DrmScheme drmScheme, String licenseURL) {
            playerManager.getPlaybackState().setDrmScheme(drmScheme);
            playerManager.getPlaybackState().setLicenseURL(licenseURL);
            return this;
        }

        /**
         * When all params have been set, call init() to start the preparation.
         * With a custom renderer the preparation starts once the surface is ready.
         */
        public void init() {
            // A custom renderer delays preparation until its surface is ready; otherwise
            // preparation is posted at once.
            if (playerManager.getPlaybackState().isIs360Rendering()) {
                playerManager.initRenderer(new SurfaceReadyListener() {

                    @Override
                    public void surfaceReady() {
                        performPrepareResource();
                    }
                });
                return;
            }
            performPrepareResource();
        }

        private void performPrepareResource() {
            // Preparation always runs on the main thread and after init() returns, even when
            // init() is called on the main thread. The playback state is read when the runnable
            // runs, not when init() is called.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    AmpPlaybackState state = playerManager.getPlaybackState();
                    // In background mode the playback type is not checked here; the service
                    // receives the whole state.
                    if (allowBackgroundPlayback) {
                        startBackgroundPlayback();
                    } else {
                        // Types: 0 is a single stream, 1 live with server side ads, 2 VOD with
                        // server side ads, 3 client side ads, and 4 and 5 the proxy and session
                        // setups. Any other value prepares nothing.
                        switch (state.getPlaybackType()) {
                            case AmpPlaybackState.NAKED_STREAM:
                                // For type 0 a MIME type wins over an extension, and an extension
                                // wins over DRM. DRM is used only when both the scheme and the
                                // license URL are set.
                                if(state.getMimeType() != null){
                                    playerManager.preparePlayback(state.getPlaybackResources()[0], state.getMimeType());
                                } else if (state.getExtension() != null) {
                                    playerManager.preparePlaybackWithExtension(state.getPlaybackResources()[0], state.getExtension());
                                } else  if(state.getDrmScheme() != null && state.getLicenseURL() != null){
                                    playerManager.preparePlaybackWithExtension(state.getPlaybackResources()[0], state.getDrmScheme(), state.getLicenseURL());
                                } else {
                                    // Not preparePlaybackAction, which clears the content type
                                    // set by isLive.
                                    playerManager.preparePlayback(state.getPlaybackResources()[0]);
                                }
                                break;
                            case AmpPlaybackState.DAI_LIVE:
                                playerManager.prepareDAIPlayback(state.getPlaybackResources()[0]);
                                break;
                            case AmpPlaybackState.DAI_VOD:
                                // Type 2 reads two resources: the content source id at index 0 and
                                // the video id at index 1, as withDAIVOD stores them.
                                playerManager.prepareDAIPlayback(state.getPlaybackResources()[0], state.getPlaybackResources()[1]);
                                break;
                            case AmpPlaybackState.STREAM_WITH_CSAI:
                                playerManager.prepareStreamWithClientAds(state.getPlaybackResources()[0], state.getAdsURL());
                                break;
                            case AmpPlaybackState.YOSPACE_LIVE_PROXY:
                                playerManager.prepareYospaceProxy(state.getDebugFlags());
                                break;
                            case AmpPlaybackState.YOSPACE_LIVE_SESSION:
                                playerManager.prepareYospaceSession(state.getDebugFlags());
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }
}
