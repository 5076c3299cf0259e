/*
 * Abstract base for a video player view that keeps the state shared by concrete engines: the
 * current media resource, event, touch, segment and ID3 listeners, license data, error details,
 * the timeline mapping and thumbnail cues. Subclasses supply the playback primitives (pause,
 * resume, seek, bitrate and track control), while this class wraps audio focus and mute handling
 * around play, pause, activity lifecycle and ad callbacks. Every player event goes through
 * fireEvent, which posts it to a main-looper handler, calls the registered listeners, then updates
 * the becoming-noisy receiver and the error beacon. The constructor must finish initialize before
 * any play or timeline call, because that creates the audio focus manager and timeline data they
 * use.
 */
package com.akamai.amp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.ads.AlternativeTimelineListener;
import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.ads.TimelineData;
import com.akamai.amp.config.Config;
import com.akamai.amp.downloader.OfflineStreamKeyProvider;
import com.akamai.amp.media.audio.AudioFocusManager;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.errors.IErrorBeacon;
import com.akamai.amp.media.errors.IErrorsReporter;
import com.akamai.amp.media.exowrapper2.SideloadedCaptionsData;
import com.akamai.amp.media.hls.LRUCache;
import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.tracker.AMPTracker;
import com.akamai.amp.tracker.AkamaiEvent;
import com.akamai.amp.utils.AbortListener;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.akamai.exoplayer2.AmpBasePlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.akamai.amp.id3.ID3TagEventListener;
import com.akamai.amp.id3.ID3TagData;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.text.webvtt.WebvttCueInfo;
import com.google.android.exoplayer2.text.webvtt.WebvttCueParser;
import com.google.android.exoplayer2.text.webvtt.WebvttCssStyle;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.util.ParsableByteArray;
import java.util.concurrent.CopyOnWriteArrayList;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;


/**
 * Registers itself as the ads component listener, so ad callbacks drive audio focus and decide
 * when event 28, logged as all playback completed, is fired.
 */
public abstract class VideoPlayerView extends GLSurfaceView implements IMuteable, IAdsComponentListener 
{
	private static final String TAG = "VideoPlayerView";
	
	@Deprecated
	public static final String VERSION_2 = "9.0.11";

	/**
	 * The touch listener calls performClick first and then forwards the event to every added
	 * OnTouchListener. fireMotionEvent always returns true, so the view consumes every touch.
	 * initialize runs last, after the license manager and tracker are set, so an override can use
	 * both.
	 */
	public VideoPlayerView(Context context, LicenseManager licenseManager){		
		super(context);
		setOnTouchListener((View v, MotionEvent e) -> {
			    performClick();
			    return fireMotionEvent(v, e);
			}
		);
		mLicenseManager = licenseManager;
		ampTracker = new AMPTracker(context);
		initialize(context);
	}

	/**
	 * An override must call this, since requestAudioFocus, stopAudioFocus and every timeline
	 * getter dereference the objects created here.
	 */
	protected void initialize(Context context) {
		audioFocusManager =  new AudioFocusManager(context);
		timelineData = new TimelineData();
		// Clears a process-wide singleton cache, so creating a new view drops entries left by any
		// earlier view.
		LRUCache.getInstance().clear();
	}
	
	public void setSurface(Surface surface) {
		this.surface = surface;
	};
	
	public Surface getSurface() {
		return surface;
	};

	public void setTimelineListener(AlternativeTimelineListener alternativeTimelineListener) {
		timelineData.setTimelineListener(alternativeTimelineListener);
	}

	public void useContentTimeline(boolean useContentTimeline) {
		timelineData.setUseContentData(useContentTimeline);
	}

	public void play(MediaResource media) {
		// Passes -1 for position and duration. The base overloads only call doPlay, so only a
		// subclass override of the three-argument form sees these values.
		play(media, -1, -1);
	}

	public void play(MediaResource media, int position, int duration) {
		doPlay(media);
	}
	
	public void play(MediaResource media, int position) {
		doPlay(media);
	}

	public void playAudio(MediaResource media) {
		playAudio(media, -1, -1);
	}

	public void playAudio(MediaResource media, int position, int duration) {
		doPlay(media);
	}
	
	public void playAudio(MediaResource media, int position) {
		doPlay(media);
	}

	/**
	 * Resets the last exception, stores the media, asks for audio focus, clears the debug log when
	 * debugging is active, and always unmutes, so every play starts audible. playMuted relies on
	 * this order and mutes only after play returns.
	 */
	private void doPlay(MediaResource media) {
		mLastException = IErrorsReporter.NO_EXCEPTION;
		mMediaResource = media;
		requestAudioFocus();
		if (mDebuggingActive) {
			Utils.resetLog();
		}
		unmute();
	}

	/**
	 * Refuses playback only when the license is invalid and the manager reports a nonzero cause.
	 * An invalid license with cause 0 still plays; the handler's event 3 case then shows the
	 * expired notification for exactly that case.
	 */
	protected boolean shouldAllowPlayback() {
		if ( !mLicenseManager.isLicenseValid(mLicense) ) {
			int iCause = mLicenseManager.getCause();
			if ( 0 != iCause )
				return false;
		}
		
		return true;
	}
	
	public abstract TrackGroupArray getAvailableAudioTracks();
	
	public abstract void switchAudioTrack(int indexOfTrackToSet);
	
	public abstract int getCurrentAudioTrackIndex();

	/**
	 * The base version only abandons audio focus; stopping the engine is left to subclass
	 * overrides, which should call super.
	 */
	public void stop() {
		stopAudioFocus();
	}

	public abstract void pause();
	
	/**
	 * Focus is requested before resuming so the engine does not start playing sound without it.
	 */
	public void resumeAndRequestAudioFocus() {
		requestAudioFocus();
		resume();
	}

	/**
	 * Focus is abandoned before the engine pauses.
	 */
	public void pauseAndReleaseAudioFocus() {
		stopAudioFocus();
		pause();
	}

	public abstract void resume();

	public void signalLogicalPause() {}

	public void signalLogicalResume() {}

	public abstract void seek(int iInPos);

	public abstract void seekToLive();

	public abstract void switchBitrateUp() throws Exception;

	public abstract void switchBitrateDown() throws Exception;

	public abstract void setMaxBitrate(int maxBitrateValue);

	public abstract void setBitrateToPlay(int iBitrateValueToPlay)throws Exception;

	public abstract void setStartingBitrateIndex(int iBitrateIndex);

	public abstract int getBitratesCount();

	public abstract int getBitrateByIndex(int iInIndex);

	public abstract int getIndexByBitrate(int iInBitrate);
	
	/**
	 * Default accepts every index; subclasses that know their streams can override this.
	 */
	public Boolean isBitrateSupported(int iBitrateIndex)
	{
		return true;
	}

	public abstract boolean isPlaying();

	public abstract boolean isPaused();
	
	public abstract boolean isError();

	public abstract boolean isFinished();

	public abstract boolean isSeeking();

	public abstract boolean isAudioOnly();

	/**
	 * Any mode other than FULLSCREEN_MODE_NONE counts. Because mFullscreenMode starts as
	 * KEEP_ASPECT_RATIO, a fresh view reports true until the mode is set to NONE.
	 */
	public boolean isFullScreen() {
		return (this.mFullscreenMode != FULLSCREEN_MODE_NONE);
	}

	public abstract boolean isLive();
	
	public boolean isPlaybackProcessInterrupted() {
		return mLoadWasInterruptedByPlugin;
	}

	public boolean isResumingAfterActivityResume() {
		return mResumingAfterActivityResume;
	}

	@Deprecated
	public int getTimePosition() {
		return getCurrentStreamPosition();
	}

	public abstract int getCurrentStreamPosition();

	public abstract long getCurrentPositionPeriod();
	
	/**
	 * Maps the engine's stream position through timelineData; getTimelineStreamPosition does the
	 * reverse mapping from a content position.
	 */
	public int getCurrentTimelinePosition() {
		int streamPosition = this.getCurrentStreamPosition();
		return this.timelineData.getTimelinePosition(streamPosition);
	}
	
	public int getTimelineStreamPosition(int atContentPosition) {
		return this.timelineData.getStreamPosition(atContentPosition);
	}

	@Deprecated
	public long getTimePositionMS() {
		return getCurrentStreamPositionMS();
	}

	public abstract long getCurrentStreamPositionMS();
	
	/**
	 * Derived from the whole-second timeline position, so the result moves in steps of 1000: a
	 * timeline position of 12 gives 12000 even partway through that second.
	 */
	public int getCurrentTimelinePositionMS() {
		return getCurrentTimelinePosition() * 1000;
	}

	public abstract Date getCurrentStreamPositionAsDate();

	public abstract int getPositionInDVR();

	public abstract long getDVRLength();

	public long getLastPTS() {
		return 0;
	}
	
	public void setAdjustTimestamps(boolean value) {
		
	}

	public void setDisableDynamicAudioFeature(boolean value) {
		
	};
	
	public void setDropWrongTimestampPacketsMode(int iInMode) {
	}
	
	/**
	 * Event 23 is fired before the event listeners are cleared, so they still receive it. The
	 * global Config is cleared too, which affects any other view that shares it.
	 */
	public void onDestroy() {
		Config.getConfig().clearConfig();
		fireEvent(23);
		mListeners.clear();
		onTouchListeners.clear();
	}

	public boolean isInBackground() {
		return isInBackground;
	}


	//activity
	@Override
	public void onResume() {
		doOnResumeParent();
	}

	@Override
	public void onPause() {
		doOnPauseParent();
	}

	public void doOnPauseParent()
	{
		// The flag is set first, so focus callbacks that arrive after focus is abandoned are
		// filtered by reactToAudioFocus unless background reaction is enabled.
		isInBackground = true;
		stopAudioFocus();
		fireEvent(17);
	}

	public void doOnResumeParent()
	{
		// The flag is cleared before focus is requested, so focus callbacks are handled again. The
		// stored mute state is then reapplied through MuteHelper.
		isInBackground = false;
		fireEvent(18);
		requestAudioFocus();
		MuteHelper.setCurrentMuteState(this);
	}

	public abstract String getStreamsInfo();

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	@Deprecated
	public int getDuration() {
		return getStreamDuration();
	}

	public abstract int getStreamDuration();
	
	public int getTimelineDuration() {
		// Converts the stream duration to the timeline in the same way the current position is
		// converted.
		return timelineData.getTimelinePosition(getStreamDuration());
	}

	public long getCurrentBitrate() {
		return BITRATE_NOT_REPORTED;
	}
	
	public abstract void setFullScreenMode(int iInMode);

	public abstract void setFullScreen(boolean bInValue);

	public int getFullScreenMode() {
		return mFullscreenMode;
	}

	public abstract int getBufferingPercentage();

	public void setRebufferingMode(int iInMode) {
	}

	public void setRebufferingSize(int iInRebufferSize) {		
	}

	/**
	 * Null and duplicate listeners are logged and refused, so each listener is called at most once
	 * per touch.
	 */
	public void addOnTouchListener(OnTouchListener listener) {
		if (listener == null) {
			LogManager.error(TAG, "OnTouchListener Error: Listener cannot be null");
		} else {
			boolean isAlreadyContained = this.onTouchListeners.contains(listener);
			if (isAlreadyContained) {
				LogManager.error(TAG, "OnTouchListener Error: listener was already added " + listener);
			} else {
				onTouchListeners.add(listener);
				LogManager.log(TAG, "OnTouchListener added: " + listener);
			}
		}
	}

	/**
	 * The same null and duplicate rules as touch listeners; duplicates are found with contains.
	 */
	public void addEventsListener(IPlayerEventsListener listener) {
		if (listener == null) {
			LogManager.error(TAG, "IPlayerEventsListener Error: Listener cannot be null");
		}
		else
		{
			boolean isAlreadyContained = mListeners.contains(listener);
			if ( isAlreadyContained )
			{
				LogManager.error(TAG, "IPlayerEventsListener Error: listener was already added " + listener);
			}
			else
			{
				mListeners.add(listener);
				LogManager.log(TAG, "IPlayerEventsListener added: " + listener);
			}
		}
	}
	
	public void removeOnTouchListener(OnTouchListener listener) {
		onTouchListeners.remove(listener);
	}

	public void removeEventsListener(IPlayerEventsListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Adds without null or duplicate checks, so a listener added twice receives each segment event
	 * twice.
	 */
	public void setSegmentInfoListener(ISegmentInfoListener segInfoListener) {
		mSegmentInfoListeners.add(segInfoListener);
	}
	
	public void removeSegmentInfoListener(ISegmentInfoListener segInfoListener) {
		mSegmentInfoListeners.remove(segInfoListener);
	}

	public abstract int getBitratesSwitchesUp();

	public abstract int getBitratesSwitchesDown();

	public abstract int getRebuffers();
	
	public abstract double getRebufferingTime();

	public float getFPS() {
		return FPS_NOT_REPORTED;
	}

	@Deprecated	
	public float getAvgFPS() {
		return getFPS();
	}	
	
	@Deprecated	
	public float getEncodedFPS() {
		return getFPS();
	}

	/**
	 * Final and constant, so subclasses cannot report a protocol here.
	 */
	public final String getProtocol() {
		return "Unknown";
	}

	/**
	 * Filled in on a background thread by loadServerParameters. It stays empty, with port 80,
	 * until that lookup succeeds.
	 */
	public final String getServerIp() {
		return mServerIp;
	}

	public final int getServerPort() {
		return mServerPort;
	}

	public final int getLastHttpErrorCode() {
		return mLastHttpErrorCode;
	}
	
	public final Exception getLastException() {
		return mLastException;
	}

	public int getLastMeasuredBandwidth() {
		return mLastReportedBandwidth;
	}

	public void setDropFrames(boolean bInValue) 
	{
	}

    public void setVideoQuality(int iInQuality) 
    {
    }

    public void setAvoidAudioOnlyStreams(boolean bInValue)
    {
    }

    public void setUseBufferingWhenStarting(boolean bInValue)
    {
    }

    public void setHLSStartingAlgorithm(int iInValue)
    {
    }

    public final void setLogEnabled(boolean bInValue) 
    {
    	LogManager.setLogEnabled(bInValue);
    }

	public void setUseMultiThread(boolean bInValue) 
	{
	}
	
	public abstract void setManualSwitching(boolean bInValue);
	
	public void setAvoidIncompatibleVideoProfiles(boolean bInValue)
	{
	}
	
	public void setAvoidIncompatibleVideoResolutions(boolean bInValue)
	{		
	}
	
	public void setAutoResume(boolean bInValue)
    {
    	mAutomaticResume = bInValue;
    }

	public abstract long getBytesLoaded();

	@Deprecated
	public String about() {
		return "Android AMP SDK - v9.0.11";
	}

	public final void setProgressBarControl(View progressBar) 
	{
		mProgressBar = progressBar;
	}

	public final View getProgressBarControl() 
	{
		return mProgressBar;
	}

	public final void setDebugUrl(String aiInDebugUrl)
	{
		mDebugUrl = aiInDebugUrl;
	}

	public final void setDebugingActive(Boolean bInDebuggingActive)
	{
		mDebuggingActive = bInDebuggingActive;
	}

	/**
	 * A null license is ignored and the previous value is kept; the default is an empty string.
	 */
	public final void setLicense(String license) {
		if (null != license) {
			mLicense = license;
		}
	}

	
	public final String getLicensePackageName()
	{
		return mLicenseManager.getLicensePackageName();
	}

	public final Date getLicenseExpirationDate()
	{
		return mLicenseManager.getLicenseExpirationDate();
	}

	public String getVersionDescription()
	{
		return "Java Lib Version: " + VERSION_2;
	}

	public void setDefaultAudioConfig(int sample_rate, int channels) {
		
	}

	/**
	 * Returns an empty string, never null, when no media has been set.
	 */
	public final String getStreamUrl() 
	{
		if ( null != mMediaResource )
			return mMediaResource.getResourceUrl();
		
		return "";
	}

	public final MediaResource getMediaResource() 
	{
		return mMediaResource;
	}

	public final int getLastErrorCode()
	{
		return mLastErrorCode;
	}

	/**
	 * Falls back to {0, 0} if the platform lookup throws.
	 */
	public final int[] getLocationOnScreen()
	{
        try {
            int[] videoLocation = new int[2];
            super.getLocationOnScreen(videoLocation);
            return videoLocation;
        } catch(Exception ex) {
        	return new int[]{0, 0};
        }
	}

	public void clearRenderBuffer()
	{
	}

	public final void onSegmentProgress(String aiInSegmentUrl, int iInSegmentOffset) {
		// Reaches only segment-info listeners, as extended event 2 with the segment URL and byte
		// offset.
		fireExtendedEvent(2, aiInSegmentUrl, iInSegmentOffset);
	}

	public String getCurrentSegmentUrl() {
		return null;
	}

	public void setForceFormatChange(boolean value) {
		
	}

	public void setHardwareSeekingProtection(boolean value) {
		
	}

	public void setAkamaiAlgorithmValue(int bitrate) {
		
	}

	public abstract void setNetSessionMode( int mode );

	public void setForceOMXdecoding(boolean bInValue)
	{
	}

	public boolean isMuted() {
		return MuteHelper.isMuted();
	}

	@Override
	public void mute() {
		MuteHelper.mute(this);
	}

	@Override
	public void unmute() {
		MuteHelper.unmute(this);
	}

	@Override
	public void setVolume(float audioVolume) {
		MuteHelper.setVolume(this, audioVolume);
	}

	public void setMuteState(boolean isMuted) {
		MuteHelper.setMuteState(this, isMuted);
	}

	public void playMuted(MediaResource resource) {		
		// mute must follow play, because doPlay always unmutes.
		play(resource);
		mute();
	}

	public void playMuted(MediaResource resource, int startPosition) {
		play(resource, startPosition, -1);
		mute();
	}
	
	public void playMuted(MediaResource resource, int startPosition, int duration) {
		play(resource, startPosition, duration);
		mute();		
	}

	public void safeRun(Runnable runnable) {			
	}

	public Looper getCurrentLooper() {
		return null;
	}

	public final boolean fireEvent(int iEventType)
	{	
		// The message is handled later on the main looper, so when this runs on the main thread
		// the listeners below are called before the handler's progress bar, license and tracker
		// work.
		mUIEventsHandler.sendEmptyMessage(iEventType);
		boolean bRes = true;
		for(IPlayerEventsListener listener: mListeners )
		{
			// The listener is called before the result is combined, so every listener runs even
			// after one returns false. The result is true only if all return true, and true when
			// none is registered.
			boolean listenerResult = listener.onPlayerEvent(iEventType);
			bRes = bRes && listenerResult;
		}

		// Receiver and beacon updates run after the listeners, on the calling thread.
		handleBecomeNoisyReceiver(iEventType);
		validateTriggeringErrorBeacon(iEventType);
		return bRes;
	}

	public boolean fireMotionEvent(View v, MotionEvent e)
	{
		for (OnTouchListener l : onTouchListeners)
		{
			l.onTouch(v, e);
		}
		return true;
	}



	/**
	 * Only event 4 reports an error and event 20 reports recovery; with no beacon set, nothing
	 * happens.
	 */
	private void validateTriggeringErrorBeacon(int iEventType) {
		if (errorBeacon == null) return;

		if (4 == iEventType) {
			errorBeacon.onErrorTriggered();
		} else if (20 == iEventType) {
			errorBeacon.onPlaybackBackNormal();
		}
	}

	/**
	 * Fires 29 before showing and 30 before hiding. Those nested fireEvent calls post their own
	 * messages, which the handler's default case ignores, so this does not loop.
	 */
	private void changeProgressBarVisibility(boolean setVisible) {		
		if (mProgressBar == null)
			return;

		if (setVisible) {
			fireEvent(29);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			fireEvent(30);
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Bound to the main looper, so the view and progress bar changes below run on the UI thread
	 * whichever thread fired the event.
	 */
	private Handler mUIEventsHandler = new Handler(Looper.getMainLooper())
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	switch(msg.what)
	    	{	
	    	case 14:
	    	{
	    		// While a plugin has interrupted the load, event 14 leaves the progress bar as it
	    		// is; event 5 shows it unconditionally.
	    		if ( !mLoadWasInterruptedByPlugin )
	    			changeProgressBarVisibility(true);
    		    break;
	    	}
	    	case 5:
	    		changeProgressBarVisibility(true);
    		    break;
	    	
	    	case 3:
			{
				// The expired notice appears only for an invalid license with cause 0, the one
				// invalid case that shouldAllowPlayback lets play.
				if (!mLicenseManager.getLicenseValidValue() && 0 == mLicenseManager.getCause())
						mLicenseManager.showExpiredNotification();
				ampTracker.trackEvent(AkamaiEvent.READY);
				changeProgressBarVisibility(false);
			}
				break;

			case 2:
				// Focus is abandoned first; event 28 then fires now only if no postrolls are
				// expected.
				stopAudioFocus();
				fireAllPlaybackCompleteIfNoPostrolls();
				break;

			case 4:
	    	case 6:
    		    changeProgressBarVisibility(false);
    		    break;
	    	case 22:
				// License data is handed to the tracker before the CREATE event, so that event
				// carries it. The same event 22 also registers the becoming-noisy receiver in
				// fireEvent.
				String pckName = mLicenseManager.getLicensePackageName();
				long daysUntilExpiration = mLicenseManager.getDaysUntilExpiration();
				ampTracker.setLicenseData(mLicense,pckName, daysUntilExpiration);
				ampTracker.trackEvent(AkamaiEvent.CREATE);
	    		break;
	    	default:
	    		break;					    	
			}
	    	
	        super.handleMessage(msg);
	    }
	};	
	
	public static final int 	FULLSCREEN_MODE_NONE 				= 1;
	public static final int 	FULLSCREEN_MODE_KEEP_ASPECT_RATIO	 = 2;
	public static final int 	FULLSCREEN_MODE_TOTAL 				= 3;

	public static final int 	MEDIA_VIDEO_QUALITY_LOW 		= 0;
	public static final int 	MEDIA_VIDEO_QUALITY_MEDIUM 		= 1;
	public static final int 	MEDIA_VIDEO_QUALITY_HIGH 		= 2;
	public static final int 	MEDIA_VIDEO_QUALITY_AUTO 		= 3;	
	public static final int 	MEDIA_REBUFFERING_MODE_MANUAL 		= 0;
	public static final int 	MEDIA_REBUFFERING_MODE_AUTOMATIC 	= 1;

	public static final int		HLS_STARTING_ALGORITHM_AKAMAI = 0;
	public static final int		HLS_STARTING_ALGORITHM_APPLE = 1;

	public static final int		NETSESSION_MODE_DISABLED = 0;
	public static final int		NETSESSION_MODE_ALLOWED = 1;
	public static final int		NETSESSION_MODE_REQUIRED = 2;

	public static final int		DROP_WRONG_TIMESTAMP_PACKETS_NEVER = 0;
	public static final int		DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD = 1;
	public static final int		DROP_WRONG_TIMESTAMP_PACKETS_ALWAYS = 2;

	public static final int		ERROR_SUCCESS = 0;
	public static final int		ERROR_NETWORK_UNAVAILABLE = 1; 
	public static final int		ERROR_NETWORK_RESOURCE_DONT_EXIST = 2;
	public static final int		ERROR_NETWORK_SECURITY_ISSUE = 3;
	public static final int		ERROR_FORMAT_UNKNOWN = 4;
	public static final int		ERROR_RESOURCES_ISSUE = 5;
	public static final int		ERROR_TS_SEGMENT_INVALID = 6;
	public static final int		EXO2_ERROR_BASE = 7;

	/**
	 * Sentinels of -1 mean the engine gives no value; isCurrentBitrateNotReported compares against
	 * BITRATE_NOT_REPORTED.
	 */
	public static final int BITRATE_NOT_REPORTED = -1;
	public static final int FPS_NOT_REPORTED = -1;
	public static final int BANDWIDTH_NOT_REPORTED = -1;

    /**
     * Reaches the event listeners, not the segment listeners. Because the call sits on the right
     * of &&, once a listener returns false the later ones are not called at all. Null entries are
     * skipped.
     */
    protected final boolean fireExtendedEvent(int iEventType, int arg1, int arg2)
    {		
    	boolean bRes = true;
    	for(IPlayerEventsListener listener: mListeners )
		{
    		if ( null == listener )
    			continue;

			bRes = bRes && listener.onPlayerExtendedEvent(iEventType, arg1, arg2);
		}

    	return bRes;
    }
    
	/**
	 * Both String overloads go only to segment-info listeners and stop calling further listeners
	 * after the first false, because of &&.
	 */
	protected boolean fireExtendedEvent(int iEventType, String aiEventData, byte[] bbEventData) {
		
		boolean bRes = true;
    	for(int i=0; i<mSegmentInfoListeners.size(); i++)
		{
			bRes = bRes && mSegmentInfoListeners.get(i).onPlayerExtendedEvent(iEventType, aiEventData, bbEventData);
		}

    	return bRes;
	}
	
	protected boolean fireExtendedEvent(int iEventType, String aiEventData, int iEventInt2) {
		
		boolean bRes = true;
    	for(int i=0; i<mSegmentInfoListeners.size(); i++)
		{
			bRes = bRes && mSegmentInfoListeners.get(i).onPlayerExtendedEvent(iEventType, aiEventData, iEventInt2);
		}

    	return bRes;
	}

	/**
	 * Runs on its own thread because InetAddress.getByName may do a blocking DNS lookup, which
	 * Android forbids on the main thread. A URL without an explicit port gives its scheme's default
	 * port. On failure the previous values stay.
	 */
	protected void loadServerParameters() {
		Thread t = new Thread() {
			  public void run() {
				InetAddress serverAddress = null;
				try 
				{
					// mMediaResource must already be set by play or setMediaResource before this
					// runs.
					URL url = new URL(mMediaResource.getResourceUrl());
					String sHost = url.getHost();
					serverAddress = InetAddress.getByName(sHost);
					mServerIp = serverAddress.getHostAddress();
					// For example, an https URL with no port gives 443, and one written with port
					// 8443 gives 8443.
					mServerPort = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
				} 
				catch (UnknownHostException e) 
				{
					e.printStackTrace();
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
				}
			  }
			};
		  t.start();
	}

	/**
	 * Always logs the device and stream report; it is posted only when a debug URL is set. All
	 * work, including the network call, runs on its own thread.
	 */
	protected final void postDebugData() 
	{
		Thread t = new Thread() 
		{
			  public void run() 
			  {
				String sDeviceId = Utils.getDeviceId(getContext());
				String sInfo = String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %d\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d", 
						sDeviceId,
						android.os.Build.DEVICE,
						android.os.Build.MODEL,
						android.os.Build.VERSION.RELEASE,
						android.os.Build.CPU_ABI,
						getWidth(),
						getHeight(),
						// %d needs an integral value
						(int) getAvgFPS(),
						(mMediaResource != null) ? mMediaResource.getResourceUrl() : "",
						getStreamsInfo(),
						getLastHttpErrorCode());

				LogManager.log("Android Player Report", sInfo);
				
				if ( mDebugUrl == null )
					return;
				
				HttpURLConnection connection = null;
				try 
				{
					String lineEnd = "\r\n";
					String twoHyphens = "--";
					String boundary = "*****";

					// Placeholders in the template are replaced: %DEVICE with the device id, %TIME
					// with current epoch milliseconds, %ERRORCODE with the last HTTP error code.
					String sUrl = mDebugUrl;
					sUrl = sUrl.replace("%DEVICE", sDeviceId);
					sUrl = sUrl.replace("%TIME", "" + System.currentTimeMillis());
					sUrl = sUrl.replace("%ERRORCODE", "" + getLastHttpErrorCode());
										
					URL url = new URL(sUrl);
					
					connection = (HttpURLConnection) url.openConnection();

					// Allow Inputs & Outputs
					connection.setDoInput(true);
					connection.setDoOutput(true);

					// Enable POST method
					connection.setUseCaches(false); 
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Connection", "Keep-Alive");
					connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);					
					DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream());					

					// The body is one multipart part: opening boundary, blank line, report, a log
					// separator, the collected log lines, then the closing boundary ending in two
					// hyphens.
					outputStream.writeBytes(twoHyphens + boundary + lineEnd);				
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes(sInfo); 
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes("\n\n\n********* LOG **********\n");
					outputStream.writeBytes(Utils.getLogLines());
					outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd); 
					outputStream.flush();
					
					// Reading the response message sends the request and waits for the server's
					// reply.
					LogManager.log("Android Player Report", connection.getResponseMessage());
										
					int serverResponseCode = connection.getResponseCode();
					LogManager.log("Android Player Report", serverResponseCode + "");
					
					outputStream.close();
				} 
				catch(MalformedURLException ex) 
				{ 
					ex.printStackTrace(); 
				}				
				catch(IOException ioe) 
				{ 
					ioe.printStackTrace(); 
					// Closes the connection and its output stream.
					if (connection != null) connection.disconnect();
				}					
			  }
			};
		  t.start();
	}
	
	private Listeners<IPlayerEventsListener> mListeners = new Listeners<IPlayerEventsListener>();
    private ArrayList<ISegmentInfoListener> mSegmentInfoListeners = new ArrayList<ISegmentInfoListener>();
    private Listeners<View.OnTouchListener> onTouchListeners = new Listeners<View.OnTouchListener>();
	private BecomingNoisyReceiver myNoisyAudioStreamReceiver;
	
    public boolean isCurrentBitrateNotReported()
    {
    	return BITRATE_NOT_REPORTED == getCurrentBitrate();
    }

	public abstract void setVideoBufferSize(int iInMaxDataChunk);

	public long getPlayheadPosition() {
		// Live streams report current wall-clock UTC seconds rather than a stream position; other
		// streams report the engine's stream position.
		if (isLive()) {
			long currentUtcSeconds = System.currentTimeMillis() / 1000L;
			return currentUtcSeconds;
		}
		int playbackSeconds = getCurrentStreamPosition();
		return playbackSeconds;
	}

	public int getDropFramesCount() {
		return mDropFramesCount;
	}

	public void enableDVRfeatures(boolean enabled) {
		isDVREnabled = enabled;
	}

	public Map<String, List<String>> getResponseHeader() {
		return null;
	}

	public CaptioningManager getCaptioningManager() {
		return (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
	}
	
	protected int mFullscreenMode = FULLSCREEN_MODE_KEEP_ASPECT_RATIO;
	
	protected boolean mLoadWasInterruptedByPlugin = false;
	protected boolean mNeedToRestorePlayingVideo = false;
	protected boolean mResumingAfterActivityResume = false;
	protected boolean mAutomaticResume = false;
	/**
	 * True by default, so an audio focus gain unmutes even when no duck came first.
	 */
	protected boolean shouldUnMuteAfterDucking = true;
	/**
	 * Set by a transient or full loss, and cleared once a gain resumes playback. A gain resumes
	 * only when this flag is set, so a pause the user made is not undone.
	 */
	protected boolean lostFullAudioFocus = false;
	protected int mLastPlayingPosition = -1;
	private LogManager.Logs logger;

	protected View mProgressBar = null;
	
	protected LicenseManager mLicenseManager;
	protected String mLicense = "";
	protected Context bindingContextForReceivers;

	public MediaResource mMediaResource;
	private String mServerIp = "";
	/**
	 * Default until loadServerParameters resolves the real port.
	 */
	private int mServerPort = 80;

	protected int mDropFramesCount = 0;

	protected int mVideoWidth = 0;
	protected int mVideoHeight = 0;
	protected int scaledWidth = 0;
	protected int scaledHeight = 0;
	protected int rawWidth = 0;
	protected int rawHeight = 0;
	
	protected int mVideoContainerWidth = 0;
	protected int mVideoContainerHei = 0;
	protected int mLastReportedBandwidth = BANDWIDTH_NOT_REPORTED;
	private Surface surface;

	protected int mLastErrorCode = ERROR_SUCCESS;
	protected int mLastHttpErrorCode = 0;
	protected Exception mLastException = IErrorsReporter.NO_EXCEPTION;

	protected boolean isDVREnabled = false;
	protected boolean reactToAudioFocusInTheBackground = false;
	protected TimelineData timelineData;
	private IErrorBeacon errorBeacon;
	/**
	 * Registered on event 22 and unregistered on event 21. When audio output is about to become
	 * noisy, such as headphones being unplugged, it pauses playback.
	 */
	private class BecomingNoisyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pause the playback
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
				pause();
		}
	}
	
	private IntentFilter intentFilter;

	protected Boolean mDebuggingActive = false;
	protected String mDebugUrl;
	
	private boolean isInBackground = false;

	private AudioFocusManager audioFocusManager;
	private boolean isAdPlaying;

	public IErrorBeacon getErrorBeacon() {
		return errorBeacon;
	}

	public void setErrorBeacon(IErrorBeacon errorBeacon) {
		this.errorBeacon = errorBeacon;
	}

	public void setBindingContextForReceivers(Context bindingContextForReceivers) {
		this.bindingContextForReceivers = bindingContextForReceivers;
	}

	public void setLogger(LogManager.Logs logger) {
		this.logger = logger;
	}

	public void log(String msg) {
		if (logger != null) {
			logger.log(msg);
		}
	}

	/**
	 * Only stores the flag and listener; the protected abortPlayback method carries out the abort.
	 */
	public void sendAbortRequest(boolean shouldAbort, AbortListener listener) {
		setAbortPlayback(shouldAbort);
		setAbortListener(listener);
	}

	private void setAbortListener(AbortListener listener) {
		this.abortListener = listener;
	}

	public boolean isAdPlaying() {
		return isAdPlaying;
	}

	public void setAdPlaying(boolean adPlaying) {
		isAdPlaying = adPlaying;
	}

	protected AbortListener abortListener;

	private void setAbortPlayback(boolean abortPlayback) { this.abortPlayback = abortPlayback;}

	protected boolean abortPlayback;

	protected AMPTracker ampTracker;

	protected Player.EventListener exoEventsListener;

	protected void setExoEventsListener(Player.EventListener exoEventsListener) {
		this.exoEventsListener = exoEventsListener;
	}

	/**
	 * The flag is cleared first so the abort does not run twice. The listener is notified before
	 * stop and onDestroy, and it must have been set through sendAbortRequest.
	 */
	protected void abortPlayback() {
		LogManager.log(TAG, "Playback aborted!");
		setAbortPlayback(false);
		abortListener.abortActionCompleted();
		stop();
		onDestroy();
	}

	/**
	 * Returns a new empty map on each call; engines with bitrate data override it.
	 */
	public HashMap<Integer, Integer> getAvalialeBitrtaes() {
		return new HashMap<>();
	}

	public abstract List<QualityLevel> getQualityLevels();

	public abstract void setQualityLevel(int level);

	public int getSelectionOverride() {
		return -1;
	}

	/**
	 * Each call builds a new listener. requestAudioFocus passes one only when no request is
	 * outstanding.
	 */
	public AudioManager.OnAudioFocusChangeListener getAudioFocusListener() {
		return new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {

			// While an ad plays, focus changes are ignored entirely, so ducking or pausing never
			// touches the ad.
			if (isAdPlaying) return;
			if (!reactToAudioFocus()) return; // in the background and not set to react there
			switch (focusChange) {

				// Lowers to the duck volume only when not muted, and records whether the later
				// gain may unmute, so a mute the user chose survives the duck.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					LogManager.log(TAG, "Audio focus loss transient can duck");
					boolean isMuted = isMuted();
					if (!isMuted) {
						setVolume(MuteHelper.DUCK_VOLUME);
						shouldUnMuteAfterDucking = true;
					} else {
						shouldUnMuteAfterDucking = false;
					}
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					LogManager.log(TAG, "Audio focus gain");
					// Resumes only a pause that a focus loss caused. Unmuting then depends on the
					// duck flag.
					if (isPaused() && lostFullAudioFocus) {
						resume();
						lostFullAudioFocus = false;
					}
					if (shouldUnMuteAfterDucking) {
						unmute();
					}
					break;


				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					LogManager.log(TAG, "Audio focus loss transient");
					// On Fire TV a transient loss mutes instead of pausing, so the gain does not
					// resume anything (the player is not paused) but may unmute.
					if (Utils.isFireTV(getContext())) {
						mute();
					} else {
						pause();
					}
					lostFullAudioFocus = true;
						break;

				case AudioManager.AUDIOFOCUS_LOSS:
					LogManager.log(TAG, "Audio focus loss");
					// The focus request is given up before pausing. The pause happens only if the
					// player is not already paused.
					stopAudioFocus();

					lostFullAudioFocus = true;
					if (!isPaused()) {
						pause();
					}
					break;

				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
					LogManager.log(TAG, "Audio focus gain transient may duck");
					break;
			}
		}
	};
	}

	/**
	 * Event 22 registers the receiver once, since the null check prevents a second registration,
	 * and event 21 unregisters it. Both fall back to the view's context when no binding context is
	 * set. Unregistering must use the context that registered, so change the binding context only
	 * while no receiver is registered.
	 */
	private void handleBecomeNoisyReceiver(int eventType) {
		switch (eventType) {
			case 21:
				if (myNoisyAudioStreamReceiver != null) {
					if (bindingContextForReceivers == null) {
						bindingContextForReceivers = getContext();
					}
					bindingContextForReceivers.unregisterReceiver(myNoisyAudioStreamReceiver);
					myNoisyAudioStreamReceiver = null;
				}
					break;
			case 22:
				if (myNoisyAudioStreamReceiver == null) {
					intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
					myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();
					if (bindingContextForReceivers == null) {
						bindingContextForReceivers = getContext();
					}
					bindingContextForReceivers.registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
				}
				break;

		}
	}

	public void setMediaResource(MediaResource mediaResource) {
		mMediaResource = mediaResource;
	}

	public void setOfflineStreamKeyProvider(OfflineStreamKeyProvider provider) {

	}

	public float getPlaybackRate() {
		return 1.0F;
	}

	public void setPlaybackRate(float playbackSpeed, float pitch) {
	}

	/**
	 * The view follows the ad events itself, so ad plugins register it as their listener.
	 */
	public IAdsComponentListener getAdsComponentListener() {
		return this;
	}

	public AmpBasePlayer getAmpBasePlayer() {
		return null;
	}

	public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {

	}

	public long getBufferAvailable() {
		return 0L;
	}

	public long getLatency() { return 0L; }

    public void loadExternalVTTResources(SideloadedCaptionsData... c) {
    }

	// ----------------------------- ID3 tags -----------------------------

	private final List<ID3TagEventListener> id3TagsEventListeners = new CopyOnWriteArrayList<>();

	/**
	 * Registers a listener for the ID3 tags of the stream's timed metadata, which
	 * {@link #onId3Metadata} hands on.
	 */
	public void addId3TagsEventListener(ID3TagEventListener listener) {
		if (listener != null) {
			id3TagsEventListeners.add(listener);
		}
	}

	/**
	 * Hands each ID3 frame of the metadata to the ID3 listeners: a PRIV frame with its owner as
	 * text, a text frame with its value, any other frame as its description.
	 */
	public void onId3Metadata(Metadata metadata) {
		for (int i = 0; i < metadata.length(); i++) {
			Metadata.Entry entry = metadata.get(i);
			// Other metadata kinds in the same batch are skipped.
			if (!(entry instanceof Id3Frame)) {
				continue;
			}
			Id3Frame frame = (Id3Frame) entry;
			// toString is the fallback text for ID3 frames that are neither PRIV nor text frames.
			String text = frame.toString();
			if (frame instanceof PrivFrame) {
				text = ((PrivFrame) frame).owner;
			} else if (frame instanceof TextInformationFrame) {
				text = ((TextInformationFrame) frame).value;
			}
			ID3TagData tag = new ID3TagData(frame.id, text);
			for (ID3TagEventListener listener : id3TagsEventListeners) {
				listener.onID3TagEvent(tag);
			}
		}
	}

	// ----------------------------- Autoplay and thumbnails -----------------------------

	private boolean autoPlay = true;
	private String thumbnailsBasePath;
	/**
	 * Written by the loader thread and read by others; volatile makes the finished list visible to
	 * readers. It is null while a track is loading.
	 */
	private volatile List<WebvttCueInfo> thumbnailCues;

	/**
	 * Whether playback starts by itself once the media is ready. On by default.
	 */
	public void shouldAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isAutoPlayOn() {
		return autoPlay;
	}

	/**
	 * Loads a WebVTT thumbnails track, whose cue texts are the image URLs of the seek bar preview.
	 */
	public void setThumbnails(String vttUrl) {
		setThumbnails(vttUrl, null);
	}

	/**
	 * Same as {@link #setThumbnails(String)}; the cue texts are then paths relative to basePath.
	 */
	public void setThumbnails(final String vttUrl, String basePath) {
		thumbnailsBasePath = basePath;
		// Reset first, so the old track stops being shown and thumbnails read as disabled until
		// the new track is parsed.
		thumbnailCues = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				thumbnailCues = loadThumbnailCues(vttUrl);
			}
		}, "ThumbnailsLoader").start();
	}

	public String getThumbnailsBasePath() {
		return thumbnailsBasePath;
	}

	/**
	 * True once a thumbnails track has been loaded.
	 */
	public boolean areThumbnailsEnabled() {
		// A failed download also ends here as false, because loadThumbnailCues then returns an
		// empty list rather than null.
		return thumbnailCues != null && !thumbnailCues.isEmpty();
	}

	/**
	 * The thumbnail cues shown at a stream position in seconds, empty when none covers it.
	 */
	public List<Cue> getThumbnailByPosition(int positionInSeconds) {
		List<Cue> result = new ArrayList<>();
		// Read once into a local, so the loop works on one list even if a new load replaces the
		// field meanwhile.
		List<WebvttCueInfo> cues = thumbnailCues;
		if (cues == null) {
			return result;
		}
		// Long arithmetic: 3600 seconds gives 3,600,000,000 microseconds, beyond the int range.
		// The interval is half-open, so a cue from 0 to 10 seconds covers positions 0 to 9 and
		// position 10 falls to the next cue.
		long positionUs = positionInSeconds * 1000000L;
		for (WebvttCueInfo cue : cues) {
			if (cue.startTimeUs <= positionUs && positionUs < cue.endTimeUs) {
				result.add(cue.cue);
			}
		}
		return result;
	}

	/**
	 * Reads the whole response into memory before parsing, and never returns null. Errors are
	 * logged, and the result holds whatever cues were parsed before the failure, which may be
	 * none.
	 */
	private static List<WebvttCueInfo> loadThumbnailCues(String vttUrl) {
		List<WebvttCueInfo> cues = new ArrayList<>();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(vttUrl).openConnection();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
			}
			// Each block between blank lines is parsed on its own; blocks that are not cues (the
			// header, NOTE and STYLE blocks) give no cue.
			String text = new String(bytes.toByteArray(), "UTF-8").replace("\r\n", "\n");
			// The separator allows whitespace-only lines between blocks, and each block is trimmed
			// before parsing.
			for (String block : text.split("\n\\s*\n")) {
				WebvttCueInfo cue =
						WebvttCueParser.parseCue(
								new ParsableByteArray(block.trim().getBytes("UTF-8")),
								new ArrayList<WebvttCssStyle>());
				if (cue != null) {
					cues.add(cue);
				}
			}
			LogManager.log(TAG, "thumbnails loaded: " + cues.size() + " cues from " + vttUrl);
		} catch (IOException | RuntimeException e) {
			LogManager.error(TAG, "thumbnails not loaded from " + vttUrl + ": " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return cues;
	}

    public abstract long toUTC(int secondsSinceBeginning);

    public abstract long fromUTC(int utc);

    private AdsCount adsCount;
	private AdsInfo latestAdInfo;


	@Override
	public void onListenerRegistered() {
		// Resets ad state so counts and ad info from an earlier session cannot affect completion
		// handling.
		adsCount = null;
		latestAdInfo = null;
	}


	@Override
	public void onAdsLoaded(AdsCount adsCount) {
		this.adsCount = adsCount;
	}

	@Override
	public void onAdsInitialized() {
	}

	@Override
	public void onAdsStarted(AdsInfo adsInfo) {
		// Remembers the ad for onAdBreakEnded, and requests focus so ad audio plays with it.
		latestAdInfo = adsInfo;
		requestAudioFocus();
	}

	@Override
	public void onAllPostrollsEnded() {
	}

	@Override
	public void onAdBreakStarted() {

	}

	@Override
	public void onAdsEnded() {
		// Ad end and ad pause abandon focus; ad resume requests it again.
		stopAudioFocus();
	}

	@Override
	public void onPauseContentRequested() {
	}

	@Override
	public void onResumeContentRequested() {
	}

	@Override
	public void onAdsPaused() {
		stopAudioFocus();
	}

	@Override
	public void onAdsResumed() {
		requestAudioFocus();
	}

	@Override
	public void onAdsError(String message) {

	}

	@Override
	public void onAdsTapped() {
	}

	@Override
	public void onAdEvent() {

	}

	@Override
	public void onAdsTrackProgress(int progress) {
	}

	@Override
	public void onAdsPlayheadUpdate(int currentAdPosition) {
	}

	/**
	 * Skipped while a request is outstanding, so repeated play, resume and ad-start calls do not
	 * stack requests.
	 */
	private void requestAudioFocus() {
		if (!audioFocusManager.isAudioFocusRequested()) {
			audioFocusManager.requestAudioFocus(getAudioFocusListener());
		}
	}

	private void stopAudioFocus() {
		audioFocusManager.abandonAudioFocus();
	}

	private boolean isAudioFocusGained() {
		return audioFocusManager.isAudioFocusGranted();
	}

	/**
	 * Reacts always when background reaction is enabled; otherwise only while in the foreground.
	 */
	private boolean reactToAudioFocus() {
		if (reactToAudioFocusInTheBackground) return reactToAudioFocusInTheBackground;
		return !isInBackground;
	}

	public void setReactToAudioFocusInTheBackground(boolean reactToAudioFocusInTheBackground) {
		this.reactToAudioFocusInTheBackground = reactToAudioFocusInTheBackground;
	}

	private void fireAllPlaybackCompleteIfNoPostrolls() {
		LogManager.log(TAG, "fireAllPlaybackCompleteIfNoPostrolls() ");
		// No loaded ad count counts as no postrolls. When postrolls exist, event 28 is left to
		// onAdBreakEnded after the last one.
		boolean sessionHasPostrolls = adsCount != null && adsCount.hasPostrolls();
		if (!sessionHasPostrolls) {
			fireEvent(28);
			LogManager.log(TAG, "fireAllPlaybackCompleteIfNoPostrolls() fired PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED");
		}
	}

	@Override
	public void onAdBreakEnded() {
		LogManager.log(TAG, "onAdsEnded() ");

		// A break ending with no ad started does nothing. latestAdInfo is cleared afterwards, so
		// repeated break-end calls cannot fire event 28 twice.
		if (latestAdInfo == null) return;
		if (latestAdInfo.isLastPostroll()) {
			fireEvent(28);
			LogManager.log(TAG, "onAdBreakEnded() fired PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED");
		}
		latestAdInfo = null;
	}
}
