/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.*), written for this project
 * so its Audience Network plugin can run; it is not the Facebook library. See InstreamVideoAdView
 * for the ad document it loads.
 */
package com.facebook.ads;

/** Stand-in: why an ad failed to load or play. */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
