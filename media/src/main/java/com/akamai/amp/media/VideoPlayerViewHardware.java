/*
 * Plays an HLS resource on a SurfaceView with the platform MediaPlayer, while a bound local
 * service does the playlist work. The view sends the resource URL to the service over a Messenger
 * and receives the variant list. It picks a starting variant, and when the service reports that it
 * has started, it points the MediaPlayer at a fixed local RTSP address. Play waits for a sized
 * surface and a bound service before loading; onPrepared then starts playback and a 500 ms polling
 * loop that asks the service for position updates. Seeks, bitrate switches and live recovery all
 * release the MediaPlayer, build a new one and ask the service to restart at a new point or
 * variant, with mClosingPreviousSession muting errors from the old session. IncomingHandler takes
 * the service's replies: it detects rebuffering from buffer counts, tracks duration or DVR length,
 * maps HTTP failures to error codes and raises the base view's numbered events.
 */
package com.akamai.amp.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.exceptions.BitrateNotSupportedException;
import com.akamai.amp.media.hls.AkamaiHLSService;
import com.akamai.amp.media.hls.BandwidthManager;
import com.akamai.amp.media.hls.VariantItem;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.SegmentTimer;
import com.akamai.amp.utils.Utils;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The view is itself every MediaPlayer listener and the surface callback, so one instance receives
 * all player and surface events; initializeMediaPlayer() rewires each newly built player to it.
 */
public class VideoPlayerViewHardware extends VideoPlayerView implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG =  VideoPlayerViewHardware.class.getSimpleName();

    /**
     * What codes for mPlayHandler only; they share the values 1 and 2 with the service codes
     * below, but they never reach IncomingHandler, so the two sets don't mix.
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_LICENSE_TRIAL_EXPIRATION = 2;

    // Message codes exchanged with the HLS service
    final static int MSG_REGISTER_CLIENT = 1;
    /**
     * Codes sent to the service are REGISTER, UNREGISTER, LOAD_MAIN_PLAYLIST,
     * COMPRESSED_BANDWIDTHS_LOADED, SEEK_ABSOLUTE, START_BUFFERING, END_BUFFERING, CHANGE_BITRATE,
     * SERVICE_POSITION and NET_SESSION_MODE; IncomingHandler handles the replies, and it accepts
     * MSG_THREAD_PRIORITY without acting on it.
     */
    final static int MSG_UNREGISTER_CLIENT = 2;
    final static int MSG_LOAD_MAIN_PLAYLIST = 3;
    final static int MSG_MAIN_PLAYLIST_LOADED = 4;
    final static int MSG_COMPRESSED_BANDWIDTHS_LOADED = 5;
    final static int MSG_SERVICE_STARTED = 6;
    final static int MSG_NUMBER_OF_BUFFERS = 8;
    final static int MSG_SEEK_ABSOLUTE = 10;
    final static int MSG_SEEK_RESULT = 11;
    final static int MSG_START_BUFFERING = 12;
    final static int MSG_END_BUFFERING = 13;
    final static int MSG_BANDWIDTH_UPDATE = 14;
    final static int MSG_CHANGE_BITRATE = 15;
    final static int MSG_SERVICE_POSITION = 16;
    final static int MSG_SERVICE_POSITION_UPDATE = 17;
    final static int MSG_BITRATE_CHANGED = 18;
    final static int MSG_PLAYBACK_FINISHED = 19;
    final static int MSG_THREAD_PRIORITY = 20;
    final static int MSG_NET_SESSION_MODE = 21;
    final static int MSG_PLAYBACK_ERROR = 22;
    final static int MSG_DOWNLOADED_SEGMENT = 23;

    /**
     * Forwarded to the service by sendNetSessionModeMessage() after each playlist load request,
     * and whenever setNetSessionMode() is called during playback.
     */
    private int mNetSessionMode = NETSESSION_MODE_DISABLED;
    /**
     * The only data source the MediaPlayer is ever given; the resource URL itself goes to the
     * service in MSG_LOAD_MAIN_PLAYLIST, and the player is pointed at this local address instead.
     */
    private static final String RTSP_PATH = "rtsp://localhost:7655/hls_stream.mp4";

    private MediaPlayer mMediaPlayer;
    private SurfaceHolder  mVideoSurfaceHolder;

    /**
     * Surface size from surfaceChanged(); while either value is 0, a video play request waits in
     * mPendingPlay instead of being posted.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    // Set by initialize(), which runs from the super constructor: an initializer here would
    // reset them to 0 after it.
    private int mMaxScreenWidth;
    private int mMaxScreenHeight;
    private int mScreenDensity;
    /**
     * Set when play was requested before the surface had a size; surfaceChanged() consumes it and
     * posts mPlayTask. requestPlaybackStart() and surfaceChanged() read and write it under
     * synchronized(this).
     */
    private boolean mPendingPlay = false;
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsLiveStream = false;
    /**
     * Start position handed to the service with MSG_LOAD_MAIN_PLAYLIST; it stays -1 until a play
     * call sets it.
     */
    private int mStartPosition = -1;

    /**
     * mService comes only from the connection callbacks; mBound also gates mPlayTask, which keeps
     * retrying until it turns true.
     */
    private Messenger mService = null;
    private boolean mBound = false;
    /**
     * Reply address attached to every outgoing message, so the service's answers land in
     * IncomingHandler, on the looper of the thread that constructed this view.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Variants from the last playlist, sorted in place when they arrive; null until then.
     * mCurrentBitrate, the switch methods and the index lookups all refer to positions in this
     * sorted array.
     */
    private VariantItem[] mAvailableBandwidths;
    /**
     * Index, after sorting, of the variant listed first in the playlist; used by the
     * HLS_STARTING_ALGORITHM_APPLE starting choice, and -1 when unknown.
     */
    private int mFirstBitrateInPlaylist = -1;
    /**
     * An index into mAvailableBandwidths, not bits per second; getCurrentBitrate() converts it.
     */
    private int mCurrentBitrate = 0;
    private int mCurrentBufferingProgress = 0;

    private boolean mQuit = false;

    private int mDuration = 0;                          // Duration for non live streams
    private int mDVRLength = 0;                         // Duration for live streams

    /**
     * Rebuffering state driven by MSG_NUMBER_OF_BUFFERS. mLastProcessedBuffers holds the service's
     * processed-buffer count when a stall began. mRebufferingTime sums the whole seconds of each
     * stall.
     */
    private boolean mRebuffering = false;
    private int mLastProcessedBuffers = 0;
    private int mRebuffersCount;
    private Date mLastRebufferEvent;
    private double mRebufferingTime = 0;
    private int mMaxBitrate = 8 * 1000 * 1000;            // bps to express 8Mbps
    /**
     * -1 means no explicit choice, so calculateStartingBitrate() falls back to the selected
     * algorithm; an out-of-range value is treated the same way.
     */
    private int mStartingBitrateIndex = -1;
    private boolean mErrors = false;

    /**
     * Player position in ms, captured just before seek() tears the player down; the position
     * getters report it while mIsSeeking is true.
     */
    private long mPositionBeforeSeek = -1;
    /**
     * Seconds added to every reported position, taken from each MSG_SERVICE_POSITION_UPDATE and
     * reset to 0 by seek().
     */
    private int mStartPositionOffset = 0;
    /**
     * Seconds offset of the current session, set from MSG_SEEK_RESULT (non-live only) and from
     * MSG_BITRATE_CHANGED when non-negative; reset on each play.
     */
    private int mSeekOffset = 0;
    private boolean mIsSeeking = false;
    /**
     * Carries a paused state across a seek, so startVideoPlayback() prepares the new player
     * without starting it.
     */
    private boolean mIsPausedOnSeeking = false;
    private boolean mIsSwitchingBitrate = false;
    private int mPositionInDVR = 0;
    private Date mPositionAsDate = null;
    private long mBytesDownloaded = 0;
    /**
     * True from the moment a player is torn down until a service reply sets the new data source.
     * While true, onError() swallows errors, and onCompletion() on a live stream skips recovery.
     */
    private boolean mClosingPreviousSession = false;
    /**
     * Set by MSG_PLAYBACK_FINISHED; it makes isFinished() true and makes the position getters
     * report the full duration.
     */
    private boolean mPlaybackFinished = false;
    private BandwidthManager mBandwidthManager;
    /**
     * Last whole-second position for which the progress loop fired event 0; each play resets it to
     * -1, so the first tick normally fires.
     */
    private int mLastReportedPosition;
    private boolean mAudioOnlyStream = false;
    private boolean mAnalyticsForceResume = false;
    private String mCurrentSegmentUrl = "";
    /**
     * Threshold in bps for the non-HLS_STARTING_ALGORITHM_APPLE starting choice; its setter
     * ignores negative values.
     */
    private int mAkamaiStartingBitrate = 300000;
    private int mInitialTime = -1;
    private int mInitialBitrateSelection = HLS_STARTING_ALGORITHM_APPLE;
    /**
     * setBitrateToPlay() and calculateStartingBitrate() consult both flags; isBitrateSupported()
     * applies both checks whatever the flags say.
     */
    private Boolean mBitrateProfileProtectionEnabled = false;
    private Boolean mBitrateResolutionProtectionEnabled = false;
    private SegmentTimer mSegmentTimer;

    public VideoPlayerViewHardware(Context context,
                   LicenseManager licenseManager) {
        super(context, licenseManager);
    }

    /**
     * Builds the service connection, the surface callback, the player and the service binding,
     * then starts the segment timer. playContent() calls it again once stop() has released the
     * player, so a play after stop rebinds the service, and onServiceConnected() registers this
     * client again.
     */
    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LogManager.log(TAG, "onServiceConnected");
                // Registering sends mMessenger as replyTo, which gives the service the address for
                // all later replies.
                mService = new Messenger(service);
                mBound = true;
                LogManager.log(TAG, "Sending MSG_REGISTER_CLIENT message");
                sendMessageToService(MSG_REGISTER_CLIENT,0,0);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                LogManager.log(TAG, "onServiceDisconnected");
                mService = null;
                mBound = false;
            }
        };
        mVideoSurfaceHolder = getHolder();
        mVideoSurfaceHolder.addCallback(this);
        mVideoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mBandwidthManager = new BandwidthManager();

        // Screen size and density feed isBitrateResolutionSupported(). If the window manager or
        // display is missing they stay 0, and a zero density makes every variant pass that check.
        WindowManager wndManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (wndManager != null) {
            Display display = wndManager.getDefaultDisplay();
            if (display != null) {
                mMaxScreenWidth = display.getWidth();
                mMaxScreenHeight = display.getHeight();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                mScreenDensity = metrics.densityDpi;
            }
            LogManager.log(TAG, "Display dimensions " + mMaxScreenWidth + "x" + mMaxScreenHeight);
        }


        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        initializeMediaPlayer();

        Intent intentService = new Intent(context, AkamaiHLSService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection arrives later and
        // asynchronously, which is why mPlayTask polls mBound instead of loading straight away.
        if (!context.bindService(intentService, mConnection, Context.BIND_AUTO_CREATE)) {
            LogManager.error(TAG, "Failed to bind a service");
        }

        mSegmentTimer = new SegmentTimer(this);
        mSegmentTimer.start("");
    }

    /**
     * Assigned inside initialize(), which runs during the super constructor; because this field
     * has no initializer, that assignment is not overwritten afterwards.
     */
    private ServiceConnection mConnection;


    /**
     * Builds a fresh player and routes every listener back to this view. seek(),
     * setBitrateToPlay() and recoverPlayback() call it after releasing the old player, so the
     * listeners, the screen-on flag and MuteHelper.setCurrentMuteState() are reapplied on each
     * rebuild.
     */
    private void initializeMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        setKeepScreenOn(true);

        MuteHelper.setCurrentMuteState(this);
    }


    // Internal method to play

    @Override
    public void play(MediaResource media, int startPosition) {
        // Both play overloads and playAudio() store the resource here and end in playContent() via
        // playUrlInternal(); only the audio-only flag differs between them.
        super.play(media, startPosition);
        mMediaResource = media;
        playUrlInternal(false, startPosition);
    }

    @Override
    public void play(MediaResource media, int startPosition, int duration) {
        // The duration argument is dropped; duration comes from the service's MSG_SERVICE_STARTED
        // reply instead.
        play(media, startPosition);
    }

    @Override
    public void playAudio(MediaResource media, int startPosition){
        super.playAudio(media,startPosition);
        mMediaResource = media;
        playUrlInternal(true, startPosition);
    }

    private void playUrlInternal(boolean audioOnly, int startPosition) {
        playContent(audioOnly, startPosition);
    }

    /**
     * Resets every per-session counter and flag, then lets plugins veto the load through event 14.
     * A veto is kept in mLoadWasInterruptedByPlugin, so that resume() can start the load later
     * instead of unpausing.
     */
    private void playContent(boolean audioOnly, int startPosition) {
        // Check if the plugin allows play operation
        if(!shouldAllowPlayback()){
            return;
        }

        // stop() nulls the player, so a play after stop rebuilds everything here, including the
        // service binding.
        if (mMediaPlayer == null) {
            initialize(getContext());
        }

        Log.d(TAG, "Android SDK 9.0.11. Url: " + mMediaResource.getResourceUrl());
        Log.d(TAG,"Using Hardware Decoding Module");

        mStartPosition = startPosition;
        mIsVideoSizeKnown = false;
        mCurrentBufferingProgress = 0;
        mRebuffering = false;
        mRebuffersCount = 0;
        mRebufferingTime = 0;
        mErrors = false;
        mSeekOffset = 0;
        mIsSeeking = false;
        mIsSwitchingBitrate = false;
        mBytesDownloaded = 0;
        mPlaybackFinished = false;
        mLastReportedBandwidth = 0;
        mLastReportedPosition = -1;
        mFirstBitrateInPlaylist = -1;
        mLastHttpErrorCode = 0;
        mLastErrorCode = 0;
        mAudioOnlyStream = audioOnly;

        // Notify plugins before load operation
        mLoadWasInterruptedByPlugin = !fireEvent(14);

        if(!mLoadWasInterruptedByPlugin){
            requestPlaybackStart();
        }

        mResumingAfterActivityResume = false; // clean if set
        return;
    }

    /**
     * Resets the bandwidth history, fires event 9, loads the server parameters and resets the
     * player. It posts mPlayTask after 50 ms when the surface size is known, or at once for audio,
     * which needs no surface. Example: a video play while mWidth is 0 only sets mPendingPlay, and
     * surfaceChanged() posts the task later.
     */
    private void requestPlaybackStart(){
        // Continue loading the stream:
        mBandwidthManager.reset();
        fireEvent(9);
        loadServerParameters();
        // reset() returns the player to its idle state, so setDataSource() is legal when
        // MSG_SERVICE_STARTED arrives.
        mMediaPlayer.reset();
        synchronized (this) {
            if (!mAudioOnlyStream && (mWidth == 0 || mHeight == 0)) {
                mPendingPlay = true;
            } else {
                mPendingPlay = false;
                mPlayHandler.postDelayed(mPlayTask, 50);
            }
        }
    }

    /**
     * Tears down the session: it cancels a queued load, releases the player, unregisters from and
     * unbinds the service, then fires event 2. mClosingPreviousSession is set first, so errors
     * raised by the release are not reported.
     */
    @Override
    public void stop() {
        LogManager.log(TAG, "stop");
        mClosingPreviousSession = true;
        // A play still waiting for the surface, its delay or the service is dropped.
        mPendingPlay = false;
        mPlayHandler.removeCallbacks(mPlayTask);

        // initialize() binds the service whenever it builds the player, so a binding is held
        // while the player exists, connected or not.
        boolean bindingHeld = mMediaPlayer != null;
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        if (mBound) {
            LogManager.log(TAG, "Sending MSG_UNREGISTER_CLIENT message");
            // The unregister message goes out while mService is still connected, before
            // unbindService() drops the binding.
            this.sendMessageToService(MSG_UNREGISTER_CLIENT, 0, 0);
        }
        if (bindingHeld) {
            getContext().unbindService(mConnection);
        }
        mBound = false;
        if(mDebuggingActive){
            postDebugData();
        }
        fireEvent(2);
    }

    /**
     * Pauses only a playing player that is not in a seek or bitrate switch; for live streams it
     * first sends MSG_START_BUFFERING to the service. A pause requested during a seek is stored in
     * mIsPausedOnSeeking, so the player comes back paused once the seek finishes.
     */
    @Override
    public void pause() {
        LogManager.log(TAG, "Calling pause");
        if (mMediaPlayer != null && isPlaying() && (!mIsSeeking) && (!mIsSwitchingBitrate)) {
            if (isLive()) {
                this.sendMessageToService(MSG_START_BUFFERING, 0, 0);
            }
            mMediaPlayer.pause();
            fireEvent(16);
        }
        mIsPausedOnSeeking = mIsSeeking;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * If a plugin held the load, resume() starts the load instead of unpausing. Otherwise it
     * restarts a player that isn't playing, sending MSG_END_BUFFERING first for live streams.
     */
    @Override
    public void resume(){
         if(mLoadWasInterruptedByPlugin){
             LogManager.log(TAG, "Calling resume after plugin paused load request. Intializing playback...");
             mLoadWasInterruptedByPlugin = false;
             requestPlaybackStart();
             return;
         }
        LogManager.log(TAG, "Calling resume");
        if (mMediaPlayer != null && !isPlaying()) {
            if (isLive()) {
                this.sendMessageToService(MSG_END_BUFFERING, 0, 0);
            }
            mMediaPlayer.start();
            fireEvent(15);
        }
        mIsPausedOnSeeking = false;
    }

    /**
     * Seeks by rebuilding: it stores the paused state and the current ms position, releases the
     * player, builds a new one and asks the service to restart at the target. It refuses when
     * there is no player, when the stream is finished with a nonzero duration, or while a bitrate
     * switch runs. mIsSeeking is set only when the message was sent, and startVideoPlayback()
     * clears it once the new player is prepared.
     */
    @Override
    public void seek(int position) {
        LogManager.log(TAG, "seek");

        if (mMediaPlayer == null) {
            LogManager.log(TAG, "seek: MediaPlayer is null");
            return;
        }
        if (isFinished() && (mMediaPlayer.getDuration() != 0)) {
            LogManager.log(TAG, "Video is finished, seek aborted");
            return;
        }
        if (this.mIsSwitchingBitrate) {
            LogManager.log(TAG, "Seek not allowed while switching bitrate");
            return;
        }

        mIsPausedOnSeeking = isPaused();
        mClosingPreviousSession = true;
        mPlaybackFinished = false;
        mStartPositionOffset = 0;

        if (mMediaPlayer != null) {
            mPositionBeforeSeek = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        initializeMediaPlayer();
        fireEvent(19);

        // Live targets become offsets from the live edge. Example: with a DVR length of 3600 and a
        // target of 3000, the service receives -600; seekToLive() passes the DVR length itself, so
        // it sends 0.
        if (this.isLive()) {
            position = (int)(position - getDVRLength());
        }
        else {
            // A target equal to the duration is pulled back by one, so 600 becomes 599 and the
            // request points just before the end.
            if (position == this.getStreamDuration()){
                position--;
            }
        }

        if (sendMessageToService(MSG_SEEK_ABSOLUTE, position, 0)) {
            this.mIsSeeking = true;
        }
    }

    @Override
    public void seekToLive() {
        if (this.isLive()) {
            seek((int)getDVRLength());
        }
    }

    /**
     * Moves one index up, skipping one neighbour with the same bitrate. Example: bitrates [300k,
     * 800k, 800k, 1500k] at index 1: index 2 is also 800k, so index 3 is requested. If that equal
     * neighbour is the last entry, nothing is requested. Requires the playlist to have arrived.
     */
    @Override
    public void switchBitrateUp() throws Exception {
        if (mCurrentBitrate < mAvailableBandwidths.length -1){
            int iNewBitrate = mCurrentBitrate + 1;
            if (this.getBitrateByIndex(iNewBitrate) == this.getBitrateByIndex(mCurrentBitrate)) {
                if (iNewBitrate < mAvailableBandwidths.length -1) {
                    this.setBitrateToPlay(iNewBitrate + 1);
                }
            }
            else {
                this.setBitrateToPlay(iNewBitrate);
            }
        }
        else{
            LogManager.log(TAG, "Higher bitrate reached");
        }
    }

    /**
     * Mirror of switchBitrateUp(). From index 2 of [300k, 300k, 800k] it requests index 1
     * directly. From index 2 of [300k, 800k, 800k], index 1 has the same bitrate, so it requests
     * index 0.
     */
    @Override
    public void switchBitrateDown() throws Exception {
        if (mCurrentBitrate > 0){
            int iNewBitrate = mCurrentBitrate - 1;
            if (this.getBitrateByIndex(iNewBitrate) == this.getBitrateByIndex(mCurrentBitrate)) {
                if (iNewBitrate > 0) {
                    this.setBitrateToPlay(iNewBitrate - 1);
                }
            }
            else {
                this.setBitrateToPlay(iNewBitrate);
            }
        }
    }

    /**
     * Cap in bps, checked by setBitrateToPlay() and by the starting-bitrate walk; lowering it
     * doesn't switch away from the variant already playing.
     */
    @Override
    public void setMaxBitrate(int iMaxBitrate) {
        mMaxBitrate = iMaxBitrate;
    }

    /**
     * Switches variant by rebuilding the player and sending MSG_CHANGE_BITRATE with the variant's
     * bps. An out-of-range index is ignored without a log. A request during a seek or switch, for
     * the current bitrate, or above mMaxBitrate is only logged. With protection on, an unsupported
     * profile throws BitrateNotSupportedException with code 0 and an oversized resolution throws
     * it with code 1, both before anything is torn down.
     */
    @Override
    public void setBitrateToPlay(int bitrateIndex) throws Exception {
        LogManager.log(TAG, "setBitrateToPlay");
        if ((bitrateIndex >= 0) && (bitrateIndex < mAvailableBandwidths.length)) {
            if ((!this.mIsSeeking) && (!this.mIsSwitchingBitrate)) {
                VariantItem variant = mAvailableBandwidths[bitrateIndex];
                if ((getCurrentBitrate() != variant.getBitrate()) && (variant.getBitrate() <= mMaxBitrate)) {
                    if ((mBitrateProfileProtectionEnabled) && (!this.isBitrateVideoCodecSupported(variant))) {
                        LogManager.log(TAG, "Video Profile not supported. Selected bitrate profile: " + variant.getVideoProfile());
                        throw new BitrateNotSupportedException(
                                "Video Profile not supported. Selected bitrate profile: " + variant.getVideoProfile(),
                                0,
                                bitrateIndex);
                    }
                    if ((mBitrateResolutionProtectionEnabled) && (!this.isBitrateResolutionSupported(variant))) {
                        LogManager.log(TAG, "Bitrate selected has a resolution bigger than the screen size. Video: " + variant.getWidth() + "x" + variant.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity);
                        throw new BitrateNotSupportedException(
                                "Bitrate selected has a resolution bigger than the screen size. Video: " + variant.getWidth() + "x" + variant.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity,
                                1,
                                bitrateIndex);
                    }

                    // Switch to a different stream.
                    mClosingPreviousSession = true;
                    if (mMediaPlayer != null) {
                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                    initializeMediaPlayer();
                    fireEvent(5);
                    // The index is updated before the service confirms, so getCurrentBitrate()
                    // reports the requested variant at once.
                    mCurrentBitrate = bitrateIndex;
                    LogManager.log(TAG, "setBitrateToPlay. Index: " + bitrateIndex + " Bitrate: " + variant.getBitrate());
                    // mIsSwitchingBitrate blocks seeks, pauses and further switches until
                    // startVideoPlayback() clears it; it stays false if the send failed.
                    if (sendMessageToService(MSG_CHANGE_BITRATE, variant.getBitrate(), 0)) {
                        this.mIsSwitchingBitrate = true;
                    }
                    LogManager.log(TAG, "SetBitrateToPlay finished");
                } else {
                    LogManager.log(TAG, "Bitrate switching not allowed. Current Bitrate: " + getCurrentBitrate() + ", bitrate: " + variant.getBitrate() + ", Max: " + mMaxBitrate);
                }
            } else {
                LogManager.log(TAG, "Bitrate switching not allowed at this time");
            }
        }
    }

    @Override
    public void setStartingBitrateIndex(int iIndex) {
        mStartingBitrateIndex = iIndex;
    }

    @Override
    public int getBitratesCount() {
        int iCount = 0;
        if (mAvailableBandwidths != null){
            iCount = mAvailableBandwidths.length;
        }
        return iCount;
    }

    /**
     * Returns 0 before the playlist arrives; callers must pass an index within the array.
     */
    @Override
    public int getBitrateByIndex(int index) {
        int iBandwidth = 0;
        if (mAvailableBandwidths != null){
            iBandwidth = mAvailableBandwidths[index].getBitrate();
        }
        return iBandwidth;
    }

    /**
     * Returns the last index whose bitrate does not exceed the argument, or 0. Example with [300k,
     * 800k, 1500k]: 1000k gives 1, 1500k gives 2 and 100k gives 0.
     */
    @Override
    public int getIndexByBitrate(int bitrate) {
        int res = 0;
        if (mAvailableBandwidths != null){
            for (int i = 0; i < mAvailableBandwidths.length; i++){
                if (bitrate >= mAvailableBandwidths[i].getBitrate()) {
                    res = i;
                }
            }
        }
        return res;
    }

    /**
     * Reports false once the player sits at its duration or the service has reported the end, even
     * if MediaPlayer still says it is playing.
     */
    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null)
            return  mMediaPlayer.isPlaying() && !isFinished();
        else
            return false;
    }

    /**
     * Paused means not playing while not rebuffering, seeking, switching or finished. Those states
     * stop the player without counting as a user pause, and seek() relies on that when it fills
     * mIsPausedOnSeeking.
     */
    @Override
    public boolean isPaused(){
        boolean bRes = (!mRebuffering) && (!mIsSeeking) && (!mIsSwitchingBitrate) && (!isFinished());
        if (bRes){
            bRes = !isPlaying();
        }
        return bRes;
    }

    @Override
    public boolean isError() {
        return mErrors;
    }

    /**
     * False without a player. It is also true when position and duration are both 0, which is why
     * seek() checks for a nonzero duration before refusing.
     */
    @Override
    public boolean isFinished(){
        if (mMediaPlayer == null){
            return false;
        }
        return mPlaybackFinished || ((mMediaPlayer.getCurrentPosition() == mMediaPlayer.getDuration()));
    }

    @Override
    public boolean isSeeking(){
        return mIsSeeking;
    }

    @Override
    public boolean isAudioOnly() {
        return mAudioOnlyStream;
    }

    @Override
    public boolean isLive() {
        return mIsLiveStream;
    }

    /**
     * Returns seconds from the player's clock plus the service offsets. Example: player at 12500
     * ms, mSeekOffset 60, mInitialTime 2 and mStartPositionOffset 0 give 12 + 60 - 2 + 0 = 70.
     * During a seek the pre-seek ms position is used instead. After the end it reports the full
     * duration, and without a player it returns -1.
     */
    @Override
    public int getCurrentStreamPosition() {
        int iTimePosition = -1;
        if(mMediaPlayer == null) {
            return iTimePosition;
        }

        if (mPlaybackFinished){
            iTimePosition = this.getStreamDuration();
        }
        else {

            int iPosition;
            // Current position:
            if (isSeeking()) {
                iPosition = (int) mPositionBeforeSeek;
            } else {
                iPosition = mMediaPlayer.getCurrentPosition();
            }

            // mInitialTime is latched from the new player's own clock at the first position read
            // after startVideoPlayback resets it to -1 (not from the position kept from before a
            // seek). Every new MediaPlayer instance (seek, bitrate switch, recovery) therefore
            // rebases its own clock.
            if (mInitialTime < 0) {
                mInitialTime = mMediaPlayer.getCurrentPosition() / 1000;
                LogManager.log(TAG, "Initial Time: " + mInitialTime);
            }

            try {

                iTimePosition = (iPosition / 1000) + mSeekOffset - mInitialTime + mStartPositionOffset;
            } catch (Exception e) {
                LogManager.error(TAG, "Error trying to get current position");
                e.printStackTrace();
                iTimePosition = mLastReportedPosition;
            }
        }
        return iTimePosition;
    }

    /**
     * Same sum in milliseconds, without truncating the player's clock. The example above gives
     * 12500 + (60 - 2 + 0) * 1000 = 70500; mInitialTime is still whole seconds, so it only shifts
     * by multiples of 1000.
     */
    @Override
    public long getCurrentStreamPositionMS() {
        long lTimePosition = -1;
        if(mMediaPlayer == null) {
            return lTimePosition;
        }

        if (mPlaybackFinished){
            lTimePosition = this.getStreamDuration() * 1000;
        }
        else {

            int iPosition;
            // Current position:
            if (isSeeking()) {
                iPosition = (int) mPositionBeforeSeek;
            } else {
                iPosition = mMediaPlayer.getCurrentPosition();
            }

            if (mInitialTime < 0) {
                mInitialTime = mMediaPlayer.getCurrentPosition() / 1000;
                LogManager.log(TAG, "Initial Time: " + mInitialTime);
            }

            try {

                lTimePosition = (iPosition) + ((mSeekOffset - mInitialTime + mStartPositionOffset) * 1000);
            } catch (Exception e) {
                LogManager.error(TAG, "Error trying to get current position");
                e.printStackTrace();
                lTimePosition = mLastReportedPosition;
            }
        }
        return lTimePosition;
    }

    /**
     * Wall-clock time of the live position from MSG_SERVICE_POSITION_UPDATE; null until the first
     * live update that changes it.
     */
    @Override
    public Date getCurrentStreamPositionAsDate(){
        return mPositionAsDate;
    }
    /**
     * DVR position from the same update; it is updated only for live streams.
     */
    @Override
    public int getPositionInDVR() {
        return mPositionInDVR;
    }

    @Override
    public String getCurrentSegmentUrl() {
        return mCurrentSegmentUrl;
    }

    /**
     * Asks the service for a MSG_SERVICE_POSITION_UPDATE reply; the progress loop calls it every
     * 500 ms while playing.
     */
    public void requestPositionFromService() {
        this.sendMessageToService(MSG_SERVICE_POSITION, 0, 0);
    }
    @Override
    public long getDVRLength() {
        return mDVRLength;
    }

    @Override
    public String getStreamsInfo() {
        String sRes = "";
        if (mAvailableBandwidths != null){
            for (int i = 0; i < mAvailableBandwidths.length; i++){
                sRes += "Bandwidth: " + mAvailableBandwidths[i] + " Kbps; ";
            }
        }
        return sRes;
    }

    @Override
    public int getStreamDuration() {
        return mDuration;
    }

    /**
     * Converts mCurrentBitrate to bps; returns 0 before the playlist arrives.
     */
    @Override
    public long getCurrentBitrate() {
        if ((mAvailableBandwidths != null) && (mCurrentBitrate < mAvailableBandwidths.length)){
            return mAvailableBandwidths[mCurrentBitrate].getBitrate();
        }
        return 0;
    }

    /**
     * FULLSCREEN_MODE_NONE sizes the layout to the video's pixel size; every other mode fills the
     * parent, and onMeasure() then applies the mode. Event 12 fires after the layout change.
     */
    @Override
    public void setFullScreenMode(int mode) {
        Log.i(TAG, "Calling setFullScreen: " + mode);
        mFullscreenMode = mode;

        if(mode == FULLSCREEN_MODE_NONE){
            ViewGroup.LayoutParams layout = getLayoutParams();
            layout.width = mVideoWidth;
            layout.height = mVideoHeight;
            setLayoutParams(layout);
        } else { // Default full screen value
            ViewGroup.LayoutParams layout = getLayoutParams();
            layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(layout);
        }
        fireEvent(12);

    }

    @Override
    public void setFullScreen(boolean fullscreen){
        if(fullscreen){
            setFullScreenMode(FULLSCREEN_MODE_TOTAL);
        } else {
            setFullScreenMode(FULLSCREEN_MODE_NONE);
        }
    }

    @Override
    public int getFullScreenMode() {
        return mFullscreenMode;
    }

    @Override
    public int getBufferingPercentage() {
        return mCurrentBufferingProgress;
    }

    /**
     * Sends the resource URL and start position to the service as MSG_LOAD_MAIN_PLAYLIST, then
     * calls sendNetSessionModeMessage(). It runs only from mPlayTask after mBound is true, so
     * mService is set by then.
     */
    private void playInternal(int iWidth, int iHeight, String sInUrl, int startPosition) {
        LogManager.log(TAG, "playInternal");

        Message msg = Message.obtain(null, MSG_LOAD_MAIN_PLAYLIST);
        Bundle b = new Bundle();
        b.putString("HlsServerUrl", sInUrl);
        b.putInt("StartPositionKey", startPosition);
        msg.setData(b);
        msg.replyTo = mMessenger;

        try {
            LogManager.log(TAG, "Sending MSG_LOAD_MAIN_PLAYLIST message");
            mService.send(msg);
        } catch (RemoteException exc) {
            LogManager.error(TAG, "Failed to send MSG_LOAD_MAIN_PLAYLIST message to the remote server.");
        }
        sendNetSessionModeMessage();
    }

    /**
     * onPrepared() calls this for every new player. It resets the buffer baseline and
     * mInitialTime, and starts the player unless it was paused across a seek. A fresh session
     * fires events 3 and 8, while a seek or switch fires event 6. A finished seek also reports
     * mSeekOffset with event 11, and both the seeking and switching flags are cleared here.
     */
    private void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback");
        mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        mLastProcessedBuffers = 0;
        mInitialTime = -1;
        if (! mIsPausedOnSeeking){
            mMediaPlayer.start();
        }
        if ((!mIsSeeking)&&(!mIsSwitchingBitrate)) {
            fireEvent(3);
            fireEvent(8);
        }
        else {
            fireEvent(6);
        }
        if (mIsSeeking){
            fireExtendedEvent(11, mSeekOffset, 0);
            mIsSeeking = false;
        }
        if (mIsSwitchingBitrate){
            fireEvent(8);
            mIsSwitchingBitrate = false;
        }
        // Start polling the service for progress updates
        final Message msg = mPlayHandler.obtainMessage(MSG_PROGRESS);
        // The progress loop reposts itself every 500 ms and ends only on a tick that finds
        // mMediaPlayer null, for example after stop().
        mPlayHandler.sendMessage(msg);
    }

    /**
     * Applies the stored video size to the surface; it is skipped while either dimension is 0.
     */
    private void calculateVideoSize() {
        if (mVideoWidth != 0 && mVideoHeight != 0)
            mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
    }

    // Methods associated with metrics
    @Override
    public int getBitratesSwitchesUp() {
        return 0;
    }

    @Override
    public int getBitratesSwitchesDown() {
        return 0;
    }

    @Override
    public int getRebuffers() {
        return mRebuffersCount;
    }

    @Override
    public double getRebufferingTime() {
        return mRebufferingTime;
    }

    //Class with message handler to be notified about the operation in the service
    class IncomingHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // Dispatches service replies by their what code. This handler and mPlayHandler both
            // use the looper of the thread that constructed the view.
            switch (msg.what){
                case VideoPlayerViewHardware.MSG_MAIN_PLAYLIST_LOADED:
                    LogManager.log(TAG, "Playlist received");
                    // arg1 0 means success, with the variants parcelled under "Bandwidths"; any
                    // other value carries an HTTP status in arg2, which getErrorCode() maps.
                    if (msg.arg1 == 0) {
                        // The first variant's bitrate is read before sorting, so its new index can
                        // be found afterwards. If the sort orders by ascending bitrate, playlist
                        // order [800k, 300k, 1500k] becomes [300k, 800k, 1500k] and
                        // mFirstBitrateInPlaylist is 1. With duplicate bitrates, the lowest
                        // matching index is taken.
                        int iFirstBitrate = -1;
                        mAvailableBandwidths = (VariantItem[])msg.getData().getParcelableArray("Bandwidths");
                        if (mAvailableBandwidths.length > 0){
                            iFirstBitrate = mAvailableBandwidths[0].getBitrate();
                        }
                        Arrays.sort(mAvailableBandwidths);
                        for (int i = 0; i < mAvailableBandwidths.length; i++){
                            if (iFirstBitrate == mAvailableBandwidths[i].getBitrate()){
                                mFirstBitrateInPlaylist = i;
                                break;
                            }
                        }
                        LogManager.log(TAG,"Number of bitrates: " + mAvailableBandwidths.length);
                        mCurrentBitrate = calculateStartingBitrate();
                        LogManager.log(TAG,"Playing bitrate: " + mAvailableBandwidths[mCurrentBitrate]);
                        // Tells the service which variant's bps to start with.
                        sendMessageToService(VideoPlayerViewHardware.MSG_COMPRESSED_BANDWIDTHS_LOADED,mAvailableBandwidths[mCurrentBitrate].getBitrate(),0);
                    }
                    else{
                        mLastHttpErrorCode = msg.arg2;
                        mLastErrorCode = getErrorCode(mLastHttpErrorCode);
                        fireEvent(4);
                    }
                    break;
                case VideoPlayerViewHardware.MSG_SERVICE_STARTED:
                    LogManager.log(TAG, "Media service ready. Result: " + msg.arg1);
                    // arg1 -1 means failure. 0 marks a live stream, whose arg2 is the DVR length.
                    // Any other value marks a non-live stream, whose arg2 is the duration.
                    if (msg.arg1 != -1){
                        LogManager.log(TAG,"Service is started successfully. Calling play method");
                        mLastErrorCode = ERROR_SUCCESS;
                        if (msg.arg1 == 0){
                            mIsLiveStream = true;
                            mDuration = 0;
                            mDVRLength = msg.arg2;
                        }
                        else {
                            mIsLiveStream = false;
                            mDuration = msg.arg2;
                            mDVRLength = 0;
                        }
                        try {
                            LogManager.log(TAG, "Starting playback");
                            // mClosingPreviousSession is cleared just before the new data source
                            // is set, so errors from this session are reported again.
                            mClosingPreviousSession = false;
                            mMediaPlayer.setDataSource(getMediaServerPath());
                            // Audio-only sessions get no display, so they don't depend on the
                            // surface.
                            if (mAudioOnlyStream) {
                                mMediaPlayer.setDisplay(null);
                            } else {
                                mMediaPlayer.setDisplay(mVideoSurfaceHolder);
                            }
                            mMediaPlayer.setScreenOnWhilePlaying(true);
                            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // prepareAsync() returns at once; onPrepared() later calls
                            // startVideoPlayback().
                            mMediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            LogManager.error(TAG, "error: " + e.getMessage());
                            mLastErrorCode = ERROR_RESOURCES_ISSUE;
                            fireEvent(4);
                        }
                    }
                    else {
                        mLastHttpErrorCode = msg.arg2;
                        // Statuses 0, 200 and 206 mean the download itself succeeded, so the
                        // failure is reported as an unknown format instead of as a network error.
                        if((mLastHttpErrorCode != 0) && (mLastHttpErrorCode != 200) && (mLastHttpErrorCode != 206)){
                            mLastErrorCode = getErrorCode(mLastHttpErrorCode);
                        }
                        else {
                            mLastErrorCode = ERROR_FORMAT_UNKNOWN;
                        }
                        fireEvent(4);
                        LogManager.error(TAG,"Failed to launch service");
                    }
                    break;
                case VideoPlayerViewHardware.MSG_NUMBER_OF_BUFFERS:
                    // Buffer reports are ignored during seeks and switches, while the player is
                    // being rebuilt.
                    if (!mIsSeeking && !mIsSwitchingBitrate) {
                        int iNumberOfBuffers = msg.arg1;
                        int iProcessedBuffers = msg.arg2;
                        int iBuffersToDownload = msg.getData().getInt("BuffersToDownloadPositionKey");
                        long lPts = msg.getData().getLong("LastPtsPositionKey");
                        if (mRebuffering){
                            LogManager.log(TAG, "NotifyNumberOfPendingBuffers. In Memory: " + iNumberOfBuffers + ". Processed: " + iProcessedBuffers + " (" + (iProcessedBuffers - mLastProcessedBuffers) + "). Total to download: " + iBuffersToDownload);
                        }

                        // A stall is counted only while playing with zero buffers in memory. For
                        // non-live, more buffers must still be due. For live, lPts / 90000 plus
                        // mSeekOffset must be less than 15 s past the current position. Example:
                        // PTS 900000 gives 10; at offset 0 and position 0, 10 < 15, so rebuffering
                        // starts, the player pauses and the service gets MSG_START_BUFFERING.
                        if ((!mRebuffering) && isPlaying() && (iNumberOfBuffers == 0)) {
                            // Rebuffering event
                            lPts = mSeekOffset + (lPts / 90000);
                            if((!isLive() && (iBuffersToDownload > 0)) || (((isLive()) && (lPts - getCurrentStreamPosition() < 15)))) {
                                mLastRebufferEvent = new Date();
                                mRebuffering = true;
                                mLastProcessedBuffers = iProcessedBuffers;
                                mRebuffersCount++;
                                mMediaPlayer.pause();
                                fireEvent(5);
                                LogManager.log(TAG, "Rebuffering starts. Buffers in Memory: " + iNumberOfBuffers + ". Processed: " + iProcessedBuffers + ". Total to download: " + iBuffersToDownload);
                                sendMessageToService(VideoPlayerViewHardware.MSG_START_BUFFERING, 0, 0);
                            }
                        } else {
                            // The stall ends once more than 3 buffers have been processed since it
                            // began, for example 10 at the start and 14 now. The time is added in
                            // whole seconds, because the ms difference is divided as a long: 2500
                            // ms adds 2.
                            if ((mRebuffering) && (iProcessedBuffers - mLastProcessedBuffers) > 3) {
                                // Out of rebuffering event
                                LogManager.log(TAG, "Finishing rebuffering situation");
                                sendMessageToService(VideoPlayerViewHardware.MSG_END_BUFFERING, 0, 0);
                                Date stopEvent = new Date();
                                mRebufferingTime = mRebufferingTime + ((stopEvent.getTime() - mLastRebufferEvent.getTime()) / 1000);
                                mRebuffering = false;
                                mMediaPlayer.start();
                                fireEvent(6);
                            }
                        }
                    }
                    break;
                case VideoPlayerViewHardware.MSG_SEEK_RESULT:
                    LogManager.log(TAG,"Seeking Result: " + msg.arg1);
                    // A live seek keeps the old mSeekOffset, and so does a result of -1.
                    if ((!isLive())&&(msg.arg1 != -1)) {
                        mSeekOffset = msg.arg1;
                    }
                    // The player built by seek() is reset and prepared against the same local
                    // path; onPrepared() then completes the seek. An IllegalStateException is only
                    // printed and fires no event.
                    try {
                        mMediaPlayer.reset();
                        mClosingPreviousSession = false;
                        mMediaPlayer.setDataSource(getMediaServerPath());
                        if (mAudioOnlyStream) {
                            mMediaPlayer.setDisplay(null);
                        } else {
                            mMediaPlayer.setDisplay(mVideoSurfaceHolder);
                        }
                        mMediaPlayer.setScreenOnWhilePlaying(true);
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.prepareAsync();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        mLastErrorCode = ERROR_RESOURCES_ISSUE;
                        fireEvent(4);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mLastErrorCode = ERROR_RESOURCES_ISSUE;
                        fireEvent(4);
                    }
                    break;
                case VideoPlayerViewHardware.MSG_BANDWIDTH_UPDATE:
                    // The service's instant measurement is smoothed by BandwidthManager. The
                    // estimate and the index recommended by calculateBestBitrate() go out with
                    // event 10, but nothing here switches variant.
                    mBandwidthManager.addMeasurement(msg.arg1);
                    mLastReportedBandwidth = mBandwidthManager.getEstimatedBandwidth();
                    int iRecommendedBitrate = calculateBestBitrate(mLastReportedBandwidth);
                    LogManager.log(TAG, "Client Bandwidth: " + mLastReportedBandwidth + " bps. Recommended Index: " + iRecommendedBitrate);
                    LogManager.log(TAG,"Instant Bandwidth measure: " + msg.arg1);
                    mBytesDownloaded = msg.getData().getLong("BytesLenPositionKey");
                    fireExtendedEvent(10, mLastReportedBandwidth, iRecommendedBitrate);
                    break;
                case VideoPlayerViewHardware.MSG_SERVICE_POSITION_UPDATE:
                    // For live streams, position and date are applied, with event 0, only when
                    // either has changed while playing; dates are compared to the second through
                    // Utils.equalDatesSecondLevel. Non-live progress is reported by the polling
                    // loop instead.
                    if (isLive()) {
                        int iPosition = msg.getData().getInt("DVRPositionKey");
                        Date positionDate = new Date(msg.getData().getLong("DatePositionKey"));
                        if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying()) && ((iPosition != mPositionInDVR) || ! Utils.equalDatesSecondLevel(positionDate, mPositionAsDate)) ) {
                            mPositionInDVR = iPosition;
                            mPositionAsDate = positionDate;
                            fireEvent(0);
                        }
                    }
                    // Read for live and non-live streams alike; getCurrentStreamPosition() adds it
                    // in.
                    mStartPositionOffset = msg.getData().getInt("StartOffsetPositionKey");
                    mCurrentSegmentUrl = msg.getData().getString("CurrentSegmentUrlKey");

                    Log.d("--- Test", String.valueOf(mStartPositionOffset));
                    break;
                case VideoPlayerViewHardware.MSG_BITRATE_CHANGED:
                    LogManager.log(TAG, "Bitrate changed successfully. New bitrate: " + (msg.arg1 / 1000) + " kbps. Time Offset: " + msg.arg2);
                    // A negative arg2 leaves the previous offset in place.
                    if (msg.arg2 >= 0){
                        mSeekOffset = msg.arg2;
                    }
                    break;
                case VideoPlayerViewHardware.MSG_PLAYBACK_FINISHED:
                    LogManager.log(TAG, "Playback finished event received");
                    mPlaybackFinished = true;
                    mLastHttpErrorCode = msg.arg1;
                    // Event 2 fires here only when Utils.isAndroid30_orAbove() is true. Otherwise
                    // it depends on onCompletion(), which fires it once mPlaybackFinished is set.
                    if (Utils.isAndroid30_orAbove()) {
                        fireEvent(2);
                    }
                    break;
                case VideoPlayerViewHardware.MSG_THREAD_PRIORITY:
                    break;
                case VideoPlayerViewHardware.MSG_PLAYBACK_ERROR:
                    mLastHttpErrorCode = msg.arg1;
                    // arg2 -1 gives ERROR_FORMAT_UNKNOWN. ERROR_TS_SEGMENT_INVALID keeps the
                    // previous mLastErrorCode and, unlike every other code, does not stop
                    // playback. Any other value maps the HTTP status.
                    if (msg.arg2 == -1){
                        mLastErrorCode = ERROR_FORMAT_UNKNOWN;
                    }
                    else if (msg.arg2 != ERROR_TS_SEGMENT_INVALID){
                        mLastErrorCode = getErrorCode(mLastHttpErrorCode);
                    }
                    LogManager.log(TAG, "Playback error message detected. Error: " + mLastErrorCode + ". Http error code: " + mLastHttpErrorCode);
                    fireEvent(4);
                    if (msg.arg2 != ERROR_TS_SEGMENT_INVALID){
                        stop();
                    }
                    break;
                case MSG_DOWNLOADED_SEGMENT:
                    // Raw segment bytes and their URL are passed to listeners with extended event
                    // 1.
                    byte[] data = msg.getData().getByteArray("SegmentDownloadedDataKey");
                    String url = msg.getData().getString("SegmentDownloadedUrlKey");
                    fireExtendedEvent(1, url, data);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    /**
     * Returns false only when the send throws RemoteException; callers use that result to decide
     * whether to set mIsSeeking or mIsSwitchingBitrate. It expects mService to be connected.
     */
    private boolean sendMessageToService(int iCode, int iArg1, int iArg2) {
        boolean bRes = true;
        Message msgOwn = Message.obtain(null, iCode);
        msgOwn.arg1 = iArg1;
        msgOwn.arg2 = iArg2;
        msgOwn.replyTo = mMessenger;
        try {
            mService.send(msgOwn);
        } catch (RemoteException e) {
            e.printStackTrace();
            bRes = false;
        }
        return bRes;
    }

    /**
     * Formats a constant with no arguments, so it returns RTSP_PATH unchanged.
     */
    private String getMediaServerPath() {
        return String.format(RTSP_PATH);
    }

    /**
     * A valid mStartingBitrateIndex wins. Otherwise HLS_STARTING_ALGORITHM_APPLE returns the first
     * playlist variant directly, skipping the protection pass. Otherwise the walk keeps the last
     * index whose bitrate is below both the threshold and mMaxBitrate. Example: with [200k, 300k,
     * 800k] and a threshold of 300000 it stops at index 0, since 300k is not below it.
     */
    private int calculateStartingBitrate(){
        int iBitrateIndex = 0;
        if ((mStartingBitrateIndex >= 0) && (mStartingBitrateIndex < mAvailableBandwidths.length)){
            iBitrateIndex = mStartingBitrateIndex;
        }
        else {
            if((mInitialBitrateSelection == HLS_STARTING_ALGORITHM_APPLE) && (mFirstBitrateInPlaylist != -1)){
                return mFirstBitrateInPlaylist;
            }
            for (int i = 0; (i < mAvailableBandwidths.length) && (mAvailableBandwidths[i].getBitrate() < mAkamaiStartingBitrate) && (mAvailableBandwidths[i].getBitrate() < mMaxBitrate); i++) {
                iBitrateIndex = i;
            }
        }
        // With protection on, this steps downward to the first index that passes the enabled
        // checks; if none passes, the index chosen above is kept. Example: starting at 2, with
        // index 2 rejected and index 1 accepted, the result is 1.
        if ((mBitrateProfileProtectionEnabled) || (mBitrateResolutionProtectionEnabled)){
            for (int i = iBitrateIndex; i >= 0; i--) {
                VariantItem variant = mAvailableBandwidths[i];
                if ((mBitrateProfileProtectionEnabled) && (!this.isBitrateVideoCodecSupported(variant))) {
                    LogManager.log(TAG, "Video Profile of the starting bitrate (bitrate: " + variant.getBitrate() + ") not supported. Selected bitrate profile: " + variant.getVideoProfile());
                    continue;
                }
                if ((mBitrateResolutionProtectionEnabled) && (!this.isBitrateResolutionSupported(variant))) {
                    LogManager.log(TAG, "Bitrate of the starting bitrate (bitrate: " + variant.getBitrate() + ") has a resolution bigger than the screen size. Video: " + variant.getWidth() + "x" + variant.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity);
                    continue;
                }
                iBitrateIndex = i; // First bitrate supported
                break;
            }
        }
        return iBitrateIndex;
    }

    /**
     * Returns the last index before the first variant that is not below clientBandwidth, or 0.
     * Example with [300k, 800k, 1500k]: 1000000 bps gives 1 and 200000 bps gives 0. Requires the
     * playlist to have arrived.
     */
    private int calculateBestBitrate(int clientBandwidth) {
        if (mAvailableBandwidths == null) {
            Log.e(TAG, "calculateBestBitrate - mAvailableBandwidths == null");
        }

        int iBitrateIndex = 0;
        for (int i = 0; i < mAvailableBandwidths.length && (mAvailableBandwidths[i]).getBitrate() < clientBandwidth; i++) {
            iBitrateIndex = i;
        }

        return iBitrateIndex;
    }

    /**
     * In keep-aspect mode, one side of the measured box shrinks to the video's ratio. Example:
     * video 1920x1080 in a 1000x1000 box: 1920*1000 > 1000*1080, so height becomes 1000*1080/1920
     * = 562. FULLSCREEN_MODE_NONE uses the raw video size, and other modes keep the default size.
     * The surface buffer is then fixed to the measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mFullscreenMode == FULLSCREEN_MODE_KEEP_ASPECT_RATIO) {
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                if ( mVideoWidth * height  > width * mVideoHeight ) {
                    height = width * mVideoHeight / mVideoWidth;
                } else if ( mVideoWidth * height  < width * mVideoHeight ) {
                    width = height * mVideoWidth / mVideoHeight;
                }
            }
        } else if(mFullscreenMode == FULLSCREEN_MODE_NONE){
            width = mVideoWidth;
            height = mVideoHeight;
        }
        Log.i(TAG, "Setting size: " + width + 'x' + height);
        setMeasuredDimension(width, height);
        mVideoSurfaceHolder.setFixedSize(width, height);
        Log.i(TAG, "Setting size: " + width + 'x' + height);
    }

    /**
     * Does nothing before the service is connected; playInternal() sends the stored mode with the
     * next load.
     */
    private void sendNetSessionModeMessage(){
        if (mService == null) {
            return;
        }
        sendMessageToService(MSG_NET_SESSION_MODE, mNetSessionMode,0);
    }


//    ======================================================== //
//                    AMP Settings API                         //
//                    ======================                   //

    @Override
    public void setHLSStartingAlgorithm(int mode){
        // Read by calculateStartingBitrate() when the next playlist arrives; it doesn't change the
        // variant of a running session.
        mInitialBitrateSelection = mode;
    }

    @Override
    public void setNetSessionMode(int mode) {
        mNetSessionMode = mode;
        // Outside playback the value is only stored; playInternal() sends it with the next load.
        if (isPlaying()) {
            sendNetSessionModeMessage();
        }
    }

    @Override
    public void setManualSwitching(boolean bInValue) {
        LogManager.error(TAG, "setManualSwitching not available in hardware decoding mode");
    }

    @Override
    public void setAvoidIncompatibleVideoProfiles(boolean bInValue) {
        mBitrateProfileProtectionEnabled = bInValue;
    }

    @Override
    public void setAvoidIncompatibleVideoResolutions(boolean bInValue) {
        mBitrateResolutionProtectionEnabled = bInValue;
    }

    // Runnable within the SurfaceView
    private Runnable mPlayTask = new Runnable() {

        // Loads once the service is bound, retrying every 300 ms until then; mQuit ends the
        // retries after the view is detached. The URL and start position are read at run time, so
        // the values of the latest play call are used.
        @Override
        public void run() {
            if (mQuit)
                return;

            if (mBound) {
                LogManager.log(TAG, "Playing!!!");
                playInternal(mWidth, mHeight, mMediaResource.getResourceUrl(), mStartPosition);
            }
            else {
                mPlayHandler.postDelayed(this, 300);
            }
        }
    };

    // Handler polling the MediaPlayer
    private Handler mPlayHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Progress tick. While playing, it asks the service for a position update and, for
                // non-live streams, fires event 0 when the whole-second position has changed. It
                // also closes a stall once the player reports playing again, adding its whole
                // seconds and firing event 6. It then reposts itself after 500 ms.
                case MSG_PROGRESS:
                    if(mMediaPlayer == null) {
                        return;
                    }

                    if (isPlaying()){
                        requestPositionFromService();
                        if ((!isLive())&&(mLastReportedPosition != getCurrentStreamPosition())){
                            mLastReportedPosition = getCurrentStreamPosition();
                            fireEvent(0);
                        }
                        if (mRebuffering) {
                            // Out of rebuffering event
                            Date stopEvent = new Date();
                            mRebufferingTime = mRebufferingTime + ((stopEvent.getTime() - mLastRebufferEvent.getTime()) / 1000);
                            mRebuffering = false;
                            fireEvent(6);
                            LogManager.log(TAG, "Out of rebuffering. Is this ok?");
                        }
                    }

                    msg = obtainMessage(MSG_PROGRESS);
                    sendMessageDelayed(msg, 500);
                    break;

                case MSG_LICENSE_TRIAL_EXPIRATION:
                    // Ends the session with event 4 and stop(), but only if a player exists.
                    if (mMediaPlayer != null) {
                        fireEvent(4);
                        LogManager.error(TAG, "There was an error while playing the stream. Closing...");
                        stop();
                    }
                    break;

                default:
                    break;
            }
        }
    };

//    MediaPlayer event listeners:
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Records the new size and fires event 13 when it changed. A play that was waiting for a
        // sized surface is released by posting mPlayTask after 200 ms.
        LogManager.log(TAG, "Surface Change! Width: " + width + ", Height: " + height);
        if ((this.mWidth != width) || (this.mHeight != height)){
            this.mWidth = width;
            this.mHeight = height;
            this.fireEvent(13);
        }
        synchronized(this) {
            if (mPendingPlay) {
                mPendingPlay = false;
                mPlayHandler.postDelayed(mPlayTask, 200);
            } else {
                LogManager.log(TAG, "Updating surface");
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogManager.log(TAG, "Surface created");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogManager.log(TAG, "Surface destroyed");
        // if the surface is destroyed, then destroy the media player if not audio only
        if ((mMediaPlayer != null) && (!mAudioOnlyStream)) {
            // stop() also unbinds the service, so the next play goes through initialize() again.
            this.stop();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.media.MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged
     * (android.media.MediaPlayer, int, int)
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A 0 dimension is ignored. calculateVideoSize() runs before the new size is stored, so it
        // applies the previous one; setFullScreenMode() then lays out with the new size and fires
        // event 12.
        LogManager.log(TAG, "onVideoSizeChanged called: width(" + width + "), height(" + height + ")");
        if (width == 0 || height == 0) {
            LogManager.error(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        calculateVideoSize();
        Log.i(TAG, "Video Widht: "+width+" Video Height: "+height);
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;

        // This method triggers the onMeasure method and modified the view depending of the attribute mFullscreenMode
        setFullScreenMode( mFullscreenMode );
    }

    /*
     * (non-Javadoc)
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(
     * android.media.MediaPlayer)
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Each prepared player is started here, whether it came from the first load, a seek, a
        // bitrate switch or a recovery.
        LogManager.log(TAG, "onPrepared called");
        mVideoWidth = mMediaPlayer.getVideoWidth();
        mVideoHeight = mMediaPlayer.getVideoHeight();
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        }
        LogManager.log(TAG, "Starting video from onPrepared - " + mIsVideoSizeKnown);
        startVideoPlayback();
    }

    /*
     * (non-Javadoc)
     * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors during a teardown or after stop() are consumed by returning true. Otherwise
        // mErrors is set and event 4 fires. Returning false lets MediaPlayer go on to call
        // onCompletion(), where a live stream attempts recovery.
        if (mClosingPreviousSession) {
            LogManager.error(TAG, "Error while closing the previous session");
            return true;
        }

        if(mMediaPlayer == null) {
            LogManager.error(TAG, "Error - Session already stopped");
            return true;
        }
        mErrors = true;

        String sInfo;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: sInfo = "Server died"; break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: sInfo = "Media not valid for progressive playback"; break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN : sInfo = "Unknown media error"; break;
            default: sInfo = "Unknown"; break;
        }

        fireEvent(4);
        LogManager.error(TAG, "Error while playing. Error code: " + sInfo);
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.media.MediaPlayer.OnInfoListener#onInfo(android.media.MediaPlayer, int, int)
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only MEDIA_INFO_UNKNOWN returns true; every other code is logged on the error channel
        // and returns false. Buffering start is only logged, while buffering end fires event 6.
        String sInfo = "Unknown";
        switch (what){
            case MediaPlayer.MEDIA_INFO_UNKNOWN: sInfo = "Media Info unknown"; return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START : sInfo = "Start Buffering";
                LogManager.log(TAG, "Rebuffering start event received");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END : sInfo = "End Buffering";
                fireEvent(6);
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING : sInfo = "Bad interleaving"; break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING : sInfo = "Video track lagging"; break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE : sInfo = "Metadata update"; break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE : sInfo = "Media not seekable"; break;
            default: sInfo = "Unknown"; break;
        }
        LogManager.error(TAG, "Media Info: " + sInfo + " Code: " + what);
        return false;
    }

    /**
     * For live streams, completion triggers recoverPlayback(), which restarts the current variant
     * unless a teardown is running. For non-live streams, event 2 fires only after the service's
     * MSG_PLAYBACK_FINISHED; any other completion just clears mClosingPreviousSession.
     */
    public void onCompletion(MediaPlayer mp) {
        if (this.isLive()){
            LogManager.error(TAG, "OnCompletion received for a live stream!");
            if ((!mClosingPreviousSession) && (mMediaPlayer != null)) {
                LogManager.log(TAG, "Trying to recover...");
                this.recoverPlayback();
            }
        }
        else {
            mClosingPreviousSession = false;
            if (mMediaPlayer != null && (mPlaybackFinished)) {
                LogManager.log(TAG, "OnCompletion");
                fireEvent(2);
            } else {
                LogManager.log(TAG,"OnCompleting called but ignored");
            }
        }
    }

    /**
     * Percent reported by MediaPlayer and returned by getBufferingPercentage(); each play resets
     * it to 0.
     */
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mCurrentBufferingProgress = percent;
    }

    /**
     * Rebuilds the player and asks the service to switch to the bitrate already playing. It reuses
     * the bitrate-switch path, so mIsSwitchingBitrate and startVideoPlayback() complete the
     * restart.
     */
    private void recoverPlayback(){
        mClosingPreviousSession = true;
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        initializeMediaPlayer();
        fireEvent(5);
        if (sendMessageToService(MSG_CHANGE_BITRATE, (int) getCurrentBitrate(), 0)) {
            this.mIsSwitchingBitrate = true;
        }
    }

    /**
     * 403 maps to a security error, other 4xx and 5xx statuses to a missing resource, and
     * everything else, including 0, to network unavailable. Example: 404 and 503 both give
     * ERROR_NETWORK_RESOURCE_DONT_EXIST.
     */
    private int getErrorCode(int httpErrorCode){
        int errorCode;
        if (httpErrorCode == 403) {
            errorCode = ERROR_NETWORK_SECURITY_ISSUE;
        }
        else {
            if ((httpErrorCode >= 400) && (httpErrorCode < 600)){
                errorCode = ERROR_NETWORK_RESOURCE_DONT_EXIST;
            }
            else {
                errorCode = ERROR_NETWORK_UNAVAILABLE;
            }
        }
        return errorCode;
    }

    /**
     * Applies both the profile and the resolution check whatever the protection flags say; returns
     * false for an out-of-range index.
     */
    @Override
    public Boolean isBitrateSupported(int iBitrateIndex) {
        if ((iBitrateIndex >= 0) && (iBitrateIndex < mAvailableBandwidths.length)){
            VariantItem variant = mAvailableBandwidths[iBitrateIndex];
            return (isBitrateVideoCodecSupported(variant) && isBitrateResolutionSupported(variant));
        }
        return false;
    }

    /**
     * Returns true while the screen density or the variant's resolution is unknown, at density
     * 240, or when the variant is at most 800x600. Otherwise the long side is compared with the
     * long side: on a 1080x1920 screen, 1920x1080 fits and 2560x1440 does not.
     */
    private Boolean isBitrateResolutionSupported(VariantItem variant){
        if ((mScreenDensity == 0) || (variant.getHeight() == 0) || (variant.getWidth() == 0)){
            return true;
        }
        if ((mScreenDensity == 240) || ((variant.getWidth() <= 800) && (variant.getHeight() <= 600))){
            return true;
        }
        int iHeight;
        int iWidth;
        if (mMaxScreenWidth > mMaxScreenHeight){
            iHeight = mMaxScreenWidth;
            iWidth = mMaxScreenHeight;
        }
        else{
            iHeight = mMaxScreenHeight;
            iWidth = mMaxScreenWidth;
        }
        if ((variant.getWidth() <= iHeight) && (variant.getHeight() <= iWidth)){
            return true;
        }
        return false;
    }

    /**
     * Accepts an empty profile or exactly "Baseline", compared case-sensitively; "Main" or "High",
     * for example, are rejected.
     */
    private Boolean isBitrateVideoCodecSupported(VariantItem variant){
        if ((variant.getVideoProfile().length() > 0) && (variant.getVideoProfile().equals("Baseline") == false)) {
            return false;
        }
        return true;
    }

    @Override
    public void setAkamaiAlgorithmValue(int iValue) {
        if (iValue >= 0) {
            mAkamaiStartingBitrate = iValue;
        }
    }

    @Override
    public long getBytesLoaded() {
        return mBytesDownloaded;
    }

    @Override
    public String about() {
        return "This software uses source code of FFmpeg licensed under the LGPLv3 and its source code can be downloaded from the following url: ";
    }

    @Override
    protected void onDetachedFromWindow() {
        // mQuit is set before stop so that a queued mPlayTask does not restart loading. It is
        // cleared when the view is attached again.
        LogManager.log(TAG, "View Detached");
        mQuit = true;
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mQuit = false;
    }

    /**
     * Returns false, so this view never consumes touch events.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void mute(){
        // Both act on the current player only; initializeMediaPlayer() calls
        // MuteHelper.setCurrentMuteState() on every rebuild.
        MuteHelper.mute(mMediaPlayer);
    }

    @Override
    public void unmute(){
        MuteHelper.unmute(mMediaPlayer);
    }

    @Override
    public TrackGroupArray getAvailableAudioTracks(){
        return null;
    }

    @Override
    public void switchAudioTrack(int trackIndex){

    }

    @Override
    public int getCurrentAudioTrackIndex(){
        return 0;
    }

    @Override
    public void setVideoBufferSize(int amountOfBuffersInQueue) {
        Log.e(TAG, "The Buffer size is not modifiable for Hardware mode");
    }

    @Override
    public List<QualityLevel> getQualityLevels() {
        LogManager.error(TAG, "Not implemented in " + VideoPlayerViewHardware.class.getSimpleName()  + " mode");
        return new ArrayList<>();
    }

    @Override
    public void setQualityLevel(int index) {
        LogManager.error(TAG, "Not implemented in " + VideoPlayerViewHardware.class.getSimpleName()  + " mode");
    }

    @Override
    public long toUTC(int relativeTime){
        return 0;
    }

    @Override
    public long fromUTC(int absoluteTime){
        return 0;
    }

    @Override
    public long getCurrentPositionPeriod() {
        return 0;
    }

}
