/*
 * Stand-in for the native (FFmpeg) software renderer that VideoPlayerViewSoftware drives. Not the
 * real renderer: it decodes and draws nothing (each frame is cleared to black). It reads the HLS
 * playlists of the URL it is given for the variants, the duration and whether the stream is live,
 * then runs the playback position on the clock and fires the player events to its listeners, so
 * that the software engine's code runs.
 */
package com.akamai.amp.media;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.akamai.amp.media.hls.AkamaiHLSService;
import com.akamai.amp.media.hls.VariantItem;
import com.akamai.amp.media.mute.IMuteable;

import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PlayerRenderer implements GLSurfaceView.Renderer, IMuteable {

    private static final String TAG = "PlayerRenderer";
    private static final long TICK_MS = 250;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<IPlayerEventsListener> mListeners = new CopyOnWriteArrayList<>();

    private int mLoadId = 0;
    private boolean mLoading, mPlaying, mPaused, mFinished, mError, mSeeking, mAudioOnly, mLive, mFullScreen;
    private boolean mDelayedStop;
    private String mDelayedUrl;
    private boolean mDelayedAudioOnly;
    private int mDelayedPosition;

    private VariantItem[] mVariants = new VariantItem[0];
    private int mCurrentVariant = 0;
    private int mMaxBitrate = Integer.MAX_VALUE;
    private int mSwitchesUp, mSwitchesDown;
    private double mDuration;
    private double mPositionBase;
    private long mClockStart = -1;
    private int mLastReportedSecond = -1;
    private float mVolume = 1f;

    public PlayerRenderer(Context context) {
    }

    // GLSurfaceView.Renderer: nothing is decoded, so each frame is black.
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    // Listeners and events
    public void addEventsListener(IPlayerEventsListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeEventsListener(IPlayerEventsListener listener) {
        mListeners.remove(listener);
    }

    public boolean fireEvent(int eventType) {
        boolean res = true;
        for (IPlayerEventsListener l : mListeners)
            res = l.onPlayerEvent(eventType) && res;
        return res;
    }

    // Loading and playback
    public boolean isLoading() {
        return mLoading;
    }

    public void delayedPlayback(String url, boolean audioOnly, int initialPosition) {
        mDelayedUrl = url;
        mDelayedAudioOnly = audioOnly;
        mDelayedPosition = initialPosition;
    }

    public void delayedStop() {
        mDelayedStop = true;
    }

    public void playUrl(final String url, boolean audioOnly, final int initialPosition) {
        // Unlike a real renderer, this stub reads only the playlists and fetches no segment. The
        // load therefore ends as soon as the playlist text arrives, and the stream's media never
        // affects timing.
        final int loadId = ++mLoadId;
        mHandler.removeCallbacks(mTick);
        mLoading = true;
        mPlaying = mPaused = mFinished = mError = mSeeking = false;
        mAudioOnly = audioOnly;
        mClockStart = -1;
        mLastReportedSecond = -1;
        fireEvent(14);
        fireEvent(9);
        new Thread("PlayerRenderer") {
            @Override
            public void run() {
                VariantItem[] variants = new VariantItem[0];
                List<AkamaiHLSService.Segment> segments = null;
                boolean live = false;
                try {
                    String text = AkamaiHLSService.loadText(url);
                    String mediaUrl = url;
                    variants = AkamaiHLSService.parseVariants(url, text);
                    if (variants.length > 0) {
                        mediaUrl = variants[0].getUrl();
                        text = AkamaiHLSService.loadText(mediaUrl);
                    }
                    segments = AkamaiHLSService.parseSegments(mediaUrl, text);
                    live = AkamaiHLSService.isLive(text);
                    Arrays.sort(variants);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open " + url + ": " + e.getMessage());
                }
                final VariantItem[] v = variants;
                final double duration = segments == null ? 0 : AkamaiHLSService.totalDuration(segments);
                final boolean ok = segments != null && !segments.isEmpty();
                final boolean isLive = live;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadId == mLoadId)
                            onLoaded(ok, v, duration, isLive, initialPosition);
                    }
                });
            }
        }.start();
    }

    private void onLoaded(boolean ok, VariantItem[] variants, double duration, boolean live, int initialPosition) {
        mLoading = false;
        if (mDelayedStop) {
            mDelayedStop = false;
            stop();
            return;
        }
        if (mDelayedUrl != null) {
            String url = mDelayedUrl;
            mDelayedUrl = null;
            playUrl(url, mDelayedAudioOnly, mDelayedPosition);
            return;
        }
        if (!ok) {
            mError = true;
            fireEvent(4);
            return;
        }
        mVariants = variants;
        mCurrentVariant = 0;
        mDuration = duration;
        mLive = live;
        mPositionBase = live ? duration : Math.max(0, initialPosition);
        mPlaying = true;
        mClockStart = SystemClock.uptimeMillis();
        fireEvent(3);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying)
                return;
            double position = getTimePosition();
            if (!mLive && position >= mDuration) {
                mPositionBase = mDuration;
                mClockStart = -1;
                mPlaying = false;
                mFinished = true;
                fireEvent(0);
                fireEvent(2);
                return;
            }
            if ((int) position != mLastReportedSecond) {
                mLastReportedSecond = (int) position;
                fireEvent(0);
            }
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    public void stop() {
        mLoadId++;
        mHandler.removeCallbacks(mTick);
        mLoading = false;
        mPlaying = false;
        mPaused = false;
        mClockStart = -1;
        fireEvent(21);
    }

    public void pause() {
        if (!mPlaying)
            return;
        mPositionBase = getTimePosition();
        mClockStart = -1;
        mPlaying = false;
        mPaused = true;
        mHandler.removeCallbacks(mTick);
        fireEvent(16);
    }

    public void resume() {
        if (!mPaused)
            return;
        mPaused = false;
        mPlaying = true;
        mClockStart = SystemClock.uptimeMillis();
        fireEvent(15);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    /**
     * @param position seconds from the start; for live streams a negative offset from the live edge
     */
    public void seekInternal(int position, int flags) {
        // The flags argument is ignored, and the jump happens at once. Both seek events fire back
        // to back with no loading between them, unlike a decoder, which must refill its buffer
        // before playing on.
        mSeeking = true;
        fireEvent(19);
        mPositionBase = mLive ? Math.max(0, mDuration + position) : position;
        if (mClockStart >= 0)
            mClockStart = SystemClock.uptimeMillis();
        mLastReportedSecond = -1;
        mFinished = false;
        mSeeking = false;
        fireEvent(11);
    }

    public void seekToLive() {
        if (mLive)
            seekInternal(0, 0);
    }

    public void onDestroy() {
        stop();
        mListeners.clear();
    }

    // Bitrates
    public void switchBitrateUp() throws Exception {
        if (mCurrentVariant < mVariants.length - 1) {
            setBitrateToPlay(mCurrentVariant + 1);
            mSwitchesUp++;
        }
    }

    public void switchBitrateDown() throws Exception {
        if (mCurrentVariant > 0) {
            setBitrateToPlay(mCurrentVariant - 1);
            mSwitchesDown++;
        }
    }

    public void setBitrateToPlay(int index) throws Exception {
        if (index < 0 || index >= mVariants.length)
            throw new IllegalArgumentException("No bitrate at index " + index);
        if (mVariants[index].getBitrate() > mMaxBitrate)
            return;
        // Only the reported index changes here. The playlist being timed and the clock-driven
        // position stay as they were, whereas a real switch would load another rendition.
        mCurrentVariant = index;
        fireEvent(8);
    }

    public void setMaxBitrate(int bitrate) {
        mMaxBitrate = bitrate;
    }

    public int getBitratesCount() {
        return mVariants.length;
    }

    public int getBitrateByIndex(int index) {
        return (index >= 0 && index < mVariants.length) ? mVariants[index].getBitrate() : 0;
    }

    public int getIndexByBitrate(int bitrate) {
        int res = 0;
        for (int i = 0; i < mVariants.length; i++)
            if (bitrate >= mVariants[i].getBitrate())
                res = i;
        return res;
    }

    public long getCurrentBitrate() {
        return mVariants.length > 0 ? mVariants[mCurrentVariant].getBitrate() : -1;
    }

    public String getStreamsInfo() {
        String res = "";
        for (VariantItem v : mVariants)
            res += "Bandwidth: " + v + " Kbps; ";
        return res;
    }

    // State
    public boolean isPlaying() { return mPlaying; }
    public boolean isPaused() { return mPaused; }
    public boolean isError() { return mError; }
    public boolean isFinished() { return mFinished; }
    public boolean isSeeking() { return mSeeking; }
    public boolean isAudioOnly() { return mAudioOnly; }
    public boolean isLive() { return mLive; }
    public boolean isFullScreen() { return mFullScreen; }

    public void toggleFullscreen() {
        mFullScreen = !mFullScreen;
        fireEvent(12);
    }

    /** Position in seconds. */
    public double getTimePosition() {
        // The position is time on the uptime clock since play or resume, not media actually
        // received. It never stalls on a slow network the way a real decoder's position would.
        double position = mPositionBase;
        if (mClockStart >= 0)
            position += (SystemClock.uptimeMillis() - mClockStart) / 1000.0;
        return position;
    }

    /** Wall-clock time of the position: live edge is now. */
    public Date getTimePositionAsDate() {
        return new Date(System.currentTimeMillis() - (long) ((mDuration - getTimePosition()) * 1000));
    }

    public long getDVRLength() {
        return mLive ? (long) mDuration : 0;
    }

    public int getDuration() {
        return mLive ? 0 : (int) mDuration;
    }

    public int getVideoWidth() {
        return mVariants.length > 0 ? mVariants[mCurrentVariant].getWidth() : 0;
    }

    public int getVideoHeight() {
        return mVariants.length > 0 ? mVariants[mCurrentVariant].getHeight() : 0;
    }

    // Metrics: nothing is downloaded or decoded by the stand-in.
    public int getBufferingPercentage() { return mLoading ? 0 : 100; }
    public int getBitratesSwitchesUp() { return mSwitchesUp; }
    public int getBitratesSwitchesDown() { return mSwitchesDown; }
    /**
     * This is always 0, and getRebufferingTime likewise, because the clock-driven position never
     * waits for data.
     */
    public int getRebuffers() { return 0; }
    public double getRebufferingTime() { return 0; }
    public float getFPS() { return VideoPlayerView.FPS_NOT_REPORTED; }
    public float getAvgFPS() { return VideoPlayerView.FPS_NOT_REPORTED; }
    public double getEncodedFPS() { return VideoPlayerView.FPS_NOT_REPORTED; }
    public int getLastMeasuredBandwidth() { return VideoPlayerView.BANDWIDTH_NOT_REPORTED; }
    public long getBytesLoaded() { return 0; }

    public String getNativeComponentVersion() {
        return "stand-in";
    }

    /** Fills the buffer with black RGB 565 pixels. */
    public void captureFrame(ShortBuffer buffer, int width, int height) {
        for (int i = 0; i < width * height && buffer.hasRemaining(); i++)
            buffer.put((short) 0);
        buffer.rewind();
    }

    public void clearRenderBuffer() {
    }

    // IMuteable
    @Override
    public void mute() {
        // The volume is only stored here. No audio is played, so mute, unmute and setVolume change
        // nothing that can be heard.
        mVolume = 0f;
    }

    @Override
    public void unmute() {
        mVolume = 1f;
    }

    @Override
    public void setVolume(float volume) {
        mVolume = volume;
    }

    // Decoder settings: the stand-in decodes nothing, so each is only logged.
    private void keep(String name, Object value) {
        Log.d(TAG, name + ": " + value);
    }

    public void setAdjustTimestamps(boolean value) { keep("adjustTimestamps", value); }
    public void setDisableDynamicAudioFeature(boolean value) { keep("disableDynamicAudio", value); }
    public void setDropWrongTimestampPacketsMode(int mode) { keep("dropWrongTimestampPackets", mode); }
    public void setRebufferingMode(int mode) { keep("rebufferingMode", mode); }
    public void setRebufferingSize(int size) { keep("rebufferingSize", size); }
    public void setDropFrames(boolean value) { keep("dropFrames", value); }
    public void setVideoQuality(int quality) { keep("videoQuality", quality); }
    public void setAvoidAudioOnlyStreams(boolean value) { keep("avoidAudioOnlyStreams", value); }
    public void setUseBufferingWhenStarting(boolean value) { keep("useBufferingWhenStarting", value); }
    public void setHLSStartingAlgorithm(int mode) { keep("hlsStartingAlgorithm", mode); }
    public void setUseMultiThread(boolean value) { keep("useMultiThread", value); }
    public void setManualSwithing(boolean value) { keep("manualSwitching", value); }
    public void setAkamaiAlgorithmValue(int value) { keep("startingBitrate", value); }
    public void setNetSessionMode(int mode) { keep("netSessionMode", mode); }
    public void setDefaultAudioConfig(int sampleRate, int channels) { keep("defaultAudioConfig", sampleRate + "/" + channels); }
}
