package com.akamai.amp.ads.freewheel;

import android.content.Context;

/**
 * Helpers for the FreeWheel handler.
 */
public class FreewheelUtils {

    /**
     * Converts a size in pixels to density-independent pixels of the context's display, for
     * example 1080 px at density 3.0 gives 360.
     */
    public static int convertPixelsToDp(int px, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }
}
