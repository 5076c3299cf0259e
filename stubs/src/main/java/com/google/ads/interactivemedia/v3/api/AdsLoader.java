/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads ads on a background thread and answers on the main thread.
 * <p>
 * requestAds: GETs the ad tag URL, reads the VAST or VMAP (VastParser) and hands an AdsManager to
 * the AdsLoadedListeners, or an AdError (load failure, malformed or empty response) to the
 * AdErrorListeners.
 * <p>
 * requestStream: GETs {streamServerUrl}/ondemand/hls/content/{contentSourceId}/vid/{videoId}/streams
 * (VOD) or {streamServerUrl}/linear/hls/event/{assetKey}/stream (live), the ad tag parameters added
 * as a query, where streamServerUrl is ImaSdkSettings.setStreamServerUrl. The answer is JSON:
 * {"stream_id": "...", "stream_url": "master.m3u8" (absolute or relative to the request URL),
 * "ad_breaks": [{"start": seconds of stream time, "ads": [{"id", "title", "description",
 * "duration": seconds}]}]}. A break lasts the sum of its ads' durations. The manifest suffix is
 * appended to the stream URL.
 */
public class AdsLoader {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ImaSdkSettings settings;
    private final BaseDisplayContainer container;
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<AdsLoadedListener>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
    private AdsManager adsManager;

    /**
     * The context argument is neither stored nor used in this stub, whereas the IMA SDK makes use
     * of the context it is given when it sets up the loader.
     */
    AdsLoader(Context context, ImaSdkSettings settings, BaseDisplayContainer container) {
        this.settings = settings;
        this.container = container;
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    /** Tells the current ads manager that the content has ended, so that its post-roll plays. */
    public void contentComplete() {
        if (adsManager != null) {
            adsManager.contentComplete();
        }
    }

    public void requestAds(final AdsRequest request) {
        Log.d(Net.TAG, "requestAds " + request.getAdTagUrl());
        if (!(container instanceof AdDisplayContainer)) {
            answerError(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.INVALID_ARGUMENTS,
                    "requestAds needs a loader made with an AdDisplayContainer"));
            return;
        }
        if (request.getAdsResponse() == null && (request.getAdTagUrl() == null || request.getAdTagUrl().isEmpty())) {
            answerError(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.INVALID_ARGUMENTS,
                    "Ad tag URL is empty"));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int timeout = (int) request.getVastLoadTimeout();
                try {
                    String doc = request.getAdsResponse();
                    if (doc == null) {
                        try {
                            doc = Net.fetch(request.getAdTagUrl(), timeout);
                        } catch (IOException e) {
                            throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS,
                                    "Ad tag " + request.getAdTagUrl() + " failed to load: " + e.getMessage());
                        }
                    }
                    final List<AdBreak> breaks = new VastParser(timeout).parse(doc, request.getAdTagUrl());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adsManager != null) {
                                adsManager.destroy();
                            }
                            adsManager = new AdsManager((AdDisplayContainer) container, breaks,
                                    request.getContentProgressProvider());
                            answer(new AdsManagerLoadedEvent(adsManager, null));
                        }
                    });
                } catch (AdError e) {
                    answerError(e);
                } catch (RuntimeException e) {
                    answerError(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_MALFORMED_RESPONSE,
                            "Ad response could not be read: " + e));
                }
            }
        }, "ima-requestAds").start();
    }

    public String requestStream(final StreamRequest request) {
        Log.d(Net.TAG, "requestStream " + request);
        // In this stub, stream requests go to the server set in ImaSdkSettings, not to the Dynamic
        // Ad Insertion servers that the IMA SDK calls.
        final String server = settings == null ? null : settings.getStreamServerUrl();
        if (!(container instanceof StreamDisplayContainer) || server == null || server.isEmpty()) {
            answerError(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.STREAM_INITIALIZATION_FAILED,
                    "Stream request needs a StreamDisplayContainer and a stream server URL in ImaSdkSettings"));
            return null;
        }
        Uri.Builder b = Uri.parse(server).buildUpon();
        if (request.assetKey != null) {
            b.appendEncodedPath("linear/hls/event").appendPath(request.assetKey).appendPath("stream");
        } else {
            b.appendEncodedPath("ondemand/hls/content").appendPath(String.valueOf(request.contentSourceId))
                    .appendPath("vid").appendPath(String.valueOf(request.videoId)).appendPath("streams");
        }
        Map<String, String> params = request.getAdTagParameters();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                b.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        final String url = b.build().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body;
                    try {
                        body = Net.fetch(url, 10000);
                    } catch (IOException e) {
                        throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.STREAM_INITIALIZATION_FAILED,
                                "Stream request " + url + " failed: " + e.getMessage());
                    }
                    final StreamManager manager = readStream(url, body, request);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            answer(new AdsManagerLoadedEvent(null, manager));
                        }
                    });
                } catch (AdError e) {
                    answerError(e);
                }
            }
        }, "ima-requestStream").start();
        // The built request URL is handed back as the request's identifier, whereas the IMA SDK
        // returns its own request ID string here.
        return url;
    }

    private StreamManager readStream(String requestUrl, String body, StreamRequest request) throws AdError {
        try {
            JSONObject json = new JSONObject(body);
            String streamUrl = new URL(new URL(requestUrl), json.getString("stream_url")).toString();
            if (request.getManifestSuffix() != null) {
                streamUrl += request.getManifestSuffix();
            }
            List<CuePoint> cues = new ArrayList<CuePoint>();
            List<List<Ad>> breakAds = new ArrayList<List<Ad>>();
            JSONArray breaks = json.optJSONArray("ad_breaks");
            for (int i = 0; breaks != null && i < breaks.length(); i++) {
                JSONObject jb = breaks.getJSONObject(i);
                double start = jb.getDouble("start");
                JSONArray ja = jb.getJSONArray("ads");
                List<Ad> ads = new ArrayList<Ad>();
                double total = 0;
                for (int j = 0; j < ja.length(); j++) {
                    JSONObject o = ja.getJSONObject(j);
                    Ad ad = new Ad();
                    ad.adId = o.optString("id", "ad-" + i + "-" + j);
                    ad.title = o.optString("title", ad.adId);
                    ad.description = o.optString("description", "");
                    ad.surveyUrl = "";
                    ad.duration = o.getDouble("duration");
                    total += ad.duration;
                    ads.add(ad);
                }
                int podIndex = start == 0 ? 0 : cues.size() + (cues.isEmpty() || cues.get(0).startTime != 0 ? 1 : 0);
                for (int j = 0; j < ads.size(); j++) {
                    ads.get(j).adPodInfo = new AdPodInfo(j + 1, ads.size(), podIndex, total, start);
                }
                cues.add(new CuePoint(start, start + total));
                breakAds.add(ads);
            }
            return new StreamManager(json.optString("stream_id", request.toString()), streamUrl,
                    ((StreamDisplayContainer) container).getVideoStreamPlayer(), cues, breakAds);
        } catch (JSONException | IOException e) {
            throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.STREAM_INITIALIZATION_FAILED,
                    "Stream response could not be read: " + e.getMessage());
        }
    }

    private void answer(AdsManagerLoadedEvent event) {
        for (AdsLoadedListener l : new ArrayList<AdsLoadedListener>(loadedListeners)) {
            l.onAdsManagerLoaded(event);
        }
    }

    private void answerError(final AdError error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Log.d(Net.TAG, "error " + error);
                AdErrorEvent event = new AdErrorEvent(error);
                for (AdErrorEvent.AdErrorListener l : new ArrayList<AdErrorEvent.AdErrorListener>(errorListeners)) {
                    l.onAdError(event);
                }
            }
        });
    }
}
