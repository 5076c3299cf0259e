/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which needs Google
 * Play services that this host lacks. Not the real library: it builds the hit parameters only.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in hit builders.
 */
public class HitBuilders {

    /**
     * Builds an event hit: "&t" is "event", category, action and label go in "&ec", "&ea", "&el".
     */
    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder set(String name, String value) {
            if (name != null) {
                params.put(name, value);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
