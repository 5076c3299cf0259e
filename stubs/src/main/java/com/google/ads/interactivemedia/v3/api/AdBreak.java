/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad break read from a VMAP AdBreak (or a plain VAST, which is one pre-roll break): its time
 * offset and its ads, or the error that left it empty.
 */
final class AdBreak {
    static final double POSTROLL = -1;

    /** Content seconds; 0 pre-roll, POSTROLL; ignored while percent >= 0. */
    double timeOffset;
    /** Offset given as a percentage of the content duration, or -1. */
    double percent = -1;
    String breakId;
    final List<Ad> ads = new ArrayList<Ad>();
    AdError error;
    boolean played;

    /** The offset in seconds, or NaN while a percentage offset waits for the duration. */
    double resolve(double contentDurationSec) {
        if (percent < 0) {
            return timeOffset;
        }
        return contentDurationSec > 0 ? contentDurationSec * percent / 100 : Double.NaN;
    }

    boolean isPreroll() {
        return percent < 0 && timeOffset == 0;
    }

    boolean isPostroll() {
        return percent < 0 && timeOffset == POSTROLL;
    }

    @Override
    public String toString() {
        return "AdBreak [" + breakId + " at " + (percent >= 0 ? percent + "%" : String.valueOf(timeOffset))
                + ", ads=" + ads.size() + (error != null ? ", error=" + error.getMessage() : "") + "]";
    }
}
