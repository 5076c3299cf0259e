package com.akamai.amp.downloader.listener;

import com.google.android.exoplayer2.offline.Download;

/**
 * Listener informed of every change of a download tracked by the downloader.
 */
public interface AmpDownloaderListener {

    /**
     * Called when a download changes state or progress, or is removed.
     *
     * @param download the {@link Download} as it is now
     */
    void onDownloadsChanged(Download download);
}
