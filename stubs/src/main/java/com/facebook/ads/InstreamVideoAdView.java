/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.*), written for this project
 * so its Audience Network plugin can run; it is not the Facebook library.
 *
 * The placement id is the URL of an ad document served on this machine (http:// or https://);
 * any other placement id fails to load (onError 1002). loadAd sends an HTTP GET to it and reads:
 *   {"id": "fb-ad-1", "videoUrl": "ad.mp4", "duration": 5}
 *   (videoUrl resolved against the placement URL; duration in seconds, may be fractional)
 * or a no-fill answer: {"error": {"code": 1001, "message": "No fill"}}.
 * The video URL is then fetched too; a failed GET, a non-2xx answer, a document that does not
 * parse or a no-fill answer calls onError, otherwise onAdLoaded. show() calls onLoggingImpression
 * at once and onAdVideoComplete after the duration (main looper clock); a tap on the view calls
 * onAdClicked. Every step is logged (tag FacebookAds).
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Stand-in: view that loads and plays one instream video ad (document format above). */
public class InstreamVideoAdView extends RelativeLayout implements Ad {
    static final String TAG = "FacebookAds";
    private static final int TIMEOUT_MILLIS = 10000;

    private final String placementId;
    private final AdSize adSize;
    private final Handler main = new Handler(Looper.getMainLooper());
    private InstreamVideoAdListener listener;
    private volatile boolean loaded;
    private volatile boolean destroyed;
    private boolean shown;
    private String adId;
    private long durationMillis;

    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            Log.i(TAG, "onAdVideoComplete " + adId);
            if (listener != null) listener.onAdVideoComplete(InstreamVideoAdView.this);
        }
    };

    public InstreamVideoAdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
        setBackgroundColor(Color.BLACK);
    }

    public void setAdListener(InstreamVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void loadAd() {
        Log.i(TAG, "loadAd placement=" + placementId + " size=" + adSize
                + (AudienceNetworkAds.initialized ? "" : " (AudienceNetworkAds not initialized)"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdError error = null;
                try {
                    if (!placementId.startsWith("http://") && !placementId.startsWith("https://")) {
                        throw new IllegalArgumentException("placement id is not an ad URL");
                    }
                    JSONObject doc = new JSONObject(get(placementId));
                    JSONObject noFill = doc.optJSONObject("error");
                    if (noFill != null) {
                        error = new AdError(noFill.optInt("code", 1001), noFill.optString("message", "No fill"));
                    } else {
                        String videoUrl = new URL(new URL(placementId), doc.getString("videoUrl")).toString();
                        adId = doc.optString("id", placementId);
                        durationMillis = Math.round(doc.getDouble("duration") * 1000);
                        get(videoUrl);
                        loaded = true;
                    }
                } catch (IOException e) {
                    error = new AdError(1000, "Network error: " + e.getMessage());
                } catch (JSONException e) {
                    error = new AdError(2001, "Invalid ad document: " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    error = new AdError(1002, e.getMessage() + ": " + placementId);
                }
                final AdError result = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed || listener == null) return;
                        if (result != null) {
                            Log.i(TAG, "onError " + result);
                            listener.onError(InstreamVideoAdView.this, result);
                        } else {
                            Log.i(TAG, "onAdLoaded " + adId + " (" + durationMillis + " ms)");
                            listener.onAdLoaded(InstreamVideoAdView.this);
                        }
                    }
                });
            }
        }, "FacebookAds-load").start();
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    /** Plays the loaded ad; false when it is not loaded, destroyed or already shown. */
    public boolean show() {
        if (!loaded || destroyed || shown) return false;
        shown = true;
        Log.i(TAG, "show " + adId + " onLoggingImpression");
        if (listener != null) listener.onLoggingImpression(this);
        main.postDelayed(complete, durationMillis);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && shown && !destroyed) {
            Log.i(TAG, "onAdClicked " + adId);
            if (listener != null) listener.onAdClicked(this);
            return true;
        }
        return event.getAction() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public void destroy() {
        destroyed = true;
        main.removeCallbacks(complete);
        Log.i(TAG, "destroy " + (adId != null ? adId : placementId));
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " for " + url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
