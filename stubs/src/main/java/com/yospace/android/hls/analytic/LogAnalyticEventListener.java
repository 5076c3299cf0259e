/*
 * Stand-in for the Yospace Android SDK (com.yospace.*), written for this project so its Yospace
 * plugin can run; it is not the Yospace library. See com.yospace.android.hls.analytic.Session for
 * the session document it reads.
 */
package com.yospace.android.hls.analytic;

import android.util.Log;

import com.yospace.android.hls.analytic.advert.AdBreak;
import com.yospace.android.hls.analytic.advert.Advert;

/**
 * Stand-in: logs each analytic event (tag Yospace); with advert details on, the advert's fields,
 * with raw VAST on, the advert's VAST text from the session document.
 */
public class LogAnalyticEventListener implements AnalyticEventListener {
    private static final String TAG = "Yospace";
    private boolean advertDetails;
    private boolean rawVast;

    public LogAnalyticEventListener reportAdvertDetails(boolean report) {
        advertDetails = report;
        return this;
    }

    public LogAnalyticEventListener reportRawVast(boolean report) {
        rawVast = report;
        return this;
    }

    @Override
    public void onAdvertBreakStart(AdBreak adBreak) {
        Log.i(TAG, "onAdvertBreakStart " + adBreak);
    }

    @Override
    public void onAdvertStart(Advert advert) {
        Log.i(TAG, "onAdvertStart " + (advertDetails ? advert.toString() : advert.getId()));
        if (rawVast && advert.getVast() != null) Log.i(TAG, "VAST " + advert.getVast());
    }

    @Override
    public void onAdvertEnd(Advert advert) {
        Log.i(TAG, "onAdvertEnd " + (advertDetails ? advert.toString() : advert.getId()));
    }

    @Override
    public void onAdvertBreakEnd(AdBreak adBreak) {
        Log.i(TAG, "onAdvertBreakEnd " + adBreak);
    }
}
