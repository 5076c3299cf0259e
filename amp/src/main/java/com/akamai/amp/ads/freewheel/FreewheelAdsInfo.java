package com.akamai.amp.ads.freewheel;

import com.akamai.amp.ads.AdPosition;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.config.data.FreewheelData;

import tv.freewheel.ad.interfaces.IAdInstance;

/**
 * Ad information reported for a FreeWheel ad: the common fields are filled by the handler from
 * the playing slot and ad instance.
 */
public class FreewheelAdsInfo extends AdsInfo {

    private final FreewheelData freewheelData;
    private final IAdInstance adInstance;

    /**
     * @param freewheelData FreeWheel configuration the ad was requested with
     * @param adInstance the ad instance, null when the impression could not be matched
     */
    public FreewheelAdsInfo(FreewheelData freewheelData, IAdInstance adInstance) {
        this.freewheelData = freewheelData;
        this.adInstance = adInstance;
    }

    public boolean isPostroll() {
        return adPosition == AdPosition.POSTROLL;
    }
}
