/*
 * Stand-in for the Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile), which is not
 * served here. Not the real library: it sends nothing, it records each call it gets with one
 * android.util.Log line (name and values).
 */
package com.adobe.marketing.mobile;

/**
 * Stand-in Analytics extension of the Mobile SDK.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Analytics");
    }
}
