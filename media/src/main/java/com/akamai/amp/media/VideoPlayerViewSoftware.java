/*
 * Puts a software-decoding video view behind the general player view API, with nearly all calls
 * forwarded to one PlayerRenderer that initialize creates and registers as the GL surface
 * renderer. play and playAudio store the media resource and go through playContent. If the
 * renderer reports it is still loading, playContent queues the request on the renderer; otherwise
 * it starts playback at once. stop makes the same loading check. Both hold mLock, so a start and a
 * stop cannot interleave their check-then-act. seek and getPositionInDVR turn positions into the
 * renderer's conventions, and captureFrame copies an RGB 565 frame into a bitmap and scales it.
 */
package com.akamai.amp.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//****************************************************************************************************************************************************
//VideoPlayerViewSoftware Class:																																			//
//Manages SDL like behaviour to paint video content in a GLES Surface View. 																										//
//																																													//
//This class inherits from VideoPlayerView class																																			//
//																																													//
//****************************************************************************************************************************************************
public class VideoPlayerViewSoftware extends VideoPlayerView {

	/**
	 * Assigned only in initialize; the methods below use it without a null check, so they depend
	 * on initialize having run first.
	 */
	private PlayerRenderer mPlayerRenderer;
    /**
     * Held only by stop and playContent, so the renderer's loading check and the call chosen from
     * it happen as one step.
     */
    private Object mLock = new Object();
    private static final String TAG = VideoPlayerViewSoftware.class.getSimpleName();

    /**
     * @param context Current activity context
     * @param licenseManager The LicenseManager instance containing the unlocked features for Streaming_SDK component
     */
    public VideoPlayerViewSoftware(Context context, LicenseManager licenseManager) {
        super(context, licenseManager);
    }

    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        // Requests a 5-6-5 RGB surface with no alpha, depth or stencil bits, which matches the
        // RGB_565 bitmap in captureFrame. GLSurfaceView requires the config chooser to be set
        // before setRenderer.
        setEGLConfigChooser(5, 6, 5, 0, 0, 0);
        setDebugFlags(0);
        // setRenderer may be called only once per GLSurfaceView, so this renderer instance is the
        // one used for the view's whole life.
        mPlayerRenderer = new PlayerRenderer(context);        //set renderer to register on creation and destruction of surfaces
        setRenderer(mPlayerRenderer);
        MuteHelper.setCurrentMuteState(this);
    }

    @Override
    public void play(MediaResource media, int initialPositionInSeconds) {
        super.play(media, initialPositionInSeconds);
        // playContent reads mMediaResource to get the URL, so it must be assigned before
        // playUrlInternal runs.
        mMediaResource = media;
        playUrlInternal(false, initialPositionInSeconds);

    }

    @Override
    public void play(MediaResource media, int initialPositionInSeconds, int duration) {
        // The duration argument is ignored; playback starts exactly as with the two-argument form.
        play(media, initialPositionInSeconds);
    }

    @Override
    public void playAudio(MediaResource media, int initialPositionInSeconds) {
        super.playAudio(media, initialPositionInSeconds);
        mMediaResource = media;
        playUrlInternal(true, initialPositionInSeconds);

    }

    @Override
    public void stop() {
        // Uses the same lock as playContent, so a stop can't slip between playContent's loading
        // check and its playUrl or delayedPlayback call.
        synchronized (mLock) {
            if (mPlayerRenderer.isLoading()) {
                Log.d("Android SDK SW", "Media is loading: delaying stop");
                // While loading, the stop is handed to the renderer to perform later rather than
                // applied to a half-loaded stream.
                mPlayerRenderer.delayedStop();
            } else {
                mPlayerRenderer.stop();
            }
            // Debug data is posted after either stop path, still under the lock.
            if (mDebuggingActive)
                postDebugData();
        }
    }

    @Override
    public void pause() {
        mPlayerRenderer.pause();

    }

    @Override
    public void resume() {
        mPlayerRenderer.resume();

    }

    @Override
    public void seek(int newPositionInSeconds) {

        Log.d("playUrl", "seek:  " + newPositionInSeconds);
        // Live streams are bounded by the DVR window. For example, with a 120 s window, seek(30)
        // sends -30 to the renderer, while seek(150) returns without seeking.
        if (isLive()) {
            long iDuration = this.getDVRLength();

            if (newPositionInSeconds > iDuration) {
                return;
            }

            newPositionInSeconds = (-1) * newPositionInSeconds;            //for live streams vod ranges are expected to be negative
        } else {
            // On-demand streams ignore a target beyond the duration, and also any seek while the
            // current position already exceeds it. For example, duration 600 and seek(700) only
            // logs. Negative targets are not checked here.
            int iDuration = getStreamDuration();
            int position = getCurrentStreamPosition();

            if (newPositionInSeconds > iDuration || position > iDuration) {
                Log.d("playUrl", "Seeking error (" + newPositionInSeconds + "): Duration: " + iDuration + ", position: " + position);
                return;
            }
        }

        mPlayerRenderer.seekInternal(newPositionInSeconds, 0);

    }

    @Override
    public void seekToLive() {

        Log.d("playUrl", "seek to live!!!");
        mPlayerRenderer.seekToLive();
    }

    @Override
    public void switchBitrateUp() throws Exception {
        mPlayerRenderer.switchBitrateUp();
        mPlayerRenderer.fireEvent(7);        //fire event as the state changes

    }

    @Override
    public void switchBitrateDown() throws Exception {
        mPlayerRenderer.switchBitrateDown();
        mPlayerRenderer.fireEvent(7);
    }

    @Override
    public void setMaxBitrate(int iBitrate) {
        mPlayerRenderer.setMaxBitrate(iBitrate);
    }

    @Override
    public void setBitrateToPlay(int iBitratePosition) throws Exception {
        mPlayerRenderer.setBitrateToPlay(iBitratePosition);
    }

    @Override
    public void setStartingBitrateIndex(int iIndex) {
        //not implemented        
    }

    @Override
    public int getBitratesCount() {
        return mPlayerRenderer.getBitratesCount();
    }

    @Override
    public int getBitrateByIndex(int index) {
        return mPlayerRenderer.getBitrateByIndex(index);
    }

    @Override
    public int getIndexByBitrate(int bitrate) {
        return mPlayerRenderer.getIndexByBitrate(bitrate);
    }

    @Override
    public boolean isPlaying() {
        return mPlayerRenderer.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return mPlayerRenderer.isPaused();
    }

    @Override
    public boolean isError() {
        return mPlayerRenderer.isError();
    }

    @Override
    public boolean isFinished() {
        return mPlayerRenderer.isFinished();
    }

    @Override
    public boolean isSeeking() {
        return mPlayerRenderer.isSeeking();
    }

    @Override
    public boolean isAudioOnly() {
        return mPlayerRenderer.isAudioOnly();
    }

    @Override
    public boolean isFullScreen() {
        return mPlayerRenderer.isFullScreen();
    }

    @Override
    public boolean isLive() {
        return mPlayerRenderer.isLive();
    }

    @Override
    public int getCurrentStreamPosition() {
        // The renderer's position is truncated to whole seconds, so 12.7 s reads as 12.
        return (int) mPlayerRenderer.getTimePosition();
    }

    @Override
    public long getCurrentStreamPositionMS() {
        // Keeps the fraction by scaling before the cast, so 12.7 s becomes 12700 ms.
        return (long) (mPlayerRenderer.getTimePosition() * 1000);
    }

    @Override
    public Date getCurrentStreamPositionAsDate() {
        return mPlayerRenderer.getTimePositionAsDate();
    }

    @Override
    public int getPositionInDVR() {
        // Non-live streams, or a missing position date, report 0.
        if (!isLive())
            return 0;

        Date dPosition = getCurrentStreamPositionAsDate();
        if (dPosition == null)
            return 0;
        Date dNow = new Date();
        // Measures how many seconds the playing position lags wall-clock time.
        long seekMargin = (dNow.getTime() - dPosition.getTime()) / 1000;
        long dvr = getDVRLength();
        // Subtracts that lag from the DVR length and rounds to a multiple of 10 by long division.
        // For example, DVR 3600 with a 95 s lag gives (3505/10)*10 = 3500. A negative result
        // truncates toward zero, so -15 gives -10.
        return (int) ((dvr - seekMargin) / 10) * 10;
    }

    @Override
    public long getDVRLength() {
        return mPlayerRenderer.getDVRLength();
    }

    @Override
    public void setAdjustTimestamps(boolean value) {
        mPlayerRenderer.setAdjustTimestamps(value);
    }

    @Override
    public void setDisableDynamicAudioFeature(boolean value) {
        mPlayerRenderer.setDisableDynamicAudioFeature(value);
    }

    @Override
    public void setDropWrongTimestampPacketsMode(int iDropMode) {
        mPlayerRenderer.setDropWrongTimestampPacketsMode(iDropMode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mPlayerRenderer.onDestroy();
    }

    @Override
    public String getStreamsInfo() {
        return mPlayerRenderer.getStreamsInfo();
    }

    @Override
    public int getVideoWidth() {
        return mPlayerRenderer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayerRenderer.getVideoHeight();
    }

    @Override
    public int getStreamDuration() {
        return mPlayerRenderer.getDuration();
    }

    @Override
    public long getCurrentBitrate() {
        return mPlayerRenderer.getCurrentBitrate();
    }

    @Override
    public void setFullScreenMode(int mode) {
        // Any mode other than FULLSCREEN_MODE_NONE counts as full screen.
        if (mode == FULLSCREEN_MODE_NONE) {
            setFullScreen(false);
        } else
            setFullScreen(true);
    }

    @Override
    public void setFullScreen(boolean bInFullScreen) {
        // toggleFullscreen flips the state, so it runs only when the requested state differs from
        // the current one; asking for the current state does nothing.
        if ((bInFullScreen == true) && (isFullScreen() == false)) {
            mPlayerRenderer.toggleFullscreen();
        } else if ((bInFullScreen == false) && (isFullScreen() == true)) {
            mPlayerRenderer.toggleFullscreen();
        }
    }

    @Override
    public int getBufferingPercentage() {
        return mPlayerRenderer.getBufferingPercentage();
    }

    @Override
    public void setRebufferingMode(int iInMode) {
        mPlayerRenderer.setRebufferingMode(iInMode);
    }

    @Override
    public void setRebufferingSize(int iInRebufferSize) {
        mPlayerRenderer.setRebufferingSize(iInRebufferSize);
    }

    @Override
    public void addEventsListener(IPlayerEventsListener oListener) {
        // A null listener is logged and never reaches the renderer.
        if (oListener != null) {
            mPlayerRenderer.addEventsListener(oListener);
        } else {
            Log.e("VideoPlayerViewSoftware", "IPlayerEventsListener Error: Listener cannot be null");
        }
    }

    @Override
    public void removeEventsListener(IPlayerEventsListener oListener) {
        mPlayerRenderer.removeEventsListener(oListener);
    }

    @Override
    public int getBitratesSwitchesUp() {
        return mPlayerRenderer.getBitratesSwitchesUp();
    }

    @Override
    public int getBitratesSwitchesDown() {
        return mPlayerRenderer.getBitratesSwitchesDown();
    }

    @Override
    public int getRebuffers() {
        return mPlayerRenderer.getRebuffers();
    }

    @Override
    public double getRebufferingTime() {
        return mPlayerRenderer.getRebufferingTime();
    }

    @Override
    public float getFPS() {
        return mPlayerRenderer.getFPS();
    }

    @Override
    public float getAvgFPS() {
        return mPlayerRenderer.getAvgFPS();
    }

    @Override
    public float getEncodedFPS() {
        return (float) mPlayerRenderer.getEncodedFPS();

    }

    @Override
    public int getLastMeasuredBandwidth() {
        return mPlayerRenderer.getLastMeasuredBandwidth();
    }

    @Override
    public void setDropFrames(boolean value) {
        mPlayerRenderer.setDropFrames(value);
    }

    @Override
    public void setVideoQuality(int iInQuality) {
        mPlayerRenderer.setVideoQuality(iInQuality);
    }

    @Override
    public void setAvoidAudioOnlyStreams(boolean bInValue) {
        mPlayerRenderer.setAvoidAudioOnlyStreams(bInValue);
    }

    @Override
    public void setForceFormatChange(boolean value) {
        //not used
    }

    @Override
    public void setHardwareSeekingProtection(boolean value) {
        //not used
    }

    @Override
    public void setUseBufferingWhenStarting(boolean value) {
        mPlayerRenderer.setUseBufferingWhenStarting(value);

    }

    @Override
    public void setHLSStartingAlgorithm(int mode) {
        mPlayerRenderer.setHLSStartingAlgorithm(mode);
    }

    @Override
    public void setUseMultiThread(boolean value) {
        mPlayerRenderer.setUseMultiThread(value);
    }

    @Override
    public void setManualSwitching(boolean bInValue) {
        mPlayerRenderer.setManualSwithing(bInValue);

    }

    @Override
    public long getBytesLoaded() {
        return mPlayerRenderer.getBytesLoaded();
    }

    @Override
    public void setAkamaiAlgorithmValue(int iValue) {
        // Negative values are dropped without notice, and the renderer keeps its previous value.
        if (iValue >= 0) {
            mPlayerRenderer.setAkamaiAlgorithmValue(iValue);
        }
    }

    @Override
    public void setNetSessionMode(int mode) {
        mPlayerRenderer.setNetSessionMode(mode);
    }

    @Override
    public void mute() {
        MuteHelper.mute(mPlayerRenderer);
    }

    @Override
    public void unmute() {
        MuteHelper.unmute(mPlayerRenderer);
    }

    @Override
    public String about() {
        return "This software uses source code of FFmpeg licensed under the LGPLv3 and its source code can be downloaded from the following url: ";
    }

    @Override
    public String getVersionDescription() {
        // Joins a fixed Java library label with the version string the renderer reports for its
        // native component.
        return "Java Lib Version: 9.0.11" + " - Native Library Version: " + mPlayerRenderer.getNativeComponentVersion();
    }

    @Override
    public void setDefaultAudioConfig(int sample_rate, int channels) {
        mPlayerRenderer.setDefaultAudioConfig(sample_rate, channels);
    }

    /**
     * Audio track selection is not offered on this path. Callers get null here and must handle it,
     * switchAudioTrack ignores its index, and the current index always reads 0.
     */
    @Override
    public TrackGroupArray getAvailableAudioTracks() {
        return null;
    }

    @Override
    public void switchAudioTrack(int trackIndex) {
    }

    @Override
    public int getCurrentAudioTrackIndex() {
        return 0;
    }

    /**
     * The buffer queue size can't be changed in this mode; the call only logs an error.
     */
    @Override
    public void setVideoBufferSize(int amountOfBuffersInQueue) {
        Log.e("Android SDK SW", "The Buffer size is not modifiable for Software mode");
    }

    @Override
    public List<QualityLevel> getQualityLevels() {
        // Logs an error and returns a new empty list, so callers can iterate the result without a
        // null check.
        LogManager.error(TAG, "Not implemented in " + VideoPlayerViewSoftware.class.getSimpleName() + " mode");
        return new ArrayList<QualityLevel>();
    }

    @Override
    public void setQualityLevel(int index) {
        LogManager.error(TAG, "Not implemented in " + VideoPlayerViewSoftware.class.getSimpleName() + " mode");

    }

    @Override
    public void clearRenderBuffer() {
        mPlayerRenderer.clearRenderBuffer();
    }

    /**
     * These timing queries return fixed values on this path: 0 for PTS, UTC conversions and period
     * position.
     */
    @Override
    public long getLastPTS() {
        return 0;
    }

    @Override
    public long toUTC(int relativeTime) {
        return 0;
    }

    @Override
    public long fromUTC(int absoluteTime) {
        return 0;
    }

    @Override
    public long getCurrentPositionPeriod() {
        return 0;
    }

    @Override
    public Boolean isBitrateSupported(int iBitrateIndex) {
        // Reports every bitrate index as supported, without asking the renderer.
        return true;
    }

    private void playUrlInternal(boolean audioOnly, int initialPositionInSeconds) {
        // audioOnly is passed straight to the renderer, which decides whether to decode video at
        // all.
        playContent(audioOnly, initialPositionInSeconds);
    }

    private void playContent(final boolean audioOnly, final int initialPosition) {
        // When the base class disallows playback, the method returns before taking the lock, and
        // nothing is queued or started.
        if (!shouldAllowPlayback())
            return;

        synchronized (mLock) {
            Log.d("AkamaiPlayer", "Android SDK 9.0.11. Url: " + mMediaResource.getResourceUrl());
            Log.d("AkamaiPlayer", "Using Software Decoding Module");
            //While media is still loading, playback is queued on the renderer
            if (mPlayerRenderer.isLoading()) {
                Log.d("Android SDK SW", "Media is loading: delaying playback");
                // The queued request keeps the URL, audio flag and start position.
                // mLastPlayingPosition and mResumingAfterActivityResume are left as they are on
                // this branch.
                mPlayerRenderer.delayedPlayback(mMediaResource.getResourceUrl(), audioOnly, initialPosition);
            } else {
                // The last playing position is reset to -1 before a fresh start, and the resume
                // flag is cleared only after playUrl has been issued.
                mLastPlayingPosition = -1;
                mPlayerRenderer.playUrl(mMediaResource.getResourceUrl(), audioOnly, initialPosition);
                mResumingAfterActivityResume = false;
            }
        }
    }

    //  **********************************************************************************************************
    //  public Bitmap captureFrame(final int iInCaptureWidth, final int iInCaptureHeight)                          //
    //  **********************************************************************************************************
    public Bitmap captureFrame(final int iInCaptureWidth, final int iInCaptureHeight) {
        // Returns null when the renderer reports a zero or negative video size, so callers must
        // check the result.
        Bitmap rawBmp = null, resizedBmp = null;

        //First obtain current video size as captureFrame speaks about video not surface
        int width = mPlayerRenderer.getVideoWidth();
        int height = mPlayerRenderer.getVideoHeight();

        //Ensure valid video size
        if (width > 0 && height > 0) {
            //Bitmap needs the same size of the video
            rawBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // RGB_565 uses two bytes per pixel, so the direct buffer holds width*height*2 bytes.
            // For example, 1280x720 needs 1,843,200 bytes. It is filled by the renderer and then
            // copied into the bitmap.
            ShortBuffer sBuffer = ByteBuffer.allocateDirect(width * height * 2).asShortBuffer();

            if (rawBmp != null && sBuffer != null) {
                // The frame is captured at the video's own size, not the surface size, and only
                // then scaled to the requested size.
                mPlayerRenderer.captureFrame(sBuffer, width, height);
                rawBmp.copyPixelsFromBuffer(sBuffer);        //Set received buffer to the bitmap

                //resize bitmap to the requested values
                resizedBmp = getResizedBitmap(rawBmp, iInCaptureWidth, iInCaptureHeight);
            }
        }
        return resizedBmp;
    }

    //****************************************************************************************************************************************************
    //getResizedBitmap																																									//
    //Resize a given bitmap object to the specified output size. 																														//
    //@param bm: the input bitmap object to be resized.																																	//
    //@param desiredWidth: the output width size over the given bitmap.																													//
    //@param desiredHeight: the output height size over the given bitmap.																												//
    //@return The resized bitmap object.																																				//
    //****************************************************************************************************************************************************
    private Bitmap getResizedBitmap(Bitmap bm, int desiredWidth, int desiredHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // Width and height are scaled on their own, so the aspect ratio is not kept. For example,
        // 1280x720 to 640x480 uses factors 0.5 and about 0.667.
        float scaleFactorW = ((float) desiredWidth) / width;
        float scaleFactorH = ((float) desiredHeight) / height;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleFactorW, scaleFactorH);

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Lifecycle callbacks pass straight to the superclass; unlike pause(), this does not call the
     * renderer's pause.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

}
