package com.akamai.amp.downloader.utils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/**
 * Helpers for the downloader.
 */
public class AmpDownloaderUtils {

    /**
     * Returns whether the content offers any video, audio or text track to choose from.
     *
     * @param mappedTrackInfo mapped track info of the content
     */
    public static boolean willHaveContent(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            int trackType = mappedTrackInfo.getRendererType(i);
            if (mappedTrackInfo.getTrackGroups(i).length > 0
                    && (trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_AUDIO || trackType == C.TRACK_TYPE_TEXT)) {
                return true;
            }
        }
        return false;
    }
}
