/*
 * Stand-in for the Yospace Android SDK (com.yospace.*), written for this project so its Yospace
 * plugin can run; it is not the Yospace library. See com.yospace.android.hls.analytic.Session for
 * the session document it reads.
 */
package com.yospace.android.hls.analytic;

import com.yospace.android.hls.analytic.advert.AdBreak;
import com.yospace.android.hls.analytic.advert.Advert;

/** Stand-in: told of each ad break and advert the playhead enters or leaves. */
public interface AnalyticEventListener {
    void onAdvertBreakStart(AdBreak adBreak);

    void onAdvertStart(Advert advert);

    void onAdvertEnd(Advert advert);

    void onAdvertBreakEnd(AdBreak adBreak);
}
