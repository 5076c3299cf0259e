package com.akamai.amp.ads;

/**
 * Helpers shared by the ads plugins and the trackers that receive their events.
 */
public final class AdsHelper {

    private AdsHelper() {
    }

    /**
     * Turns the progress code of {@link IAdsComponentListener#onAdsTrackProgress(int)} into the
     * percentage of the ad played: 0 is the first quartile (25), 1 the midpoint (50), 2 the third
     * quartile (75) and 3 the completion (100).
     *
     * @param code the progress code
     * @return the percentage, or -1 for a code outside 0 to 3
     */
    public static int translateProgressCode(int code) {
        if (code < 0 || code > 3) {
            return -1;
        }
        return (code + 1) * 25;
    }
}
