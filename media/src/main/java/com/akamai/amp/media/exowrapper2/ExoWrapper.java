package com.akamai.amp.media.exowrapper2;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.akamai.amp.downloader.LocalPathProvider;
import com.akamai.amp.downloader.OfflineStreamKeyProvider;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerViewExo;
import com.akamai.amp.media.elements.DRMKey;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.utils.LogManager;
import com.akamai.exoplayer2.AmpBasePlayer;
import com.akamai.exoplayer2.util.AMPPreSettings;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays a {@link MediaResource} with ExoPlayer for {@link VideoPlayerViewExo}: builds the media
 * source of the stream (HLS, DASH or progressive, with its DRM, sideloaded captions and offline
 * stream keys), the player from the request settings of {@link AMPPreSettings}, and hands the
 * player's events to the view.
 */
public class ExoWrapper implements IMuteable {

    private static final String TAG = "ExoWrapper";

    /** Playback speed used to catch up with the live edge in low latency mode. */
    private static final float LOW_LATENCY_CATCH_UP_RATE = 1.1f;

    private final Context context;
    private final Player.EventListener exoEventsListener;
    private final Handler handler = Util.createHandlerForCurrentOrMainLooper();
    private final SourceEvents sourceEvents = new SourceEvents();

    private AmpBasePlayer player;
    private DefaultTrackSelector trackSelector;
    private BandwidthMeter bandwidthMeter;
    private VideoPlayerViewExo videoPlayer;
    private VideoPlayerContainer videoPlayerContainer;
    private VideoPlayerViewExo.VideoStatsEvents videoSizeEvents;
    private SurfaceHolder surfaceHolder;
    private Surface surface;

    private MediaResource mediaResource;
    private MediaResource preparedResource;
    private OfflineStreamKeyProvider offlineStreamKeyProvider;
    private long startPositionMs = C.TIME_UNSET;
    private boolean playWhenReady = false;
    private boolean isOnResume = false;
    private float volume = 1f;
    private float playbackRate = 1f;
    private float pitch = 1f;

    private boolean closeCaptionsEnabled = false;
    private final List<TextOutput> textOutputs = new ArrayList<>();
    private MetadataOutput metadataOutput;
    private List<SideloadedCaptionsData> sideloadedCaptions;
    private int trackIndex = -1;
    private int formatIndex = -1;
    private int maxBitrate = Integer.MAX_VALUE;
    private int selectionOverride = -1;
    private Format downstreamFormat;

    /**
     * @param context the view's context
     * @param exoEventsListener also told about the player's events, may be null
     */
    public ExoWrapper(Context context, Player.EventListener exoEventsListener) {
        this.context = context;
        this.exoEventsListener = exoEventsListener;
    }

    // ----------------------------- Views and listeners -----------------------------

    /**
     * The view gets the player's events, and the load and DRM events of its media sources.
     */
    public void setVideoPlayerAsErrorListener(VideoPlayerViewExo videoPlayer) {
        if (this.videoPlayer == videoPlayer) return;
        if (player != null && this.videoPlayer != null) player.removeListener(this.videoPlayer);
        this.videoPlayer = videoPlayer;
        if (player != null && videoPlayer != null) player.addListener(videoPlayer);
    }

    public void nullifyErrorEventListeners() {
        setVideoPlayerAsErrorListener(null);
    }

    public void setVideoPlayerContainer(VideoPlayerContainer videoPlayerContainer) {
        this.videoPlayerContainer = videoPlayerContainer;
    }

    public void setVideoSizeEvents(VideoPlayerViewExo.VideoStatsEvents videoSizeEvents) {
        this.videoSizeEvents = videoSizeEvents;
    }

    /** The holder of the view's surface, where the video is shown. */
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        setSurfaceHolder(holder);
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null && surface == null) player.setVideoSurfaceHolder(holder);
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    /** A surface that replaces the view's own, for example one of a rendering manager. */
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (player == null) return;
        if (surface != null) player.setVideoSurface(surface);
        else player.setVideoSurfaceHolder(surfaceHolder);
    }

    /**
     * @return the renderer of the view's GL thread. The video goes to the view's surface from
     * the player's decoders, so it only clears the frame.
     */
    public GLSurfaceView.Renderer getRenderer() {
        return new GLSurfaceView.Renderer() {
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
        };
    }

    public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
        // Used by the next player and media sources that are built.
        this.bandwidthMeter = bandwidthMeter;
    }

    public void setOfflineStreamKeyProvider(OfflineStreamKeyProvider offlineStreamKeyProvider) {
        this.offlineStreamKeyProvider = offlineStreamKeyProvider;
    }

    public AmpBasePlayer getPlayer() {
        return player;
    }

    // ----------------------------- Playback -----------------------------

    public void setMediaResource(MediaResource mediaResource) {
        this.mediaResource = mediaResource;
    }

    /**
     * Plays the media from the position in seconds (from the default position when it is 0 or
     * less, which for a live stream is the live edge).
     */
    public void play(MediaResource media, int positionInSeconds) {
        mediaResource = media;
        preparedResource = null;
        downstreamFormat = null;
        startPositionMs = positionInSeconds > 0 ? positionInSeconds * 1000L : C.TIME_UNSET;
        preparePlayback();
    }

    /**
     * Builds the player when there is none, and prepares it with the media resource. When the
     * player already has that resource (a recovery after an error), it is prepared again from
     * where it stopped.
     */
    public void preparePlayback() {
        if (mediaResource == null || mediaResource.getResourceUrl() == null) {
            LogManager.error(TAG, "preparePlayback(): no media resource to play");
            return;
        }
        if (player == null) {
            initializePlayer();
        } else if (mediaResource == preparedResource) {
            player.prepare();
            return;
        }
        MediaSource mediaSource;
        try {
            mediaSource = buildMediaSource(mediaResource);
        } catch (RuntimeException e) {
            // An unsupported stream type or DRM scheme ends in the view's error path.
            LogManager.error(TAG, "Can't build the media source of " + mediaResource.getResourceUrl(), e);
            if (videoPlayer != null) videoPlayer.onLoadError(0, null, null, null, new IOException(e), false);
            return;
        }
        if (startPositionMs != C.TIME_UNSET) {
            player.setMediaSource(mediaSource, startPositionMs);
        } else {
            player.setMediaSource(mediaSource, true);
        }
        player.setPlayWhenReady(playWhenReady);
        player.prepare();
        preparedResource = mediaResource;
    }

    private void initializePlayer() {
        AMPPreSettings settings = AMPPreSettings.getPreSettingsInstance();
        trackSelector = new DefaultTrackSelector(context);
        if (maxBitrate != Integer.MAX_VALUE) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoBitrate(maxBitrate));
        }
        if (closeCaptionsEnabled) applyCloseCaptions();
        LoadControl loadControl = settings.getDefaultLoadControl() != null
                ? settings.getDefaultLoadControl() : new DefaultLoadControl();
        if (bandwidthMeter == null) bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context, DataSourceBuilder.buildRendererFactory(context, false))
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter);
        player = new AmpBasePlayer(builder);
        player.addListener(playerListener);
        if (videoPlayer != null) player.addListener(videoPlayer);
        if (exoEventsListener != null) player.addListener(exoEventsListener);
        for (TextOutput output : textOutputs) player.addTextOutput(output);
        if (metadataOutput != null) player.addMetadataOutput(metadataOutput);
        if (surface != null) player.setVideoSurface(surface);
        else if (surfaceHolder != null) player.setVideoSurfaceHolder(surfaceHolder);
        player.setVolume(volume);
        player.setPlaybackParameters(new PlaybackParameters(playbackRate, pitch));
    }

    /**
     * On resume, builds the player again (released by {@link #releasePlayer()}) and goes on from
     * where it was.
     */
    public void checkInitializePlayer() {
        if (player != null || mediaResource == null) return;
        if (isOnResume) {
            isOnResume = false;
            preparePlayback();
        }
    }

    public void setIsOnResume() {
        isOnResume = true;
    }

    /**
     * Releases the player, keeping the position (except for live streams, which go back to the
     * live edge) and play-when-ready for {@link #checkInitializePlayer()}.
     */
    public void releasePlayer() {
        if (player == null) return;
        playWhenReady = player.getPlayWhenReady();
        startPositionMs = player.isCurrentWindowLive() ? C.TIME_UNSET : Math.max(0, player.getCurrentPosition());
        player.release();
        player = null;
    }

    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (player != null) player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player != null ? player.getPlayWhenReady() : playWhenReady;
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void resume() {
        setPlayWhenReady(true);
    }

    public void stop() {
        if (player != null) player.stop();
    }

    /** @return the player state, {@link Player#STATE_IDLE} without a player */
    public int getPlaybackState() {
        return player != null ? player.getPlaybackState() : Player.STATE_IDLE;
    }

    public void seekToSeconds(int seconds) {
        if (player != null) player.seekTo(seconds * 1000L);
    }

    /** Seeks to the default position: the live edge of a live stream, else the start. */
    public void seekToDefaultPosition() {
        if (player != null) player.seekToDefaultPosition();
    }

    public boolean isLive() {
        return player != null && player.isCurrentWindowLive();
    }

    public long getCurrentPositionMillis() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int getCurrentPositionSeconds() {
        return (int) (getCurrentPositionMillis() / 1000);
    }

    /** @return the duration in seconds, 0 while unknown */
    public int getDurationSeconds() {
        if (player == null) return 0;
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? 0 : (int) (duration / 1000);
    }

    /** @return the position in milliseconds from the start of the current period */
    public long getCurrentPositionPeriod() {
        if (player == null) return C.TIME_UNSET;
        Timeline timeline = player.getCurrentTimeline();
        long position = player.getCurrentPosition();
        if (timeline.isEmpty()) return position;
        Timeline.Period period = timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
        return position - period.getPositionInWindowMs();
    }

    /** @return the wall-clock time in milliseconds of the window start, or C.TIME_UNSET */
    public long getWindowStartTime() {
        if (player == null) return C.TIME_UNSET;
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) return C.TIME_UNSET;
        return timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window()).windowStartTimeMs;
    }

    public int getBufferedPercentage() {
        return player != null ? player.getBufferedPercentage() : 0;
    }

    /** @return the buffered media ahead of the position, in milliseconds */
    public long getBufferAvailable() {
        return player != null ? player.getTotalBufferedDuration() : 0;
    }

    // ----------------------------- Rate, volume -----------------------------

    public float getPlaybackRate() {
        return player != null ? player.getPlaybackParameters().speed : playbackRate;
    }

    public void setPlaybackRate(float rate, float pitch) {
        this.playbackRate = rate;
        this.pitch = pitch;
        if (player != null) player.setPlaybackParameters(new PlaybackParameters(rate, pitch));
    }

    /**
     * In low latency mode, keeps a live stream near its live edge: when more than the maximum
     * low latency buffer is loaded the player jumps to the live edge (if seek jumps are allowed)
     * or plays a little faster, and back at the target buffer it plays at the set rate again.
     */
    public void adjustPlaybackRate() {
        AMPPreSettings settings = AMPPreSettings.getPreSettingsInstance();
        if (player == null || !settings.isLowLatency() || !player.isCurrentWindowLive()) return;
        long buffered = player.getTotalBufferedDuration();
        AMPPreSettings.LowLatencySettings lowLatency = settings.getLowLatencySettings();
        float speed = player.getPlaybackParameters().speed;
        if (buffered > lowLatency.getMaxLowLatencyBuffer()) {
            if (settings.isAllowSeekJumps()) {
                player.seekToDefaultPosition();
            } else if (speed != LOW_LATENCY_CATCH_UP_RATE) {
                player.setPlaybackParameters(new PlaybackParameters(LOW_LATENCY_CATCH_UP_RATE, pitch));
            }
        } else if (buffered <= lowLatency.getTargetLowLatencyBuffer() && speed != playbackRate) {
            player.setPlaybackParameters(new PlaybackParameters(playbackRate, pitch));
        }
    }

    @Override
    public void mute() {
        setVolume(0f);
    }

    @Override
    public void unmute() {
        setVolume(1f);
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) player.setVolume(volume);
    }

    // ----------------------------- Tracks and bitrates -----------------------------

    private int getRendererIndex(int trackType) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;
        if (info == null) return -1;
        for (int i = 0; i < info.getRendererCount(); i++) {
            if (info.getRendererType(i) == trackType) return i;
        }
        return -1;
    }

    private TrackGroupArray getTrackGroups(int trackType) {
        int renderer = getRendererIndex(trackType);
        if (renderer < 0) return null;
        return trackSelector.getCurrentMappedTrackInfo().getTrackGroups(renderer);
    }

    public TrackGroupArray getVideoTrackArray() {
        return getTrackGroups(C.TRACK_TYPE_VIDEO);
    }

    public TrackGroupArray getAudioTrackArray() {
        return getTrackGroups(C.TRACK_TYPE_AUDIO);
    }

    /** Plays the audio track group at the index. */
    public void selectAudioTrack(int index) {
        setOverride(C.TRACK_TYPE_AUDIO, index, 0);
    }

    /** @return the index of the audio track group playing, 0 when unknown */
    public int getCurrentAudioTrackIndex() {
        int renderer = getRendererIndex(C.TRACK_TYPE_AUDIO);
        if (renderer < 0 || player == null) return 0;
        TrackSelection selection = player.getCurrentTrackSelections().get(renderer);
        if (selection == null) return 0;
        return Math.max(0, getAudioTrackArray().indexOf(selection.getTrackGroup()));
    }

    /**
     * Selects the track at formatIndex of the group at groupIndex for the renderer of the type,
     * or clears the selection when groupIndex is -1.
     */
    private void setOverride(int trackType, int groupIndex, int formatIndex) {
        int renderer = getRendererIndex(trackType);
        if (renderer < 0) return;
        TrackGroupArray groups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(renderer);
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
        if (groupIndex < 0) {
            builder.clearSelectionOverrides(renderer);
        } else if (groupIndex < groups.length && formatIndex < groups.get(groupIndex).length) {
            builder.setRendererDisabled(renderer, false)
                    .setSelectionOverride(renderer, groups, new DefaultTrackSelector.SelectionOverride(groupIndex, formatIndex));
        } else {
            LogManager.error(TAG, "No track " + groupIndex + "/" + formatIndex + " of type " + trackType);
            return;
        }
        trackSelector.setParameters(builder);
    }

    /**
     * @return the indexes, in the first video group, of its formats ordered by bitrate
     */
    private List<Integer> getVideoFormatsByBitrate() {
        List<Integer> indexes = new ArrayList<>();
        TrackGroupArray groups = getVideoTrackArray();
        if (groups == null || groups.length == 0) return indexes;
        final TrackGroup group = groups.get(0);
        for (int i = 0; i < group.length; i++) indexes.add(i);
        Collections.sort(indexes, (a, b) -> Integer.compare(group.getFormat(a).bitrate, group.getFormat(b).bitrate));
        return indexes;
    }

    private Format getVideoFormat(int bitrateIndex) {
        List<Integer> indexes = getVideoFormatsByBitrate();
        if (bitrateIndex < 0 || bitrateIndex >= indexes.size()) return null;
        return getVideoTrackArray().get(0).getFormat(indexes.get(bitrateIndex));
    }

    public int getBitratesCount() {
        return getVideoFormatsByBitrate().size();
    }

    /** @return the bitrate at the index, from lowest to highest, or -1 */
    public int getBitrateByIndex(int index) {
        Format format = getVideoFormat(index);
        return format != null ? format.bitrate : -1;
    }

    /** @return the index of the bitrate, from lowest to highest, or -1 */
    public int getIndexByBitRate(int bitrate) {
        for (int i = 0; i < getBitratesCount(); i++) {
            if (getBitrateByIndex(i) == bitrate) return i;
        }
        return -1;
    }

    /** @return the index of each bitrate, from lowest to highest, by bitrate */
    public HashMap<Integer, Integer> getAvalialeBitrtaes() {
        HashMap<Integer, Integer> bitrates = new HashMap<>();
        for (int i = 0; i < getBitratesCount(); i++) bitrates.put(getBitrateByIndex(i), i);
        return bitrates;
    }

    public List<QualityLevel> getQualityLevels() {
        List<QualityLevel> levels = new ArrayList<>();
        for (int i = 0; i < getBitratesCount(); i++) {
            Format format = getVideoFormat(i);
            levels.add(new QualityLevel(format.bitrate, format.width, format.height));
        }
        return levels;
    }

    /**
     * Plays only the quality at the index (from lowest to highest bitrate), or adapts again with
     * -1.
     */
    public void setQualityLevel(int index) {
        selectionOverride = index;
        List<Integer> indexes = getVideoFormatsByBitrate();
        if (index < 0 || index >= indexes.size()) {
            selectionOverride = -1;
            setOverride(C.TRACK_TYPE_VIDEO, -1, 0);
        } else {
            setOverride(C.TRACK_TYPE_VIDEO, 0, indexes.get(index));
        }
    }

    public int getSelectionOverride() {
        return selectionOverride;
    }

    public void setBitrateIndexForPlay(int index) {
        setQualityLevel(index);
    }

    /** @param maxBitrate the highest video bitrate to play, in bits per second */
    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
        if (trackSelector != null) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoBitrate(maxBitrate));
        }
    }

    /**
     * @return the bitrate of the video (or, for audio only, the audio) playing; while no decoder
     * has it, the bitrate of the stream variant being loaded; -1 when unknown
     */
    public long getCurrentBitrate() {
        if (player == null) return -1;
        Format format = player.getVideoFormat() != null ? player.getVideoFormat() : player.getAudioFormat();
        if (format == null || format.bitrate == Format.NO_VALUE) format = downstreamFormat;
        return format != null && format.bitrate != Format.NO_VALUE ? format.bitrate : -1;
    }

    public float getFrameRate() {
        Format format = player != null ? player.getVideoFormat() : null;
        return format != null && format.frameRate != Format.NO_VALUE ? format.frameRate : -1;
    }

    // ----------------------------- Captions and metadata -----------------------------

    public void enableCloseCaptions() {
        closeCaptionsEnabled = true;
        if (trackSelector != null) applyCloseCaptions();
    }

    private void applyCloseCaptions() {
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setPreferredTextLanguage(Locale.getDefault().getLanguage())
                .setSelectUndeterminedTextLanguage(true));
    }

    public void setTextRendererOutput(TextOutput output) {
        if (output == null || textOutputs.contains(output)) return;
        textOutputs.add(output);
        if (player != null) player.addTextOutput(output);
    }

    public void clearTextOutput(TextOutput output) {
        textOutputs.remove(output);
        if (player != null) player.removeTextOutput(output);
    }

    public void setMetadataListener(MetadataOutput metadataListener) {
        if (player != null && metadataOutput != null) player.removeMetadataOutput(metadataOutput);
        metadataOutput = metadataListener;
        if (player != null && metadataListener != null) player.addMetadataOutput(metadataListener);
    }

    /** Captions files played beside the stream from the next preparation on. */
    public void sideload(List<SideloadedCaptionsData> data) {
        sideloadedCaptions = data;
    }

    /** @return each text track as (group index, format index) with its language or label */
    public Map<Pair<Integer, Integer>, String> getDataTracks() {
        Map<Pair<Integer, Integer>, String> tracks = new LinkedHashMap<>();
        TrackGroupArray groups = getTrackGroups(C.TRACK_TYPE_TEXT);
        if (groups == null) return tracks;
        for (int g = 0; g < groups.length; g++) {
            for (int f = 0; f < groups.get(g).length; f++) {
                Format format = groups.get(g).getFormat(f);
                String name = format.label != null ? format.label : format.language != null ? format.language : format.id;
                tracks.put(new Pair<>(g, f), name);
            }
        }
        return tracks;
    }

    /** Shows the text track group at the index. */
    public void setTrackIndex(int index) {
        setTrackIndexes(index, Math.max(formatIndex, 0));
    }

    /** Shows the text track at the index in the selected group. */
    public void setFormatIndex(int index) {
        setTrackIndexes(Math.max(trackIndex, 0), index);
    }

    public void setTrackIndexes(int trackIndex, int formatIndex) {
        this.trackIndex = trackIndex;
        this.formatIndex = formatIndex;
        setOverride(C.TRACK_TYPE_TEXT, trackIndex, formatIndex);
    }

    // ----------------------------- Media sources -----------------------------

    /**
     * @return the MIME type of the resource's stream type (HLS, DASH), or null for a progressive
     * file
     */
    public static String getMimeType(MediaResource resource) {
        switch (getContentType(resource)) {
            case C.TYPE_HLS:
                return MimeTypes.APPLICATION_M3U8;
            case C.TYPE_DASH:
                return MimeTypes.APPLICATION_MPD;
            case C.TYPE_SS:
                return MimeTypes.APPLICATION_SS;
            default:
                return null;
        }
    }

    private static int getContentType(MediaResource resource) {
        String mimeType = resource.getMimeType();
        if (mimeType != null) {
            String type = mimeType.toLowerCase(Locale.US);
            if (type.contains("mpegurl")) return C.TYPE_HLS;
            if (type.contains("dash")) return C.TYPE_DASH;
            if (type.contains("ms-sstr")) return C.TYPE_SS;
        }
        return Util.inferContentType(Uri.parse(resource.getResourceUrl()), resource.getExtension());
    }

    private MediaSource buildMediaSource(MediaResource resource) {
        Uri uri = Uri.parse(resource.getResourceUrl());
        TransferListener transferListener = bandwidthMeter != null ? bandwidthMeter.getTransferListener() : null;
        DataSource.Factory dataSourceFactory = DataSourceBuilder.buildDataSourceFactory(context, transferListener);
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri).setMimeType(getMimeType(resource));
        DownloadRequest download = getDownloadRequest(uri);
        Cache downloadCache = LocalPathProvider.getSharedDownloadCache();
        if (download != null && downloadCache != null) {
            // A downloaded stream is read from the download cache (read only); the network is
            // used only for what is not there.
            dataSourceFactory = new CacheDataSource.Factory().setCache(downloadCache)
                    .setUpstreamDataSourceFactory(dataSourceFactory).setCacheWriteDataSinkFactory(null);
        }

        MediaSourceFactory factory;
        int type = getContentType(resource);
        switch (type) {
            case C.TYPE_HLS:
                factory = new HlsMediaSource.Factory(dataSourceFactory)
                        .setAllowChunklessPreparation(AMPPreSettings.getPreSettingsInstance().isAllowChunklessPreparation());
                break;
            case C.TYPE_DASH:
                factory = new DashMediaSource.Factory(dataSourceFactory);
                break;
            case C.TYPE_OTHER:
                factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                break;
            default:
                throw new IllegalStateException("Unsupported stream type: " + type);
        }

        if (download != null) item.setStreamKeys(download.streamKeys);

        DRMKey drmKey = resource.getSelectedDRMKey();
        if (drmKey != null && drmKey.getDRMScheme() != null) {
            HttpDataSource.Factory licenseDataSource = DataSourceBuilder.buildHttpDataSourceFactory();
            DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(drmKey.getDRMScheme().getUuid(), FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(new HttpMediaDrmCallback(drmKey.getLicenseUrl(), licenseDataSource));
            if (download != null && download.keySetId != null) {
                drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, download.keySetId);
            }
            factory.setDrmSessionManager(drmSessionManager);
        }

        MediaSource mediaSource = factory.createMediaSource(item.build());
        if (sideloadedCaptions != null && !sideloadedCaptions.isEmpty()) {
            List<MediaSource> sources = new ArrayList<>();
            sources.add(mediaSource);
            SingleSampleMediaSource.Factory captionsFactory = new SingleSampleMediaSource.Factory(dataSourceFactory);
            for (SideloadedCaptionsData captions : sideloadedCaptions) {
                MediaItem.Subtitle subtitle = new MediaItem.Subtitle(Uri.parse(captions.getUrl()),
                        captions.getMimeType(), captions.getLanguage());
                sources.add(captionsFactory.createMediaSource(subtitle, C.TIME_UNSET));
            }
            mediaSource = new MergingMediaSource(sources.toArray(new MediaSource[0]));
        }
        mediaSource.addEventListener(handler, sourceEvents);
        mediaSource.addDrmEventListener(handler, sourceEvents);
        return mediaSource;
    }

    private DownloadRequest getDownloadRequest(Uri uri) {
        if (offlineStreamKeyProvider == null) return null;
        return offlineStreamKeyProvider.getDownloadRequest(uri);
    }

    // ----------------------------- Events -----------------------------

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (videoSizeEvents != null) videoSizeEvents.videoSizeChanged(videoSize.width, videoSize.height);
        }
    };

    /** Hands the load and DRM events of the media sources to the current view. */
    private class SourceEvents implements MediaSourceEventListener, DrmSessionEventListener {

        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (videoPlayer != null) videoPlayer.onLoadStarted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (videoPlayer != null) videoPlayer.onLoadCompleted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (videoPlayer != null) videoPlayer.onLoadCanceled(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            if (videoPlayer != null) videoPlayer.onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, error, wasCanceled);
        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            // The format of the video (or muxed) chunks being loaded: the variant playing next.
            boolean video = mediaLoadData.trackType == C.TRACK_TYPE_VIDEO || mediaLoadData.trackType == C.TRACK_TYPE_DEFAULT;
            if (video && mediaLoadData.trackFormat != null) downstreamFormat = mediaLoadData.trackFormat;
            if (videoPlayer != null) videoPlayer.onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData);
        }

        @Override
        public void onDrmKeysLoaded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            if (videoPlayer != null) videoPlayer.onDrmKeysLoaded(windowIndex, mediaPeriodId);
        }

        /**
         * The session's error, as the player reports it again when it reaches the session
         * (DrmSessionException), so that the error callback gets it once.
         */
        @Override
        public void onDrmSessionManagerError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, Exception error) {
            if (videoPlayer != null) videoPlayer.onDrmSessionManagerError(windowIndex, mediaPeriodId, new DrmSession.DrmSessionException(error));
        }
    }
}
