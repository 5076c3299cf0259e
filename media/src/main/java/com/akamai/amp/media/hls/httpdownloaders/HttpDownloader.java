package com.akamai.amp.media.hls.httpdownloaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GET helper for the SDK's own requests (configuration, feed, poster, stream checks).
 * A failed download returns null and keeps its exception, which the container and the player
 * manager read once through {@link #fetchLatestExceptionAndNullify()} to report it.
 */
public class HttpDownloader {

    private static final int TIMEOUT_MS = 10000;

    private static Exception latestException;
    private static String apiKey;

    private HttpDownloader() {
    }

    /**
     * Sets the API key sent in the X-Api-Key header of every request made here; null sends none.
     */
    public static synchronized void setApiKey(String key) {
        apiKey = key;
    }

    public static synchronized String getApiKey() {
        return apiKey;
    }

    /**
     * Downloads the body of the given URL.
     * @return the body, or null when the request failed (the exception is kept)
     */
    public static byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String key = getApiKey();
            if (key != null) connection.setRequestProperty("X-Api-Key", key);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            setLatestException(e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Downloads the body of the given URL as UTF-8 text.
     * @return the text, or null when the request failed (the exception is kept)
     */
    public static String downloadString(String url) {
        byte[] data = download(url);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static synchronized void setLatestException(Exception e) {
        latestException = e;
    }

    /**
     * @return the exception of the latest failed download, or null; it is cleared, so it is
     * returned once
     */
    public static synchronized Exception fetchLatestExceptionAndNullify() {
        Exception e = latestException;
        latestException = null;
        return e;
    }
}
