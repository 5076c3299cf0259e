/*
 * Connects a live HLS stream to a Yospace analytics session so that server-inserted adverts are
 * tracked, shown in an overlay and passed on to registered ad listeners. Proxy init builds a
 * session factory, takes its player URL and prepares the container straight away, while session
 * init waits for the session callback and then prepares the player with the session's URL on the
 * UI thread. Both paths store the SessionLive in mSession, attach an analytics listener wrapping
 * creativeHandler, and set _isStarted; onStop shuts that session down again. Connection-switch and
 * player-event callbacks rerun proxy init when nothing is started and no init is pending, unless
 * another ad provider is mid-playback. The container must be set before onStop or either init
 * runs, because both dereference it.
 */
package com.akamai.amp.ads.yospace;

import android.app.Activity;
import android.view.View;

import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.ads.yospace.exo.ExoAdapterLive;
import com.akamai.amp.ads.yospace.exo.ExoAnalyticListener;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.media.networking.IAutoRecoveryCallback;
import com.akamai.amp.media.networking.IConnectionSwitchCallback;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.yospace.android.hls.analytic.LogAnalyticEventListener;
import com.yospace.android.hls.analytic.Session;
import com.yospace.android.hls.analytic.SessionFactory;
import com.yospace.android.hls.analytic.SessionLive;
import com.yospace.android.hls.analytic.advert.Advert;
import com.yospace.util.event.Event;
import com.yospace.util.event.EventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves one stream URL for its lifetime; each init replaces the session and adapter but keeps
 * streamURL.
 */
public class YospaceAdsHandler implements AmpYospaceManager
{
	public static final String LOG_TAG = YospaceAdsHandler.class.getSimpleName();
	public static final String VERSION = "9.10.4";

	// Private member vars
	private Activity activity;
	private VideoPlayerContainer videoPlayerContainer;
	private VideoPlayerView videoPlayerView;
	private String streamURL;
	private String morphURL;
	private SessionLive mSession;
	private YospaceUi yospaceUi;
	private ExoAdapterLive liveAdapter;
	/**
	 * True only after a session callback reports INITIALISED; cleared by onStop, but only when a
	 * session existed to shut down.
	 */
	private boolean _isStarted;
	/**
	 * Set by both init methods and cleared by the session callback for the INITIALISED,
	 * NO_ANALYTICS and NOT_INITIALISED states; any other state leaves it set, which blocks
	 * reconnect retries.
	 */
	private boolean initInProgress;
	/**
	 * While true, reconnects and player events cannot restart Yospace, so the two ad providers do
	 * not compete for the player.
	 */
	private boolean alternateAdIsPlaying;

	/**
	 * Iteration works on a snapshot, so ad callbacks can fan out while another thread adds a
	 * listener.
	 */
	private List<IAdsComponentListener> mListeners = new CopyOnWriteArrayList<>();

	// Listener for when alternate provider is playing ads instead of Yospace
	private IAdsComponentListener alternateAdProviderListener = new IAdsComponentListener()
	{
		@Override
		public void onAdsLoaded(AdsCount adsCount){
			// Set on load rather than on start, so the gate closes before the alternate ads begin.
			alternateAdIsPlaying = true;
		}
		@Override
		public void onAdsStarted(AdsInfo adsInfo){}
		@Override
		public void onListenerRegistered(){}
		@Override
		public void onAdsInitialized(){}
		@Override
		public void onAdRequest(){}
		@Override
		public void onAdsPlayheadUpdate(int seconds){}
		@Override
		public void onAdsError(String reason){}
		@Override
		public void onAdsPaused(){}
		@Override
		public void onAdsResumed(){}
		@Override
		public void onPauseContentRequested(){}
		@Override
		public void onResumeContentRequested(){}
		@Override
		public void onAdsEnded(){
			alternateAdIsPlaying = false;
			// Once the alternate ads finish, Yospace restarts only if no session is running,
			// through the same gate a reconnect uses.
			if (!_isStarted)
				doOnConnectIfAllowed();
		}
		@Override
		public void onAdsTrackProgress(int progress){}
		@Override
		public void onAdsTapped(){}
		@Override
		public void onAllPostrollsEnded(){}
		@Override
		public void onAdBreakStarted(){}
		@Override
		public void onAdBreakEnded(){}
		@Override
		public void onAdSkipped(){}
		@Override
		public void onAdEvent(){}
		@Override
		public void onAdBufferingStarted(){}
		@Override
		public void onAdBufferingEnded(){}
	};

	// Notified whenever an auto-recovery is triggered
	private IAutoRecoveryCallback autoRecoveryTriggeredCallback;

	// Listen out for internet connection changes
	private IConnectionSwitchCallback iConnectionSwitchCallback = new IConnectionSwitchCallback()
	{
		@Override
		public void onConnect(){
			// Nothing restarts while an alternate provider's ads are playing or before a
			// container is set.
			doOnConnectIfAllowed();
		}
		@Override
		public void onDisconnect(){
			doOnDisconnect();
		}
	};

	// Listen out to player events in order to stop or restart the session
	private IPlayerEventsListener iPlayerEventsListener = new IPlayerEventsListener()
	{
		@Override
		public boolean onPlayerEvent(int eventId)
		{
			// Only proxy-initialised handlers react. Event 17 tears the session down and stops
			// listening for network switches; event 18 takes the reconnect path.
			if (proxyInitialisation) {
				switch (eventId) {
					case 17:
						doOnDisconnect();
						onStop();
						if (videoPlayerContainer != null) videoPlayerContainer.unregisterNetworkSwitchReceiver();
						break;
					case 18:
						doOnConnectIfAllowed();
						break;
				}
			}
			return false;
		}

		@Override
		public boolean onPlayerExtendedEvent(int eventId, int arg1, int arg2)
		{
			return false;
		}
	};

	/**********************
	 * YOSPACE SPECIFIC VALUES
	 **********************/

	// Marker meaning that no debug flags are passed to Yospace
	private final int NO_FLAGS = -1;
	// Default flags to pass into Yospace
	private int debugFlags = NO_FLAGS;
	// Supports either session init OR proxy init
	private boolean proxyInitialisation;

	/**
	 * Receives advert and break callbacks through ExoAnalyticListener; starts show the overlay and
	 * ends hide it before every listener is notified.
	 */
	private CreativeHandler creativeHandler = new CreativeHandler()
	{
		@Override
		public void onAdvertStart(Advert advert)
		{
			LogManager.log(LOG_TAG, "onAdvertStart");
			if (yospaceUi != null)
				yospaceUi.setAdvert(advert);
			showAdOverlay();
			// convert returns null for a null advert, so listeners may receive a null AdsInfo.
			AdsInfo adsInfo = convert(advert);
			for (IAdsComponentListener mListener : mListeners)
			{
				mListener.onAdsStarted(adsInfo);
			}
		}

		@Override
		public void onAdvertBreakStart()
		{
			LogManager.log(LOG_TAG, "onAdvertBreakStart");
			showAdOverlay();
			for (IAdsComponentListener mListener : mListeners)
			{
				mListener.onAdBreakStarted();
			}
		}

		@Override
		public void onAdvertBreakEnd(){
			LogManager.log(LOG_TAG, "onAdvertBreakEnd");
			hideAdOverlay();
			for (IAdsComponentListener mListener : mListeners)
			{
				mListener.onAdBreakEnded();
			}
		}

		@Override
		public void onAdvertEnd(Advert advert)
		{
			LogManager.log(LOG_TAG, "onAdvertEnd");
			hideAdOverlay();
			if (yospaceUi != null)
				yospaceUi.setAdvert(advert);
			for (IAdsComponentListener mListener : mListeners)
			{
				mListener.onAdsEnded();
			}
		}

	};

	/**********************
	 * CONSTRUCTOR/DE-CONSTRUCTOR
	 **********************/

	public YospaceAdsHandler(Activity activity, String streamURL)
	{
		// Nothing is created here; the activity is later used for the overlay's context and for
		// posting work to the UI thread.
		LogManager.log(LOG_TAG, "Constructor: " + this.toString() + " / " + streamURL);
		Utils.checkModuleVersion(LOG_TAG, VERSION);
		this.activity = activity;
		this.streamURL = streamURL;
	}

	public String getExternalLibVersion()
	{
		return "2.12.2";
	}

	/**********************
	 * SETTERS
	 **********************/

	@Override
	public IConnectionSwitchCallback getConnectionSwitchCallback()
	{
		return iConnectionSwitchCallback;
	}

	@Override
	public IAdsComponentListener getAlternateAdProviderListener()
	{
		return alternateAdProviderListener;
	}

	@Override
	public void setAutoRecoveryTriggeredCallback(IAutoRecoveryCallback autoRecoveryTriggeredCallback)
	{
		this.autoRecoveryTriggeredCallback = autoRecoveryTriggeredCallback;
	}

	public void setVideoPlayerContainer(final VideoPlayerContainer videoPlayerContainer)
	{
		// Only the first container is accepted; later calls return early, so the overlay and
		// callback are registered once.
		if (this.videoPlayerContainer != null)
			return;
		this.videoPlayerContainer = videoPlayerContainer;
		yospaceUi = new YospaceUi(activity.getBaseContext(), activity);
		// Attach the ad UI to every newly created player
		this.videoPlayerContainer.addVideoPlayerContainerCallback(new VideoPlayerContainer.VideoPlayerContainerCallback()
		{
			@Override
			public void onVideoPlayerCreated()
			{
				// Detaching first avoids adding a view that already has a parent, which Android
				// rejects with an IllegalStateException.
				Utils.tryRemoveFromParent(yospaceUi);
				YospaceAdsHandler.this.videoPlayerContainer.addView(yospaceUi);
				// Starts GONE; after that the overlay only toggles between VISIBLE and INVISIBLE.
				yospaceUi.setVisibility(View.GONE);
			}

			@Override
			public void onResourceReady(MediaResource mediaResource) { }

			@Override
			public void onResourceError(ErrorType errorType, Exception exception)
			{
				// A resource error shuts down the session but keeps the current player reference.
				onStop();
			}
		});
	}

	public void setVideoPlayerView(VideoPlayerView videoPlayerView)
	{
		// liveAdapter is created by doProxyInit or doSessionInit, so one of them must run before
		// this.
		liveAdapter.setVideoPlayerView(videoPlayerView);
		videoPlayerView.addEventsListener(iPlayerEventsListener);
		// The view's own ads listener joins mListeners and so receives every advert and break
		// callback.
		addEventsListener(videoPlayerView.getAdsComponentListener());
	}

	public void addEventsListener(IAdsComponentListener adsComponentListener)
	{
		// Nulls are ignored, but a listener added twice is notified twice.
		if (adsComponentListener == null) return;
		mListeners.add(adsComponentListener);
	}

	// UNHANDLED
	public void playWithServerAds(String assetKey) { }
	public void playWithServerAds(String vodContentSourceId, String videoId) { }


	// NO UI
	public void setAdsUrl(String adsUrl) { }
	public void setURLSuffix(String suffixURL) { }

	public void onDestroy() { }

	public boolean getPlayButtonVisibilityOnAds()
	{
		return false;
	}

	// Always ready to prepare playback
	public boolean canPreparePlayback()
	{
		return true;
	}

	// Do a proxy init
	public void doProxyInit(int debugFlags)
	{
		// Save the debug flags for possible re-use
		this.debugFlags = debugFlags;
		// onStop runs first so the old session is shut down and the current player is captured
		// into videoPlayerView before it is stopped and destroyed below.
		onStop();
		proxyInitialisation = true;
		initInProgress = true;
		// Release the current player before switching to the proxy URL
		if (videoPlayerView != null)
		{
			videoPlayerView.stop();
			videoPlayerView.onDestroy();
		}
		// A fresh adapter per init; the session callback attaches the new session to it.
		liveAdapter = new ExoAdapterLive(activity);
		SessionFactory sf = initProxy(this.debugFlags);

		// The player is prepared with the factory's URL right away, without waiting for the
		// session callback to report a state.
		morphURL = sf.getPlayerUrl();

		preparePlayer(morphURL);
	}

	// Overloaded do proxy init for default parameters
	public void doProxyInit()
	{
		// Reuses the last flags, NO_FLAGS until an init is given others; doOnConnect calls this,
		// so every automatic retry is a proxy init.
		doProxyInit(debugFlags);
	}

	// Do a normal session init
	public void doSessionInit(int debugFlags)
	{
		// Save the debug flags for possible re-use
		this.debugFlags = debugFlags;

		onStop();
		proxyInitialisation = false;
		// Stays true until the session callback reports a state, so doOnConnect cannot start a
		// proxy init while this session is pending.
		initInProgress = true;

		liveAdapter = new ExoAdapterLive(activity);

		initSession(this.debugFlags);
	}

	// Overloaded do session init for default parameters
	public void doSessionInit()
	{
		doSessionInit(debugFlags);
	}

	// Keeps the current player and shuts down the session
	public void onStop()
	{
		// Keeps the live player reference so a later proxy init can stop and destroy it.
		if (videoPlayerContainer.getVideoPlayer() != null)
			videoPlayerView = videoPlayerContainer.getVideoPlayer();

		if (mSession != null)
		{
			mSession.shutdown();
			mSession = null;
			_isStarted = false;
		}
	}

	// Returns whether we started
	public boolean getIsStarted()
	{
		return _isStarted;
	}

	// Position and duration mapping is not supported, always 0
	public int getContentPosition(int streamPosition)
	{
		return 0;
	}

	// As above
	public int getStreamPosition(int contentPosition)
	{
		return 0;
	}

	// As above
	public int getContentDuration(int streamDuration)
	{
		return 0;
	}

	public boolean isClientSideAds()
	{
		return false;
	}

	public boolean isServerSideAds()
	{
		return true;
	}

	/**********************
	 * PRIVATE METHODS
	 **********************/

	private void preparePlayer(String streamUrl)
	{
		// The MIME type tells the container to treat the URL as an HLS playlist.
		videoPlayerContainer.prepareResource(streamUrl, "application/x-mpegURL");
	}

	/**
	 * Notifies the auto-recovery callback, if one is set
	 */
	private void callAutoRecoveryTriggered()
	{
		if (autoRecoveryTriggeredCallback == null) return;
		autoRecoveryTriggeredCallback.onAutoRecoveryTriggered();
	}


	private AdsInfo convert(Advert advert)
	{
		if (advert == null)
			return null;
		// YospaceAdsInfo is built from the advert, then id, title, duration and sequence are
		// copied into the shared AdsInfo fields.
		YospaceAdsInfo adsInfo = new YospaceAdsInfo(advert);
		adsInfo.adId = advert.getId();
		adsInfo.name = advert.getAdTitle();
		adsInfo.lengthInSeconds = advert.getDuration();
		adsInfo.positionInAdBreak = advert.getSequence();
		return adsInfo;
	}

	/**********************
	 * YOSPACE ANALYTICS STUFF
	 **********************/

	private SessionFactory initProxy(int debugFlags)
	{
		// Proxy initialisation
		Session.SessionProperties ssProps = new Session.SessionProperties(streamURL);
		if (debugFlags != NO_FLAGS) ssProps.addDebugFlags(debugFlags);
		// Keeps the proxy running for the live session.
		ssProps.keepProxyAlive(true);

		// Create the session
		return SessionFactory.createForLiveWithThread(new EventListener<Session>()
		{
			@Override
			public void handle(Event<Session> event)
            {
				// Every event replaces mSession, even a failed one, so a later onStop will still
				// shut it down.
				mSession = (SessionLive)event.getPayload();
				switch(mSession.getState())
                {
                    case INITIALISED:
                        LogManager.log(LOG_TAG, "PlayerLive.initYo - Yospace analytics session initialised");
                        liveAdapter.setSession(mSession);

						LogAnalyticEventListener listener = new ExoAnalyticListener(creativeHandler);
		        		// reportAdvertDetails returns the listener, so the raw VAST setting
		        		// applies to the same object.
		        		listener.reportAdvertDetails(true).reportRawVast(true);
						mSession.addAnalyticListener(listener);
                        mSession.setPlayerPolicy(new PlayerPolicy());

                        _isStarted = true;
                        initInProgress = false;
                        break;
                    case NO_ANALYTICS:
                        initInProgress = false;
                        LogManager.log(LOG_TAG, "PlayerLive.initYo - Video URL does not refer to a Yospace stream, no analytics session created");
                        break;
                    case NOT_INITIALISED:
                        initInProgress = false;
                        LogManager.error(LOG_TAG, "PlayerLive.initYo - Failed to initialise analytics session");
                        break;
                    // Other states leave initInProgress true, so doOnConnect will not retry until
                    // a new init.
                    default:
                        break;
                }
            }
        }, ssProps);
	}

	// Init a normal session
	private void initSession(int debugFlags)
	{
		// Session initialisation
		Session.SessionProperties ssProps = new Session.SessionProperties(streamURL);
		if (debugFlags != NO_FLAGS) ssProps.addDebugFlags(debugFlags);

		// Create the session
		SessionLive.create(new EventListener<Session>()
		{
			@Override
			public void handle(Event<Session> event)
			{
				mSession = (SessionLive)event.getPayload();
				switch(mSession.getState())
				{
					case INITIALISED:
						LogManager.log(LOG_TAG, "PlayerLive.initialiseYospace - Yospace analytics session initialised");
						liveAdapter.setSession(mSession);

						LogAnalyticEventListener listener = new ExoAnalyticListener(creativeHandler);
						listener.reportAdvertDetails(true).reportRawVast(true);

						mSession.addAnalyticListener(listener);
						mSession.setPlayerPolicy(new PlayerPolicy());

						_isStarted = true;
						initInProgress = false;

						// Prepare the player with the session's URL on the UI thread
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								preparePlayer(mSession.getPlayerUrl());
							}
						});
						break;
					case NO_ANALYTICS:
						initInProgress = false;
						LogManager.log(LOG_TAG, "PlayerLive.initYo - Video URL does not refer to a Yospace stream, no analytics session created");
						break;
					case NOT_INITIALISED:
						initInProgress = false;
						LogManager.error(LOG_TAG, "PlayerLive.initYo - Failed to initialise analytics session");
						break;
					default:
						break;
				}
			}
		}, ssProps);
	}

	private void showAdOverlay() {
		setAdOverlayVisibility(View.VISIBLE);
	}

	private void hideAdOverlay() {
		// INVISIBLE keeps the overlay's layout space, unlike the GONE used when it is first added.
		setAdOverlayVisibility(View.INVISIBLE);
	}

	private void setAdOverlayVisibility(final int visibility) {
		// Before a container is set there is no overlay, so show and hide do nothing.
		if (activity != null && yospaceUi != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					yospaceUi.setVisibility(visibility);
				}
			});
	}

	private void doOnConnectIfAllowed()
	{
		// Don't interfere if the other ads are playing!
		if (alternateAdIsPlaying || videoPlayerContainer == null) return;
		doOnConnect();
		// Runs after every allowed connect, whether or not a retry was started.
		videoPlayerContainer.enableAutoRecoveryIfPreviouslyRegistered();
	}

	private void doOnDisconnect()
	{
		LogManager.log(LOG_TAG, "Internet: IConnectionSwitchCallback.onDisconnect()");
	}

	private void doOnConnect()
	{
		LogManager.log(LOG_TAG, "Internet: IConnectionSwitchCallback.onConnect()");
		// If we aren't started, respond to this by regenerating our player
		boolean retry = !_isStarted && !initInProgress;
		if (retry)
		{
			// The recovery callback hears about the retry before the new proxy init begins.
			callAutoRecoveryTriggered();
			doProxyInit();
		}
	}

}
