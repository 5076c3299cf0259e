package com.akamai.amp.ads.fban;

import com.akamai.amp.ads.AdsInfo;
import com.facebook.ads.Ad;

/**
 * Ad information reported for a Facebook Audience Network instream ad. The handler sets the
 * position; the name is the placement id and the id is the loaded ad's hash, as the handler logs it.
 */
public class FacebookAdsInfo extends AdsInfo {

    public FacebookAdsInfo(Ad ad) {
        if (ad == null) return;
        name = ad.getPlacementId();
        adId = Integer.toHexString(ad.hashCode());
    }
}
