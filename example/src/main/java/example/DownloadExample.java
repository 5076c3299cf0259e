/*
 * The flow advances through callbacks of the download handler. start() registers
 * downloaderListener and asks for the download through prepareListener. A stream with several
 * options goes through chooseTracks, which fills chosen; the handler then reads chosen back
 * through rendererSelection. downloaderListener ignores other URLs. It drives the progress
 * printing and starts offline playback once, on the first COMPLETED. Deleting the download at the
 * end loops back into that listener to print the final list. offlineSwitch is static and is shared
 * by every instance.
 */
package example;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.downloader.AmpDownloadHandler;
import com.akamai.amp.downloader.LocalPathProvider;
import com.akamai.amp.downloader.listener.AmpDownloaderListener;
import com.akamai.amp.downloader.listener.PrepareDownloadListener;
import com.akamai.amp.downloader.listener.RendererSelectionListener;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.cache.Cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The download flow of the example ("download" option): prepares the stream for download, offers
 * its tracks and chooses one of each kind (the lowest video bitrate, the first audio and text
 * track), downloads it to the app's storage while printing its progress, lists the downloads,
 * goes offline (the host's {@link #setOfflineSwitch switch}, which stops the local server), plays
 * the stream from the download and, once it has played to its end, removes the download. Each
 * step is also recorded in the Activity's events as "download ...".
 */
public class DownloadExample {

    /**
     * Read only in playOffline, so it must be set before the download completes for the run to go
     * offline.
     */
    private static Runnable offlineSwitch;

    private final ExampleActivity activity;
    private final AmpPlayer ampPlayer;
    private final String url;
    private final AmpDownloadHandler handler;
    private final MediaResource mediaResource;
    /**
     * Used only to repeat printProgress every 250 ms on the main thread.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /** The track chosen for each renderer that is downloaded. */
    private final Map<Integer, DefaultTrackSelector.SelectionOverride> chosen = new HashMap<>();
    /**
     * The latest DOWNLOADING update. printProgress is posted only after this is set, so it never
     * reads null.
     */
    private Download running;
    /**
     * Guards the COMPLETED branch so that later COMPLETED notifications for the same URL do not
     * list and replay it again.
     */
    private boolean playedOffline;

    /**
     * Sets what going offline means for this run (the host stops the server that served the
     * stream); null keeps the network up.
     */
    public static void setOfflineSwitch(Runnable offline) {
        offlineSwitch = offline;
    }

    public DownloadExample(ExampleActivity activity, AmpPlayer ampPlayer, String url) {
        this.activity = activity;
        this.ampPlayer = ampPlayer;
        this.url = url;
        this.handler = new AmpDownloadHandler(activity.getApplicationContext());
        this.mediaResource = new MediaResource(url, null);
        this.mediaResource.setTitle(Uri.parse(url).getLastPathSegment());
    }

    /** Starts the flow: the stream is prepared for download. */
    public void start() {
        // Registered before the download is requested, so state changes reported after the request
        // reach this flow.
        handler.addListener(downloaderListener);
        step("prepare " + url);
        // The answer comes back through prepareListener as one option, several options, or a
        // failure.
        handler.toggleDownload(activity, mediaResource, prepareListener);
    }

    private final PrepareDownloadListener prepareListener = new PrepareDownloadListener() {
        @Override
        public void onSingleDownloadOptionAvailable(MediaResource resource) {
            step("single option: the whole stream");
            // No tracks are chosen here, so chosen stays empty.
            handler.startDownload(resource);
        }

        @Override
        public void onMultipleDownloadOptionsAvailable(MediaResource resource,
                                                       MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                                       DefaultTrackSelector.Parameters parameters) {
            step("multiple options");
            // chosen must be filled before extractSelectedRenderers, which queries
            // rendererSelection for each renderer.
            chooseTracks(mappedTrackInfo);
            handler.extractSelectedRenderers(rendererSelection);
            handler.startDownload(resource);
        }

        @Override
        public void onFailed(IOException exception) {
            // Nothing is started after a failure, so the flow ends here.
            step("failed " + exception);
        }
    };

    /** Prints the tracks offered for each renderer and picks one for video, audio and text. */
    private void chooseTracks(MappingTrackSelector.MappedTrackInfo info) {
        for (int renderer = 0; renderer < info.getRendererCount(); renderer++) {
            TrackGroupArray groups = info.getTrackGroups(renderer);
            int type = info.getRendererType(renderer);
            for (int g = 0; g < groups.length; g++) {
                TrackGroup group = groups.get(g);
                for (int t = 0; t < group.length; t++) {
                    ExampleActivity.print("download offered: renderer " + renderer + " (" + typeName(type) + ") group "
                            + g + " track " + t + ": " + describe(group.getFormat(t)));
                }
            }
            // Renderers without groups, or of another type such as metadata, get no entry in
            // chosen, so rendererSelection disables them.
            if (groups.length == 0 || (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT)) {
                continue;
            }
            // The first group with a language (captions carried in the video have none), and in
            // it the track of the lowest bitrate.
            int chosenGroup = 0;
            // Scanning backwards leaves the lowest index whose first format has a language. Groups
            // 0 (no language), 1 (en) and 2 (fr) give 2, then 1. If no group has a language, group
            // 0 is kept.
            for (int g = groups.length - 1; g >= 0; g--) {
                if (groups.get(g).getFormat(0).language != null) {
                    chosenGroup = g;
                }
            }
            TrackGroup group = groups.get(chosenGroup);
            int track = 0;
            // Only a strictly lower bitrate replaces the current pick, so ties keep the earlier
            // track. Bitrates 800000, 300000 and 300000 choose track 1.
            for (int t = 1; t < group.length; t++) {
                if (group.getFormat(t).bitrate < group.getFormat(track).bitrate) {
                    track = t;
                }
            }
            // One override per kept renderer, pairing the chosen group index with the track index
            // inside it.
            chosen.put(renderer, new DefaultTrackSelector.SelectionOverride(chosenGroup, track));
            step("chosen " + typeName(type) + ": " + describe(group.getFormat(track)));
        }
    }

    private final RendererSelectionListener rendererSelection = new RendererSelectionListener() {
        @Override
        public boolean isRendererDisabled(int rendererIndex) {
            // A renderer is downloaded only if chooseTracks stored a choice for it.
            return !chosen.containsKey(rendererIndex);
        }

        @Override
        public List<DefaultTrackSelector.SelectionOverride> getSelectionOverrides(int rendererIndex) {
            // Returns the single override stored for this renderer.
            return Collections.singletonList(chosen.get(rendererIndex));
        }
    };

    private final AmpDownloaderListener downloaderListener = new AmpDownloaderListener() {
        @Override
        public void onDownloadsChanged(Download download) {
            // The comparison is on the exact URL string, so updates for any other download are
            // ignored.
            if (!download.request.uri.toString().equals(url)) {
                return;
            }
            // A REMOVING download still present in the handler's list is printed as REMOVING. It
            // counts as removed only once its URI is gone from the list.
            boolean removed = download.state == Download.STATE_REMOVING
                    && !handler.getDownloadList().containsKey(download.request.uri);
            step((removed ? "removed" : stateName(download.state)) + " " + describe(download));
            // Every update cancels the pending progress print, and only a DOWNLOADING update
            // reposts it. This leaves at most one repeating chain, which stops when the download
            // leaves that state.
            progressHandler.removeCallbacks(printProgress);
            if (download.state == Download.STATE_DOWNLOADING) {
                running = download;
                progressHandler.postDelayed(printProgress, 250);
            } else if (download.state == Download.STATE_COMPLETED && !playedOffline) {
                // Set before playOffline runs, so a COMPLETED update arriving during playback is
                // not handled twice.
                playedOffline = true;
                listDownloads();
                playOffline();
            } else if (removed) {
                listDownloads();
            }
        }
    };

    private final Runnable printProgress = new Runnable() {
        @Override
        public void run() {
            ExampleActivity.print("download progress " + describe(running));
            // Reposts itself until the next onDownloadsChanged cancels it.
            progressHandler.postDelayed(this, 250);
        }
    };

    private void listDownloads() {
        HashMap<Uri, Download> downloads = handler.getDownloadList();
        Cache cache = LocalPathProvider.getSharedDownloadCache();
        // Stored bytes come from the shared download cache, or 0 when there is none.
        step("listed " + downloads.size() + " (" + (cache == null ? 0 : cache.getCacheSpace()) + " bytes stored)");
        for (Download download : downloads.values()) {
            List<String> keys = new ArrayList<>();
            for (StreamKey key : download.request.streamKeys) {
                // Each stream key prints as group/track, e.g. "0/2".
                keys.add(key.groupIndex + "/" + key.trackIndex);
            }
            ExampleActivity.print("download list: " + download.request.uri + " " + stateName(download.state)
                    + " stream keys " + keys + " " + describe(download));
        }
    }

    /** Goes offline and plays the stream from the download; removes the download at its end. */
    private void playOffline() {
        // Runs before playback is prepared, so the stream can only be played from the download.
        if (offlineSwitch != null) {
            offlineSwitch.run();
            step("offline");
        }
        // The download handler is handed to the player before preparePlayback, so the prepared URL
        // can be served from the download.
        ampPlayer.setDownloadRequestProvider(handler);
        ampPlayer.preparePlayback(url);
        VideoPlayerView view = ampPlayer.getVideoPlayerView();
        // Without a view no listener is added, so the download is never removed.
        if (view == null) {
            step("no player view");
            return;
        }
        view.addEventsListener(new IPlayerEventsListener() {
            @Override
            public boolean onPlayerEvent(int eventType) {
                if (eventType == 3) {
                    step("playing from local storage");
                } else if (eventType == 28) {
                    step("played to its end " + activity.describePlayer());
                    step("remove");
                    // The deletion comes back through downloaderListener, first as REMOVING and
                    // then as removed. The removed update prints the download list again.
                    handler.deleteDownload(Uri.parse(url));
                }
                return false;
            }

            @Override
            public boolean onPlayerExtendedEvent(int type, int arg1, int arg2) {
                return false;
            }
        });
    }

    private void step(String text) {
        activity.getEvents().add("download " + text);
        ExampleActivity.print("download " + text);
    }

    private static String describe(Download download) {
        // The percentage is clamped at 0 because ExoPlayer reports an unknown percentage as a
        // negative value. 42.6 with 1048576 bytes prints "43% 1048576 bytes".
        return String.format(java.util.Locale.US, "%.0f%% %d bytes", Math.max(0f, download.getPercentDownloaded()),
                download.getBytesDownloaded());
    }

    private static String describe(Format format) {
        // Language, bitrate and size are left out when unset (null, or not above 0). A typical
        // result is "1 video/avc 300000 b/s 640x360".
        return format.id + " " + format.sampleMimeType + (format.language != null ? " " + format.language : "")
                + (format.bitrate > 0 ? " " + format.bitrate + " b/s" : "")
                + (format.width > 0 ? " " + format.width + "x" + format.height : "");
    }

    private static String typeName(int type) {
        switch (type) {
            case C.TRACK_TYPE_VIDEO: return "video";
            case C.TRACK_TYPE_AUDIO: return "audio";
            case C.TRACK_TYPE_TEXT: return "text";
            case C.TRACK_TYPE_METADATA: return "metadata";
            // Unlisted types print as "type N".
            default: return "type " + type;
        }
    }

    static String stateName(int state) {
        switch (state) {
            case Download.STATE_QUEUED: return "QUEUED";
            case Download.STATE_STOPPED: return "STOPPED";
            case Download.STATE_DOWNLOADING: return "DOWNLOADING";
            case Download.STATE_COMPLETED: return "COMPLETED";
            case Download.STATE_FAILED: return "FAILED";
            case Download.STATE_REMOVING: return "REMOVING";
            case Download.STATE_RESTARTING: return "RESTARTING";
            // Unlisted states print as "state N".
            default: return "state " + state;
        }
    }
}
