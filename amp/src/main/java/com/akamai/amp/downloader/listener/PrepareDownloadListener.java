package com.akamai.amp.downloader.listener;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.akamai.amp.media.elements.MediaResource;

/**
 * Trigger listener for
 * {@link com.akamai.amp.downloader.idea.AmpDownloadManager#toggleDownload(android.content.Context, MediaResource, PrepareDownloadListener)}
 */
public interface PrepareDownloadListener extends DownloadFailureListener {

    /**
     * Triggered when a single track option is available on asset
     *
     * @param mediaResource host defined {@link MediaResource} construct for the stream
     */
    void onSingleDownloadOptionAvailable(final MediaResource mediaResource);


    /**
     * Triggered when multiple track options are available on content
     *
     * @param mediaResource           host defined {@link MediaResource} construct for the stream
     * @param mappedTrackInfo         mapped track info of the content
     * @param trackSelectorParameters track selector parameters
     */
    void onMultipleDownloadOptionsAvailable(final MediaResource mediaResource,
                                            final MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                            final DefaultTrackSelector.Parameters trackSelectorParameters);
}
