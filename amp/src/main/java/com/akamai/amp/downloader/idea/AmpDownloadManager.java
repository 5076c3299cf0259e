package com.akamai.amp.downloader.idea;

import android.content.Context;
import android.net.Uri;

import com.akamai.amp.downloader.DownloadRequestProvider;
import com.akamai.amp.downloader.listener.AmpDownloaderListener;
import com.akamai.amp.downloader.listener.OfflineLicenseDownloadListener;
import com.akamai.amp.downloader.listener.PrepareDownloadListener;
import com.akamai.amp.downloader.listener.RendererSelectionListener;
import com.google.android.exoplayer2.offline.Download;
import com.akamai.amp.media.elements.MediaResource;

import java.util.HashMap;

/**
 * Downloader interface that provides behaviours necessary for download operations.
 */
public interface AmpDownloadManager extends DownloadRequestProvider {

    /**
     * Adds the listener for an AmpDownloaderListener
     *
     * @param listener AmpDownloaderListener
     */
    void addListener(final AmpDownloaderListener listener);

    /**
     * Removes the listener for an AmpDownloaderListener
     *
     * @param regListener AmpDownloaderListener
     */
    void removeListener(final AmpDownloaderListener regListener);

    /**
     * Variant of {@link #toggleDownload(Context, MediaResource, PrepareDownloadListener)} with an
     * additional parameter for HTTP headers.
     *
     * @param context               {@link Context} used to access files
     * @param mediaResource         {@link MediaResource} to push into downloader
     * @param downloadRequestOption {@link PrepareDownloadListener} callback listener to be informed about the download options available
     * @param drmHeaders            key value pairs of headers to attach
     */
    void toggleDownload(final Context context,
                        final MediaResource mediaResource,
                        final PrepareDownloadListener downloadRequestOption,
                        final HashMap<String, String> drmHeaders);

    /**
     * Prepares a download for the supplied mediaResource.
     * <p>
     * {@link PrepareDownloadListener} is informed about the download options available on the content.
     *
     * @param context               {@link Context} used to access files. It is recommended to use the Application context
     * @param mediaResource         {@link MediaResource} with params available
     * @param downloadRequestOption {@link PrepareDownloadListener} callback to return to host the available options on downloadable content
     */
    void toggleDownload(final Context context,
                        final MediaResource mediaResource,
                        final PrepareDownloadListener downloadRequestOption);

    /**
     * Method allowing license to be updated
     *
     * @param context                 {@link Context} used to access files. It is recommended to use the Application context
     * @param mediaResource           {@link MediaResource} with params available
     * @param licenseDownloadListener {@link OfflineLicenseDownloadListener} callback object to provide to internal methods.
     */
    void updateDownloadDRMConfiguration(final Context context,
                                        final MediaResource mediaResource,
                                        final OfflineLicenseDownloadListener licenseDownloadListener);

    /**
     * Method allowing license to be updated
     *
     * @param context                 {@link Context} used to access files. It is recommended to use the Application context
     * @param mediaResource           {@link MediaResource} with params available
     * @param licenseDownloadListener {@link OfflineLicenseDownloadListener} callback object to provide to internal methods.
     * @param drmHeaders              key value pairs of headers to attach
     */
    void updateDownloadDRMConfiguration(final Context context,
                                        final MediaResource mediaResource,
                                        final OfflineLicenseDownloadListener licenseDownloadListener,
                                        final HashMap<String, String> drmHeaders);

    /**
     * Cancels an ongoing download preparation started by toggleDownload.
     */
    void cancelToggle();

    /**
     * Method to pause all active downloads
     */
    void pauseAllDownloads();

    /**
     * Method to resume all paused downloads
     */
    void resumeAllDownloads();

    /**
     * Cancels all active download tasks
     *
     * @param removeFiles Set true to delete the downloaded files
     */
    void cancelAllDownloads(boolean removeFiles);

    /**
     * Method for removing a single download from the local download state, optionally remove download
     * files.
     *
     * @param contentUri  the content uri
     * @param removeFiles Set true to delete the downloaded files
     */
    void cancelDownload(final Uri contentUri, final boolean removeFiles);

    /**
     * Method for removing all downloads from the local download state.
     */
    void removeAllDownloads();

    /**
     * Starts a download for the given media resource.
     *
     * @param mediaResource {@link MediaResource} with params available
     */
    void startDownload(final MediaResource mediaResource);

    /**
     * Removes the download from the store and removes the files.
     *
     * @param contentUri Content uri for the file which needs to removed
     */
    void deleteDownload(final Uri contentUri);

    /**
     * Method to get boolean indication whether a given uri media is downloaded.
     *
     * @param contentUri content uri for the file which is to be checked
     * @return boolean value indicating whether media which uri is mentioned is present.
     */
    boolean isVideoDownloaded(final Uri contentUri);

    /**
     * Method allowing the track selection done already to be notified via {@link RendererSelectionListener}.
     *
     * @param rendererSelectionListener {@link RendererSelectionListener}
     */
    void extractSelectedRenderers(RendererSelectionListener rendererSelectionListener);

    /**
     * Method returning the list of downloads filtered by {@link Download} states.
     *
     * @param exclusiveTypes {@link Download} states used to filter the list
     * @return {@link HashMap}&lt;{@link Uri},{@link Download}&gt; Map of each download available with respective uri
     */
    HashMap<Uri, Download> getDownloadList(int... exclusiveTypes);
}
