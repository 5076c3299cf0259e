package com.akamai.amp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.session.MediaButtonReceiver;

import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.ads.IAdsPlugin;
import com.akamai.amp.analytics.BaseTracker;
import com.akamai.amp.errors.IErrorCallback;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.media.errors.ErrorsFromVideoPlayer;
import com.akamai.amp.media.errors.IErrorsReporter;
import com.akamai.amp.media.exowrapper2.drm.DrmScheme;
import com.akamai.amp.media.hls.httpdownloaders.HttpDownloader;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.amp.rendering.AmpRenderingManager;
import com.akamai.amp.rendering.RendererBuilder;
import com.akamai.amp.rendering.SurfaceReadyListener;

/**
 * This is where everything starts.
 *
 * <p>Make sure to call the following methods in the matching Activity's Life-cycle methods:
 * <ul>
 * <li>{@link PlayerManager#onResume(boolean)}</li>
 * <li>{@link PlayerManager#onPause(boolean)}</li>
 * <li>{@link PlayerManager#stop()}</li>
 * <li>{@link PlayerManager#onDestroy()}</li>
 * </ul>
 *
 * <p> Integration steps:
 * <ol>
 * <li>Create a new instance of {@link VideoPlayerContainer}</li>
 * <li>Create a new instance of {@link PlayerManager} with this instance of
 * {@link VideoPlayerContainer} </li>
 * <li>To customize playback: </li>
 *     <ul>
 *         <li> Create Akamai Ads plugin and initialize using {@link PlayerManager#setAds(IAdsPlugin...)}</li>
 *         <li> Create Akamai Analytics tracker and initialize using {@link PlayerManager#setTrackers(BaseTracker[])}</li>
 *         <li> Setup {@link AmpPlaybackState} and set it to {@link PlayerManager#setPlaybackState(AmpPlaybackState)}</li>
 *     </ul>
 * <li>For rendered content: </li>
 *     <ul>
 *         <li> Set the rendering manager using {@link PlayerManager#setAmpRenderingManager(AmpRenderingManager)} </li>
 *         <li> Set the builder using {@link PlayerManager#setRendererBuilder(RendererBuilder)}</li>
 *         <li> Initialize using {@link PlayerManager#initRenderer(SurfaceReadyListener)}</li>
 *     </ul>
 * <li>Prepare Playback using one of the {@link PlayerManager#preparePlayback(String)} available methods</li>
 * </ol>
 */
public class PlayerManager {
    /**
     * Action of the broadcast sent by firePlayerEventToBroadcast.
     */
    public final static String BACKGROUND_PLAYBACK_ACTION = "com.akamai.amp.BackgroundPlaybackService.BACKGROUND_PLAYBACK_ACTION";
    // the player instance placeholder
    private VideoPlayerView videoPlayerView;
    // the resources for playback
    private AmpPlaybackState playbackState = new AmpPlaybackState();
    // ads plugins
    private IAdsPlugin[] ads;
    // analytics trackers
    private BaseTracker[] trackers;
    // the container of the player view
    private VideoPlayerContainer playerContainer;
    // the license of Akamai Analytics
    @Deprecated
    private String license;

    // callback passed by user to get state from the container
    private VideoPlayerContainer.VideoPlayerContainerCallback playerCallback;
    // object for all errors related to this player
    private ErrorsFromVideoPlayer errorsReporter = new ErrorsFromVideoPlayer(videoPlayerView);
    private PlaybackInfo info;

    private IPlayerEventsListener providedPlayerEventsListener;
    private AmpRenderingManager ampRenderingManager;
    private RendererBuilder rendererBuilder;
    private IErrorCallback errorCallback;
    /**
     * Static and shared: each new PlayerManager replaces the session, and MediaReceiver and
     * getMediaSession always use the most recently created one, until its manager's onDestroy.
     */
    public static MediaSessionCompat mSession;
    // this manager's own session, released by onDestroy
    private MediaSessionCompat session;

    /**
     * callback ensuring that bad cases are handled correctly
     */
    private final IPlayerEventsListener managedEvents = new IPlayerEventsListener() {
        @Override
        public boolean onPlayerEvent(int event) {
            // Events 2, 14 and 23 reset AmpPlayer's latest-exception record, then fall through to
            // the playback-state update.
            switch (event){
                case 2:
                case 14:
                case 23:
                    AmpPlayer.nullifyLatestException();
                    break;
                // Event 4 goes to the error callback and returns true, so updatePlaybackState is
                // skipped for it.
                case 4:
                    doOnError();
                    return true;
                default:
                    break;
            }
            updatePlaybackState(event);
            // true: this listener never holds a load (a false result for event 14 makes the
            // MediaPlayer engines wait for resume()).
            return true;
        }

        // report the latest player error to the error callback, unless it was already reported
        private void doOnError() {
            if (errorCallback == null) {
                return;
            }
            int lastErrorCode = videoPlayerView.getLastErrorCode();
            ErrorType errorType = ErrorType.fromPlayerCode(lastErrorCode);
            Exception exception = videoPlayerView.getLastException();
            // The same exception is passed to the callback at most once, as judged by
            // AmpPlayer.alreadyThrown.
            if (AmpPlayer.alreadyThrown(exception)) {
                return;
            }
            errorCallback.onError(errorType, exception);
        }

        public boolean onPlayerExtendedEvent(int eventId, int arg1, int arg2) {
            return false;
        }
    };

    private void updatePlaybackState(int event) {
        // STATE_NONE means "no mapping" here; unmapped events leave the session state unchanged.
        int state = PlaybackStateCompat.STATE_NONE;
        // The position is read for every event, not only mapped ones, so a player must be present.
        // Events arrive through a listener registered on that player.
        long position = getVideoPlayerView().getPlayheadPosition();
        switch (event) {
            case 2:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            case 15:
            case 22:
                state = PlaybackStateCompat.STATE_PLAYING;
                break;
            case 16:
                state = PlaybackStateCompat.STATE_PAUSED;
                break;
        }

        if (state != PlaybackStateCompat.STATE_NONE) {
            // The advertised actions match what MediaSessionCallBack handles: play, pause, skip to
            // next and skip to previous.
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(
                    PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            // Speed 1.0f is reported even for the paused and stopped states.
            stateBuilder.setState(state, position, 1.0f);
            getMediaSession().setPlaybackState(stateBuilder.build());
        }
    }

    public MediaSessionCompat getMediaSession() {
        return mSession;
    }

    /**
     * create a new PlayerManager object.
     * @param license if you want to include analytics, this is the analytics license; it is passed to the video player once created.
     * @param apiKey API key set on the container, ignored if null
     * @param videoPlayerContainer the container that creates the video player.
     * @param playerCallback the callback used to go through states of the container.
     */
    @SuppressLint("WrongConstant")
    public PlayerManager(String license, String apiKey, VideoPlayerContainer videoPlayerContainer, VideoPlayerContainer.VideoPlayerContainerCallback playerCallback){
        // save user requests
        this.license = license;

        this.playerContainer = videoPlayerContainer;
        // A null API key leaves the container's key as it is.
        if(apiKey != null) this.playerContainer.setApiKey(apiKey);
        this.playerCallback = playerCallback;
        playerContainer.addVideoPlayerContainerCallback(getVideoPlayerContainerCallback());
        // The player arrives later through the container callback, so getVideoPlayerView returns
        // null until onVideoPlayerCreated.
        videoPlayerView = null;

        // One session per manager, active at once with media buttons and transport controls
        // handled. stop() deactivates it.
        mSession = session = new MediaSessionCompat(playerContainer.getContext(), "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setCallback(new MediaSessionCallBack());
        mSession.setActive(true);
    }

    /**
     * Routes media-session play, pause and skip requests to the current player and to event
     * listeners.
     */
    final class MediaSessionCallBack extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            super.onPlay();
            Log.e("MediaPlayerService", "onPlay");
            // The session is active before the container has created the player.
            if (getVideoPlayerView() != null) {
                getVideoPlayerView().resumeAndRequestAudioFocus();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.e("MediaPlayerService", "onPause");
            if (getVideoPlayerView() != null) {
                getVideoPlayerView().pause();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            Log.e("MediaPlayerService", "onStop");

        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.e("MediaPlayerService", "onSkipToNext");
            // Skip events 25 (next) and 24 (previous) go out both as a broadcast and to the
            // provided listener. managedEvents does not see them.
            firePlayerEventToBroadcast(25);
            if (null != providedPlayerEventsListener)
                providedPlayerEventsListener.onPlayerEvent(25);

        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.e("MediaPlayerService", "onSkipToPrevious");
            firePlayerEventToBroadcast(24);
            if (null != providedPlayerEventsListener)
                providedPlayerEventsListener.onPlayerEvent(24);
        }
    }

    /**
     * obtain pointer to the video-player
     * @return a pointer to the player
     */
    public VideoPlayerView getVideoPlayerView() {
        return videoPlayerView;
    }

    /**
     * set the provided player for this content.
     * @param videoPlayerView provide the player instance, ownership will now belong to PlayerManager.
     */
    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        this.videoPlayerView = videoPlayerView;
    }

    /**
     * obtain pointer to the provided container
     * @return obtain a pointer to the container.
     */
    public VideoPlayerContainer getPlayerContainer() {
        return playerContainer;
    }

    /**
     * Returns the current playback state
     * @return the current state.
     * @see PlayerManager#setPlaybackState(AmpPlaybackState)
     */
    public AmpPlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * used only if you intend to use Akamai Ads.
     * @return pointer to the current ads components
     * @see PlayerManager#setAds(IAdsPlugin...)
     */
    public IAdsPlugin[] getAds() {
        return ads;
    }

    /**
     * used only if you intend to use Akamai Ads. replaces the current ads components
     * @param ads set the provided ads component
     *            destroy previous ads if set.
     */
    public void setAds(IAdsPlugin... ads) {
        // destroy old
        if(this.ads != null) for(IAdsPlugin ad:this.ads) ad.onDestroy();
        // replace
        this.ads = ads;
    }

    /**
     * resources to the player for playback
     * @param playbackState a properly initialized object of AmpPlaybackState.
     *                      This property must not be null.
     */
    public void setPlaybackState(AmpPlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * used only if you intend to use Akamai Analytics.
     * @return pointer to the current trackers components
     * @see BaseTracker
     */
    public BaseTracker[] getTrackers() {
        return trackers;
    }

    /**
     * used only if you intend to use Akamai Analytics. replaces the current trackers components
     * @param trackers set the provided trackers component
     */
    public void setTrackers(BaseTracker[] trackers) {
        this.trackers = trackers;
    }

    /**
     * call onResume to handle lifecycle events of the activity holding the player.<br>
     * resumes the player and the rendering manager unless background playback is allowed.
     * @param allowBackgroundPlayback if true, nothing is resumed; if false, the player and rendering manager are resumed
     */
    public void onResume(boolean allowBackgroundPlayback) {
        // Cleared on every resume, whether or not background playback is allowed.
        VideoPlayerContainer.isAppInBackground=false;
        if(!allowBackgroundPlayback) {
            VideoPlayerView videoPlayerView = getVideoPlayerView();
            if (videoPlayerView == null) {
                return;
            }
            // resume video player
            videoPlayerView.onResume();
            // Without a rendering manager only the player is resumed.
            if (ampRenderingManager == null) {
                return;
            }
            // resume rendering manager
            ampRenderingManager.onResume();
        }
    }

    /**
     * call onPause() to handle lifecycle events of the activity holding the player.<br>
     * pauses the player and the rendering manager unless background playback is allowed.
     *
     * @param allowBackgroundPlayback if true, playback continues in the background;
     *             if false, the player and rendering manager are paused
     */
    public void onPause(boolean allowBackgroundPlayback) {
        // With background playback the app is not flagged as in background, and nothing is paused.
        if(allowBackgroundPlayback) {
            VideoPlayerContainer.isAppInBackground=false;
        }
        else {
            VideoPlayerContainer.isAppInBackground = true;
            VideoPlayerView videoPlayerView = getVideoPlayerView();
            if (videoPlayerView == null) {
                return;
            }
            // pause video player
            videoPlayerView.onPause();
            if (ampRenderingManager == null) {
                return;
            }
            // pause rendering manager
            ampRenderingManager.onPause();
        }
    }

    /**
     * call stop() to handle lifecycle events of the activity holding the player.<br>
     * deactivates the media session and stops the player.
     */
    public void stop() {
        // The session is deactivated even when no player exists yet.
        if(getMediaSession()!= null)
            getMediaSession().setActive(false);
        VideoPlayerView videoPlayerView = getVideoPlayerView();
        if (videoPlayerView == null) {
            return;
        }
        // stop video player
        videoPlayerView.stop();
    }

    /**
     * abort playback through the container
     */
    public void abort(){
        playerContainer.abortPlayback(true);
    }

    /**
     * call onDestroy to handle lifecycle events of the activity holding the player.<br>
     * destroys the player, releases this manager's media session, and destroys the ads plugins
     * and the trackers.
     */
    public void onDestroy() {

        // Destruction order is player, then its media session, then ads, then trackers; null
        // entries are skipped. The rendering manager is left as it is.
        VideoPlayerView videoPlayerView = getVideoPlayerView();
        if(videoPlayerView!=null){
            videoPlayerView.onDestroy();
        }
        // The shared field lets go of the session only if no newer manager has replaced it.
        session.release();
        if (mSession == session) {
            mSession = null;
        }
        if (ads != null) {
            for (IAdsPlugin ad : ads) {
                if (ad != null) {
                    ad.onDestroy();
                }
            }
        }
        if (trackers == null) {
            return;
        }
        for (BaseTracker analyticsTracker : trackers) {
            if (analyticsTracker != null) {
                analyticsTracker.onDestroy();
            }
        }
    }

    /**
     * add callback to the video-player.
     * @param eventsListener the listener for events
     * @see IPlayerEventsListener
     */
    public void addEventListener(IPlayerEventsListener eventsListener){
        // Dropped silently when no player exists yet; use setProvidedPlayerEventsListener to have
        // a listener registered on creation.
        if(eventsListener == null) return;
        VideoPlayerView videoPlayerView = getVideoPlayerView();
        if(videoPlayerView == null){
            return;
        }
        videoPlayerView.addEventsListener(eventsListener);

    }

    /**
     * create the callback registered on the container
     * @return the created callback.
     */
    private VideoPlayerContainer.VideoPlayerContainerCallback getVideoPlayerContainerCallback(){
        return new VideoPlayerContainer.VideoPlayerContainerCallback() {
            // Order matters here: the view is stored first because every later step reads the
            // field. The user callback runs last, so the user gets a player already wired to
            // listeners, ads and trackers.
            @Override
            public void onVideoPlayerCreated(){
                // save video playback
                setVideoPlayerView(getPlayerContainer().getVideoPlayer());
                // set AKAMAI analytics
                if(license != null) {
                    videoPlayerView.setLicense(license);
                }
                // inject to error reporter
                errorsReporter.setVideoPlayerView(videoPlayerView);
                videoPlayerView.setFullScreen(true);
                // register all callbacks
                addEventListener(providedPlayerEventsListener);
                videoPlayerView.setFullScreenMode(VideoPlayerView.FULLSCREEN_MODE_KEEP_ASPECT_RATIO);
                videoPlayerView.setLogEnabled(true);
                videoPlayerView.enableDVRfeatures(true);

                videoPlayerView.addEventsListener(managedEvents);

                // Ads and trackers are connected only here, so setAds and setTrackers must be
                // called before the container creates the player.
                configurePlugins();

                // call user - view is ready
                playerCallback.onVideoPlayerCreated();
            }
            @Override
            public void onResourceReady(MediaResource mediaResource){
                if(videoPlayerView == null){
                    onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR,null);
                    return;
                }
                if(playbackState.getVideoContentType() != null) {
                    mediaResource.setVideoContentType(playbackState.getVideoContentType());
                }
                // setMuteState may have been called before the player existed; its stored flag
                // picks play or playMuted here.
                if(!playbackState.isMuted()){
                    videoPlayerView.play(mediaResource, playbackState.getStartPosition(),playbackState.getDuration());
                } else {
                    videoPlayerView.playMuted(mediaResource, playbackState.getStartPosition(),playbackState.getDuration());
                }

                // Runs after play so that a state saved as paused by savePlaybackState comes back
                // paused.
                checkPause();

                // Reads back the player's actual mute state so playbackState matches what is
                // playing.
                playbackState.setMuted(videoPlayerView.isMuted());

                // call user - content will be playing soon
                playerCallback.onResourceReady(mediaResource);
            }
            @Override
            public void onResourceError(ErrorType errorType, Exception e){
                // A null exception is replaced by the pending download exception. Fetching it also
                // clears it, so setErrorCallback will not report it a second time.
                if(e == null) e = HttpDownloader.fetchLatestExceptionAndNullify();
                playerCallback.onResourceError(errorType, e);
            }
        };
    }

    /**
     * allow to save and keep the provided event listener in cases where we have managed listener.
     * @param providedPlayerEventsListener listener typically registered by the developer to listen to playback events.
     */
    public void setProvidedPlayerEventsListener(IPlayerEventsListener providedPlayerEventsListener){
        // Only stored; it takes effect when the container creates the player, and skip events from
        // the media session are also sent to it.
        this.providedPlayerEventsListener = providedPlayerEventsListener;
    }

    private void checkPause(){
        if(playbackState.isShouldPause()){
            getVideoPlayerView().pause();
        }
    }

    private void configurePlugins() {
        if (videoPlayerView == null) {
            return;
        }
        // connect between ads and the player
        if (ads != null) {
            for (IAdsPlugin ad : ads) {
                if (ad != null) {
                    // Done for each non-null plugin in array order, together with switching the
                    // player to the content timeline.
                    videoPlayerView.setTimelineListener(ad);
                    videoPlayerView.useContentTimeline(true);
                    ad.setVideoPlayerView(videoPlayerView);
                    if(playerContainer != null) {
                        ad.setVideoPlayerContainer(playerContainer);
                    }
                }
            }
        }
        // Ads are already connected at this point, so no trackers only skips the tracker wiring.
        if (trackers == null) {
            return;
        }
        for (BaseTracker analyticsTracker : trackers) {
            if (analyticsTracker != null) {
                analyticsTracker.setVideoPlayerView(videoPlayerView);
                analyticsTracker.getData().setVideoPlayerView(videoPlayerView);
                // Every tracker is registered on every ad, so 2 trackers and 3 ads make 6
                // registrations.
                if (ads != null) {
                    for (IAdsPlugin ad : ads) {
                        if (ad != null) {
                            ad.addEventsListener(analyticsTracker.getiAdsComponentListener());
                        }
                    }
                }
            }
        }
    }

    /**
     * mute/un mute video if player was already initialized.
     * @param state - true: mute, false: activate
     * @see PlayerManager#getPlaybackState()
     */
    public void setMuteState(boolean state){
        // Stored first so a later onResourceReady plays muted or unmuted to match, even if no
        // player exists yet.
        playbackState.setMuted(state);
        MuteHelper.setMuteState(videoPlayerView, state);
    }

    // Playback - Content only
    /**
     * prepare playback for content - type of stream
     * @param stream stream URL can be VOD or Live, DASH, HLS, or smooth-streams.
     * @param contentMimeType MIME-type of the manifest resource
     */
    public void preparePlayback(String stream, String contentMimeType){
        VideoPlayerContainer c = getPlayerContainer();
        if(c == null) return;
        c.prepareResource(stream,contentMimeType);
    }

    /**
     * prepare playback for content - type of stream
     * @param stream stream URL can be VOD or Live, DASH, HLS, or smooth-streams.
     * @param extension extension used for the stream
     */
    public void preparePlaybackWithExtension(String stream, String extension){
        VideoPlayerContainer c = getPlayerContainer();
        if(c == null) return;
        c.prepareResourceWithExtension(stream,extension);
    }

    /**
     * prepare playback for DRM content
     * @param stream stream URL can be VOD or Live, DASH, HLS, or smooth-streams.
     * @param drmScheme DRM scheme of the content
     * @param licenseURL license URL of the DRM.
     */
    public void preparePlaybackWithExtension(String stream, DrmScheme drmScheme,String licenseURL){
        VideoPlayerContainer c = getPlayerContainer();
        if(c == null) return;
        c.prepareResource(stream,drmScheme,licenseURL);
    }

    /**
     * prepare playback for content - type of stream
     * @param stream stream URL can be VOD or Live, DASH, HLS, or smooth-streams.
     */
    public void preparePlayback(String stream){
        VideoPlayerContainer c = getPlayerContainer();
        if(c == null) return;
        c.prepareResource(stream);
    }

    /**
     * find the first ads plugin able to prepare playback.
     * @return appropriate ads component, or null if no ads were set
     * @throws IllegalStateException if none of the ads plugins can prepare playback
     */
    private IAdsPlugin getPreparePlaybackAds(){
        // No ads set returns null, which makes the DAI, client-ads and Yospace entry points return
        // quietly. A non-empty array of plugins that cannot prepare, or an empty array, throws
        // instead.
        if(ads == null) return null;
        for(IAdsPlugin ad:ads){
            // The first capable plugin wins; later plugins are never used for preparation.
            if(ad.canPreparePlayback()){
                return ad;
            }
        }
        throw new IllegalStateException("None of the provided IAdsPlugins can prepare playback");
    }

    /**
     * prepare playback for content with server side ads - required assets key
     * @param assetsKey Live Asset Key for DAI
     *                  <p>Using {@link IAdsPlugin#playWithServerAds(String)}
     */
    public void prepareDAIPlayback(String assetsKey){
        IAdsPlugin ads = getPreparePlaybackAds();
        if(ads==null)return;
        VideoPlayerContainer c = getPlayerContainer();
        if(c == null) return;
        ads.setVideoPlayerContainer(c);
        ads.playWithServerAds(assetsKey);
    }

    /**
     * prepare playback for content with server side ads - VOD Content Source Id, Video Id
     * @param contentSourceId VOD Content Source Id for DAI.
     * @param videoId Video Id for DAI playback
     *                <p>Using {@link IAdsPlugin#playWithServerAds(String,String)}
     */
    public void prepareDAIPlayback(String contentSourceId, String videoId){
        IAdsPlugin ads = getPreparePlaybackAds();
        if(ads==null)return;
        VideoPlayerContainer c = getPlayerContainer();
        if(c == null) return;
        ads.setVideoPlayerContainer(c);
        ads.playWithServerAds(contentSourceId,videoId);
    }

    /**
     * configure the ads plugin with an ads URL, then prepare playback of the stream.
     * @param stream stream URL of the content.
     * @param adsTag URL of the ads.
     */
    public void prepareStreamWithClientAds(String stream, String adsTag){
        IAdsPlugin ads = getPreparePlaybackAds();
        if(ads==null)return;
        VideoPlayerContainer c = getPlayerContainer();
        if(c == null) return;
        // The ads URL is set before preparePlayback so the plugin has it when the resource becomes
        // ready.
        ads.setVideoPlayerContainer(c);
        ads.setAdsUrl(adsTag);
        preparePlayback(stream);
    }

    // Playback - Yospace
    /**
     * initialize yospace proxy
     * @param debugFlags debug flags passed to the ads plugin.
     */
    public void prepareYospaceProxy(int debugFlags){
        IAdsPlugin ads = getPreparePlaybackAds();
        if(ads==null)return;
        VideoPlayerContainer c = getPlayerContainer();
        if(c == null) return;
        ads.setVideoPlayerContainer(c);
        ads.doProxyInit(debugFlags);
    }

    /**
     * initialize yospace session
     * @param debugFlags debug flags passed to the ads plugin.
     */
    public void prepareYospaceSession(int debugFlags){
        IAdsPlugin ads = getPreparePlaybackAds();
        if(ads==null)return;
        VideoPlayerContainer c = getPlayerContainer();
        if(c == null) return;
        ads.setVideoPlayerContainer(c);
        ads.doSessionInit(debugFlags);
    }

    //Playback - Left
    /**
     * prepare url-suffix if needed.
     * @param suffix suffix to the playback URL.
     */
    public void setManifestSuffix(String suffix){
        // Looked up first, so with ads set and none able to prepare, this throws before the suffix
        // is stored.
        IAdsPlugin ads = getPreparePlaybackAds();
        // Stored even without ads so savePlaybackState carries it into preparePlaybackWithState.
        playbackState.setAuth(suffix);
        if(ads == null)return;
        ads.setURLSuffix(suffix);
    }

    // handle background
    /**
     * save the player state for recreation using {@link PlayerManager#preparePlaybackWithState(AmpPlaybackState)}.
     * @return the state fixed according to the current video position.
     */
    public AmpPlaybackState savePlaybackState(){
        if(getVideoPlayerView() != null) {
            // Mutates and returns the same object getPlaybackState returns. Without a player the
            // state comes back unchanged.
            playbackState.setStartPosition(getVideoPlayerView().getCurrentStreamPosition());
            playbackState.setShouldPause(getVideoPlayerView().isPaused());
            playbackState.setMuted(getVideoPlayerView().isMuted());
        }
        return playbackState;
    }

    /**
     * init playback according to previously saved playback state
     * @param playbackState previously saved playback state.
     */
    public void preparePlaybackWithState(AmpPlaybackState playbackState){
        setPlaybackState(playbackState);
        // The suffix is applied before any prepare call so the ads plugin has it when playback
        // starts.
        if(playbackState.getAuth() != null){
            setManifestSuffix(playbackState.getAuth());
        }
        // Playback types: 0 is a plain stream, using the MIME type if one was saved. 1 is DAI with
        // an asset key in resources[0]. 2 is DAI with a content source id in [0] and a video id in
        // [1]. 3 is a stream with client ads and needs an ads URL. Any other value prepares
        // nothing, and the resources array must hold the entries each type reads.
        if(AmpPlaybackState.NAKED_STREAM == playbackState.getPlaybackType()){
            if(playbackState.getMimeType() != null)
                preparePlayback(playbackState.getPlaybackResources()[0], playbackState.getMimeType());
            else
                preparePlayback(playbackState.getPlaybackResources()[0]);
        } else if(AmpPlaybackState.DAI_LIVE == playbackState.getPlaybackType()){
            prepareDAIPlayback(playbackState.getPlaybackResources()[0]);
        } else if(AmpPlaybackState.DAI_VOD == playbackState.getPlaybackType()){
            prepareDAIPlayback(playbackState.getPlaybackResources()[0], playbackState.getPlaybackResources()[1]);
        } else if(AmpPlaybackState.STREAM_WITH_CSAI == playbackState.getPlaybackType()){
            // Without an ads URL, type 3 prepares nothing.
            if(playbackState.getAdsURL() != null) {
                prepareStreamWithClientAds(playbackState.getPlaybackResources()[0], playbackState.getAdsURL());
            }
        }
    }

    /**
     * obtain the interface used to manage reported errors.
     * @return interface used to manage reported errors.
     */
    public IErrorsReporter errors(){
        return errorsReporter;
    }

    /**
     * set the error callback for errors.
     * <p>
     * A pending download exception, if any, is reported to the callback right away.
     * @param callback a simple callback function that will get called when an error occurs
     */
    public void setErrorCallback(IErrorCallback callback) {
        this.errorCallback = callback;
        // A null callback only clears the current one; any pending download exception stays for a
        // later fetch.
        if (this.errorCallback == null) return;
        // A download error raised before a callback was set is delivered as soon as one is set,
        // then cleared.
        Exception x = HttpDownloader.fetchLatestExceptionAndNullify();
        if (x != null) this.errorCallback.onError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR,x);
    }

    /**
     * set player information
     * @param info control information
     */
    public void setPlaybackInfo(PlaybackInfo info){
        this.info = info;
    }

    /**
     * get player information
     * @return info - the control-information for the player
     */
    public PlaybackInfo getPlaybackInfo(){
        return info;
    }

    /**
     * register listener for callbacks from all ads plugins
     * @param iAdsComponentListener the listener that will get callbacks in any event that occurs during AdsPlugin run.
     */
    public void addAdsEventsListener(IAdsComponentListener iAdsComponentListener){
        // Only plugins set at this moment get the listener; plugins set later through setAds do
        // not.
        if (ads == null) return;
        for (IAdsPlugin ad:ads) {
            ad.addEventsListener(iAdsComponentListener);
        }
    }

    // VR
    public AmpRenderingManager getAmpRenderingManager() {
        return ampRenderingManager;
    }

    public void setAmpRenderingManager(AmpRenderingManager ampRenderingManager) {
        this.ampRenderingManager = ampRenderingManager;
    }

    public RendererBuilder getRendererBuilder() {
        return rendererBuilder;
    }

    public void setRendererBuilder(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    /**
     * init rendering manager
     * @param surfaceReadyListener: if provided
     */
    public void initRenderer(SurfaceReadyListener surfaceReadyListener){
        // Needs setRendererBuilder first. Display, interactive and projection modes are read from
        // the current playback state, so set that state before this call; any previous rendering
        // manager is replaced.
        ampRenderingManager = rendererBuilder.setVideoPlayerContainer(playerContainer)
                .setDisplayMode(this.getPlaybackState().getDisplayMode())
                .setInteractiveMode(this.getPlaybackState().getInteractiveMode())
                .setProjectionMode(this.getPlaybackState().getProjectionMode())
                .setSurfaceReadyListener(surfaceReadyListener)
                .build();
    }

    public void firePlayerEventToBroadcast(int nPlayerEvent){
        // Receivers filter on this action and read the event from the "playerEvent" int extra; the
        // container's context sends the broadcast.
        Intent localIntent = new Intent(BACKGROUND_PLAYBACK_ACTION);

        // Add the data to broadcast in Extras
        localIntent.putExtra("playerEvent", nPlayerEvent);

        // Broadcasts the Intent.
        getPlayerContainer().getContext().sendBroadcast(localIntent);
    }

    public static class MediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Media button intents go to the static session, that is, the most recently created
            // manager's.
            MediaButtonReceiver.handleIntent(mSession, intent);
        }
    }
}
