/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.*), written for this project
 * so its Audience Network plugin can run; it is not the Facebook library. See InstreamVideoAdView
 * for the ad document it loads.
 */
package com.facebook.ads;

/** Stand-in: a loaded or loading ad. */
public interface Ad {
    String getPlacementId();

    void destroy();
}
