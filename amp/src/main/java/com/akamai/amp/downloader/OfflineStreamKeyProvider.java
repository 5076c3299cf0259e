package com.akamai.amp.downloader;

import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadRequest;

/**
 * Gives the download request of a downloaded stream, so that playing it offline loads only the
 * downloaded tracks (its stream keys) with its offline licence (its key set id).
 */
public interface OfflineStreamKeyProvider {

    /**
     * @param uri the URI of the stream
     * @return the request the stream was downloaded with, or null when it was not downloaded
     */
    DownloadRequest getDownloadRequest(Uri uri);
}
