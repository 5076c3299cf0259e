package com.akamai.amp.ads.yospace;

import com.akamai.amp.ads.AdPosition;
import com.akamai.amp.ads.AdsInfo;
import com.yospace.android.hls.analytic.advert.Advert;

/**
 * Ad information reported for a Yospace advert. Adverts are inserted in the stream by the
 * server, so they are midrolls placed at the advert's start in the stream.
 */
public class YospaceAdsInfo extends AdsInfo {

    public YospaceAdsInfo(Advert advert) {
        adPosition = AdPosition.MIDROLL;
        positionInStream = advert.getStartMillis() / 1000.0;
    }
}
