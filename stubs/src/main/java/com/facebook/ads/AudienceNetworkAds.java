/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.*), written for this project
 * so its Audience Network plugin can run; it is not the Facebook library. See InstreamVideoAdView
 * for the ad document it loads.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

/** Stand-in: SDK start-up; records that it ran. */
public class AudienceNetworkAds {
    static volatile boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
        Log.i(InstreamVideoAdView.TAG, "AudienceNetworkAds.initialize " + context);
    }
}
