package com.akamai.amp.media;

import android.content.Context;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.akamai.amp.config.AMPConfig;
import com.akamai.amp.config.AMPConfigLoader;
import com.akamai.amp.config.Config;
import com.akamai.amp.media.elements.AMPFeedLoader;
import com.akamai.amp.media.elements.DRMKey;
import com.akamai.amp.media.elements.Media;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.Source;
import com.akamai.amp.media.elements.loaders.PMDFactoryLoader;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.media.errors.IErrorBeacon;
import com.akamai.amp.media.exowrapper2.drm.DrmScheme;
import com.akamai.amp.media.hls.httpdownloaders.HttpDownloader;
import com.akamai.amp.media.networking.IConnectionSwitchCallback;
import com.akamai.amp.media.networking.NetworkSwitchingBroadcastReceiver;
import com.akamai.amp.parser.feed.FeedParser;
import com.akamai.amp.parser.feed.MediaParser;
import com.akamai.amp.parser.utils.UtilsParser;
import com.akamai.amp.poster.Poster;
import com.akamai.amp.utils.AbortListener;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.akamai.amp.utils.autorecovery.StreamAutorecovery;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Player;
import com.akamai.exoplayer2.util.AMPPreSettings;
import com.akamai.exoplayer2.util.EventLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>The VideoPlayerContainer is the main entry point for the SDK.
 * You can either set a feed, a media, an URL or a Config
 * and depending on your initialization, it will create a VideoPlayer that can play your content.
 * </p><p>
 * The VideoPlayerContainer holds an specific implementation of a VideoPlayer which can be configured through the setDefaultMode() method.
 * Depending on what you selected, a VideoPlayer will be assigned.
 * If not, it will be automatically decided for you.
 * </p><p>
 * The host must forward its pause, resume and destroy life cycle calls to the container.
 * </p>
*/

public class VideoPlayerContainer extends FrameLayout implements AMPFeedLoader.AMPFeedLoaderListener, IErrorBeacon,
        IConnectionSwitchCallback, MediaController.MediaPlayerControl, IPlayerEventsListener, AbortListener {

    private static final String TAG = "VideoPlayerContainer";
    public static final int MODE_NONE = 0;
    public static final int MODE_SOFTWARE = 1;
    public static final int MODE_HARDWARE = 2;
    public static final int MODE_HARDWARE_ADVANCED = 3;
    public static final int MODE_NATIVE_BASIC = 4;
    public static final int MODE_EXO = 5;
    public static final int MODE_AUTOMATIC = 10;

    private int mCurrentMode = MODE_NONE;
    private VideoPlayerView mVideoPlayerView = null;
    private FeedParser mFeedParser = null;
    private MediaResource mediaResource;
    private AMPConfigLoader ampConfigLoader;
    private boolean isRemoteConfigAvailable = false;
    private Poster poster = null;
    private String posterURL = "";

    private boolean abort;

    /**
     * Static, so it is shared by every container in the process and reflects the last lifecycle
     * call forwarded to any of them.
     */
    public static boolean isAppInBackground = false;
    
    /** The interface to implement to be notified of events */
    public interface VideoPlayerContainerCallback {

        /**
         * Called when the VideoPlayerView is created. Then you can set your listeners by using {@link #getVideoPlayer()}
        */
        void onVideoPlayerCreated();

        /** Called when the resource has been loaded, there is still work done prior the media is played */
        void onResourceReady(MediaResource mediaResource);

        /** 
         * <p>Called when the application could not load the media resource.
         * The second parameter is the exception that caused the error, it may be null.
        */
        void onResourceError( ErrorType errorType, Exception ex );
    }

    private Listeners<VideoPlayerContainerCallback> mCallbacks = new Listeners<VideoPlayerContainerCallback>();

    public VideoPlayerContainer(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // onFinishInflate runs only for containers inflated from XML, so these log lines are not
        // written for containers built in code.
        Log.i("AMP SDK", "Akamai AMP SDK Android v9.0.11 is starting, using Exo v" + com.google.android.exoplayer2.ExoPlayerLibraryInfo.VERSION);
        Log.i("AMP SDK", "App name: " + Utils.getApplicationName(getContext()));
        Log.i("AMP SDK", "App version: " + Utils.getApplicationVersion(getContext()));
        Log.i("AMP SDK", "Device:");
        Log.i("AMP SDK", Utils.getDeviceInfo());
    }

    public VideoPlayerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Common initialization logic shared by both constructors
     * @param context
     */
    private void init(Context context) {
        abort = false;
        /*
        We are clearing the flags, in case the developer create a new container we want to clear the flags
        */
        Config.getConfig().clearConfig();
        // Config and AMPPreSettings are process-wide singletons. Building any new container wipes
        // headers, user agent, load control and config set earlier, including those set for
        // another container.
        AMPPreSettings.getPreSettingsInstance().flush();
        mLicenseManager = new LicenseManager(context, this);
    }

    /**
     * Sets the URL of the remote configuration to load before playback.
     * @param jsonConfigData URL of the remote JSON configuration
     */
    public void setConfig(String jsonConfigData) {
        // Only the URL is stored here. The remote config is loaded later, on the first
        // setupPlayback() or one of the *FromConfig calls.
        this.isRemoteConfigAvailable = true;
        Config.getConfig().configURL = jsonConfigData;
    }

    /**
     * Sets a local JSON configuration to load before playback.
     * @param configJsonData JSON configuration data
     */
    public void setConfigData(String configJsonData) {
        Config.getConfig().isLocalJson = true;
        Config.getConfig().configJsonData = configJsonData;
    }

    /**
     * Applies the given configuration to the player.
     *
     * @param ampConfig it is a reference to an AMPConfig object resulted from a builder pattern
     */
    public void setConfig(AMPConfig ampConfig) {
        // Marks the config as not remote. isRemoteConfigAvailable is not reset, so a URL given
        // earlier through setConfig(String) is still loaded.
        ampConfig.assignConfigToPlayer();
        Config.getConfig().isRemoteConfig = false;
    }

    /**
     * The configuration data that it has been set in the container
     * @return The shared Config object
     */
    public Config getConfig() {
        return Config.getConfig();
    }

    /**
     * Requests to abort the playback; the outcome is reported through abortActionCompleted() of the AbortListener interface
     * @param abort True, abort the playback, false it will continue to attempt to play (i.e: if the abort was previously called)
     */
    public void abortPlayback(boolean abort) {
        this.abort = abort;
        // Without a player the flag is only stored, and onMediaResourceReady() sends it once the
        // player view exists.
        if (mVideoPlayerView != null) queueAbortRequest();
    }

    /**
     * Obtains the underlying VideoPlayerView being used by the VideoPlayerContainer.
     * @return Fully composed VideoPlayerView, ready to be attached to your life cycle and visualize.
     */
    public VideoPlayerView getVideoPlayer() {
        // Before the player exists, this logs an error and returns null.
        if (mVideoPlayerView == null) {
            String errorMessage = "The call to getVideoPlayer() should be done after VideoPlayerContainerCallback().onVideoPlayerCreated() has being fired, not before";
            LogManager.error(TAG, errorMessage);
        }

        return mVideoPlayerView;
    }

    /**
     * Provides information regarding the possibility to display a VideoPlayerView
     * @return Returns TRUE if the VideoPlayerView is available to display.
     */
    public boolean isVideoPlayerViewAvailable() {
        return mVideoPlayerView != null;
    }

    /**
     * <p>Returns the last player created, note that it may not exist and return NULL,
     * please check the mode being used in {@link #getMode()}
     * <p>
     * @return The last audio player created.
     */
    public VideoPlayerView getAudioPlayer() {
        return mVideoPlayerView;
    }

    /**
     * Default mode to work with
     * @param mode Should be any of the following values:
     *             <table><tr><td> MODE_NONE            </td><td> Treated as MODE_AUTOMATIC         </td></tr>
     *             <tr><td> MODE_AUTOMATIC       </td><td> Selects the player engine for the device. </td></tr>
     *             <tr><td> MODE_SOFTWARE        </td><td> Software based engine, replaced by MODE_HARDWARE_ADVANCED on Android 6.0+</td></tr>
     *             <tr><td> MODE_HARDWARE        </td><td> Hardware based engine, replaced by MODE_HARDWARE_ADVANCED on Android 6.0+</td></tr>
     *             <tr><td> MODE_HARDWARE_ADVANCED </td><td> Hardware Advanced based engine</td></tr>
     *             <tr><td> MODE_NATIVE_BASIC    </td><td> Android Native based engine</td></tr>
     *             <tr><td> MODE_EXO             </td><td> Uses Exo player as video playback engine.</td></tr></table>
     *             <br/>If an unsupported value is set an IllegalStateException will be thrown when the player is created
     */
    public void setDefaultMode( int mode ) {
        // MODE_AUTOMATIC is still accepted after the log and is resolved by processMode() now,
        // before any resource is set.
        if (mode == MODE_AUTOMATIC) LogManager.error(TAG, "Avoid calling setDefaultMode() with MODE_AUTOMATIC, the SDK does that automatically for you");
        this.mCurrentMode = processMode(mode);
    }

    /**
     * <p>Creates a VideoPlayerView inside this container.
     * Removes the Player previously attached if it exists.
     * </p>
     */
    private void createVideoPlayerView() {
        // The old view is only detached from its parent here, not stopped. Stopping is done in
        // resetVideoPlayerView() on paths that call it.
        if (isVideoPlayerViewAvailable()) {
            Utils.tryRemoveFromParent(getVideoPlayer());
        }

        asignVideoPlayerViewBasedOnMode(mCurrentMode);
    }

    private void resetVideoPlayerView() {
        if (mVideoPlayerView != null) {
            mVideoPlayerView.stop();
            removeVideoViews();
            mVideoPlayerView = null;
        }
    }

    /**
     * <p>
     * set the appropriate value to mCurrentMode
     * In the case of an old Kindle Fire, select the native or hardware advanced version
     * otherwise it will fall according to API version
     * </p>
     * @param mode MODE_
     * @return new mode value depending on special cases
     */
    private int processMode(int mode) {
        if (mode == MODE_NONE) {
            LogManager.error(TAG, "Incorrect mode selected (NONE), setting to AUTOMATIC");
            mode = MODE_AUTOMATIC;
        }
        // On a device that matches isKindleFire() and runs API 19 or below, AUTOMATIC becomes
        // NATIVE_BASIC when the PMD loader can handle the current resource, and HARDWARE_ADVANCED
        // otherwise. If no resource is set yet, as when setDefaultMode() is called first, isPmd()
        // is false and HARDWARE_ADVANCED is chosen.
        if (mode == MODE_AUTOMATIC && isKindleFire() && isFireOsVersion4OrBelow()) {
            if (isPmd()) mode = MODE_NATIVE_BASIC;
            else mode = MODE_HARDWARE_ADVANCED;
        } else if (mode == MODE_AUTOMATIC && Utils.isAndroid41_orAbove()) {
            mode = MODE_EXO;
        }
        // If no branch above applied, the mode is still MODE_AUTOMATIC, and setMode() rejects it
        // with an IllegalStateException when the player is created.
        if (mode == MODE_AUTOMATIC) mode = checkSetOldModes(mode);
        return mode;
    }

    /**
     * check for old modes
     */
    private int checkSetOldModes(int mode) {
        if (mode == MODE_HARDWARE_ADVANCED && !Utils.isAndroid40_orAbove()) {
            if (mode == MODE_HARDWARE_ADVANCED)
                mode = MODE_HARDWARE;
            else {
                int cores = Runtime.getRuntime().availableProcessors();
                if (cores > 1)
                    mode = MODE_SOFTWARE;
                else
                    mode = MODE_HARDWARE;
            }
        }
        return mode;
    }

    /**
     * Attach a mode depending on the value
     * @param mode MODE_
     */
    private void asignVideoPlayerViewBasedOnMode(int mode) {
        setMode(mode);
        requestLayout();
        forceLayout();

        // Callbacks are notified only after the new view has been added, so getVideoPlayer() no
        // longer returns null inside onVideoPlayerCreated().
        onVideoPlayerCreated();
    }

    /**
     * Attach a player to a container depending on the value of mode
     * @param mode MODE_ EXO, SOFTWARE, HARDWARE, HARDWARE_ADVANCED or NATIVE_BASIC
     * @throws IllegalStateException Thrown if an unsupported value of MODE_ was introduced
     */
    private void setMode(int mode) {
        if (mode == MODE_EXO) setExoBasedDecoding();
        else if (mode == MODE_HARDWARE_ADVANCED) setHardwareAdvancedDecoding();
        else if (mode == MODE_NATIVE_BASIC) setNativeBasic();
        else if (mode == MODE_SOFTWARE) {
            if (Utils.isAndroid6_orAbove()) {
                Log.e(TAG, "Software mode is not available for Android 6.0+");
                Log.d(TAG, "Switching to Hardware Advanced Mode");
                // mCurrentMode is overwritten so that getMode() reports the engine actually
                // created, not the one requested.
                mCurrentMode = MODE_HARDWARE_ADVANCED;
                setHardwareAdvancedDecoding();
            } else setSoftwareDecoding();
        } else if (mode == MODE_HARDWARE) {
            if (Utils.isAndroid6_orAbove()) {
                Log.e(TAG, "Hardware mode is not available for Android 6.0+");
                Log.d(TAG, "Switching to Hardware Advanced Mode");
                mCurrentMode = MODE_HARDWARE_ADVANCED;
                setHardwareAdvancedDecoding();
            } else setHardwareDecoding();
        }else
            throw new IllegalStateException("Invalid mode selected: " + mode
                    + "\nCall VideoPlayerContainer.setDefaultMode() with the appropriate VideoPlayerContainer.MODE constant");
    }

    /**
     * Detects if the currently running device is a Kindle Fire device
     * @return True if it is a kindle fire device
     */
    public static boolean isKindleFire() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison is case-sensitive. The model must match exactly or start with "KF".
        return manufacturer.equals("Amazon") && ((model.equals("Kindle Fire")) || (model.startsWith("KF")));
    }

    /**
     * Checks whether the device runs API level 19 or below
     */
    public boolean isFireOsVersion4OrBelow() {
        // API 19 or below counts as true; 20 and above count as false.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }


    public boolean isPmd() {

        if( null != mediaResource ) {            
            return PMDFactoryLoader.canHandle(mediaResource);
        }
        else
            return false;
    }


    /**
     * <p>remove any VideoPlayerView children of this container
     * </p>
     */
    private void removeVideoViews() {
        for (int i = 0; i < this.getChildCount(); i++) {
            View view = this.getChildAt(i);
            if (view instanceof VideoPlayerView) this.removeViewAt(i);
        }
    }

    /**
     * Obtains the current mode running on
     * @return Running mode.
     */
    public int getMode() {
        return mCurrentMode;
    }

    /**
     * <p>Set the mode to use Software decoding (not recommended).
     * </p>
     * 
     */
    private void setSoftwareDecoding() {
        mVideoPlayerView = new VideoPlayerViewSoftware(getContext(), mLicenseManager);
        FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoLayoutParams.gravity = Gravity.CENTER;
        this.addView(mVideoPlayerView, videoLayoutParams);
        Log.d(TAG,"Created player using Software based engine");
    }

    /**
     * <p>Set the mode to use Hardware decoding (not recommended).
     * </p>
     */
    private void setHardwareDecoding() {
        mVideoPlayerView = new VideoPlayerViewHardware(getContext(), mLicenseManager);
        FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoLayoutParams.gravity = Gravity.CENTER;
        this.addView(mVideoPlayerView, videoLayoutParams);
        Log.d(TAG,"Created player using Hardware based engine");
    }

    /**
     * <p>Set the mode for using Android Native Based Decoder
     * </p>
     */
    private void setNativeBasic() {
        mVideoPlayerView = new VideoPlayerViewNativeBasic(getContext(), mLicenseManager);
        FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoLayoutParams.gravity = Gravity.CENTER;
        this.addView(mVideoPlayerView, videoLayoutParams);
        Log.d(TAG,"Created player using Android Native based engine");
    }

    /**
     * <p>Set the mode to use Hardware Advanced decoding.
     * </p>
     */
    private void setHardwareAdvancedDecoding() {
        mVideoPlayerView = new VideoPlayerViewHardwareAdvanced(getContext(), mLicenseManager);
        FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoLayoutParams.gravity = Gravity.CENTER;
        this.addView(mVideoPlayerView, videoLayoutParams);
        Log.d(TAG,"Created player using Hardware Advanced based engine");
    }

    protected Player.EventListener exoEventsListener;

    /**
     * <p>Set the mode for using ExoPlayer
     * </p>
     */
    private void setExoBasedDecoding() {
        // Setting the mode here keeps getMode() in step when this method is reached from setMode()
        // with an already resolved mode.
        mCurrentMode = MODE_EXO;
        // The Exo view is the only one built from the container itself, and it takes
        // exoEventsListener at construction. setExoEventsListener() must be called before the
        // player is created to have any effect on it.
        mVideoPlayerView = new VideoPlayerViewExo(this, mLicenseManager, this.exoEventsListener);
        mVideoPlayerView.setErrorBeacon(this);
        FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoLayoutParams.gravity = Gravity.CENTER;
        this.addView(mVideoPlayerView, videoLayoutParams);
        Log.d(TAG,"Created player using Exo engine");
    }

    protected LicenseManager mLicenseManager;

    /**
     * Issue network requests with the provided HTTP headers in a key-value pair form.
     *
     * @param headers HashMap of headers information with Key-Value pairs
     */
    public void setRequestHeaders(HashMap<String, String> headers) {
        AMPPreSettings.getPreSettingsInstance().setHttpHeaders(headers);
    }

    /**
     * Sets the API key sent (X-Api-Key header) with the SDK's own requests: remote configuration,
     * feed, poster and stream checks.
     */
    public void setApiKey(String apiKey) {
        HttpDownloader.setApiKey(apiKey);
    }

    /**
     * Set the user agent string used on the media requests.
     */
    public void setUserAgent(String userAgent) {
        AMPPreSettings.getPreSettingsInstance().setUserAgent(userAgent);
    }

    /**
     * Allows or disallows chunkless preparation of the stream.
     */
    public void allowChunklessPreparation(boolean allowChunklessPreparation) {
        AMPPreSettings.getPreSettingsInstance().setAllowChunklessPreparation(allowChunklessPreparation);
    }

    /**
     * Sets the load control settings on the exo player.
     * @return The load control created
     */
    public DefaultLoadControl setBufferDimensions(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                                  int bufferForPlaybackAfterRebufferMs) {

        DefaultLoadControl.Builder defaultControlBuilder = new DefaultLoadControl.Builder();
        defaultControlBuilder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);

        DefaultLoadControl defaultLoadControl = defaultControlBuilder.createDefaultLoadControl();

        AMPPreSettings.getPreSettingsInstance().setDefaultLoadControl(defaultLoadControl);
        return defaultLoadControl;
    }

    /**
     * Sets the load control settings on the exo player, including a target buffer size in bytes.
     * @return The load control created
     */
    public DefaultLoadControl setBufferDimensions(int minBufferMs, int targetBufferBytes, int maxBufferMs, int bufferForPlaybackMs,
                                                  int bufferForPlaybackAfterRebufferMs) {

        // In this overload targetBufferBytes is the second argument, between minBufferMs and
        // maxBufferMs.
        DefaultLoadControl.Builder defaultControlBuilder = new DefaultLoadControl.Builder();
        defaultControlBuilder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
        defaultControlBuilder.setTargetBufferBytes(targetBufferBytes);

        DefaultLoadControl defaultLoadControl = defaultControlBuilder.createDefaultLoadControl();

        AMPPreSettings.getPreSettingsInstance().setDefaultLoadControl(defaultLoadControl);
        return defaultLoadControl;
    }

    /**
     * Sets the load control used by the Exo player.
     */
    public void setDefaultLoadControl(DefaultLoadControl defaultLoadControl) {
        AMPPreSettings.getPreSettingsInstance().setDefaultLoadControl(defaultLoadControl);
    }

    /**
     * Getter for the defaultLoadControl.
     */
    public DefaultLoadControl getDefaultLoadControl() {
        return AMPPreSettings.getPreSettingsInstance().getDefaultLoadControl();
    }

    /**
     * Turns on low latency playback with the given buffer sizes.
     * This setting replaces the LoadControl settings with ones built from the given buffer values.
     */
    public void turnOnLowLatency(boolean allowSeekJumps, int targetBufferMs, int maxBufferMs) {
        AMPPreSettings.getPreSettingsInstance().turnOnLowLatency(allowSeekJumps);

        AMPPreSettings.getPreSettingsInstance().getLowLatencySettings().setTargetLowLatencyBuffer(targetBufferMs);
        AMPPreSettings.getPreSettingsInstance().getLowLatencySettings().setMaxLowLatencyBuffer(maxBufferMs);
        // Worked example with the defaults 3000 and 10000: min buffer 3000 ms, max 10000 ms,
        // buffer before playback 3000 ms, and 1500 ms after a rebuffer. This replaces any load
        // control set before.
        setBufferDimensions(targetBufferMs, maxBufferMs, targetBufferMs, targetBufferMs/2 );
    }

    public void setExoEventsListener(Player.EventListener listener) {
        this.exoEventsListener = listener;
    }

    /**
     * Turns on low latency playback with a target buffer of 3000 ms and a max buffer of 10000 ms.
     */
    public void turnOnLowLatency(boolean allowSeekJumps) {
        turnOnLowLatency(allowSeekJumps, 3000, 10000);
    }

    @Override
    public boolean onPlayerEvent(int iInEventType) {

        // Event 3 removes the poster unless the content is audio only. Event 23 stops network
        // monitoring and detaches this container from the player's events.
        if(3 == iInEventType) checkRemovePoster();
        else if (23 == iInEventType) {
            unregisterNetworkSwitchReceiver();
            if (mVideoPlayerView != null) mVideoPlayerView.removeEventsListener(this);
        }
        // Returns true for every event type.
        return true;
    }

    /**
     * Removes the poster unless the content is audio only
     */
    private void checkRemovePoster(){

        if(!isVideoPlayerViewAvailable())
            return;

        if(!getVideoPlayer().isAudioOnly())
            removePoster();
    }


    @Override
    public boolean onPlayerExtendedEvent(int iInEventType, int iInDoubleEvent, int iInDataPreviousState) {
        return false;
    }

    /**
     * Forwards the destruction of the host to the player
     */
    public void onDestroy() {
        isAppInBackground = false;
        // Without a player, only the background flag is reset.
        if (mVideoPlayerView == null) return;
        mVideoPlayerView.onDestroy();
    }

    /**
     * Forwards the pause of the host to the player
     */
    public void onPause() {
        isAppInBackground = true;
        if (mVideoPlayerView != null) mVideoPlayerView.onPause();
    }

    /**
     * Forwards the resume of the host to the player
     */
    public void onResume() {
        isAppInBackground = false;
        if (mVideoPlayerView != null) mVideoPlayerView.onResume();
    }

    private boolean isNetworkSwitchReceiverRegistered = false;
    private IConnectionSwitchCallback connCallback;

    private static String latestPoster;

    /**
     * Invoked when the internet connection is restored.
     * <p>AutoRecovery needs to be activated by means of any of the following methods:
     * {@link #enableAutoRecovery()} {@link #enableAutoRecovery(IConnectionSwitchCallback)} {@link #enableAutoRecovery(int, int)}
     * <p>onConnect and onDisconnect need to be implemented following the IConnectionSwitchCallback interface
     */
    @Override
    public void onConnect() {
        LogManager.log(TAG, "Internet: IConnectionSwitchCallback.onConnect()");
        // The flag is cleared before recovery, so onDisconnect() and onConnect() always leave it
        // matching the last network change.
        gotDisconnected = false;
        doAutoRecovery();
    }



    /**
     * Invoked when the internet connection drops.
     * <p>AutoRecovery needs to be activated by means of any of the following methods:
     *  {@link #enableAutoRecovery()} {@link #enableAutoRecovery(IConnectionSwitchCallback)} {@link #enableAutoRecovery(int, int)}
     * <p>onConnect and onDisconnect needs to be implemented following the IConnectionSwitchCallback interface
     */
    @Override
    public void onDisconnect() {
        LogManager.log(TAG, "Internet: IConnectionSwitchCallback.onDisconnect()");
        gotDisconnected = true;
    }

    /**
     * Re-prepares the Exo playback unless the player is already in the ready state
     */
    public void doAutoRecovery() {

        if (mVideoPlayerView == null) return;

        if (mVideoPlayerView instanceof VideoPlayerViewExo) {

            VideoPlayerViewExo exo = (VideoPlayerViewExo) mVideoPlayerView;
            // Only the Exo engine is recovered. A player already in STATE_READY is left alone, and
            // any other state is prepared again.
            int playbackState = exo.getPlaybackState();
            boolean isReady = playbackState == Player.STATE_READY;
            if (isReady)
                Log.e(TAG, "ExoState: " + EventLogger.getStateString(playbackState) + ", letting Exo continue");
            else {
                Log.e(TAG, "ExoState: " + EventLogger.getStateString(playbackState) + ", re-initializing Exo");
                exo.preparePlayback();
            }
        }
    }

    public void enableStreamAutoRecovery(String poster, long updatePollDelayMS) {
        new StreamAutorecovery(this, poster, updatePollDelayMS);
    }

    public void enableAutoRecovery(int maxConnectionAttempts, int attemptsRateInSeconds) {
        LogManager.log(TAG, "Enabled internet autorecovery, maxConnectionAttempts: " + maxConnectionAttempts + ", attemptsRateInSeconds" + attemptsRateInSeconds);
        this.maxConnectionAttempts = maxConnectionAttempts;
        this.attemptsRateInSeconds = attemptsRateInSeconds;
        this.attemptsRemaining = maxConnectionAttempts;
        retryOnConnectionChangesOnly = false;
        registerNetworkSwitchReceiver();
    }

    private int maxConnectionAttempts;
    private int attemptsRateInSeconds;
    private boolean retryOnConnectionChangesOnly;
    private boolean gotDisconnected;
    private boolean retryPending;
    private int attemptsRemaining = maxConnectionAttempts;

    public void enableAutoRecovery() {
        LogManager.log(TAG, "Enabled internet autorecovery");
        retryOnConnectionChangesOnly = true;
        registerNetworkSwitchReceiver();
    }

    public void enableAutoRecovery(IConnectionSwitchCallback callback) {
        LogManager.log(TAG, "Enabled internet autorecovery with callback " + callback);
        registerNetworkSwitchReceiver(callback);
    }

    private void registerNetworkSwitchReceiver() {
        registerNetworkSwitchReceiver(this);
    }

    /**
     * Sets up the broadcast receiver for capturing issues in the network of the device
     * @param callback - Object that implements the methods for the IConnectionSwitchCallback interface, the most common is simply the VideoPlayerContainer which has a default implementation
     */
    private void registerNetworkSwitchReceiver(IConnectionSwitchCallback callback) {
        // A callback other than the container replaces it, so the container's onConnect() and
        // onDisconnect() no longer run and doAutoRecovery() is not triggered by them.
        this.connCallback = callback;
        // Only one receiver exists per container. Later calls just redirect it to the new callback
        // instead of registering a second receiver.
        if (networkSwitchReceiver == null) {
            networkSwitchReceiver = new NetworkSwitchingBroadcastReceiver(callback);
            // Registration is on the application context, so unregistering must use the
            // application context as well. If registration is refused, the flag stays false and
            // unregisterNetworkSwitchReceiver() skips the unregister call.
            isNetworkSwitchReceiverRegistered = registerNetworkSwitchReceiver(getContext(), networkSwitchReceiver);

        } else {
            //needed to update the callback in subsequent calls
            networkSwitchReceiver.setCallback(callback);
        }
    }

    /**
     * Registers the receiver for connectivity changes on the application context.
     * @param context Context used to obtain the application context
     * @param networkSwitchingBroadcastReceiver Receiver to register
     * @return True if the receiver was registered
     */
    private boolean registerNetworkSwitchReceiver(Context context, NetworkSwitchingBroadcastReceiver networkSwitchingBroadcastReceiver ) {

        try {

            if (context == null || networkSwitchingBroadcastReceiver == null) return false;

            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // The application context outlives the Activity that owns this view, so the receiver
            // keeps working until it is explicitly unregistered.
            context = context.getApplicationContext();
            context.registerReceiver(networkSwitchingBroadcastReceiver, intentFilter );

            return true;
        }catch(ReceiverCallNotAllowedException e ){
            return false;
        }
    }

    private NetworkSwitchingBroadcastReceiver networkSwitchReceiver;

    /**
     * Used to tear down the Broadcast receiver, it is the counterpart of {@link #enableAutoRecovery()}
     */
    public void unregisterNetworkSwitchReceiver() {
        try{
            Context c = getContext().getApplicationContext();

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The flag check avoids that in the normal case, and the catch covers the
            // rest.
            final boolean doUnregister = isNetworkSwitchReceiverRegistered && networkSwitchReceiver != null  && c != null;
            if (doUnregister) {
                c.unregisterReceiver(networkSwitchReceiver);
                isNetworkSwitchReceiverRegistered = false;
            }

        } catch (IllegalArgumentException x) {
            LogManager.error(TAG, "unregisterNetworkSwitchReceiver() " + x);
        } finally {
            // The reference is dropped even when unregistering failed or was skipped, so the next
            // enable call creates and registers a new receiver.
            networkSwitchReceiver = null;
        }

    }

    public void enableAutoRecoveryIfPreviouslyRegistered() {
        enableAutoRecoveryIfPreviouslyRegistered(this.connCallback);
    }


    public void enableAutoRecoveryIfPreviouslyRegistered(IConnectionSwitchCallback callback) {
        // connCallback is not cleared on unregister. This lets the last callback be re-enabled
        // after teardown, but only when the same instance is passed.
        if (this.connCallback != null && this.connCallback == callback) {
            enableAutoRecovery(callback);
        }
    }

    /**
     * Adds a callback to find out about the status of the resource being loaded
     * @param callback Callback to add
     */
    public void addVideoPlayerContainerCallback( VideoPlayerContainerCallback callback ) {

        // Null and duplicate callbacks are logged and ignored, so each callback is notified at
        // most once per event.
        if( null == callback )
            LogManager.error( TAG, "VideoPlayerContainerCallback Error: callback cannot be null" );
        else {
            boolean isAlreadyContained = mCallbacks.contains(callback);

            if (isAlreadyContained) LogManager.error(TAG, "VideoPlayerContainerCallback Error: callback was already added " + callback);
            else {
                mCallbacks.add(callback);
                LogManager.log(TAG, "VideoPlayerContainerCallback added: " + callback);
            }
        }
    }

    public void removeVideoPlayerContainerCallback( VideoPlayerContainerCallback callback ) {
        mCallbacks.remove(callback);
    }

    /**
     * <p>Resolves the mode if none was set and creates the player view
     * @param media
     */
    private void selectModeByResource(MediaResource media) {
        if( null == media ) {
            Log.e(TAG, "selectModeByResource() MediaResource was null");
            return;
        }

        // A mode set earlier through setDefaultMode() is kept. Only MODE_NONE is resolved here,
        // after the resource is known, so isPmd() can see it.
        if (MODE_NONE == mCurrentMode)
            mCurrentMode = processMode(MODE_AUTOMATIC);

        createVideoPlayerView();
    }

    public void setFeedURL(String feedURL) {
        new AMPFeedLoader(this).execute(feedURL);
    }

    public void setMediaFromConfig() {
        ampConfigLoader = new AMPConfigLoader(new AMPConfigLoader.ConfigLoaderListener() {
            @Override
            public void configLoaded() {
                setMedia(Config.getConfig().media);
            }
        });

        // Unlike setupPlayback(), this does not check configLoaded, so the config is loaded again
        // on every call when a remote URL or local JSON was set.
        if (isRemoteConfigAvailable) {
            ampConfigLoader.loadConfig(Config.getConfig().configURL, true);
        } else if (Config.getConfig().isLocalJson) {
            ampConfigLoader.loadConfig(Config.getConfig().configJsonData, false);
        } else {
            ampConfigLoader = null;
            setMedia(Config.getConfig().media);
        }
    }

    public void setFeedDataFromConfig() {
        ampConfigLoader = new AMPConfigLoader(new AMPConfigLoader.ConfigLoaderListener() {
            @Override
            public void configLoaded() {
                setFeedData(Config.getConfig().feedData);
            }
        });

        if (isRemoteConfigAvailable) {
            ampConfigLoader.loadConfig(Config.getConfig().configURL, true);
        } else if (Config.getConfig().isLocalJson) {
            ampConfigLoader.loadConfig(Config.getConfig().configJsonData, false);
        } else {
            ampConfigLoader = null;
            setFeedData(Config.getConfig().feedData);
        }
    }

    public void setFeedURLFromConfig() {
        ampConfigLoader = new AMPConfigLoader(new AMPConfigLoader.ConfigLoaderListener() {
            @Override
            public void configLoaded() {
                setFeedURL(Config.getConfig().feedURL);
            }
        });

        if (isRemoteConfigAvailable) {
            ampConfigLoader.loadConfig(Config.getConfig().configURL, true);
        } else if (Config.getConfig().isLocalJson) {
            ampConfigLoader.loadConfig(Config.getConfig().configJsonData, false);
        } else {
            ampConfigLoader = null;
            setFeedURL(Config.getConfig().feedURL);
        }
    }

    /**
     * <p>
     * Parses the raw feed and prepares the stream it points to
     * </p>
     * @param rawFeed
     */
    public void setFeedData(String rawFeed) {
        mediaResource = new MediaResource();
        mFeedParser = new FeedParser();
        mFeedParser.loadFeedFromString(rawFeed, mediaResource);
        if (mediaResource.getUrl() != null) {
            prepareResource(mediaResource.getUrl());
        }
    }

    public void setMedia(Media media) {
        mediaResource = new MediaResource();
        initMediaResourceWithMedia(media);
        if (mediaResource.getUrl() != null) {
            prepareResource(mediaResource.getUrl());
        }
    }

    public void setMediaData(String mediaData) {
        mediaResource = new MediaResource();
        Media mediaObject = MediaParser.buildMedia(UtilsParser.getObj("media", UtilsParser.getObjectFromString(mediaData)));
        initMediaResourceWithMedia(mediaObject);
        if (mediaResource.getUrl() != null) {
            prepareResource(mediaResource.getUrl());
        }
    }

    private void initMediaResourceWithMedia(Media media) {
        if (media != null) {
            // The media is also stored in the shared Config, where it is visible to the next
            // setMediaFromConfig() call.
            Config.getConfig().media = media;
            mediaResource.setTitle(media.getTitle());
            mediaResource.setPoster(media.getPoster());
            mediaResource.setDuration(media.getDuration());
            mediaResource.setDRMKeys(media.getDrmKeys());

            // Only the first key's scheme is selected, even when several keys are set.
            // getDrmKeys() must not return null here.
            if (media.getDrmKeys().size() != 0)
                mediaResource.setSelectedScheme(media.getDrmKeys().get(0).getDRMScheme());

            if (media.getMetadata() != null)
                setMetadata(media);
            else Log.w(TAG, "Metadata provided is null");

            if (media.getSource() != null)
                setSourcesFromMedia(media);
            else {
                Log.w(TAG, "No sources provided");
                onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR);
            }
        } else {
            Log.e(TAG, "Media provided is null");
            onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR);
        }
    }

    private void setMetadata(Media media) {
        try {
            // Invalid metadata JSON is only printed. The resource keeps no metadata and loading
            // goes on.
            mediaResource.setMetadata(new JSONObject(media.getMetadata()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setSourcesFromMedia(Media media) throws NullPointerException {
        String backupURL = null;

        // An HLS source always wins. If several share a type, the last one in the list is kept. An
        // mp4 source is used only when no HLS source exists. A source whose type is null makes
        // equals() throw a NullPointerException.
        for (Source source : media.getSource()) {
            if (source.getType().equals("application/x-mpegURL"))
                mediaResource.setUrl(source.getSrc());
            else if (source.getType().equals("video/mp4"))
                backupURL = source.getSrc();
        }

        if (mediaResource.getUrl() == null && backupURL != null) {
            mediaResource.setUrl(backupURL);
        } else if (mediaResource.getUrl() == null) {
            Log.e(TAG, "There are no valid sources to load");
            onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR);
        }
    }

    /**
     * <p>Assigns the Media Resource loaded from the Feed and prepares its stream
     * </p>
     */
    @Override
    public void feedLoaded(MediaResource resource) {
        // A null feed result clears the resource without calling any error callback.
        if (null == resource) {
            this.mediaResource = null;
            return;
        }

        this.mediaResource = resource;
        if (this.mediaResource.getUrl() != null) {
            prepareResource(this.mediaResource.getUrl());
        }
    }

    /**
     * <p> Resets the current player and prepares the stream
     * </p>
     * @param url Stream
     */
    public void prepareResource(String url) {
        resetVideoPlayerView();
        // An existing resource wins: when one is already set, as after setMedia() or a feed load,
        // the url argument is ignored and the resource's own URL is played.
        if (null == this.mediaResource) this.mediaResource = new MediaResource(url, null);
        setupPlayback(null);
    }

    /**
     * <p>Prepares the stream with the given DRM Scheme and license url
     * </p>
     */
	 public void prepareResource( String mediaAssetUrl, DrmScheme drmScheme, String drmLicenseUrl ) {
    	if( null == this.mediaResource )
    		this.mediaResource = new MediaResource(mediaAssetUrl, null);         
        
         this.mediaResource.setDRMKey( new DRMKey(drmLicenseUrl, drmScheme) );
         this.mediaResource.setSelectedScheme( drmScheme );
         
         this.setupPlayback(null);
    }
	 
	 
    /**
     * This is the same method as above, but it also accepts the stream extension as parameter
     * @param mediaAssetUrl Stream
     * @param drmScheme The scheme to use
     * @param drmLicenseUrl License url
     */
    public void prepareResource(String mediaAssetUrl, String extension, DrmScheme drmScheme, String drmLicenseUrl) {
        if (null == this.mediaResource) {
            this.mediaResource = new MediaResource(mediaAssetUrl, null);
            // The extension is applied only when a new resource is created here. An existing
            // resource keeps its own extension, but still gets the DRM key and scheme below.
            this.mediaResource.setExtension(extension);
        }

        this.mediaResource.setDRMKey(new DRMKey(drmLicenseUrl, drmScheme));
        this.mediaResource.setSelectedScheme(drmScheme);

        this.setupPlayback(null);
    }

    public void setupPlayback(final String MIMEType){

        ampConfigLoader = new AMPConfigLoader(new AMPConfigLoader.ConfigLoaderListener() {
            @Override
            public void configLoaded() {
                startMediaFactory(MIMEType);
            }
        });

        // The config is loaded at most once, guarded by configLoaded. A remote URL takes
        // precedence over local JSON. When a load is needed, startMediaFactory runs later from the
        // loader callback instead of synchronously.
        if (isRemoteConfigAvailable && !Config.getConfig().configLoaded) {
            ampConfigLoader.loadConfig(Config.getConfig().configURL, true);
        } else if(Config.getConfig().isLocalJson && !Config.getConfig().configLoaded){
            ampConfigLoader.loadConfig(Config.getConfig().configJsonData, false);
        } else {
            ampConfigLoader = null;
            startMediaFactory(MIMEType);
        }
    }

    private void startMediaFactory(final String MIMEType) {
        try{
            this.onMediaResourceReady(this.mediaResource);
        }catch (Exception e) {
            Log.e(TAG, (e != null ? e.toString() : "exception null"));
            this.onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR, e);
            return;
        } finally {
            // The finally block runs even after the return in catch. A pending downloader
            // exception is therefore reported as well, and can be a second error for the same
            // attempt. Fetching the exception also clears it, so it is reported only once.
            Exception x = HttpDownloader.fetchLatestExceptionAndNullify();
            if (x != null) {
                this.onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR, x);
            }

        }
    }

    /**
     * Creates the player for the ready resource, notifies the callbacks and loads the poster
     * @param updatedMediaResource Resource to play
     */
    private void onMediaResourceReady( MediaResource updatedMediaResource) {
        // The order of these steps matters. The evaluator objects are built and the mode is chosen
        // while mediaResource is still set, because isPmd() reads it. The abort is queued only
        // once a player view exists. The poster is read from the resource before the field is
        // cleared at the end.
        this.mediaResource = updatedMediaResource;

        setupJSOBjectsInEvaluator();
        this.selectModeByResource( this.mediaResource );
        if (this.abort) queueAbortRequest();
        this.onResourceReady( this.mediaResource );
        this.addPoster();
        if (this.mVideoPlayerView != null) this.mVideoPlayerView.addEventsListener(this);
        // Clearing the resource means the next prepareResource overload builds a fresh
        // MediaResource. It also means a later loadPoster() shows the image at once instead of
        // storing it on the resource.
        this.mediaResource = null;
    }

    private void queueAbortRequest() {
        this.mVideoPlayerView.sendAbortRequest(this.abort, this);
    }

    private void setupJSOBjectsInEvaluator(){

        // The evaluator objects are created only when a config has been loaded.
        if(Config.getConfig().configLoaded) {
            Config.getConfig().jsEvaluator.createMediaJS(mediaResource);
            Config.getConfig().jsEvaluator.createAppJS(getContext());
        }
    }

    /**
     * <p> Prepares the stream with the given MIME type
     * </p>
     * @param url
     * @param MIMEType
     */
    public void prepareResource(String url, String MIMEType) {
        if (null == this.mediaResource) {
            this.mediaResource = new MediaResource(url, MIMEType);
        }

        setupPlayback(MIMEType);
    }

    /**
     * <p> Prepares the stream with the given file extension
     * </p>
     * @param url
     * @param extension
     */
    public void prepareResourceWithExtension(String url, String extension) {

        if (null == this.mediaResource) {
            this.mediaResource = new MediaResource(url, null);
            this.mediaResource.setExtension(extension);
        }
        
        setupPlayback(null);
    }

    /** Shortcut */
    private void onResourceError(ErrorType errorType) {
        this.onResourceError(errorType, null);
    }

    protected void onResourceError(ErrorType errorType, Exception ex) {
        for (VideoPlayerContainerCallback callback : mCallbacks) {
            // The loops over callbacks skip null entries, in case any ever end up in the list.
            if (callback == null) continue;
            callback.onResourceError( errorType, ex );
        }
    }

    @Override
    public void onErrorTriggered() {
        // With enableAutoRecovery(int, int), an error prepares the playback again after the given
        // rate, up to the given attempts; while disconnected, onConnect() does it instead.
        // One failed attempt fires several errors; only the first schedules the next attempt.
        if (retryOnConnectionChangesOnly || gotDisconnected || attemptsRemaining <= 0 || retryPending) return;
        attemptsRemaining--;
        retryPending = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                retryPending = false;
                doAutoRecovery();
            }
        }, attemptsRateInSeconds * 1000L);
    }

    @Override
    public void onPlaybackBackNormal() {
        // Restores the full attempt budget once playback is back to normal.
        if (attemptsRemaining != maxConnectionAttempts) {
            attemptsRemaining = maxConnectionAttempts;
        }
    }
	 
    private void onResourceReady( MediaResource resource ) {
    	for( VideoPlayerContainerCallback callback: mCallbacks ) {
    		if( callback == null ) continue;
    		callback.onResourceReady( resource );
    	}
    }
    
    /**
     * Callbacks run synchronously in the order they were added.
     */
    private void onVideoPlayerCreated() {
    	for( VideoPlayerContainerCallback callback: mCallbacks ) {
    		if( callback == null ) continue;
    		callback.onVideoPlayerCreated();
    	}    	
    }  
    
    
 // MediaController.MediaPlayerControl interface implementation
    
    /**
     * Wrapper for {@link VideoPlayerView#resume()}, if the the player exists
     * Play or resume playback.
     */
    @Override
    public void start() {
         if(mVideoPlayerView!=null) mVideoPlayerView.resume();
    }

    /**
     * Wrapper for {@link VideoPlayerView#pause()}, if the the player exists
     * Pause playback.
     */
    @Override
    public void pause() {
        if(mVideoPlayerView!=null) mVideoPlayerView.pause();
    }

    /**
     * Wrapper for {@link VideoPlayerView#getStreamDuration()}, if the the player exists
     * It obtains the duration in milliseconds
     * @return Total duration from the current stream
     */
    @Override
    public int getDuration() {
        int result = 0;
        // The stream duration is taken as seconds and converted to milliseconds, so 90 becomes
        // 90000.
        if(mVideoPlayerView!=null) result = mVideoPlayerView.getStreamDuration() * 1000;
        return result;
    }

    /**
     * Wrapper for {@link VideoPlayerView#getCurrentStreamPositionMS()}, if the the player exists
     * Obtains the milliseconds transcurred since the start of the loaded stream to the current position
     */
    @Override
    public int getCurrentPosition() {
        // The long position is narrowed to int, as MediaPlayerControl requires.
        if(mVideoPlayerView!=null) return (int) mVideoPlayerView.getCurrentStreamPositionMS();
        return 0;
    }

    /**
     * Wrapper for {@link VideoPlayerView#seek(int)}, if the the player exists
     * Seek to the specified time position in milliseconds.
     * @param pos To be translated to seconds
     */
    @Override
    public void seekTo(int pos) {
        // Integer division truncates to whole seconds, so 1999 ms seeks to second 1.
        if(mVideoPlayerView!=null) mVideoPlayerView.seek(pos / 1000);
    }

    /**
     * Wrapper for {@link VideoPlayerView#isPlaying()}, if the the player exists
     */
    @Override
    public boolean isPlaying() {
        if(mVideoPlayerView!=null) return mVideoPlayerView.isPlaying();
        return false;
    }

    /**
     * Wrapper for {@link VideoPlayerView#getBufferingPercentage()}, if the the player exists
     */
    @Override
    public int getBufferPercentage() {
        if(mVideoPlayerView!=null) return mVideoPlayerView.getBufferingPercentage();
        return 0;
    }
    
    /**
     * Always true
     */
    @Override
    public boolean canPause() {
        // Always reports true, whatever engine or stream is in use.
        return true;
    }

    /**
     * Always true
     */
    @Override
    public boolean canSeekBackward() {
        return true;
    }

    /**
     * Always true
     */
    @Override
    public boolean canSeekForward() {
        return true;
    }
    
    /**
     * Always zero
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void abortActionCompleted() {
        // Completion clears the flag and tears the player down, so the next prepare starts without
        // a pending abort.
        this.abort = false;
        this.resetVideoPlayerView();
    }

    public void loadPoster(String url) {
        // While a resource is pending, the URL is only stored on it and shown by addPoster() once
        // the resource is ready. With no resource, the poster is shown now.
        if (mediaResource == null) doPosterLoad(url);
        else mediaResource.setPoster(url);
    }

    private void addPoster(){
        String posterUrl = mediaResource.getPoster();
        if (posterUrl != null) doPosterLoad(posterUrl);
    }

    public Poster getPoster() {
        return poster;
    }

    private void doPosterLoad(String posterUrl) {
        // latestPoster is static and shared by all containers, so loadLatestPoster() may show a
        // poster set by another container.
        latestPoster = posterUrl;
        // Each call adds a new Poster view. The field keeps only the newest one, and
        // removePoster() acts on that one alone.
        poster = new Poster(getContext());
        this.addView(poster);
        poster.loadPoster(posterUrl);
    }

    public void removePoster(){
        // The poster is removed only while it is still a direct child of this container.
        if (poster != null && poster.getParent() == this) {

            this.removeView(poster);
            poster = null;
        }
    }

    /**
     * Reloads the latest poster image displayed. Useful if you know that a internet connection has fallen but not recovered,
     * but you want to show a temporary placeholder
     */
    public void loadLatestPoster() {
        if (latestPoster == null) return;
        doPosterLoad(latestPoster);
    }
}
