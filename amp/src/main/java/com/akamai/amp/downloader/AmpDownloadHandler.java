package com.akamai.amp.downloader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.akamai.amp.downloader.idea.AmpDownloadManager;
import com.akamai.amp.downloader.listener.AmpDownloaderListener;
import com.akamai.amp.downloader.listener.OfflineLicenseDownloadListener;
import com.akamai.amp.downloader.listener.PrepareDownloadListener;
import com.akamai.amp.downloader.listener.RendererSelectionListener;
import com.google.android.exoplayer2.MediaItem;
import com.akamai.exoplayer2.util.AMPPreSettings;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.exowrapper2.DataSourceBuilder;
import com.akamai.amp.utils.IntentUtil;
import com.akamai.amp.utils.LogManager;

import java.util.HashMap;

/**
 * Wraps one DownloadSession. Each call fetches the tracker and returns early with false, null or
 * an empty map when it is null. Every handler shares the tracker made with the shared
 * DownloadManager.
 */
public class AmpDownloadHandler implements AmpDownloadManager {

    private static String TAG = AmpDownloadHandler.class.getSimpleName();
    private DownloadSession downloadSession = new DownloadSession();

    /**
     * A constructor for controlling number of concurrent downloads
     * NOTE : it is recommended that you only use it once during the app lifecycle and avoid using it again and again.
     *
     * @param context            APPS ACTIVITY CONTEXT
     * @param maxParallelDownloads Number of concurrent downloads
     */
    public AmpDownloadHandler(Context context, int maxParallelDownloads) {
        // Must run before initDownloadManager, which applies the limit only when it creates the
        // shared manager. Once a manager exists, this value is ignored.
        this.downloadSession.setMaxParallelDownloads(maxParallelDownloads);
        downloadSession.initDownloadManager(context,new LocalPathProvider(context));
    }

    /**
     * A simple constructor for initializing Download manager
     * NOTE : it is recommended that you only use it once during the app lifecycle and avoid using it again and again.
     *
     * @param context APPS ACTIVITY CONTEXT
     *
     */
    public AmpDownloadHandler(Context context) {
        // Uses the session default of three parallel downloads. Later handlers in the process
        // share the first one's manager and tracker.
        downloadSession.initDownloadManager(context,new LocalPathProvider(context));
    }

    @Override
    public void addListener(AmpDownloaderListener downloadTrackerListener) {
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();

        if (downloadsTracker == null) {
            return;
        }

        downloadsTracker.addListener(downloadTrackerListener);
    }

    @Override
    public void removeListener(AmpDownloaderListener downloadTrackerListener){
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();

        if (downloadsTracker == null) {
            return;
        }

        downloadsTracker.removeListener(downloadTrackerListener);
    }

    @Override
    public void toggleDownload(Context context, MediaResource mediaResource, PrepareDownloadListener prepareDownloadListener) {

        // Cancels all pending toggle() operations, if any.
        cancelToggle();

        DownloadsTracker downloadsTracker = getAmpDownloadTracker();

        if (downloadsTracker == null) {
            return;
        }

        // builds an Intent from the mediaResource
        Intent intent = IntentUtil.getIntentFromMediaSource(mediaResource);

        MediaItem mediaItem = IntentUtil.createMediaItemFromIntent(mediaResource, intent);

        // the tracker performs the toggle
        downloadsTracker.toggleDownload(mediaResource, mediaItem, DataSourceBuilder.buildRendererFactory(context,false), prepareDownloadListener);
    }

    /**
     * The new headers are applied only when the tracker's HTTP factory is non-null. Otherwise the
     * toggle goes ahead with the headers already in place.
     */
    @Override
    public void toggleDownload(Context context, MediaResource mediaResource, PrepareDownloadListener prepareDownloadListener, HashMap<String, String> header){
        //Used to prepare the http datasource factory with new http headers
        updateHTTPHeaders(header);

        //Now the toggle download works with freshly prepard http datasource factory object
        toggleDownload(context,mediaResource,prepareDownloadListener);
    }

    @Override
    public void startDownload(MediaResource mediaResource) {
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();
        // A null resource or title ends the call silently, and nothing is reported to any
        // listener.
        if (downloadsTracker == null || mediaResource==null || mediaResource.getTitle()==null) {
            return;
        }

        DownloadRequest  downloadRequest = downloadsTracker.buildDownloadRequest(mediaResource);

        // ExoPlayer reads empty stream keys as "download every track". When several tracks are
        // available, empty keys mean none was selected, so nothing starts and the case is only
        // logged. With a single track, the whole stream is requested.
        if (downloadRequest.streamKeys.isEmpty() && mediaResource.isMultipleTracksAvailable()) {
            LogManager.log(TAG, " No tracks were selected to download");
        } else {
            downloadsTracker.startDownload(downloadRequest);
        }
    }

    /**
     * The headers must be updated first so the license request that follows is built with them.
     */
    @Override
    public void updateDownloadDRMConfiguration(Context context,
                                               MediaResource mediaResource, OfflineLicenseDownloadListener offlineLicenseDownloadListener,
                                               HashMap<String, String> header){

        //Used to prepare the http datasource factory with new http headers
        updateHTTPHeaders(header);

        //Now Update DRM Configuration with freshly prepared Datasource Factory object.
        updateDownloadDRMConfiguration(context,mediaResource, offlineLicenseDownloadListener);
    }

    @Override
    public void updateDownloadDRMConfiguration(Context context,MediaResource media,
                                               OfflineLicenseDownloadListener licenseDownloadListener){

        DownloadsTracker downloadsTracker = getAmpDownloadTracker();

        // Same guard as startDownload: a missing resource or title returns without calling the
        // listener.
        if (downloadsTracker == null || media==null || media.getTitle()==null)
            return;

        Intent intent = IntentUtil.getIntentFromMediaSource(media);

        MediaItem mediaItem = IntentUtil.createMediaItemFromIntent(media, intent);

        downloadsTracker.updateDownloadLicense(media, mediaItem,DataSourceBuilder.buildRendererFactory(context,false),licenseDownloadListener);
    }

    public DataSource.Factory getDataSource(){
        return downloadSession.dataSource;
    }

    /**
     * Returns whether a media item is downloaded
     *
     * @param uri Of the media item in consideration
     * @return <code>True</code> if the instance is currently downloaded, otherwise <code>false</code>
     */
    @Override
    public boolean isVideoDownloaded(Uri uri) {
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();

        if (downloadsTracker == null) {
            return false;
        }

        return downloadsTracker.isDownloaded(uri);
    }

    public DownloadRequest getDownloadRequest(Uri uri){
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();

        if (downloadsTracker == null) {
            return null;
        }

        return downloadsTracker.getDownloadRequest(uri);
    }

    @Override
    public void deleteDownload(Uri uri) {
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();

        if (downloadsTracker == null) {
            return;
        }

        downloadsTracker.removeDownload(uri);
    }

    /**
     * Releases the tracker's pending toggle work. toggleDownload calls this before every new
     * toggle.
     */
    @Override
    public void cancelToggle() {
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();
        if (downloadsTracker == null) {
            return;
        }
        downloadsTracker.release();
    }

    @Override
    public void extractSelectedRenderers(RendererSelectionListener rendererSelectionListener) {
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();

        if (downloadsTracker == null) {
            return;
        }

        downloadsTracker.extractSelectedRenderers(rendererSelectionListener);
    }

    /**
     * Gets the Download Items known to the DownloadsTracker, filtered by the given states.
     *
     * @return HashMap of Download Items keyed by Uri, empty if there is no tracker
     */
    @Override
    public HashMap<Uri, Download> getDownloadList(int ... filterConstant) {
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();
        if (downloadsTracker == null) {
            return new HashMap<>();
        }
        return downloadsTracker.getDownloadList(filterConstant);
    }

    @Override
    public void pauseAllDownloads(){
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();
        if (downloadsTracker == null) {
            return;
        }
        downloadsTracker.pauseDownloads();
    }

    @Override
    public void resumeAllDownloads(){
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();
        if (downloadsTracker == null) {
            return;
        }
        downloadsTracker.resumeDownloads();
    }

    @Override
    public void cancelAllDownloads(boolean cancelAndRemove){
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();
        if (downloadsTracker == null) {
            return;
        }
        // ExoPlayer treats any non-zero stop reason as stopped. cancelAndRemove is passed through
        // to the tracker unchanged.
        downloadsTracker.setDownloadsStopReason(1,cancelAndRemove);
    }

    @Override
    public void cancelDownload(Uri uri,boolean cancelAndRemove){
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();
        if (downloadsTracker == null) {
            return;
        }
        // Same non-zero stop reason as cancelAllDownloads, applied to a single URI.
        downloadsTracker.setDownloadStopReason(uri, 1,cancelAndRemove);
    }

    @Override
    public void removeAllDownloads(){
        DownloadsTracker downloadsTracker = getAmpDownloadTracker();
        if (downloadsTracker == null) {
            return;
        }
        downloadsTracker.removeAllDownloads();
    }

    /**
     * localPathProvider is set by initDownloadManager on every handler.
     */
    public void releaseCache(){
        downloadSession.localPathProvider.releaseCache();
    }

    private DownloadsTracker getAmpDownloadTracker() {
        return downloadSession.downloadsTracker;
    }

    /**
     * Writes the headers to the global pre-settings and to the tracker's existing HTTP factory, so
     * requests built from either source carry them.
     */
    private void updateHTTPHeaders(HashMap<String, String> header){
        if(downloadSession.downloadsTracker.httpDataSourceFactory!=null){

            AMPPreSettings.getPreSettingsInstance().setHttpHeaders(header);
            DataSourceBuilder.setProperties(header,downloadSession.downloadsTracker.httpDataSourceFactory);
        }
    }
}
