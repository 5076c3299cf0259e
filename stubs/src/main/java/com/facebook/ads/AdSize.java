/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.*), written for this project
 * so its Audience Network plugin can run; it is not the Facebook library. See InstreamVideoAdView
 * for the ad document it loads.
 */
package com.facebook.ads;

/** Stand-in: the size an ad view is requested with, in dp. */
public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
