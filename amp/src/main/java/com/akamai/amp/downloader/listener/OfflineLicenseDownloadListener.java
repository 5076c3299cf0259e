package com.akamai.amp.downloader.listener;

import com.google.android.exoplayer2.offline.DownloadHelper;
import com.akamai.amp.media.elements.MediaResource;

/**
 * Trigger listener for
 * {@link com.akamai.amp.downloader.idea.AmpDownloadManager#updateDownloadDRMConfiguration(android.content.Context, MediaResource, OfflineLicenseDownloadListener)}.
 */
public interface OfflineLicenseDownloadListener extends DownloadFailureListener {

    /**
     * Called when the offline license has been fetched.
     *
     * @param mediaResource host defined {@link MediaResource} construct for the stream
     * @param downloadHelper instance of {@link DownloadHelper}
     * @param keySetId byte array of keySetId which we intend to update
     */
    void onLicenseFetch(final MediaResource mediaResource,
                        final DownloadHelper downloadHelper,
                        final byte[] keySetId);
}
