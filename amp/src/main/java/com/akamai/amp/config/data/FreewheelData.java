/*
 * Holds the FreeWheel ad settings as plain mutable fields, read and written through getter and
 * setter pairs. Nothing is checked or derived, so each value is whatever the last setter stored.
 */
package com.akamai.amp.config.data;

/**
 * FreeWheel ads settings: network id, ad server URL, profile, site section, video asset and
 * whether ads are enabled.
 */
public class FreewheelData {

    /**
     * Stays 0 until it is set, since an int field has no unset state.
     */
    private int fwNetworkId;
    /**
     * Null until it is set; like the other strings here, it is stored as given with no format
     * check.
     */
    private String fwAdsURL;
    private String fwProfile;
    private String fwSiteSectionId;
    private String fwVideoAssetId;
    /**
     * Starts true, so ads stay on unless a caller turns them off with setFreewheelEnabled(false).
     */
    private boolean freewheelEnabled = true;

    public int getFwNetworkId() {
        return fwNetworkId;
    }

    public void setFwNetworkId(int fwNetworkId) {
        this.fwNetworkId = fwNetworkId;
    }

    public String getFwAdsURL() {
        return fwAdsURL;
    }

    public void setFwAdsURL(String fwAdsURL) {
        this.fwAdsURL = fwAdsURL;
    }

    public String getFwProfile() {
        return fwProfile;
    }

    public void setFwProfile(String fwProfile) {
        this.fwProfile = fwProfile;
    }

    public String getFwSiteSectionId() {
        return fwSiteSectionId;
    }

    public void setFwSiteSectionId(String fwSiteSectionId) {
        this.fwSiteSectionId = fwSiteSectionId;
    }

    public String getFwVideoAssetId() {
        return fwVideoAssetId;
    }

    public void setFwVideoAssetId(String fwVideoAssetId) {
        this.fwVideoAssetId = fwVideoAssetId;
    }

    public boolean isFreewheelEnabled() {
        return freewheelEnabled;
    }

    public void setFreewheelEnabled(boolean freewheelEnabled) {
        this.freewheelEnabled = freewheelEnabled;
    }
}
