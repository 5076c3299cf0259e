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

/** The metadata of a content. */
public class ContentMetadata extends AssetMetadata {

    ContentMetadata(Map<String, Object> values) {
        super(values);
    }

    /** Builds a ContentMetadata from the values given. */
    public static class Builder {

        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder uniqueId(String uniqueId) {
            values.put("uniqueId", uniqueId);
            return this;
        }

        public Builder programTitle(String programTitle) {
            values.put("programTitle", programTitle);
            return this;
        }

        public Builder length(long length) {
            values.put("length", length);
            return this;
        }

        public Builder mediaType(int mediaType) {
            values.put("mediaType", mediaType);
            return this;
        }

        public ContentMetadata build() {
            return new ContentMetadata(values);
        }
    }
}
