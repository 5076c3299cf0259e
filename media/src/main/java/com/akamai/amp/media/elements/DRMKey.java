package com.akamai.amp.media.elements;

import com.akamai.amp.media.exowrapper2.drm.DrmScheme;

/**
 * A DRM key of a media: the scheme it is for and the licence server URL that grants it.
 */
public class DRMKey {

    private String licenseUrl;
    private DrmScheme drmScheme;

    /**
     * @param licenseUrl URL of the licence server
     * @param drmScheme scheme of the key
     */
    public DRMKey(String licenseUrl, DrmScheme drmScheme) {
        this.licenseUrl = licenseUrl;
        this.drmScheme = drmScheme;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public DrmScheme getDRMScheme() {
        return drmScheme;
    }

    @Override
    public String toString() {
        return "DRMKey{" + drmScheme + ", " + licenseUrl + "}";
    }
}
