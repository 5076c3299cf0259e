/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.*), written for this project
 * so its Audience Network plugin can run; it is not the Facebook library. See InstreamVideoAdView
 * for the ad document it loads.
 */
package com.facebook.ads;

/** Stand-in: callbacks of an instream video ad, called on the main looper. */
public interface InstreamVideoAdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onAdVideoComplete(Ad ad);
}
