package com.akamai.amp.downloader.listener;

import java.io.IOException;

/**
 * General failure callback for download failures.
 */
public interface DownloadFailureListener {

    /**
     * Supplying source error to host.
     *
     * @param exception request throwable
     */
    void onFailed(final IOException exception);
}
