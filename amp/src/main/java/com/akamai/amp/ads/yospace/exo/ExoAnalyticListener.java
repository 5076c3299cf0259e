/*
 * Relays a Yospace session's ad analytics to the plugin's CreativeHandler. Each override first
 * lets the parent listener handle the event, then calls the matching handler method. Advert start
 * and end pass the Advert on, while break start and end pass nothing, so the handler never sees
 * the AdBreak.
 */
package com.akamai.amp.ads.yospace.exo;

import com.akamai.amp.ads.yospace.CreativeHandler;
import com.yospace.android.hls.analytic.LogAnalyticEventListener;
import com.yospace.android.hls.analytic.advert.AdBreak;
import com.yospace.android.hls.analytic.advert.Advert;

/**
 * Session analytic listener that logs each event and hands the ad break and advert transitions
 * to the plugin's creative handler.
 */
public class ExoAnalyticListener extends LogAnalyticEventListener {

    /**
     * Set once in the constructor and used by every callback, so it must not be null.
     */
    private final CreativeHandler creativeHandler;

    public ExoAnalyticListener(CreativeHandler creativeHandler) {
        this.creativeHandler = creativeHandler;
    }

    @Override
    public void onAdvertBreakStart(AdBreak adBreak) {
        // The parent's handling runs before the handler's, so its log entry is written even if the
        // handler then throws.
        super.onAdvertBreakStart(adBreak);
        creativeHandler.onAdvertBreakStart();
    }

    @Override
    public void onAdvertStart(Advert advert) {
        super.onAdvertStart(advert);
        creativeHandler.onAdvertStart(advert);
    }

    @Override
    public void onAdvertEnd(Advert advert) {
        super.onAdvertEnd(advert);
        creativeHandler.onAdvertEnd(advert);
    }

    @Override
    public void onAdvertBreakEnd(AdBreak adBreak) {
        super.onAdvertBreakEnd(adBreak);
        creativeHandler.onAdvertBreakEnd();
    }
}
