package com.akamai.amp.ads.yospace;

import com.yospace.android.hls.analytic.advert.Advert;

/**
 * Receives the ad break and advert transitions that the session reports as the playhead crosses
 * them.
 */
public interface CreativeHandler {

    void onAdvertBreakStart();

    void onAdvertStart(Advert advert);

    void onAdvertEnd(Advert advert);

    void onAdvertBreakEnd();
}
