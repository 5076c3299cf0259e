package com.akamai.amp.downloader;

/**
 * Gives the player the download request of a downloaded stream, so that it plays the stream
 * offline from the downloaded tracks.
 */
public interface DownloadRequestProvider extends OfflineStreamKeyProvider {
}
