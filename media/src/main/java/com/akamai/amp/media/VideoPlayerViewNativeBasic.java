/*
 * Plays one media URL at a time through the platform MediaPlayer, drawing video onto this view's
 * surface, and reports progress and state through numbered fireEvent calls. play or playAudio
 * resets the per-load state and then, unless the load event is refused, runs requestPlaybackStart.
 * That method creates or resets the player and posts mPlayTask, deferring it until surfaceChanged
 * has reported a non-zero surface size for video. mPlayTask sets the data source and calls
 * prepareAsync; onPrepared then starts playback and applies the start offset. A self-rescheduling
 * 500 ms handler loop reports position changes and detects when seeking or rebuffering ends, while
 * the MediaPlayer listener callbacks update the shared flags read by the getters.
 */
package com.akamai.amp.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.hls.VariantItem;
import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoPlayerViewNativeBasic extends VideoPlayerView implements
	   SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
	   MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener,
	   MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
	   MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, IMuteable{

	private static final String TAG = VideoPlayerViewNativeBasic.class.getSimpleName();

	
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mVideoSurfaceHolder;

	/**
	 * Surface size from the most recent surfaceChanged; zero until the first call, which keeps
	 * video loads pending.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private int mMaxScreenWidth = 0;
	private int mMaxScreenHeight = 0; 
	
	private boolean mPendingPlay = false;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsLiveStream = false;	
	
	private VariantItem[] mAvailableBandwidths;
	private int mCurrentBitrate = 0;
	private int mCurrentBufferingProgress = 0;

	private boolean mQuit = false;
	/**
	 * Duration in whole seconds, refreshed by setPlaybackAsStarted; stays 0 until then, which
	 * makes getCurrentStreamPosition report 0.
	 */
	private int mDuration = 0;
	private int mDVRLength = 0;
	private boolean mRebuffering = false;
	private int mRebuffersCount;
	private Date mLastRebufferEvent;
	/**
	 * Accumulated rebuffering in whole seconds, because each interval is integer-divided by 1000
	 * before it is added.
	 */
	private double mRebufferingTime = 0;
	private boolean mIsSeeking = false;
	private boolean mIsSwitchingBitrate = false;
	private int mPositionInDVR = 0;
	private Date mPositionAsDate = null;
	private long mBytesDownloaded = 0;
	private boolean mPlaybackFinished = false;
	/**
	 * -1 after each load so the first position the progress loop sees always differs and fires an
	 * event.
	 */
	private int mLastReportedPosition;	
	/**
	 * Position in seconds sampled when a seek or rebuffer is first seen by the progress loop; -1
	 * means not sampled yet.
	 */
	private int mLastSeekingPos;
	/**
	 * Start offset in seconds; zero or negative starts from the beginning.
	 */
	private int mStartPosition = -1;
	private boolean mErrors = false;
	
	private boolean mAudioOnlyStream = false;
	
	private int mNetSessionMode = NETSESSION_MODE_DISABLED;
	private boolean mPlaybackStartedEventSend = false;

	private static final int MSG_PROGRESS = 1;
	

	public VideoPlayerViewNativeBasic(Context context, LicenseManager licenseHandler)
	{
			super(context, licenseHandler);
	}
	
	@Override
	protected void initialize(Context context)
	{
		super.initialize(context);
		mVideoSurfaceHolder = getHolder();
		mVideoSurfaceHolder.addCallback(this);
		// Push-buffer surfaces are what MediaPlayer needs on old Android releases; newer releases
		// ignore this setting.
		mVideoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		WindowManager wndManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if (wndManager != null)
		{
			Display defaultDisplay = wndManager.getDefaultDisplay();
			if (defaultDisplay != null)
			{
				mMaxScreenWidth  = defaultDisplay.getWidth();
				mMaxScreenHeight = defaultDisplay.getHeight();

				DisplayMetrics metrics = new DisplayMetrics();
				defaultDisplay.getMetrics(metrics);
			}
				
			LogManager.log(TAG, "Display dimensions " + mMaxScreenWidth + "x" + mMaxScreenHeight);
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		// Creates the first player here, so every later call can assume a listener-wired instance
		// unless stop() has cleared it.
		initializeMediaPlayer();
	}

	private void initializeMediaPlayer()
	{
		// Registers this view for every callback it handles and reapplies the mute state through
		// MuteHelper, so a player recreated after stop() behaves like the first one.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		mMediaPlayer.setOnErrorListener(this);		
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);
		mMediaPlayer.setScreenOnWhilePlaying(true);

		setKeepScreenOn(true);
		MuteHelper.setCurrentMuteState(this);
	}
	

	@Override
	public void play(final MediaResource mrItem, int startPosition)
	{
		super.play(mrItem, startPosition);
		mStartPosition = startPosition;
		playUrlInternal(mrItem.getResourceUrl(), false);
	}

	@Override
	public void play(MediaResource mrItem, int startPosition, int duration)
	{
		play(mrItem, startPosition);
	}

	@Override
	public void playAudio(MediaResource mrItem, int startPosition)
	{
		super.playAudio(mrItem, startPosition);
		mStartPosition = startPosition;
		playUrlInternal(mrItem.getResourceUrl(), true);
	}

	/**
	 * Shared by video and audio loads; clears every per-load counter and flag before deciding
	 * whether to start.
	 */
	private void playUrlInternal(String sInUrl, boolean audioOnly)
	{
		if (!shouldAllowPlayback())
			return;

		Log.d(TAG, "Android SDK 9.0.11. Url: " + sInUrl);
		Log.d(TAG, "Using Native Basic Decoding Module");
		
		if (!Utils.isAndroid31_orAbove() && sInUrl.contains(".m3u8"))
			mMediaResource.setRedirectedUrl(mMediaResource.getResourceUrl().replace("http://", "httplive://"));
		

		mIsVideoSizeKnown 		  = false;
		mCurrentBufferingProgress = 0;
		mRebuffering			  = false;
		mRebuffersCount			  = 0;
		mRebufferingTime		  = 0;
		mLastRebufferEvent		  = null;
		mErrors 				  = false;			
		mIsSeeking 				  = false;
		mIsSwitchingBitrate		  = false;
		mBytesDownloaded		  = 0;
		mPlaybackFinished		  = false;
		mLastReportedBandwidth	  = 0;
		mLastReportedPosition	  = -1;
		mPlaybackStartedEventSend = false;
		mLastHttpErrorCode 		  = 0;
		mLastSeekingPos 		  = -1;
		mAudioOnlyStream 		  = audioOnly;
		// A false return from fireEvent(14) blocks the load; playback then waits until resume()
		// sees this flag and calls requestPlaybackStart.
		mLoadWasInterruptedByPlugin = !fireEvent(14);

		if(!mLoadWasInterruptedByPlugin)
			requestPlaybackStart();

		// Cleared on every load, whether or not playback was started.
		mResumingAfterActivityResume = false;
	}

	/**
	 * Reuses the existing player through reset() where possible; after stop() has nulled it, a new
	 * one is built instead.
	 */
	private void requestPlaybackStart()
	{
		fireEvent(9);		
		loadServerParameters();

		if (mMediaPlayer == null)
			initializeMediaPlayer();
		else
			mMediaPlayer.reset();

		// surfaceChanged locks the same object, so checking and setting mPendingPlay cannot
		// interleave and mPlayTask is posted only by whichever side sees a known surface size.
		synchronized (this){

			// Audio-only loads never wait for a surface, because mPlayTask gives them a null
			// display.
			if(!mAudioOnlyStream && (mWidth == 0 || mHeight == 0))
			{
				//Activity is still initializing, stream will be started (mPlayTask) from surfaceChanged callback
				mPendingPlay = true;
			}
			else
			{			
				mPendingPlay = false;				
				mPlayHandler.postDelayed(mPlayTask, 50);
			}
		}
	}
	@Override
	public void stop()
	{
		LogManager.log(TAG, "stop");

		// Exceptions from stop or release are swallowed; the finally block still nulls the player
		// and fires event 2, so callers always see the same end state.
		if (mMediaPlayer!=null) try
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
		} catch (Exception e) {
		} finally {
			mMediaPlayer = null;
			fireEvent(2);
		}
		if(mDebuggingActive)
			postDebugData();
		
	}

	@Override
	public void pause()
	{
		LogManager.log(TAG, "Calling pause");
		// Pausing is ignored mid-seek or mid-switch and when nothing is playing, so event 16 fires
		// only when an actual pause happens.
		if(mMediaPlayer != null && isPlaying() && !mIsSeeking && !mIsSwitchingBitrate)	
		{
			mMediaPlayer.pause();
			fireEvent(16);
		}
	}

	@Override
	public void resume()
	{
		// Two roles: it finishes a load that the plugin event held back, or it restarts a paused
		// player and fires event 15.
		if(mLoadWasInterruptedByPlugin)
		{
			LogManager.log(TAG, "Calling resume after plugin paused load request. Intializing playback...");
						
			mLoadWasInterruptedByPlugin = false;
			requestPlaybackStart();
		}
		else
		{
			LogManager.log(TAG, "Calling resume");
			
			if (mMediaPlayer!=null && !isPlaying()) {
				mMediaPlayer.start();
				fireEvent(15);
			}
		}
	}

	/**
	 * Takes seconds and converts to milliseconds for MediaPlayer. Setting mRebuffering, mIsSeeking
	 * and the timestamp hands the seek over to the progress loop, which measures the stall until
	 * the position moves again.
	 */
	@Override
	public void seek(int seconds)
	{
		LogManager.log(TAG, "seek");
		
		mMediaPlayer.seekTo(seconds*1000);
		fireEvent(5);
		mLastRebufferEvent = new Date();

		// A finished player is restarted so the seek target actually plays; the flag is cleared
		// afterwards so onCompletion can fire again later.
		if(mPlaybackFinished)
		{
			resume();		
			mPlaybackFinished = false;			
		}
		mRebuffering = true;
		mIsSeeking = true;
	}
	
	@Override
	public void seekToLive() {
		
		// getDuration() is in milliseconds, seek() expects seconds
		if (mMediaPlayer!=null)
			seek(mMediaPlayer.getDuration() / 1000);
	}

	/**
	 * Bitrate control has no effect in this mode; these overrides do nothing.
	 */
	@Override
	public void switchBitrateUp() throws Exception {}
	
	@Override
	public void switchBitrateDown() throws Exception {}
	
	@Override
	public void setMaxBitrate(int iMaxBitrate)	{}
	
	@Override
	public void setBitrateToPlay(int iBitrateIndex) throws Exception {}

	@Override
	public void setStartingBitrateIndex(int iIndex){}
	
	@Override
	public int getBitratesCount()
	{
		if (mAvailableBandwidths != null)
			return mAvailableBandwidths.length;
		return 0;
	}

	@Override
	public int getBitrateByIndex(int iIndex)
	{
		if (mAvailableBandwidths != null)
			return mAvailableBandwidths[iIndex].getBitrate();
		return 0;
	}

	/**
	 * Returns the last index whose bitrate is at or below iBitrate, or 0 if none is. With bitrates
	 * 300, 800 and 1500 and iBitrate 1000, indexes 0 and 1 qualify, so the result is 1.
	 */
	@Override
	public int getIndexByBitrate(int iBitrate)
	{
	
		int res =0;
		if (mAvailableBandwidths != null)
		{
			for(int i=0; i < mAvailableBandwidths.length; i++)
				if (iBitrate >= mAvailableBandwidths[i].getBitrate())
					res = i;
		}
				
		return res;
	}



	@Override
	public boolean isPlaying() {
		if (mMediaPlayer != null)
			return mMediaPlayer.isPlaying();
		else
			return false;
	}

	@Override
	public boolean isPaused() {

		return !isPlaying();
	}

	@Override
	public boolean isError() {
		return mErrors;
	}

	@Override
	public boolean isFinished() {
		if (mMediaPlayer == null)
			return false;
			
		// Also true when the position equals the duration, which covers the case where
		// onCompletion was skipped because the start event had not yet fired.
		return (mPlaybackFinished || mMediaPlayer.getCurrentPosition() == mMediaPlayer.getDuration());
	}
	
	@Override
	public boolean isSeeking() {
		return mIsSeeking;
	}
	
	@Override
	public boolean isAudioOnly() {
		return mAudioOnlyStream;
	}
	
	@Override
	public boolean isLive() 
	{
		return mIsLiveStream;
	}	
	
	/**
	 * Whole seconds, truncated: 12,345 ms gives 12. Returns -1 without a player, and 0 while
	 * mDuration is still unknown.
	 */
	@Override
	public int getCurrentStreamPosition() {
		int timePosition = -1;
		if (mMediaPlayer!=null)
		{
			timePosition = (mMediaPlayer.getCurrentPosition()/1000);
			
			if (getStreamDuration() <= 0)
				timePosition = 0;			
		}
		return timePosition;
	}
	
	@Override
	public long getCurrentStreamPositionMS() {
		long timePosition = -1;
		if (mMediaPlayer!=null)
		{
			timePosition = (mMediaPlayer.getCurrentPosition());
		}
		return timePosition;
	}
	
	@Override
	public Date getCurrentStreamPositionAsDate()
	{
		return mPositionAsDate;
	}

	@Override
	public int  getPositionInDVR()
	{
		return mPositionInDVR;
	}

	@Override
	public long getDVRLength() {
		return mDVRLength;
	}

	@Override
	public String getStreamsInfo() {
		String res = "";
		if (mAvailableBandwidths != null)
		{
			for (int i=0; i < mAvailableBandwidths.length; i++)
			{
					// Relies on each VariantItem's string form.
					res = res + "Bandwidth: " + mAvailableBandwidths[i] + " Kbps; ";
			}
		}
		return res;
	}
	
	@Override
	public int getStreamDuration() {
		
		return mDuration;
	}

	@Override
	public long getCurrentBitrate() {
		
		long res = -1;
		// mCurrentBitrate is treated as an index into mAvailableBandwidths, not as a rate; -1
		// means no list or an index out of range.
		if (mAvailableBandwidths != null && mCurrentBitrate < mAvailableBandwidths.length)
		{
			 res = mAvailableBandwidths[mCurrentBitrate].getBitrate();
		}			
		return res;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setFullScreenMode(int mode)
	{
		Log.i(TAG, "Calling setFullScreen: " + mode);
		mFullscreenMode = mode;
		// NONE sizes the view to the video's pixel dimensions; every other mode fills the parent
		// and leaves aspect handling to onMeasure.
		if(mode == FULLSCREEN_MODE_NONE)
		{
			ViewGroup.LayoutParams layout = getLayoutParams();
			layout.width  = mVideoWidth;
			layout.height = mVideoHeight;
			setLayoutParams(layout);
		}
		else
		{
			ViewGroup.LayoutParams layout = getLayoutParams();
			layout.width  = ViewGroup.LayoutParams.FILL_PARENT;
			layout.height = ViewGroup.LayoutParams.FILL_PARENT;
			setLayoutParams(layout);
		}
					
		fireEvent(12);	
	}
	
	@Override
	public void setFullScreen(boolean isFullScreen)
	{
		if(isFullScreen)
			setFullScreenMode(FULLSCREEN_MODE_TOTAL);
		else
			setFullScreenMode(FULLSCREEN_MODE_NONE);
	}
	
	
	@Override
	public int getFullScreenMode()
	{
		return mFullscreenMode;
	}
	
	@Override
	public int getBufferingPercentage()
	{
		return mCurrentBufferingProgress;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return false;
	}
		
	/**
	 * Called from onPrepared. The seek is issued after start(), and a start position of 90 seeks
	 * to 90,000 ms.
	 */
	private void startVideoPlayback()
	{
		Log.v(TAG, "startVideoPlayback");
		mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();
	
		if (mStartPosition > 0)
			mMediaPlayer.seekTo(mStartPosition*1000);		
	}

	private void calculateVideoSize()
	{
		if (mVideoWidth != 0 && mVideoHeight != 0)
		{
			mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);			
		}
	}
	
	@Override
	public int getBitratesSwitchesUp()
	{
		return 0;
	}

	@Override
	public int getBitratesSwitchesDown()
	{
		return 0;
	}

	@Override
	public int getRebuffers()
	{
		return mRebuffersCount;
	}
	
	@Override
	public double getRebufferingTime()
	{
		return mRebufferingTime;
	}
	
	@Override
	public void setManualSwitching(boolean bInValue) {
		LogManager.error(TAG, "setManualSwitching not available in hardware decoding mode");
	}
	
	@Override
	public long getBytesLoaded()
	{
		return mBytesDownloaded;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		LogManager.log(TAG, "View Detached");
		// Any mPlayTask still posted returns without touching the player. onAttachedToWindow clears
		// this flag.
		mQuit = true;
		stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		mQuit = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, 
			final int width, final int height)
	{
		LogManager.log(TAG, "Surface Change!");

		// Event 13 fires only when the size really changes, not on every callback.
		if(mWidth != width || mHeight != height)
		{
			mWidth = width;
			mHeight = height;
			fireEvent(13);
		}
		
		synchronized (this)
		{
			if (mPendingPlay)
			{
				mPendingPlay = false;
				// A load parked by requestPlaybackStart starts here, with a longer 200 ms delay
				// than the 50 ms used when the surface was already known.
				mPlayHandler.postDelayed(mPlayTask, 200);				
			}	
			else
			{
				LogManager.log("OnSurfaceChanged", "Updating surface");
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {} //Empty method

	@Override
	public void surfaceDestroyed(SurfaceHolder holder){} //Empty method

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

		LogManager.log(TAG, "onVideoSizeChanged called: width("+width+"), height(" + height + ")");
		// A zero dimension is logged and ignored, so the last valid video size stays in use.
		if (width != 0 && height != 0) {

			calculateVideoSize();
			Log.i(TAG, "Video Widht: " + width + " Video Height: " + height);
			mIsVideoSizeKnown = true;
			mVideoWidth = width;
			mVideoHeight = height;
			
			// Reapplies the current mode so the layout picks up the new video size; this also
			// fires event 12.
			setFullScreenMode(mFullscreenMode);
		}
		else
		{
			LogManager.error(TAG, "invalid video width(" + width + ") or height(" + height + ")");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		LogManager.log(TAG, "onPrepared called");		
		mVideoWidth = mMediaPlayer.getVideoWidth();
		mVideoHeight = mMediaPlayer.getVideoHeight();

		if (mVideoWidth != 0 && mVideoHeight != 0) {
			mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		}

		LogManager.log(TAG, "Starting video from onPrepared - " + mIsVideoSizeKnown);
		LogManager.log(TAG, "Duration: " + mMediaPlayer.getDuration());

		startVideoPlayback();
	}
	
	/**
	 * Only the three listed codes set the error flag and fire event 4. Returning false makes
	 * MediaPlayer call onCompletion next, which fires event 2 only if playback had already
	 * started.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		String sInfo;
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			sInfo = "Media not valid for progressive playback";
			mErrors = true;
			fireEvent(4);
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			sInfo = "Server died";
			mErrors = true;
			fireEvent(4);
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			sInfo = "Unknown media error";
			mErrors = true;
			fireEvent(4);
			break;

		default:
			sInfo = "Unknown";
			break;
		}
		LogManager.error(TAG, "Error while playing. Error code: " + sInfo);
		return false;
	}
	
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		String sInfo;
		switch (what)
		{
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				sInfo = "Bad interleaving";
				break;
				
			// Buffering start is only logged; rebuffer timing comes from the progress loop
			// instead.
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				LogManager.log(TAG, "Rebuffering start event received");
				sInfo = "Start Buffering";
				break;
				
			// Buffering end counts as playback start, and the duration is refreshed each time it
			// arrives.
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				setPlaybackAsStarted();
				sInfo = "End Buffering";
				break;
				
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				sInfo = "Metadata update";
				break;
				
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				sInfo = "Media not seekable";
				break;

			case MediaPlayer.MEDIA_INFO_UNKNOWN:
				return true;

			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				sInfo = "Video track lagging";
				break;
			
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				sInfo = "Media Info rendering start";
				fireEvent(6);
				setPlaybackAsStarted();
				break;
				
			default:
				sInfo = "Unknown";
				break;
		}
		
		LogManager.log(TAG, "MediaPlayerEvent: " + sInfo + " Code: " + what);
		return false;
	}

	/**
	 * Completion before event 3 is ignored, and mPlaybackFinished makes sure event 2 fires once
	 * until seek() clears it.
	 */
	public void onCompletion(MediaPlayer mp) 
	{
		if(!mPlaybackStartedEventSend)
			return;

		if(!mPlaybackFinished)
		{
			mPlaybackFinished = true;
			LogManager.log(TAG, "OnCompletion");
			fireEvent(2);			
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width  = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		
		// Shrinks one side to match the video's aspect ratio. With 1280x720 video in a 1080x1920
		// view, 1280*1920 exceeds 1080*720, so height becomes 1080*720/1280 = 607 and width stays
		// 1080.
		if(mFullscreenMode == FULLSCREEN_MODE_KEEP_ASPECT_RATIO){
	        if (mVideoWidth > 0 && mVideoHeight > 0) {
	            if (mVideoWidth*height  > width*mVideoHeight) {
	                height = width*mVideoHeight/mVideoWidth;
	            } else if (mVideoWidth*height  < width*mVideoHeight) {
	                width = height*mVideoWidth/mVideoHeight;
	            }
	        }
		}
		else if(mFullscreenMode == FULLSCREEN_MODE_NONE){
			width  = mVideoWidth;
			height = mVideoHeight;
		}
		
		Log.i(TAG, "Setting size: " + width + 'x' + height);
        setMeasuredDimension(width, height);
        // The surface buffer is sized to the measured view, replacing the fixed size set in
        // startVideoPlayback and onPrepared.
        mVideoSurfaceHolder.setFixedSize(width, height);
	}
	
	public void onBufferingUpdate (MediaPlayer mp, int percent)
	{
		LogManager.log(TAG, "MediaPlayerEvent - OnBuffering: " + percent );
		mCurrentBufferingProgress = percent;
	}

	/**
	 * Created when the view is constructed, so messages run on that thread's Looper. Every
	 * MSG_PROGRESS reschedules itself after 500 ms; the loop ends only when a message finds no
	 * player.
	 */
	private Handler mPlayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_PROGRESS:
				if (mMediaPlayer==null)
					return;
				
				if (isPlaying())
				{
					// Event 0 fires only when the whole-second position changes.
					if(mLastReportedPosition != getCurrentStreamPosition())
					{
						mLastReportedPosition = getCurrentStreamPosition(); //Avoid sending periodical events when the video is stuck
						fireEvent(0);
						LogManager.log(TAG, "Duration: " + mMediaPlayer.getDuration());
					}	
					

					// Leaving a seek or rebuffer is detected by the position moving away from the
					// first sample, not by a player callback.
					if(mIsSeeking || mRebuffering )
					{
						if(mLastSeekingPos == -1)
							mLastSeekingPos = getCurrentStreamPosition();
						else
						{
							if(mLastSeekingPos != getCurrentStreamPosition())
							{						
								if(mLastRebufferEvent != null) {
									Date stopEvent = new Date();
									// Integer division: a 2,750 ms stall adds 2 seconds.
									mRebufferingTime += ((stopEvent.getTime() - mLastRebufferEvent.getTime()) / 1000);
								} 
							
								mRebuffering = false;
								// The first time the position moves after a load counts as
								// playback start, not as the end of a rebuffer.
								if(mPlaybackStartedEventSend)
								{
									//To calculate rebuffering after seeking
									fireEvent(6);
								}
								else
									setPlaybackAsStarted();
								
								mIsSeeking = false;
								mLastSeekingPos = -1;
							}
						}
						
						LogManager.log(TAG, "Out of rebuffering. Is this ok?");
					}									
				}
				msg = obtainMessage(MSG_PROGRESS);
				sendMessageDelayed(msg, 500);
				break;
			}
		}

	};

	private Runnable mPlayTask = new Runnable() {

		@Override
		public void run() {
			// A task posted before the view was detached exits here.
			if (mQuit) 
				return;

			if (mMediaPlayer == null)
			{
				LogManager.error(TAG, "mPlayTask.run() found a NULL mMediaPlayer.");
				return;
			}

			try {
				String url = "";
				
				// With no media resource the data source is an empty string, which the catch
				// blocks below handle as a failed load.
				if(mMediaResource != null)
					url = mMediaResource.getResourceUrl();
				
				mMediaPlayer.setDataSource(url);

				if(!mAudioOnlyStream)
					mMediaPlayer.setDisplay(mVideoSurfaceHolder);
				else
					mMediaPlayer.setDisplay(null);

				
				mMediaPlayer.setScreenOnWhilePlaying(true);				
		        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);				
				mMediaPlayer.prepareAsync();
				// Marks the initial load as a rebuffer so the progress loop treats the first
				// movement as the start of playback.
				mRebuffering = true; //To avoid to send rebuffering on first play event				
				// Starts the progress loop for this load; prepareAsync completes later through
				// onPrepared.
				Message msg = mPlayHandler.obtainMessage(MSG_PROGRESS);				
				mPlayHandler.sendMessage(msg);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mErrors = true;
				fireEvent(4);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mErrors = true;
				fireEvent(4);
			}
		}
	};

	/**
	 * Clears only the seek flag. mRebuffering stays set, so the progress loop still times the
	 * stall until the position moves.
	 */
	public void onSeekComplete(MediaPlayer mp) {		
			LogManager.log(TAG, "MediaPlayerEvent. Seeking completed");
			mIsSeeking = false;
			fireEvent(6);
	}
	
	/**
	 * Called from onInfo and from the progress loop; refreshes mDuration every time, but fires
	 * event 3 once per load because playUrlInternal resets the flag.
	 */
	void setPlaybackAsStarted()
	{
		mDuration = (mMediaPlayer.getDuration() / 1000);

		if(!mPlaybackStartedEventSend)
		{
			fireEvent(3);
			mPlaybackStartedEventSend = true;
		}
	}

	@Override
	public void setNetSessionMode(int mode) {}

	@Override
	public void mute() 
	{
		// Delegates to MuteHelper with the current player, which is null after stop().
		MuteHelper.mute(mMediaPlayer);
	}

	@Override
	public void unmute() 
	{
		MuteHelper.unmute(mMediaPlayer);
	}
	
	/**
	 * Audio track selection, buffer sizing, quality levels and UTC conversion are not supported
	 * here; these methods return fixed values or only log.
	 */
	@Override
	public TrackGroupArray getAvailableAudioTracks() 
	{
		return null;		
	}

	@Override
	public void switchAudioTrack(int trackIndex) 
	{
		
	}
	
	@Override
	public int getCurrentAudioTrackIndex() 
	{
		return 0;
	}
	
	@Override
	public void setVideoBufferSize(
			int amountOfBuffersInQueue) 
	{
		Log.e(TAG, "The Buffer size is not modifiable for Native Basic mode");
	}
	
	@Override
	public List<QualityLevel> getQualityLevels() {
		LogManager.error(TAG, "Not implemented in " + VideoPlayerViewNativeBasic.class.getSimpleName() + " mode" );
		return new ArrayList<QualityLevel>();
	}
	
	@Override
	public void setQualityLevel(int qualityLevel) {
		LogManager.error(TAG, "Not implemented in " + VideoPlayerViewNativeBasic.class.getSimpleName() + " mode" );			
	}

	@Override
	public long toUTC(int relativePosition) 
	{
		return 0;
	}

	@Override
	public long fromUTC(int currentPosition) 
	{
		return 0;
	}

	@Override
	public long getCurrentPositionPeriod() {
		return 0;
	}

}
