package com.akamai.amp.parser.feed;

import com.akamai.amp.media.elements.DRMKey;
import com.akamai.amp.media.elements.Media;
import com.akamai.amp.media.elements.Source;
import com.akamai.amp.media.exowrapper2.drm.DrmScheme;
import com.akamai.amp.parser.utils.UtilsParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a {@link Media} from its JSON object:
 * <pre>
 * { "title": "...", "poster": "http://...", "duration": 60,
 *   "source": [ { "src": "http://.../master.m3u8", "type": "application/x-mpegURL" } ],
 *   "drmKeys": [ { "scheme": "widevine", "licenseUrl": "http://..." } ],
 *   "metadata": { ... } }
 * </pre>
 * "source" may also be a single object, and each DRM key may name its scheme under "drmScheme".
 */
public class MediaParser {

    private MediaParser() {
    }

    /**
     * @return the media, or null when the object is null
     */
    public static Media buildMedia(JSONObject obj) {
        if (obj == null) return null;
        Media media = new Media();
        media.setTitle(UtilsParser.getString("title", obj));
        media.setPoster(UtilsParser.getString("poster", obj));
        media.setDuration(UtilsParser.getInt("duration", obj, -1));
        media.setSource(buildSources(obj));
        media.setDrmKeys(buildDrmKeys(UtilsParser.getArray("drmKeys", obj)));
        JSONObject metadata = UtilsParser.getObj("metadata", obj);
        if (metadata != null) media.setMetadata(metadata.toString());
        return media;
    }

    private static List<Source> buildSources(JSONObject obj) {
        JSONArray array = UtilsParser.getArray("source", obj);
        if (array == null) {
            JSONObject single = UtilsParser.getObj("source", obj);
            if (single == null) return null;
            array = new JSONArray().put(single);
        }
        List<Source> sources = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject s = array.optJSONObject(i);
            if (s == null) continue;
            sources.add(new Source(UtilsParser.getString("src", s), UtilsParser.getString("type", s)));
        }
        return sources;
    }

    private static List<DRMKey> buildDrmKeys(JSONArray array) {
        List<DRMKey> keys = new ArrayList<>();
        if (array == null) return keys;
        for (int i = 0; i < array.length(); i++) {
            JSONObject k = array.optJSONObject(i);
            if (k == null) continue;
            String scheme = UtilsParser.getString("scheme", k);
            if (scheme == null) scheme = UtilsParser.getString("drmScheme", k);
            keys.add(new DRMKey(UtilsParser.getString("licenseUrl", k), toScheme(scheme)));
        }
        return keys;
    }

    /**
     * @return the scheme named by the text (case ignored), or null for an unknown name
     */
    private static DrmScheme toScheme(String name) {
        if (name == null) return null;
        try {
            return DrmScheme.valueOf(name.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
