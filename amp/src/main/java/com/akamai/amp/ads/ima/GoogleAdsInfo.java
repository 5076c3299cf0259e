package com.akamai.amp.ads.ima;

import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.config.data.IMAData;
import com.google.ads.interactivemedia.v3.api.Ad;

/**
 * AdsInfo of an IMA ad, keeping the IMA settings and the SDK's ad it was made from.
 */
public class GoogleAdsInfo extends AdsInfo {

    /** IMA settings the ad was played with. */
    public final IMAData imaData;
    /** The ad as the IMA SDK reported it. */
    public final Ad ad;

    public GoogleAdsInfo(IMAData imaData, Ad ad) {
        this.imaData = imaData;
        this.ad = ad;
    }
}
