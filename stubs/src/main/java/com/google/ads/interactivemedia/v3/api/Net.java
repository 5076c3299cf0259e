/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET of ad documents, and fire-and-forget tracking pings.
 */
final class Net {
    static final String TAG = "IMA-standin";

    private Net() {
    }

    /** Reads the whole body of url; an HTTP status of 400 or more is an IOException. */
    static String fetch(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        try {
            int code = c.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** Sends a GET to each tracking URL on a background thread; results are only logged. */
    static void ping(final String event, final Iterable<String> urls) {
        if (urls == null) {
            return;
        }
        for (final String url : urls) {
            Log.d(TAG, "tracking " + event + " -> " + url);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                        c.setConnectTimeout(5000);
                        c.setReadTimeout(5000);
                        c.getResponseCode();
                        c.disconnect();
                    } catch (IOException | RuntimeException e) {
                        Log.d(TAG, "tracking ping failed: " + url + " " + e);
                    }
                }
            }, "ima-ping").start();
        }
    }
}
