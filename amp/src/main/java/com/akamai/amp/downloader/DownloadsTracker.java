/*
 * Tracks offline media downloads for an ExoPlayer-based player. It mirrors the download index into
 * a map keyed by content URI, keeps that map current through a download manager listener, and
 * sends add, remove, pause, resume and stop-reason commands to AmpDownloadService. toggleDownload
 * prepares a DownloadHelper and, when a format with DRM data is found, first fetches a Widevine
 * offline license on a background task. It then tells the caller whether one or several track
 * options exist. The caller picks tracks through extractSelectedRenderers, builds a request with
 * buildDownloadRequest and passes it to startDownload, which releases the helper;
 * updateDownloadLicense reuses the helper and license path to refresh the key set of an item
 * already downloaded.
 */
package com.akamai.amp.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.akamai.amp.downloader.listener.AmpDownloaderListener;
import com.akamai.amp.downloader.listener.DownloadFailureListener;
import com.akamai.amp.downloader.listener.OfflineLicenseDownloadListener;
import com.akamai.amp.downloader.listener.PrepareDownloadListener;
import com.akamai.amp.downloader.listener.RendererSelectionListener;
import com.akamai.amp.downloader.utils.AmpDownloaderUtils;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.utils.LogManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DownloadsTracker {

    private static final String TAG = "DownloadTracker";

    private final Context context;
    /**
     * Passed to every helper and license task, so manifest, media and license requests all go
     * through this factory.
     */
    public final HttpDataSource.Factory httpDataSourceFactory;
    /**
     * Copy-on-write set, so listeners can be added or removed while download events are being
     * dispatched without breaking the dispatch loop.
     */
    private final CopyOnWriteArraySet<AmpDownloaderListener> listeners;
    /**
     * Cache of the download index keyed by request URI, filled by loadDownloads and updated by
     * DownloadManagerListener; isDownloaded, getDownloadRequest, removeDownload and
     * setDownloadStopReason read only this cache, never the index.
     */
    private final HashMap<Uri, Download> downloads;
    private final DownloadIndex downloadIndex;
    /**
     * Default selection parameters for the context, shared by the multiple-options callback and by
     * every track selection added in addSelectedTrack.
     */
    private final DefaultTrackSelector.Parameters trackSelectorParameters;

    /**
     * A single helper shared by both flows; each toggle or license refresh replaces it, and
     * request building and track selection always act on the latest one.
     */
    private DownloadHelper downloadHelper;
    /**
     * Period 0 track info stored by onDownloadPrepared; extractSelectedRenderers reads its
     * renderer count, so it stays null until a multi-option preparation has finished.
     */
    private MappingTrackSelector.MappedTrackInfo mappedTrackInfo;
    /**
     * Last started license task, kept so release can cancel it.
     */
    private WidevineOfflineLicenseFetchTask widevineOfflineLicenseFetchTask;
    /**
     * Key set id from the latest successful license fetch; buildDownloadRequest attaches it, and
     * nothing here clears it once it is set.
     */
    @Nullable
    private byte[] keySetId;

    private DownloadManager downloadManager;

    /**
     * The manager listener is registered before loadDownloads fills the cache; both only write
     * into the same map, keyed by request URI.
     */
    public DownloadsTracker(Context context, HttpDataSource.Factory httpDataSourceFactory, DownloadManager downloadManager) {
        this.context = context.getApplicationContext();
        this.httpDataSourceFactory = httpDataSourceFactory;
        this.downloadManager = downloadManager;
        listeners = new CopyOnWriteArraySet<>();
        downloads = new HashMap<>();
        downloadIndex = downloadManager.getDownloadIndex();
        trackSelectorParameters = DownloadHelper.getDefaultTrackSelectorParameters(context);
        downloadManager.addListener(new DownloadManagerListener());
        loadDownloads();
    }

    /**
     * Null listeners are rejected up front; adding the same listener twice keeps one entry because
     * the set ignores duplicates.
     */
    public void addListener(AmpDownloaderListener listener) {
        Assertions.checkNotNull(listener);
        listeners.add(listener);
    }

    public void removeListener(AmpDownloaderListener listener) {
        listeners.remove(listener);
    }

    /**
     * True for any known download that is neither failed nor still downloading, so queued,
     * stopped, completed, removing and restarting downloads all count; a download given a stop
     * reason is in the stopped state and returns true.
     */
    public boolean isDownloaded(Uri uri) {
        Download download = downloads.get(uri);
        return download != null && download.state != Download.STATE_FAILED && download.state != Download.STATE_DOWNLOADING;
    }

    @Nullable
    public DownloadRequest getDownloadRequest(Uri uri) {
        // Unlike isDownloaded, an in-progress download still yields its request; only failed or
        // unknown URIs give null.
        Download download = downloads.get(uri);
        return download != null && download.state != Download.STATE_FAILED ? download.request : null;
    }

    /**
     * Refreshes the offline license of an item already known as downloaded: prepares a fresh
     * helper, finds the first format with DRM data, fetches a new key set on the background task
     * and, on success, adds a request carrying that key set to the download manager before calling
     * the caller's onLicenseFetch. Every failure path reports through onFailed.
     */
    public void updateDownloadLicense(@NonNull final MediaResource mediaResource,
                                         @NonNull final MediaItem mediaItem,
                                         @NonNull final RenderersFactory renderersFactory,
                                         OfflineLicenseDownloadListener offlineLicenseDownloadListener) {

        // Uses the cached state, so a URI missing from the cache, still downloading or failed is
        // refused with an IOException before any network work.
        if (!isDownloaded(mediaItem.playbackProperties.uri)) {
            String errorMessage = "It is not allowed to download the DRM key for a video that hasn't been previously downloaded";
            LogManager.error(TAG, errorMessage);
            offlineLicenseDownloadListener.onFailed(new IOException(errorMessage));
            return;
        }

        // This replaces the tracker-wide helper, and later request building and track selection
        // use it. It is created after the check above, so a refused refresh leaves the helper of
        // a pending toggle in place.
        downloadHelper = getDownloadHelper(mediaItem, renderersFactory);

        if (downloadHelper == null) {
            String errorMessage = "License fetch can't be performed, download helper is null";
            LogManager.error(TAG, errorMessage);
            offlineLicenseDownloadListener.onFailed(new IOException(errorMessage));
            return;
        }

        downloadHelper.prepare(new DownloadHelper.Callback() {
                @Override
                public void onPrepared(DownloadHelper helper) {
                    // Content with no DRM data has no license to refresh, so this path fails
                    // instead of carrying on as toggleDownload does.
                    Format format = getFirstFormatWithDrmInitData(helper);
                    if (format == null) {
                        String errorMessage = "DRM License format not found";
                        LogManager.error(TAG, errorMessage);
                        offlineLicenseDownloadListener.onFailed(new IOException(errorMessage));
                        return;
                    }

                    DownloadsTracker.this.fetchOffLineDRMLicense(mediaResource,
                                            format,
                                            mediaItem,
                                            helper,
                                            new OfflineLicenseDownloadListener() {
                        @Override
                        public void onLicenseFetch(MediaResource mediaResource, DownloadHelper downloadHelper, byte[] keySetId) {
                            // By now onOfflineLicenseFetchedForPreviousDownload has stored the new
                            // key set in the tracker, so the rebuilt request carries it; the
                            // request comes from the tracker-wide helper.
                            DownloadRequest downloadRequest = DownloadsTracker.this.buildDownloadRequest(mediaResource);
                            DownloadsTracker.this.downloadManager.addDownload(downloadRequest);
                            offlineLicenseDownloadListener.onLicenseFetch(mediaResource, downloadHelper, keySetId);
                        }

                        @Override
                        public void onFailed(IOException e) {
                            LogManager.error(TAG, e.getMessage());
                            offlineLicenseDownloadListener.onFailed(e);
                        }
                    });
                }

                @Override
                public void onPrepareError(DownloadHelper helper, IOException e) {
                    // The specific message is only logged; the listener receives the original
                    // exception.
                    String errorMessage = (e instanceof DownloadHelper.LiveContentUnsupportedException) ? "Downloading live content unsupported" : "Download options not available for this asset";
                    LogManager.error(TAG, errorMessage);
                    offlineLicenseDownloadListener.onFailed(e);
                }
            }
        );
    }

    /**
     * Always begins by asking the service to remove any existing download of the URI, then
     * prepares a new helper. Clear content goes straight to onDownloadPrepared; content with DRM
     * data first fetches an offline license, whose success also ends in onDownloadPrepared.
     */
    public void toggleDownload(@NonNull final MediaResource mediaResource,
                               @NonNull final MediaItem mediaItem,
                               @NonNull final RenderersFactory renderersFactory,
                               PrepareDownloadListener prepareDownloadListener) {

        assert mediaItem.playbackProperties != null;
        removeDownload(mediaItem.playbackProperties.uri);

        downloadHelper = getDownloadHelper(mediaItem, renderersFactory);

        if (downloadHelper == null) {
            LogManager.error(TAG, "Download can't be performed, download helper is null");
            return;
        }

        downloadHelper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper) {
                // No format with DRM init data means clear content, so no license is needed.
                Format format = getFirstFormatWithDrmInitData(helper);
                if (format == null) {
                    onDownloadPrepared(mediaResource, helper, prepareDownloadListener);
                    return;
                }
                fetchOffLineDRMLicense(mediaResource,
                        format,
                        mediaItem,
                        helper,
                        prepareDownloadListener);
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                String errorMessage = (e instanceof DownloadHelper.LiveContentUnsupportedException) ? "Downloading live content unsupported" : "Failed to start download";
                LogManager.error(TAG, errorMessage);
                prepareDownloadListener.onFailed(e);
            }
        });
    }

    /**
     * Returns true when a failure has already been reported to the listener, so callers only have
     * to skip the license fetch. Two cases fail: API levels below 18, the license task's
     * requirement, and DRM init data in which no scheme entry carries data; a format listing two
     * scheme entries, neither with data, fails the second check.
     */
    private boolean checkErrorCases(Format format, DownloadFailureListener downloadFailureListener) {
        if (Util.SDK_INT < 18) {
            String errorMessage = "Downloading DRM protected content is not supported on API versions below 18";
            fireOnFailedCallback(errorMessage, downloadFailureListener);
            return true;
        }

        if (!hasSchemaData(format.drmInitData)) {
            String errorMessage = "Downloading content where DRM scheme data is not located in the manifest is not supported";
            fireOnFailedCallback(errorMessage, downloadFailureListener);
            return true;
        }
        return false;
    }

    /**
     * Overload for the refresh flow; an OfflineLicenseDownloadListener selects the task
     * constructor that leaves prepareDownloadListener null, which onPostExecute uses to route
     * success to onOfflineLicenseFetchedForPreviousDownload.
     */
    private void fetchOffLineDRMLicense(@NonNull final MediaResource mediaResource,
                                        @NonNull final Format format,
                                        @NonNull final MediaItem mediaItem,
                                        @NonNull final DownloadHelper downloadHelper,
                                        @NonNull final OfflineLicenseDownloadListener offlineLicenseDownloadListener) {

        if(!checkErrorCases(format, offlineLicenseDownloadListener)) {
            // execute runs doInBackground off the main thread and onPostExecute back on it; only
            // the newest task is held in the field.
            widevineOfflineLicenseFetchTask = new WidevineOfflineLicenseFetchTask(mediaResource,
                    format,
                    mediaItem.playbackProperties.drmConfiguration,
                    httpDataSourceFactory,
                    this,
                    downloadHelper,
                    offlineLicenseDownloadListener);
            widevineOfflineLicenseFetchTask.execute();
        }
    }

    /**
     * Overload for the toggle flow; the task's non-null prepareDownloadListener makes a success
     * continue into onOfflineLicenseFetched and then into track option reporting.
     */
    private void fetchOffLineDRMLicense(@NonNull final MediaResource mediaResource,
                                        @NonNull final Format format,
                                        @NonNull final MediaItem mediaItem,
                                        @NonNull final DownloadHelper downloadHelper,
                                        @NonNull final PrepareDownloadListener prepareDownloadListener) {

        if(!checkErrorCases(format, prepareDownloadListener)) {
            widevineOfflineLicenseFetchTask = new WidevineOfflineLicenseFetchTask(mediaResource,
                    format,
                    mediaItem.playbackProperties.drmConfiguration,
                    httpDataSourceFactory,
                    this,
                    downloadHelper,
                    prepareDownloadListener);
            widevineOfflineLicenseFetchTask.execute();
        }
    }

    /**
     * Scans scheme entries in order and stops at the first one carrying data; zero entries give
     * false.
     */
    private boolean hasSchemaData(DrmInitData drmInitData) {
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            if (drmInitData.get(i).hasData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the key set before reporting options, so a request built after the caller picks
     * tracks carries it.
     */
    private void onOfflineLicenseFetched(@NonNull final MediaResource mediaResource,
                                         @NonNull final DownloadHelper downloadHelper,
                                         @NonNull final byte[] keySetId,
                                         @NonNull final PrepareDownloadListener prepareDownloadListener) {

        this.keySetId = keySetId;
        onDownloadPrepared(mediaResource, downloadHelper, prepareDownloadListener);
    }

    /**
     * Stores the key set before the listener runs, which the wrapping listener in
     * updateDownloadLicense relies on when it builds the new request.
     */
    private void onOfflineLicenseFetchedForPreviousDownload(@NonNull final MediaResource mediaResource,
                                                            @NonNull final DownloadHelper downloadHelper,
                                                            @NonNull final byte[] keySetId,
                                                            @NonNull final OfflineLicenseDownloadListener offlineLicenseDownloadListener) {

        this.keySetId = keySetId;
        offlineLicenseDownloadListener.onLicenseFetch(mediaResource, downloadHelper, keySetId);
    }

    /**
     * Only logs; the failure the caller sees is sent separately by onPostExecute.
     */
    private void onOfflineLicenseFetchedError(DrmSession.DrmSessionException e, String errorMessage) {
        LogManager.error(TAG, errorMessage, e);
    }

    /**
     * Shared by the precondition checks and the license task; both listener types are accepted
     * because each is a DownloadFailureListener.
     */
    private void fireOnFailedCallback(String errorMessage, DownloadFailureListener downloadFailureListener) {
        LogManager.error(TAG, errorMessage);
        downloadFailureListener.onFailed(new IOException(errorMessage));
    }

    @RequiresApi(18)
    private static final class WidevineOfflineLicenseFetchTask extends AsyncTask<Void, Void, Void> {

        private final Format format;
        private final MediaItem.DrmConfiguration drmConfiguration;
        private final HttpDataSource.Factory httpDataSourceFactory;
        private final DownloadsTracker downloadsTracker;
        private final DownloadHelper downloadHelper;
        /**
         * Each constructor sets only one of the two listener fields, so whichever is non-null
         * records which flow started the task.
         */
        private PrepareDownloadListener prepareDownloadListener;
        private OfflineLicenseDownloadListener offlineLicenseDownloadListener;
        private MediaResource mediaResource;

        @Nullable
        private byte[] keySetId;
        @Nullable
        private DrmSession.DrmSessionException drmSessionException;

        public WidevineOfflineLicenseFetchTask(MediaResource mediaResource,
                                               Format format,
                                               MediaItem.DrmConfiguration drmConfiguration,
                                               HttpDataSource.Factory httpDataSourceFactory,
                                               DownloadsTracker downloadsTracker,
                                               DownloadHelper downloadHelper,
                                               PrepareDownloadListener prepareDownloadListener) {
            this.format = format;
            this.drmConfiguration = drmConfiguration;
            this.httpDataSourceFactory = httpDataSourceFactory;
            this.downloadsTracker = downloadsTracker;
            this.downloadHelper = downloadHelper;
            this.prepareDownloadListener = prepareDownloadListener;
            this.mediaResource = mediaResource;
        }

        public WidevineOfflineLicenseFetchTask(MediaResource mediaResource,
                                               Format format,
                                               MediaItem.DrmConfiguration drmConfiguration,
                                               HttpDataSource.Factory httpDataSourceFactory,
                                               DownloadsTracker downloadsTracker,
                                               DownloadHelper downloadHelper,
                                               OfflineLicenseDownloadListener offlineLicenseDownloadListener) {
            this.format = format;
            this.drmConfiguration = drmConfiguration;
            this.httpDataSourceFactory = httpDataSourceFactory;
            this.downloadsTracker = downloadsTracker;
            this.downloadHelper = downloadHelper;
            this.offlineLicenseDownloadListener = offlineLicenseDownloadListener;
            this.mediaResource = mediaResource;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Built per run from the item's DRM configuration: license server URI, whether that
            // URI is used even when the content names its own, and extra request headers.
            OfflineLicenseHelper offlineLicenseHelper =
                    OfflineLicenseHelper.newWidevineInstance(
                            drmConfiguration.licenseUri.toString(),
                            drmConfiguration.forceDefaultLicenseUri,
                            httpDataSourceFactory,
                            drmConfiguration.requestHeaders,
                            new DrmSessionEventListener.EventDispatcher());
            try {
                // Blocks on the license request; a session failure is kept in a field instead of
                // thrown so onPostExecute can report it on the main thread.
                keySetId = offlineLicenseHelper.downloadLicense(format);
            } catch (DrmSession.DrmSessionException e) {
                drmSessionException = e;
            } finally {
                // Runs on success and failure alike, so the helper's DRM resources are freed
                // whichever way the fetch ends.
                offlineLicenseHelper.release();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Two messages go out: the detailed one is logged with the exception, and the shorter
            // one becomes the IOException given to the listener.
            if (drmSessionException != null) {
                String errorMessage = "Failed to fetch offline DRM license";
                downloadsTracker.onOfflineLicenseFetchedError(drmSessionException, errorMessage);
                errorMessage = "DRM License fetch aborted";
                DownloadFailureListener downloadFailureListener;
                if(prepareDownloadListener != null) {
                    downloadFailureListener = prepareDownloadListener;
                } else {
                    downloadFailureListener = offlineLicenseDownloadListener;
                }
                downloadsTracker.fireOnFailedCallback(errorMessage, downloadFailureListener);
            } else {
                if(prepareDownloadListener != null) {
                    // checkStateNotNull throws IllegalStateException if the fetch returned no key
                    // set without raising a session exception.
                    downloadsTracker.onOfflineLicenseFetched(mediaResource, downloadHelper, Assertions.checkStateNotNull(keySetId), prepareDownloadListener);
                } else { //we are fetching the license for a previously download asset
                    downloadsTracker.onOfflineLicenseFetchedForPreviousDownload(mediaResource, downloadHelper, Assertions.checkStateNotNull(keySetId), offlineLicenseDownloadListener);
                }
            }
        }
    }

    @Nullable
    private Format getFirstFormatWithDrmInitData(DownloadHelper helper) {
        for (int periodIndex = 0; periodIndex < helper.getPeriodCount(); periodIndex++) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = helper.getMappedTrackInfo(periodIndex);
            for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                for (int trackGroupIndex = 0; trackGroupIndex < trackGroups.length; trackGroupIndex++) {
                    TrackGroup trackGroup = trackGroups.get(trackGroupIndex);
                    for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
                        Format format = trackGroup.getFormat(formatIndex);
                        if (format.drmInitData != null) {
                            return format;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reports one of two outcomes to the listener and records it on the resource: a single option
     * when there are no periods or period 0 would produce no content, otherwise multiple options
     * with period 0's track info and the default parameters.
     */
    private void onDownloadPrepared(@NonNull final MediaResource mediaResource, @NonNull DownloadHelper helper,
                                    @NonNull final PrepareDownloadListener prepareDownloadListener) {
        if (helper.getPeriodCount() == 0) {
            LogManager.log(TAG, "No periods found. Downloading entire stream.");
            mediaResource.setMultipleTracksAvailable(false);
            prepareDownloadListener.onSingleDownloadOptionAvailable(mediaResource);
            return;
        }

        // Kept in the field because extractSelectedRenderers later needs its renderer count.
        mappedTrackInfo = helper.getMappedTrackInfo(/* periodIndex= */ 0);
        if (!AmpDownloaderUtils.willHaveContent(mappedTrackInfo)) {
            LogManager.log(TAG, "No tracks available. Downloading entire stream.");
            mediaResource.setMultipleTracksAvailable(false);
            prepareDownloadListener.onSingleDownloadOptionAvailable(mediaResource);
            return;
        }

        mediaResource.setMultipleTracksAvailable(true);
        prepareDownloadListener.onMultipleDownloadOptionsAvailable(mediaResource, mappedTrackInfo, trackSelectorParameters);
    }

    /**
     * Uses the tracker-wide helper, the title's UTF-8 bytes as custom request data, and the
     * current key set id; a null title makes checkNotNull throw. Track selections made on the same
     * helper through extractSelectedRenderers decide which streams the request lists.
     */
    public DownloadRequest buildDownloadRequest(MediaResource mediaResource) {
        return downloadHelper.getDownloadRequest(Util.getUtf8Bytes(Assertions.checkNotNull(mediaResource.getTitle()))).copyWithKeySetId(keySetId);
    }

    /**
     * Passes false for foreground, then releases the helper and cancels any license task, so the
     * helper cannot be used again; a new toggle creates a new one.
     */
    public void startDownload(@NonNull DownloadRequest downloadRequest) {
        DownloadService.sendAddDownload(
                context, AmpDownloadService.class, downloadRequest, false);
        release();
    }

    /**
     * The lookup uses the cache, so a URI missing from it is only logged. Removal runs in the
     * service, and the cache entry goes away when onDownloadRemoved arrives, not here.
     */
    public void removeDownload(Uri uri) {
        Download download = downloads.get(uri);
        if(download != null) {
            LogManager.log(TAG, "Removing local copy of the video");
            DownloadService.sendRemoveDownload(context, AmpDownloadService.class, download.request.id, false);
        } else {
            LogManager.log(TAG, "The video wasn't previously downloaded");
        }
    }

    public void pauseDownloads() {
        DownloadService.sendPauseDownloads(context, AmpDownloadService.class, false);
    }

    public void resumeDownloads() {
        DownloadService.sendResumeDownloads(context, AmpDownloadService.class, false);
    }

    public void removeAllDownloads() {
        DownloadService.sendRemoveAllDownloads(context, AmpDownloadService.class, false);
    }

    public void setDownloadsStopReason(int stopReason, boolean cancelDownloadInProgress) {
        // A null content id sets the stop reason on every download.
        DownloadService.sendSetStopReason(context, AmpDownloadService.class, null, stopReason, false);
        if(!cancelDownloadInProgress) {
            return;
        }
        // Downloads in the downloading state are read fresh from the index, and each is sent for
        // removal.
        HashMap<Uri, Download> list = getDownloadList(Download.STATE_DOWNLOADING);
        Iterator it = list.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            Download download = (Download)pair.getValue();
            removeDownload(download.request.uri);
            // Removes the entry from the local query result only, not from the cache.
            it.remove();
        }
        // Re-reads the index into the cache; loadDownloads only adds or overwrites entries, so
        // pending removals keep their entries until the manager reports them.
        loadDownloads();
    }

    /**
     * Works only for URIs in the cache. The stop reason is sent for that download's id; when
     * cancellation is requested, any download not completed is also removed.
     */
    public void setDownloadStopReason(Uri uri, int stopReason, boolean cancelDownloadInProgress) {
        Download download = downloads.get(uri);
        if(download == null) {
            LogManager.log(TAG, "Download wasn't found");
            return;
        }
        LogManager.log(TAG, "Cancelling download");
        DownloadService.sendSetStopReason(context, AmpDownloadService.class, download.request.id, stopReason, false);
        if(cancelDownloadInProgress) {
            if(download.state == Download.STATE_COMPLETED) { //a completed download keeps its local copy
                return;
            }
            removeDownload(uri);
        }
    }

    // Internal methods

    private void loadDownloads() {
        // Try-with-resources closes the cursor whether reading ends normally or with an error;
        // entries read before an IOException stay in the map, and of two downloads with the same
        // URI the later one wins.
        try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
            while (loadedDownloads.moveToNext()) {
                Download download = loadedDownloads.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            LogManager.error(TAG, "Failed to query downloads", e);
        }
    }

    /**
     * Keeps the cache in step with the manager and relays each change or removal to every
     * registered listener through the same onDownloadsChanged callback.
     */
    private class DownloadManagerListener implements DownloadManager.Listener {

        @Override
        public void onDownloadChanged(
                @NonNull DownloadManager downloadManager,
                @NonNull Download download,
                @Nullable Exception finalException) {
            // Overwrites any earlier entry for the URI, so the cache holds the latest state.
            downloads.put(download.request.uri, download);
            for (AmpDownloaderListener listener : listeners) {
                listener.onDownloadsChanged(download);
            }
        }

        @Override
        public void onDownloadRemoved(
                @NonNull DownloadManager downloadManager, @NonNull Download download) {
            downloads.remove(download.request.uri);
            for (AmpDownloaderListener listener : listeners) {
                listener.onDownloadsChanged(download);
            }
        }
    }

    /**
     * Builds a new, unprepared helper on each call; prepare must finish before its track info is
     * read.
     */
    private DownloadHelper getDownloadHelper(MediaItem mediaItem, RenderersFactory renderersFactory) {
        return DownloadHelper.forMediaItem(context, mediaItem, renderersFactory, httpDataSourceFactory);
    }

    /**
     * Does nothing when no helper was ever made. Otherwise it releases the helper and cancels the
     * last license task without interrupting it; a cancelled AsyncTask calls onCancelled instead
     * of onPostExecute, so its listener gets no result. The fields keep their references.
     */
    public void release() {
        if (downloadHelper == null) {
            return;
        }
        downloadHelper.release();
        if(widevineOfflineLicenseFetchTask != null) {
            widevineOfflineLicenseFetchTask.cancel(false);
        }
    }

    /**
     * Queries the index directly, not the cache, and returns a new map; with no states given the
     * index returns downloads in every state. The local name shadows the cache field.
     */
    public HashMap<Uri, Download> getDownloadList(int... states) {
        HashMap<Uri, Download> downloads = new HashMap<>();
        try (DownloadCursor loadedDownloads = downloadIndex.getDownloads(states)) {
            while (loadedDownloads.moveToNext()) {
                Download download = loadedDownloads.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            LogManager.error(TAG, "Failed to query downloads", e);
        }
        return downloads;
    }

    /**
     * Rebuilds the helper's track selections from the listener's choices: for each period it
     * clears existing selections, then adds the listener's overrides for every renderer the
     * listener does not disable. It needs the period 0 track info stored by onDownloadPrepared,
     * whose renderer count is used for every period; a null listener leaves selections untouched.
     */
    public void extractSelectedRenderers(RendererSelectionListener rendererSelectionListener) {
        if(rendererSelectionListener == null) {
            return;
        }
        for (int periodIndex = 0; periodIndex < getTrackPeriodCount(); periodIndex++) {
            clearTrackSelections(periodIndex);
            for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                if(rendererSelectionListener.isRendererDisabled(rendererIndex)) {
                    continue;
                }
                addSelectedTrack(periodIndex,
                        rendererIndex,
                        rendererSelectionListener.getSelectionOverrides(rendererIndex));
            }
        }
    }

    private void clearTrackSelections(int periodIndex) {
        downloadHelper.clearTrackSelections(periodIndex);
    }

    private int getTrackPeriodCount() {
        return downloadHelper.getPeriodCount();
    }

    /**
     * Applies the shared default parameters together with the given overrides to one renderer of
     * one period.
     */
    private void addSelectedTrack(
            int periodIndex, int rendererIndex, List<DefaultTrackSelector.SelectionOverride> selectionOverrides) {
        downloadHelper.addTrackSelectionForSingleRenderer(
                periodIndex,
                rendererIndex,
                trackSelectorParameters,
                selectionOverrides);
    }

}
