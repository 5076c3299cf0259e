/*
 * Stand-in for the Yospace Android SDK (com.yospace.*), written for this project so its Yospace
 * plugin can run; it is not the Yospace library.
 *
 * Opening a session sends an HTTP GET to the URL given in SessionProperties and reads a JSON
 * session document:
 *   {"playerUrl": "stream.m3u8",
 *    "breaks": [{"start": 10, "adverts": [
 *        {"id": "ad1", "title": "Spring sale", "duration": 5, "vast": "<VAST .../>"},
 *        {"id": "ad2", "title": "Cars", "duration": 5}]}]}
 *   playerUrl: the stream the player plays, resolved against the session URL; start: seconds in
 *   the stream; adverts play back to back from the start; duration in whole seconds; vast is
 *   optional text, logged when raw VAST reporting is on; title defaults to the id.
 * State: INITIALISED with such a document; NO_ANALYTICS when the answer is not JSON or has no
 * playerUrl (the player URL is then the URL given); NOT_INITIALISED when the GET fails or
 * answers non-2xx (the player URL is then also the URL given).
 * A live session (SessionLive) is told the playhead (onPlayheadUpdate) and reports to its
 * analytic listeners, in order: advert end, break end, break start, advert start, whenever the
 * playhead enters or leaves a break or an advert; a forward move of up to 2.5 s counts as
 * playback, so every advert passed between two updates is reported, while a longer jump (seek)
 * reports only where it lands. Every step is logged (tag Yospace).
 */
package com.yospace.android.hls.analytic;

import android.util.Log;

import com.yospace.android.hls.analytic.advert.AdBreak;
import com.yospace.android.hls.analytic.advert.Advert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in: a session opened on a session document (format above). */
public abstract class Session {
    static final String TAG = "Yospace";
    private static final int TIMEOUT_MILLIS = 10000;

    public enum State { NOT_INITIALISED, INITIALISED, NO_ANALYTICS }

    /** Stand-in: the session URL and options. */
    public static class SessionProperties {
        final String url;
        int debugFlags;
        boolean keepProxyAlive;

        public SessionProperties(String url) {
            this.url = url;
        }

        public void addDebugFlags(int flags) {
            debugFlags |= flags;
        }

        public void keepProxyAlive(boolean keepAlive) {
            keepProxyAlive = keepAlive;
        }
    }

    final SessionProperties properties;
    private volatile State state = State.NOT_INITIALISED;
    private volatile String playerUrl;
    final List<AdBreak> breaks = new ArrayList<>();
    final List<AnalyticEventListener> analyticListeners = new CopyOnWriteArrayList<>();
    private PolicyHandler policy;
    volatile boolean shutDown;

    Session(SessionProperties properties) {
        this.properties = properties;
        this.playerUrl = properties.url;
    }

    /** Fetches and reads the session document; sets the state and player URL. */
    void open() {
        Log.i(TAG, "open session " + properties.url + " debugFlags=" + properties.debugFlags
                + " keepProxyAlive=" + properties.keepProxyAlive);
        String body;
        try {
            body = get(properties.url);
        } catch (IOException e) {
            Log.e(TAG, "session request failed: " + e);
            state = State.NOT_INITIALISED;
            return;
        }
        try {
            JSONObject doc = new JSONObject(body);
            if (!doc.has("playerUrl")) throw new JSONException("no playerUrl");
            JSONArray breakArray = doc.optJSONArray("breaks");
            for (int i = 0; breakArray != null && i < breakArray.length(); i++) {
                JSONObject b = breakArray.getJSONObject(i);
                AdBreak adBreak = new AdBreak(Math.round(b.getDouble("start") * 1000));
                long start = adBreak.getStartMillis();
                JSONArray adverts = b.optJSONArray("adverts");
                for (int j = 0; adverts != null && j < adverts.length(); j++) {
                    JSONObject a = adverts.getJSONObject(j);
                    String id = a.getString("id");
                    int duration = a.getInt("duration");
                    adBreak.getAdverts().add(new Advert(id, a.optString("title", id), duration, j + 1, start,
                            a.has("vast") ? a.getString("vast") : null));
                    start += duration * 1000L;
                }
                breaks.add(adBreak);
            }
            Collections.sort(breaks, new Comparator<AdBreak>() {
                @Override
                public int compare(AdBreak a, AdBreak b) {
                    return Long.compare(a.getStartMillis(), b.getStartMillis());
                }
            });
            playerUrl = new URL(new URL(properties.url), doc.getString("playerUrl")).toString();
            state = State.INITIALISED;
            Log.i(TAG, "session initialised: playerUrl=" + playerUrl + " breaks=" + breaks);
        } catch (JSONException | IOException e) {
            breaks.clear();
            state = State.NO_ANALYTICS;
            Log.i(TAG, "not a session document (" + e.getMessage() + "), no analytics");
        }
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

    public State getState() {
        return state;
    }

    /** The stream to play: the document's playerUrl, or the URL given when there is none. */
    public String getPlayerUrl() {
        return playerUrl;
    }

    public void addAnalyticListener(AnalyticEventListener listener) {
        analyticListeners.add(listener);
    }

    public void setPlayerPolicy(PolicyHandler policy) {
        this.policy = policy;
        Log.i(TAG, "setPlayerPolicy " + policy);
    }

    /** Stops reporting and drops the listeners. */
    public void shutdown() {
        shutDown = true;
        analyticListeners.clear();
        Log.i(TAG, "session shut down " + properties.url);
    }
}
