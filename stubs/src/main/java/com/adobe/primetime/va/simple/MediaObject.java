/*
 * Stand-in for the Adobe Media Heartbeat SDK (com.adobe.primetime.va.simple), which is not served
 * here. Not the real library: it only records what the caller sends to it.
 */
package com.adobe.primetime.va.simple;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in media, ad, ad break and QoS object: an ordered map of the values it was built with.
 */
public class MediaObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Sets one value, replacing the one stored under the same key.
     */
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /**
     * @return the value stored under key, or null
     */
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
