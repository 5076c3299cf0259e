/*
 * Host replacement for a class of the real comScore 6.5.0 library (test class path only; it is
 * found before the library's own class). On a device this class keeps its state in, and hands
 * each call to, comScore's native library, which is built for Android only: on this host (the JVM
 * under Robolectric, which cannot instrument these classes) constructing it fails or its values
 * are lost. This plain replacement has the members the player's tracker and the example call and
 * logs each call with its values under the tag "comScore", so the real tracker code runs here.
 */
package com.comscore.streaming;

import java.util.LinkedHashMap;
import java.util.Map;

/** Metadata of a content or an ad: the values it was built with. */
public abstract class AssetMetadata {

    final Map<String, Object> values;

    AssetMetadata(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
