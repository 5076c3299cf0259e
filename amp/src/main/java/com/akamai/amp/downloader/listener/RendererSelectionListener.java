package com.akamai.amp.downloader.listener;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.List;

/**
 * Trigger listener for
 * {@link com.akamai.amp.downloader.idea.AmpDownloadManager#extractSelectedRenderers(RendererSelectionListener)}:
 * the host tells which renderers and tracks it chose to download.
 */
public interface RendererSelectionListener {

    /**
     * @param rendererIndex index of the renderer in the mapped track info
     * @return true when no track of this renderer is to be downloaded
     */
    boolean isRendererDisabled(int rendererIndex);

    /**
     * @param rendererIndex index of the renderer in the mapped track info
     * @return the tracks chosen for this renderer
     */
    List<DefaultTrackSelector.SelectionOverride> getSelectionOverrides(int rendererIndex);
}
