/*
 * Keeps an IMA ad tag URL and an ads switch, which can be set at construction or later.
 */
package com.akamai.amp.config.data;

/**
 * IMA ads settings: the ad tag URL and whether ads are enabled.
 */
public class IMAData {

    private String adTagUrl;
    /**
     * True by default, so the no-argument constructor leaves ads on; the two-argument one
     * overrides it.
     */
    private boolean adsEnabled = true;

    public IMAData() {
    }

    public IMAData(String adTagUrl, boolean adsEnabled) {
        this.adTagUrl = adTagUrl;
        this.adsEnabled = adsEnabled;
    }

    public String getAdTagUrl() {
        return adTagUrl;
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public boolean getAdsEnabled() {
        return adsEnabled;
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }
}
