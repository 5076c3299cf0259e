/*
 * Drives video playback through an ExoWrapper while exposing the base player-view API: control
 * calls such as play, pause, seek, bitrate, caption, track and volume requests are forwarded to
 * the wrapper, and callbacks from the player, media source and DRM listeners update local flags
 * and fire numbered events. Settings such as captions, text output, sideloaded captions, track and
 * format indexes and the offline key provider are kept in fields, so iniVideoPlayerViewExo can
 * apply them again when preparePlayback rebuilds a wrapper that onDestroy set to null. Most
 * methods tolerate a null wrapper by returning a default value. A self-rescheduling updateProgress
 * loop posts progress ticks aligned to whole seconds until the player is idle or ended. In
 * keep-aspect-ratio mode, onMeasure rescales scaledWidth and scaledHeight step by step until they
 * fit the measured space.
 */
package com.akamai.amp.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.akamai.amp.ThreadHolder;
import com.akamai.amp.downloader.OfflineStreamKeyProvider;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.media.exowrapper2.ExoWrapper;
import com.akamai.amp.media.exowrapper2.SideloadedCaptionsData;
import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.exoplayer2.AmpBasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <strong>VideoPlayerViewExo</strong> implements the video playback using ExoPlayer under the hood.
 *
 * @see VideoPlayerView
 */
@SuppressWarnings({"unused"})
public class VideoPlayerViewExo extends VideoPlayerView implements
        SurfaceHolder.Callback,
        Player.EventListener,
        IMuteable, MediaSourceEventListener, DrmSessionEventListener {

    private static final String TAG = VideoPlayerViewExo.class.getSimpleName();

    // Appended after a method name in the UnsupportedOperationException messages thrown by
    // unsupported calls.
    private static final String METHOD_NOT_SUPPORTED = "() method not supported in MODE_EXO2";

    // Created by iniVideoPlayerViewExo and set to null by onDestroy; nearly every method checks it
    // for null before use.
    private ExoWrapper exo;
    private VideoPlayerContainer videoPlayerContainer;

    private ThreadHolder threadHolder;

    // These settings outlive the wrapper, and iniVideoPlayerViewExo applies them again to each new
    // one; for the two indexes below, -1 means "not set".
    private boolean closeCaptionsEnabled = false;
    private TextOutput textRendererOutput;
    private List<SideloadedCaptionsData> sideloadedCaptionsData;
    private int trackIndex = -1;
    private int formatIndex = -1;

    // Set by seek and seekToLive; cleared by whichever comes first, the next chunk load start or
    // the READY state, and each of them fires event 11.
    private boolean mSeeking = false;
    // True from BUFFERING until the next READY, so event 6 fires only after buffering really
    // happened.
    private boolean mBuffering = false;
    // Set in onResume so the first READY after resuming fires event 1 once.
    private boolean isResuming = false;
    // Makes event 3 fire once per playback, and gates the progress event 0; stop and the ENDED
    // state reset it.
    private boolean isPlaybackReady = false;
    // Start position from play, converted from seconds to milliseconds.
    private int mStartPositionMs = 0;
    private long mCurrentBitrate = -1;
    // Baseline for validateBitrateChange; -1 until the first bitrate is read.
    private long mBitrateBeforeSwitch = -1;
    private int mBitrateSwitchUpCount = 0;
    private int mBitrateSwitchDownCount = 0;
    private float mFps = -1;
    private long previousPositionSeconds = -1;
    // While false, live streams report a duration of zero, which also limits seeks and the DVR
    // position.
    private boolean isDVREnabled = false;

    // GLSurfaceView accepts setRenderer only once per view, so a rebuilt wrapper must not install
    // its renderer again.
    private boolean alreadySetRenderer = false;

    private OfflineStreamKeyProvider offlineStreamKeyProvider;

    /**
     * Creates a new VideoPlayerViewExo wrapping an internal ExoPlayer
     * @param container with video surface, controls, and listener
     * @param licenseManager does LicenseManagement!
     * @param exoEventsListener listens to events from ExoPlayer
     *
     * @see VideoPlayerContainer
     */
    public VideoPlayerViewExo(@NonNull VideoPlayerContainer container,
            @NonNull LicenseManager licenseManager,
            @NonNull Player.EventListener exoEventsListener
    ) {
        super(container.getContext(), licenseManager);
        this.threadHolder = new ThreadHolder();

        videoPlayerContainer = container;
        // The listener must be stored before iniVideoPlayerViewExo runs, because the ExoWrapper
        // constructor receives exoEventsListener.
        setExoEventsListener(exoEventsListener);
        iniVideoPlayerViewExo(container.getContext());
    }

    // Builds a new wrapper, attaches this view as its error listener and surface holder, and then
    // applies every setting stored so far. It runs from the constructor and again from
    // preparePlayback after the wrapper was released.
    protected void iniVideoPlayerViewExo(@NonNull Context context) {
        exo = new ExoWrapper(context, exoEventsListener);
        exo.setVideoPlayerAsErrorListener(this);
        exo.setVideoSurfaceHolder(getHolder());

        if (!alreadySetRenderer) {
            alreadySetRenderer = true;
            GLSurfaceView.Renderer renderer = exo.getRenderer();
            setRenderer(renderer);
        }

        if (closeCaptionsEnabled) {
            exo.enableCloseCaptions();
        }

        if (textRendererOutput != null) {
            exo.setTextRendererOutput(textRendererOutput);
        }

        if (sideloadedCaptionsData != null) {
            exo.sideload(sideloadedCaptionsData);
        }

        // -1 means no index was ever requested, so the wrapper keeps its own default.
        if (trackIndex != -1) {
            exo.setTrackIndex(trackIndex);
        }

        if (formatIndex != -1) {
            exo.setFormatIndex(formatIndex);
        }

        if (offlineStreamKeyProvider != null) {
            exo.setOfflineStreamKeyProvider(offlineStreamKeyProvider);
        }

        // The container and the size-event callbacks are passed last, after the renderer and the
        // stored settings.
        exo.setVideoPlayerContainer(videoPlayerContainer);
        exo.setVideoSizeEvents(videoSizeEvents);
    }

    public void preparePlayback() {
        if (exo == null) {
            // The wrapper was released, so it is recreated before preparing again
            if (getContext() == null) {
                LogManager.error(TAG, "Can't perform auto-recovery, view context is null");
                return;
            }
            iniVideoPlayerViewExo(getContext());
        }
        // The base class's current resource is handed over again on every call, so a rebuilt
        // wrapper prepares the same media.
        exo.setMediaResource(mMediaResource);
        exo.preparePlayback();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Lets the view draw itself now that its surface exists.
        setWillNotDraw(false);
        if (exo != null) {
            exo.setSurfaceHolder(holder);
        }
        // A surface set earlier is passed again through setSurface so the wrapper receives it as
        // well.
        if (getSurface() != null) {
            setSurface(getSurface());
        }
    }

    @Override
    public void setSurface(Surface surface) {
        super.setSurface(surface);
        if (exo != null) {
            exo.setSurface(surface);
        }
    }

    @Override
    public void play(MediaResource media) {
        // -1 is passed as the start position when none is given.
        play(media, -1);
    }

    @Override
    public void playAudio(MediaResource media, int position) {
        play(media, position);
    }

    @Override
    public void playAudio(MediaResource media, int position, int duration) {
        // The given duration is used only when the media has none yet (zero or negative).
        if (media.getDuration() <= 0) media.setDuration(duration);
        play(media, position);
    }

    @Override
    public void play(MediaResource media, int position) {
        // Clears the cached liveness so that isLive checks the new media again.
        isLiveCache = null;
        if (abortPlayback) {
            abortPlayback();
        } else if (shouldAllowPlayback()) {
            super.play(media, position);
            fireEvent(9);
            fireEvent(22);
            fireEvent(14);
            // Seconds to milliseconds: a position of 30 gives 30000, and the -1 from play(media)
            // gives -1000.
            mStartPositionMs = position * 1000;
            if (exo != null) {
                // Play-when-ready is set before play so that playback starts as soon as the player
                // is ready.
                exo.setPlayWhenReady(true);
                exo.play(media, position);
            }
        }
    }

    @Override
    public void play(MediaResource media, int position, int duration) {
        if (media.getDuration() <= 0) media.setDuration(duration);
        play(media, position);
    }

    @Override
    public void resume() {
        if (exo != null) {
            exo.resume();
        }
        fireEvent(15);
    }

    @Override
    public void stop() {
        if (exo != null) {
            exo.stop();
        }
        if (mMediaResource != null) {
            // Clear the content type so later playbacks don't use stale data
            mMediaResource.setVideoContentType(null);
        }
        // Cleared so the next READY state fires event 3 again.
        isPlaybackReady = false;
        fireEvent(21);
    }

    @Override
    public void pause() {
        if (exo != null) {
            exo.pause();
        }
        fireEvent(16);
    }

    @Override
    public void signalLogicalPause() {
        fireEvent(27);
    }

    @Override
    public void signalLogicalResume() {
        fireEvent(26);
    }

    @Override
    public void seek(int newPositionInSeconds) {
        // For a live stream without DVR the duration is 0, so only position 0 passes this check.
        if (newPositionInSeconds < 0 || newPositionInSeconds > getStreamDuration()) {
            LogManager.error(TAG, "Seek action cancelled: The new position (" + newPositionInSeconds + ") is not within the content boundaries");
            return;
        }
        if (exo == null) return;
        exo.seekToSeconds(newPositionInSeconds);
        // The flag is set only after a seek was actually issued; the flag is cleared later by a
        // chunk load start or the READY state.
        mSeeking = true;
        fireEvent(19);
    }

    @Override
    public long toUTC(int relativeTime) {
        // Adds the offset to the window start; when there is no wrapper, the start is
        // C.TIME_UNSET.
        return getDVRWindowStartTime() + relativeTime;
    }

    @Override
    public long fromUTC(int absoluteTime) {
        return absoluteTime - getDVRWindowStartTime();
    }

    // Jumps to the player's default position; event 19 fires even when there is no wrapper.
    @Override
    public void seekToLive() {
        if (exo != null) {
            exo.seekToDefaultPosition();
            mSeeking = true;
        }
        fireEvent(19);
    }

    @Override
    public void onPause() {
        LogManager.log(TAG, "onPause()");
        if (exo != null) {
            // The player is released when the view pauses, and onResume asks the wrapper to set it
            // up again.
            exo.releasePlayer();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the next READY state fire event 1.
        isResuming = true;
        LogManager.log(TAG, "onResume()");
        if (exo != null) {
            exo.setIsOnResume();
            // The error listener is registered again before the wrapper rebuilds its player.
            exo.setVideoPlayerAsErrorListener(this);
            exo.checkInitializePlayer();
        }
    }

    @Override
    public void onDestroy() {
        if (exo != null) {
            exo.onDestroy();
            exo.nullifyErrorEventListeners();
            // With the wrapper gone, a later preparePlayback builds a new one and applies the
            // stored settings.
            exo = null;
        }
        super.onDestroy();
    }

    @Override
    public void switchBitrateUp() throws Exception {

    }

    @Override
    public void switchBitrateDown() throws Exception {

    }

    @Override
    public void setMaxBitrate(int iMaxBitrate) {
        if (exo == null) return;
        // The value is scaled by 1000 before it reaches the wrapper: 800 becomes 800000.
        exo.setMaxBitrate(iMaxBitrate * 1000);
    }

    @Override
    public void setBitrateToPlay(int bitrateIndex) throws Exception {
        exo.setBitrateIndexForPlay(bitrateIndex);
    }

    @Override
    public void setStartingBitrateIndex(int iIndex) {

    }

    @Override
    public int getBitratesCount() {
        return exo.getBitratesCount();
    }

    @Override
    public int getBitrateByIndex(int index) {
        return exo.getBitrateByIndex(index);
    }

    @Override
    public int getIndexByBitrate(int bitrate) {
        return exo.getIndexByBitRate(bitrate);
    }

    // Reports play-when-ready, not whether frames advance, so a buffering player that will start
    // on its own counts as playing.
    @Override
    public boolean isPlaying() {
        if (exo != null) {
            return exo.getPlayWhenReady();
        }
        return false;
    }

    // With no wrapper, both isPlaying and isPaused return false.
    @Override
    public boolean isPaused() {
        if (exo != null) {
            return !exo.getPlayWhenReady();
        }
        return false;
    }

    @Override
    public boolean isError() {
        return mLastErrorCode != ERROR_SUCCESS;
    }

    @Override
    public boolean isFinished() {
        // A missing wrapper counts as finished, which matches getPlaybackState returning
        // STATE_ENDED.
        if (exo == null) {
            return true;
        }
        return exo != null && Player.STATE_ENDED == exo.getPlaybackState();
    }

    @Override
    public boolean isSeeking() {
        return mSeeking;
    }

    // True only when the wrapper reports a non-null, empty video track array and a non-empty audio
    // track array; a null array gives false.
    @Override
    public boolean isAudioOnly() {
        if (exo != null) {
            TrackGroupArray videos = exo.getVideoTrackArray();
            if (videos != null && videos.length == 0) {
                TrackGroupArray audios = exo.getAudioTrackArray();
                if (audios != null && audios.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Null means "unknown"; only a true result from the wrapper is stored, and play resets it.
    Boolean isLiveCache = null;

    // A content type on the media resource wins and is not cached; "LIVE" means live and any other
    // value means not live. Only without a content type is the wrapper asked.
    @Override
    public boolean isLive() {
        if (isLiveCache != null) return isLiveCache;
        boolean isLive = false;
        if (mMediaResource != null) {
            if (mMediaResource.getVideoContentType() != null) {
                return "LIVE".equals(mMediaResource.getVideoContentType());
            } else {
                if (exo != null) {
                    isLive = exo.isLive();
                    if (isLive) {
                        isLiveCache = isLive;
                    }
                }
                return isLive;
            }
        }
        return isLive;
    }

    private void logExoType(String typeName) {
        String exoVersion = "2.9.6";
        String message = "Using MODE_EXO v" + exoVersion + " to play " + typeName;
        Log.i(TAG, message);
    }

    // -1 signals that there is no wrapper to ask.
    @Override
    public int getCurrentStreamPosition() {
        if (exo == null) return -1;
        return exo.getCurrentPositionSeconds();
    }

    @Override
    public long getCurrentStreamPositionMS() {
        if (exo == null) return -1;
        return exo.getCurrentPositionMillis();
    }

    @Override
    public Date getCurrentStreamPositionAsDate() {
        throw new UnsupportedOperationException("getCurrentStreamPositionAsDate()" + METHOD_NOT_SUPPORTED);
    }

    // Gives 0 unless the stream is live and has a positive duration, which getStreamDuration
    // allows only with DVR enabled.
    @Override
    public int getPositionInDVR() {
        int position = 0;
        if (exo != null) {
            if (isLive()) {
                int duration = getStreamDuration();
                if (duration > 0) {
                    position = exo.getCurrentPositionSeconds();
                }
            }
        }
        return position;
    }

    // The DVR length is the same value as the stream duration, so it is 0 for live streams without
    // DVR.
    @Override
    public long getDVRLength() {
        return getStreamDuration();
    }

    @Override
    public String getStreamsInfo() {
        throw new UnsupportedOperationException("getStreamsInfo()" + METHOD_NOT_SUPPORTED);
    }

    // Gives 0 when there is no wrapper, or when the stream is live and DVR is off; otherwise it
    // gives the wrapper's duration in seconds.
    @Override
    public int getStreamDuration() {
        if (exo == null) return 0;
        if (exo != null && isLive() && !isDVREnabled) {
            return 0;
        }
        return exo.getDurationSeconds();
    }

    @Override
    public void setFullScreenMode(int mode) {
        Log.i(TAG, "Calling setFullScreen: " + mode);
        mFullscreenMode = mode;

        // With no full-screen mode and a known video size, the view takes the video's pixel size;
        // any other case fills the parent.
        if (mode == FULLSCREEN_MODE_NONE && mVideoWidth!=0 && mVideoHeight!=0) {
            ViewGroup.LayoutParams layout = getLayoutParams();
            layout.width = mVideoWidth;
            layout.height = mVideoHeight;
            setLayoutParams(layout);
        } else {
            ViewGroup.LayoutParams layout = getLayoutParams();
            layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(layout);
        }

        // Resets the scaled size to the native video size so the next keep-aspect-ratio measure
        // starts from it.
        scaledHeight = mVideoHeight;
        scaledWidth = mVideoWidth;

        fireEvent(12);
    }

    @Override
    public void setFullScreen(boolean fullscreen) {
        if (fullscreen) {
            setFullScreenMode(FULLSCREEN_MODE_TOTAL);
        } else {
            setFullScreenMode(FULLSCREEN_MODE_NONE);
        }
    }

    @Override
    public int getFullScreenMode() {
        return mFullscreenMode;
    }

    @MainThread
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stores the latest non-zero size in rawWidth and rawHeight before any mode uses them.
        getRawDimensions(widthMeasureSpec, heightMeasureSpec);

        if (mFullscreenMode == FULLSCREEN_MODE_KEEP_ASPECT_RATIO) {
            if (scaledHeight != 0 && scaledWidth != 0) {
                doKeepAspectRatio(rawWidth, rawHeight);
            } else {
                // In keep-aspect-ratio mode with no known video size, the view is measured at 1x1.
                setMeasuredDimension(1, 1);//Hide the view
            }
        } else if (mFullscreenMode == FULLSCREEN_MODE_NONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (mFullscreenMode == FULLSCREEN_MODE_TOTAL) {
            setMeasuredDimension(rawWidth, rawHeight);
        }
    }

    /**
     * Used to calculate scaledWidth/Height
     */
    private void getRawDimensions(int widthMeasureSpec, int heightMeasureSpec) {
        // A zero size in a measure spec is ignored, so rawWidth and rawHeight keep their last
        // non-zero values.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (width != 0) rawWidth = width;
        if (height != 0) rawHeight = height;
    }


    // Each step rescales one side to fit and recurses until isResizingCompleted holds. Example: a
    // 640x480 video in 1920x1080 fits the height, giving 1440x1080; the height then matches and
    // the width is smaller, so resizing stops.
    private void doKeepAspectRatio(int width, int height) {
        if (isResizingCompleted(width, height)) {
            setScaledDimensions();
        } else {//Will keep tring to resize
            recalculateScaledWidthAndHeight(width, height);
            doKeepAspectRatio(width, height);
        }
    }

    // Done when both sides match, or when one side matches and the other is below the available
    // size.
    public boolean isResizingCompleted(int width, int height) {
        boolean widthMatches = width == scaledWidth;
        boolean heightMatches = height == scaledHeight;
        boolean widthSmaller = scaledWidth < width;
        boolean heightSmaller = scaledHeight < height;

        return (widthMatches && heightMatches) || ((widthMatches || heightMatches) && (widthSmaller || heightSmaller));
    }

    // The surface buffer is given the same fixed size, so the video renders at the measured size.
    private void setScaledDimensions() {
        setMeasuredDimension(scaledWidth, scaledHeight);
        if (exo == null) return;
        SurfaceHolder surfaceHolder = exo.getSurfaceHolder();
        if (surfaceHolder == null) return;

        surfaceHolder.setFixedSize(scaledWidth, scaledHeight);
    }

    // A negative difference means the scaled size is larger than the space. If both sides are too
    // big, the side with the larger overflow is fitted. If one side is too big, that side is
    // fitted. If both fit with room to spare, the side with less spare room is fitted, which
    // enlarges the frame.
    private void recalculateScaledWidthAndHeight(int width, int height) {
        int widthDifference = width - scaledWidth;
        int heightDifference = height - scaledHeight;

        if (widthDifference!=0 || heightDifference!=0) {
            boolean isVideoWidthSmallerThanScreen = widthDifference < 0;
            boolean isVideoHeightSmallerThanScreen = heightDifference < 0;

            if (isVideoWidthSmallerThanScreen && isVideoHeightSmallerThanScreen) {
                boolean shouldExpandHeight = Math.abs(widthDifference) > Math.abs(heightDifference);
                expandVideoFrameSize(shouldExpandHeight, width, height);
            } else if (isVideoWidthSmallerThanScreen) {
                calculateNewHeight(width);
            } else if (isVideoHeightSmallerThanScreen) {
                calculateNewWidth(height);
            } else { //Both are bigger
                boolean shouldWidenHeight = Math.abs(widthDifference) < Math.abs(heightDifference);
                expandVideoFrameSize(shouldWidenHeight, width, height);
            }
        }
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    private void expandVideoFrameSize(boolean calculateHeight, int width, int height) {
        if (calculateHeight) {
            calculateNewHeight(width);
        } else {
            calculateNewWidth(height);
        }
    }

    // Keeps the aspect ratio and truncates to int: 1280x720 fitted to a width of 1000 gives a
    // height of (int)(1000*0.5625) = 562.
    private void calculateNewHeight(int width) {
        float ratio = (float)(scaledHeight)/scaledWidth;
        scaledHeight = (int) (width*ratio);
        scaledWidth = width;
    }

    // The same rule with the roles swapped: 640x480 fitted to a height of 1080 gives a width of
    // 1440.
    private void calculateNewWidth(int height) {
        float ratio = (float)(scaledWidth)/scaledHeight;
        scaledWidth = (int) (height*ratio);
        scaledHeight = height;
    }

    @Override
    public int getBufferingPercentage() {
        if (exo != null) {
            return exo.getBufferedPercentage();
        }
        return 0;
    }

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
        return 0;
    }

    @Override
    public double getRebufferingTime() {
        return 0;
    }

    @Override
    public void setManualSwitching(boolean bInValue) {

    }

    @Override
    public long getBytesLoaded() {
        return 0;
    }

    @Override
    public void setNetSessionMode(int mode) {
        throw new UnsupportedOperationException("setNetSessionMode()" + METHOD_NOT_SUPPORTED);
    }

    @Override
    public void setVideoBufferSize(int amountOfBuffersInQueue) {
        throw new UnsupportedOperationException("setVideoBufferSize()" + METHOD_NOT_SUPPORTED);
    }

    @Override
    public TrackGroupArray getAvailableAudioTracks() {
        if (exo == null) return null;
        return exo.getAudioTrackArray();
    }

    @Override
    public void switchAudioTrack(int trackIndex) {
        if (exo == null) return;
        exo.selectAudioTrack(trackIndex);
    }

    @Override
    public int getCurrentAudioTrackIndex() {
        if (exo == null) return 0;
        return exo.getCurrentAudioTrackIndex();
    }

    @Override
    public float getFPS() {
        if (exo == null) return FPS_NOT_REPORTED;
        mFps = exo.getFrameRate();
        return mFps;
    }

    // Receives size changes and chunk-load notices; onLoadStarted and onLoadCompleted forward to
    // the chunk callbacks here.
    private VideoStatsEvents videoSizeEvents = new VideoStatsEvents() {
        @Override
        public void videoSizeChanged(int width, int height) {
            // Both the native size and the scaled size take the new values, so aspect fitting
            // starts over from the real video size.
            mVideoWidth = width;
            mVideoHeight = height;
            scaledWidth = width;
            scaledHeight = height;
            //must call always
            safeRun(mVideoSize);
        }

        @Override
        public void onChunkLoadCompleted() {
            // Event 20 fires first, and then the wrapper may adjust the playback rate.
            fireEvent(20);
            if (exo != null) {
                exo.adjustPlaybackRate();
            }
        }

        @Override
        public void onChunkLoadStarted() {
            // A chunk load that starts after a seek ends the seek, unless READY has already done
            // so.
            if (mSeeking) {
                fireEvent(11);
                mSeeking = false;
            }
        }
    };

    // Gives the surface buffer the native video size, fires event 13 and checks whether the
    // bitrate changed.
    private Runnable mVideoSize = new Runnable() {
        public void run() {
            if (exo != null) {
                exo.getSurfaceHolder().setFixedSize(mVideoWidth, mVideoHeight);
                fireEvent(13);
                validateBitrateChange();
            }
        }
    };

    // Static fields, so they are shared by all instances; a pending selection here is used at the
    // next onTracksChanged and then cleared.
    public static int nTrackIndex = -1;
    public static int nFormatIndex = -1;

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        LogManager.log(TAG, "onTimelineChanged");
        // Each timeline change restarts the progress loop.
        updateProgress();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        LogManager.log(TAG, "onTracksChanged");

        // If only one index was set, the other defaults to 0; both are reset to -1 afterwards, so
        // a selection is applied once.
        if (nTrackIndex != -1 || nFormatIndex != -1) {

            nTrackIndex = Math.max(nTrackIndex, 0);
            nFormatIndex = Math.max(nFormatIndex, 0);

            setTrackIndexes(nTrackIndex, nFormatIndex);

            nTrackIndex = -1;
            nFormatIndex = -1;
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        LogManager.log(TAG, "onLoadingChanged " + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        String msg = "state [" + playWhenReady + ", " + getStateString(state) + "]";
        LogManager.log(TAG, msg);

        switch (state) {
            case Player.STATE_BUFFERING:
                mBuffering = true;
                fireEvent(5);
                break;

            case Player.STATE_READY:
                // Fills in the media duration the first time the player becomes ready.
                checkMediaResourceDuration();
                if (mBuffering) {
                    mBuffering = false;
                    fireEvent(6);
                }
                if (mSeeking) {
                    fireEvent(11);
                    mSeeking = false;
                }
                if (isResuming) {
                    fireEvent(1);
                    isResuming = false;
                }
                // The first READY of a playback fires event 3 and records the starting bitrate as
                // the baseline for switch counting.
                if (!isPlaybackReady) {
                    isPlaybackReady = true;
                    fireEvent(3);
                    validateBitrateChange();
                }
                break;

            case Player.STATE_ENDED:
                isPlaybackReady = false;
                fireEvent(2);
                // After event 2, stop() fires event 21 and clears the content type and the ready
                // flag.
                stop();
                break;
            case Player.STATE_IDLE:
                // The base class's last exception is read here; only an IOException is reported to
                // the container, as a source error.
                Exception exception = getLastException();
                if (exception == null) break;

                if (exception instanceof IOException) {
                    videoPlayerContainer.onResourceError(ErrorType.TYPE_SOURCE, exception);
                }
                break;

        }

    }

    // Only sets a duration that is still missing; a live stream without DVR therefore gets 0.
    private void checkMediaResourceDuration() {
        if (mMediaResource == null) return;
        if (mMediaResource.isDurationSet()) return;
        mMediaResource.setDuration(getStreamDuration());
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        LogManager.error(TAG, "onRepeatModeChanged: " + repeatMode);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        LogManager.error(TAG, "onShuffleModeEnabledChanged: " + shuffleModeEnabled);
    }

    private String getStateString(int state) {
        switch (state) {
            case Player.STATE_READY:
                return "STATE_READY";

            case Player.STATE_BUFFERING:
                return "STATE_BUFFERING";

            case Player.STATE_ENDED:
                return "STATE_ENDED";

            case Player.STATE_IDLE:
                return "STATE_IDLE";

            default:
                return "?";
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        LogManager.error(TAG, "ExoPlaybackException on VideoPlayerViewExo", error);

        // For renderer, source and unexpected errors the wrapped cause is stored instead of the
        // ExoPlaybackException.
        mLastException = getRealException(error);
        // The error code is the base plus the ExoPlaybackException type, so each type gets its own
        // code.
        mLastErrorCode = EXO2_ERROR_BASE + error.type;

        // Holds the HTTP response code when the cause is an InvalidResponseCodeException, and -1
        // otherwise.
        mLastHttpErrorCode = getLastHttpErrorCode(error.getCause());

        fireEvent(4);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        LogManager.error(TAG, "onPositionDiscontinuity: " + reason);
    }

    // Shared by load and DRM errors; they get the bare base code with no type offset and an HTTP
    // code of -1.
    private void doOnExoError(Exception e, String errorMessage) {
        LogManager.error(TAG, errorMessage, e);
        mLastException = e;
        mLastErrorCode = EXO2_ERROR_BASE;
        mLastHttpErrorCode = getLastHttpErrorCode(null);
        fireEvent(4);
    }

    // Returns the ExoPlaybackException itself for any type not listed.
    private Exception getRealException(ExoPlaybackException error) {
        switch (error.type) {
            case ExoPlaybackException.TYPE_RENDERER:
                return error.getRendererException();
            case ExoPlaybackException.TYPE_SOURCE:
                return error.getSourceException();
            case ExoPlaybackException.TYPE_UNEXPECTED:
                return error.getUnexpectedException();
        }
        return error;
    }


    private int getLastHttpErrorCode(Throwable cause) {
        if (cause == null) return -1;

        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException e = (HttpDataSource.InvalidResponseCodeException) cause;
            return e.responseCode;
        }
        return -1;
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        LogManager.log(TAG, "onPlaybackParametersChanged" + playbackParameters);
    }

    @Override
    public void onSeekProcessed() {
        LogManager.log(TAG, "onSeekProcessed");
    }

    // The value read is also kept in mCurrentBitrate.
    @Override
    public long getCurrentBitrate() {
        if (exo == null) return BITRATE_NOT_REPORTED;
        mCurrentBitrate = exo.getCurrentBitrate();
        return mCurrentBitrate;
    }

    private void updateProgress() {
        // Each tick fires event 0 only once playback is ready.
        if (abortPlayback) {
            abortPlayback();
        } else {
            long positionMillis = exo == null ? 0 : exo.getCurrentPositionMillis();
            int positionSeconds = exo == null ? 0 : exo.getCurrentPositionSeconds();

            if (isPlaybackReady) fireEvent(0);

            // Pending ticks are removed before one new tick is posted, so at most one is queued.
            // The loop stops on IDLE, ENDED or when the wrapper is gone, and the next timeline
            // change starts it again.
            removeCallbacks(updateProgressAction);
            int playbackState = exo == null ? Player.STATE_IDLE : exo.getPlaybackState();
            if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
                long delayMs = getDelayMs(positionMillis, playbackState);
                postDelayed(updateProgressAction, delayMs);
            }
        }
    }

    // While playing and ready, the tick is aligned to the next whole second: at 12345 ms the delay
    // is 655; at 12900 ms it is 100, under 200, so 1100 is used. Otherwise ticks come every 1000
    // ms. It is only called when the state came from a non-null wrapper.
    private long getDelayMs(long positionMillis, int playbackState) {
        long delayMs;
        if (exo.getPlayWhenReady() && playbackState == Player.STATE_READY) {
            delayMs = 1000 - (positionMillis % 1000);
            if (delayMs < 200) {
                delayMs += 1000;
            }
        } else {
            delayMs = 1000;
        }
        return delayMs;
    }

    private final Runnable updateProgressAction = () -> updateProgress();


    // ----------------------------- Close Captions -----------------------------

    /**
     * If the media file contains Close Captions information, this will enable them by default
     * If not, it has no effect
     * <p>
     * The setting is kept and applied again whenever the internal player is recreated.
     */
    public void enableCloseCaptions() {
        // The flag is stored first so a wrapper built later also enables captions.
        closeCaptionsEnabled = true;
        if (exo == null) return;
        exo.enableCloseCaptions();
    }

    /**
     * If the media file contains Close Captions information and you aim to add some extra configuration or handling
     * of them while playing them, this will allow you to do so
     * <p>
     * The output is kept and applied again whenever the internal player is recreated.
     *
     * @param output is a TextOutput object that wraps cue information
     */
    public void setTextRendererOutput(TextOutput output) {
        textRendererOutput = output;
        if (exo == null) return;
        exo.setTextRendererOutput(textRendererOutput);
    }

    /**
     * Use this method to unsubscribe the TextOutput object added to this VideoPlayerViewExo by
     * {@link VideoPlayerViewExo#setTextRendererOutput(TextOutput)}
     *
     * @param output is a TextOutput object that wraps cue information
     */
    public void clearTextOutput(TextOutput output) {
        // The stored output is cleared whatever argument is given, so it is not applied to a
        // rebuilt wrapper; the wrapper removes the given output.
        textRendererOutput = null;
        if (exo == null) return;
        exo.clearTextOutput(output);
    }

    /**
     * The player's metadata goes to the ID3 listeners from now on, in place of a listener set
     * with setID3MetadataListener.
     */
    @Override
    public void addId3TagsEventListener(com.akamai.amp.id3.ID3TagEventListener listener) {
        super.addId3TagsEventListener(listener);
        // The base class's onId3Metadata handler becomes the metadata output.
        setID3MetadataListener(this::onId3Metadata);
    }

    // Not stored, so it has no effect without a wrapper and is not applied to a rebuilt one.
    public void setID3MetadataListener(MetadataOutput metadataListener) {
        if (exo != null) {
            exo.setMetadataListener(metadataListener);
        }
    }

    // ----------------------------- Mute and volume -----------------------------

    @Override
    public void mute() {
        // The wrapper is passed as it is, even when it is null.
        MuteHelper.mute(exo);
    }

    @Override
    public void unmute() {
        MuteHelper.unmute(exo);
    }

    @Override
    public void setVolume(float volume) {
        if (exo == null) return;
        exo.setVolume(volume);
    }

    // ----------------------------- DVR -----------------------------

    /**
     * @return the start position of the DVR window
     */
    private long getDVRWindowStartTime() {
        // C.TIME_UNSET when there is no wrapper.
        if (exo == null) return C.TIME_UNSET;
        return exo.getWindowStartTime();
    }

    /**
     * @return the position relative to the start of the currently active playback period.
     */
    @Override
    public long getCurrentPositionPeriod() {
        if (exo == null) return C.TIME_UNSET;
        return exo.getCurrentPositionPeriod();
    }

    private void validateBitrateChange() {
        // The baseline is taken on the first call and moved to each new bitrate. Every later call
        // where the current bitrate differs from it counts one switch, up or down, and fires 8.
        if (mBitrateBeforeSwitch != -1 && (mBitrateBeforeSwitch != getCurrentBitrate())) {
            long currentBitrate = getCurrentBitrate();
            // This branch runs only when the bitrates differ, so the else branch means a lower
            // bitrate: a baseline of 800000 with a current 1200000 counts one switch up and makes
            // 1200000 the new baseline.
            if (currentBitrate > mBitrateBeforeSwitch) {
                mBitrateSwitchUpCount++;
            } else {
                mBitrateSwitchDownCount++;
            }
            mBitrateBeforeSwitch = currentBitrate;
            fireEvent(8);
        } else if (mBitrateBeforeSwitch == -1) {
            mBitrateBeforeSwitch = getCurrentBitrate();
        }
    }


    public void setPlayWhenReady(boolean playWhenReady) {
        if (exo == null) return;
        exo.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void enableDVRfeatures(boolean enabled) {
        super.enableDVRfeatures(enabled);
        // The local flag changes how getStreamDuration treats live streams.
        isDVREnabled = enabled;
    }

    /**
     * Sets the index of the track group that contains the data to be played.
     */
    public void setTrackIndex(int index) {
        trackIndex = index;
        if (exo != null) {
            exo.setTrackIndex(trackIndex);
        }
    }

    // Stored so a rebuilt wrapper gets the same format index.
    public void setFormatIndex(int index) {
        formatIndex = index;
        if (exo != null) {
            exo.setFormatIndex(formatIndex);
        }
    }

    // Both indexes are stored together and sent to the wrapper in one call.
    public void setTrackIndexes(int trackIndex, int formatIndex) {
        this.trackIndex = trackIndex;
        this.formatIndex = formatIndex;

        if (exo == null) return;
        exo.setTrackIndexes(trackIndex, formatIndex);
    }

    public Map<Pair<Integer, Integer>, String> getDataTracks() {
        // An empty map when there is no wrapper.
        if (exo == null) return new HashMap<>();
        return exo.getDataTracks();
    }

    /**
     * @param data is essentially a list of caption parameters, one for each sideloaded track
     */
    public void sideload(List<SideloadedCaptionsData> data) {
        sideloadedCaptionsData = data;
        if (exo == null) return;
        exo.sideload(data);
    }

    @Override
    public HashMap<Integer, Integer> getAvalialeBitrtaes() {
        return exo.getAvalialeBitrtaes();
    }

    @Override
    public List<QualityLevel> getQualityLevels() {
        if (exo == null) return new ArrayList<>();
        return exo.getQualityLevels();
    }

    // The last requested quality index, -1 if none; it is kept without a wrapper, but
    // iniVideoPlayerViewExo does not apply it again.
    int selectedQualityLevel = -1;

    @Override
    public void setQualityLevel(int index) {
        selectedQualityLevel = index;
        if (exo == null) return;
        exo.setQualityLevel(selectedQualityLevel);
    }

    @Override
    public int getSelectionOverride() {
        if (exo == null) return -1;
        return exo.getSelectionOverride();
    }

    public int getSelectedQualityLevelIndex() {
        return selectedQualityLevel;
    }

    // Null when no level was chosen or the index is out of range; with no wrapper the list is
    // empty, so the result is null.
    public QualityLevel getSelectedQualityLevel() {
        List<QualityLevel> qualityLevels = getQualityLevels();
        if (selectedQualityLevel >= 0 && selectedQualityLevel < qualityLevels.size()) {
            return qualityLevels.get(selectedQualityLevel);
        } else {
            return null;
        }
    }

    public int getPlaybackState() {
        // A missing wrapper reports STATE_ENDED.
        if (exo == null) return Player.STATE_ENDED;
        return exo.getPlaybackState();
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Every load error goes to doOnExoError, whatever the value of wasCanceled.
        doOnExoError(error, "onLoadError AdaptiveMediaSourceEventListener");
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        videoSizeEvents.onChunkLoadStarted();
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        videoSizeEvents.onChunkLoadCompleted();
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void onDrmSessionManagerError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, Exception e) {
        // DRM session errors use the same reporting path as load errors.
        doOnExoError(e, "onDrmSessionManagerError");
    }

    @Override
    public void onDrmKeysLoaded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void onDrmKeysRestored(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void onDrmKeysRemoved(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void setOfflineStreamKeyProvider(OfflineStreamKeyProvider provider) {
        // Stored so a rebuilt wrapper gets the same provider.
        offlineStreamKeyProvider = provider;
        if (exo != null) {
            exo.setOfflineStreamKeyProvider(offlineStreamKeyProvider);
        }
    }

    // Callbacks from the wrapper and from the load listeners that feed size changes and chunk-load
    // progress into this view.
    public interface VideoStatsEvents {
        void videoSizeChanged(int width, int height);
        void onChunkLoadCompleted();
        void onChunkLoadStarted();
    }

    @Override
    public float getPlaybackRate() {
        if (exo != null) {
            return exo.getPlaybackRate();
        }
        return 1.0f;
    }

    @Override
    public void setPlaybackRate(float newRate, float newPitch) {
        // A rate or pitch of zero or below is replaced by 1: (0, 1.2) becomes (1, 1.2), and each
        // replacement logs an error.
        if (newRate <= 0) {
            newRate = 1f;
            LogManager.error(TAG, "Rate can't be negative or zero, continuing the action with default value 1x");
        }

        if (newPitch <= 0) {
            newPitch = 1f;
            LogManager.error(TAG, "Pitch can't be negative or zero, continuing the action with default value 1x");
        }

        if (exo != null) {
            exo.setPlaybackRate(newRate, newPitch);
        }

    }

    @Override
    public long getBufferAvailable() {
        if (exo != null) {
            return exo.getBufferAvailable();
        }
        return 0;
    }

    @Override
    public long getLatency() {
        return 0;
    }

    public void onCCEnabled() {
        fireEvent(31);
    }

    public void onCCDisabled() {
        fireEvent(32);
    }

    @Override
    public AmpBasePlayer getAmpBasePlayer() {
        if (exo != null) {
            return exo.getPlayer();
        }
        return null;
    }

    @Override
    public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
        if (exo != null) {
            exo.setBandwidthMeter(bandwidthMeter);
        }
    }

    @Override
    public void safeRun(Runnable runnable) {
        // The holder is created on first use if it is null, so the runnable always has an
        // executor.
        if (this.threadHolder == null) {
            this.threadHolder = new ThreadHolder();
        }
        this.threadHolder.execute(runnable);
    }

    @Override
    public Looper getCurrentLooper() {
        // The current thread's looper, or the main looper when the current thread has none.
        return Util.getCurrentOrMainLooper();
    }
}
