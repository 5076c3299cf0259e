/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What client-side and stream managers share: listeners, event firing on the main thread, a
 * 200 ms poll and the tracking pings.
 */
public abstract class BaseManager {
    static final long POLL_MS = 200;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<AdEvent.AdEventListener>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
    AdsRenderingSettings settings = new AdsRenderingSettings();
    boolean destroyed;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            onPoll();
            handler.postDelayed(this, POLL_MS);
        }
    };

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void init(AdsRenderingSettings settings) {
        if (settings != null) {
            this.settings = settings;
        }
        Log.d(Net.TAG, getClass().getSimpleName() + ".init " + this.settings);
        handler.postDelayed(poll, POLL_MS);
        onInit();
    }

    /** Progress of the ad playing now, or null when no ad plays. */
    public abstract AdProgressInfo getAdProgressInfo();

    public void destroy() {
        Log.d(Net.TAG, getClass().getSimpleName() + ".destroy");
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    abstract void onInit();

    abstract void onPoll();

    void fire(AdEvent.AdEventType type, Ad ad) {
        fire(type, ad, null);
    }

    void fire(AdEvent.AdEventType type, Ad ad, Map<String, String> data) {
        if (destroyed) {
            return;
        }
        if (type != AdEvent.AdEventType.AD_PROGRESS) {
            Log.d(Net.TAG, "event " + type + (ad == null ? "" : " " + ad.getAdId()) + (data == null ? "" : " " + data));
        }
        AdEvent event = new AdEvent(type, ad, data);
        for (AdEvent.AdEventListener l : new ArrayList<AdEvent.AdEventListener>(eventListeners)) {
            l.onAdEvent(event);
        }
    }

    void fireError(AdError error) {
        if (destroyed) {
            return;
        }
        Log.d(Net.TAG, "error " + error);
        AdErrorEvent event = new AdErrorEvent(error);
        for (AdErrorEvent.AdErrorListener l : new ArrayList<AdErrorEvent.AdErrorListener>(errorListeners)) {
            l.onAdError(event);
        }
    }

    static void track(Ad ad, String event) {
        if (ad != null) {
            Net.ping(event, ad.tracking.get(event));
        }
    }
}
