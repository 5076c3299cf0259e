/*
 * Host replacement for a class of the real comScore 6.5.0 library (test class path only; it is
 * found before the library's own class). On a device this class keeps its state in, and hands
 * each call to, comScore's native library, which is built for Android only: on this host (the JVM
 * under Robolectric, which cannot instrument these classes) constructing it fails or its values
 * are lost. This plain replacement has the members the player's tracker and the example call and
 * logs each call with its values under the tag "comScore", so the real tracker code runs here.
 */
package com.comscore.streaming;

import android.util.Log;

/** Streaming measurement of one player: each call is logged with its values. */
public class StreamingAnalytics {

    private static final String TAG = "comScore";

    public StreamingAnalytics() {
        Log.d(TAG, "new StreamingAnalytics()");
    }

    public void setMediaPlayerName(String name) {
        Log.d(TAG, "setMediaPlayerName " + name);
    }

    public void setMediaPlayerVersion(String version) {
        Log.d(TAG, "setMediaPlayerVersion " + version);
    }

    public void createPlaybackSession() {
        Log.d(TAG, "createPlaybackSession");
    }

    public void setMetadata(AssetMetadata metadata) {
        String kind = metadata instanceof AdvertisementMetadata ? "advertisement " : "content ";
        Log.d(TAG, "setMetadata " + (metadata == null ? "null" : kind + metadata));
    }

    public void startFromPosition(long position) {
        Log.d(TAG, "startFromPosition " + position);
    }

    public void setDvrWindowLength(long length) {
        Log.d(TAG, "setDvrWindowLength " + length);
    }

    public void notifyPlay() {
        Log.d(TAG, "notifyPlay");
    }

    public void notifyPause() {
        Log.d(TAG, "notifyPause");
    }

    public void notifyEnd() {
        Log.d(TAG, "notifyEnd");
    }

    public void notifyBufferStart() {
        Log.d(TAG, "notifyBufferStart");
    }

    public void notifyBufferStop() {
        Log.d(TAG, "notifyBufferStop");
    }

    public void notifySeekStart() {
        Log.d(TAG, "notifySeekStart");
    }
}
