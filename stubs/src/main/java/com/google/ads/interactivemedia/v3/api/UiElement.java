/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Ad UI parts the SDK may draw over the ad.
 */
public enum UiElement {
    AD_ATTRIBUTION, COUNTDOWN
}
