package com.akamai.amp.parser.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON helpers shared by the feed and configuration parsers. The getters return null (or the
 * given default) for a missing key or a null object instead of throwing.
 */
public class UtilsParser {

    private UtilsParser() {
    }

    /**
     * @return the JSON object in the text, or null when the text is null or not a JSON object
     */
    public static JSONObject getObjectFromString(String json) {
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the object under key, or null
     */
    public static JSONObject getObj(String key, JSONObject obj) {
        if (obj == null) return null;
        return obj.optJSONObject(key);
    }

    /**
     * @return the array under key, or null
     */
    public static JSONArray getArray(String key, JSONObject obj) {
        if (obj == null) return null;
        return obj.optJSONArray(key);
    }

    /**
     * @return the value under key as text, or null when it is missing or JSON null
     */
    public static String getString(String key, JSONObject obj) {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null;
        return obj.opt(key).toString();
    }

    public static int getInt(String key, JSONObject obj, int defaultValue) {
        if (obj == null) return defaultValue;
        return obj.optInt(key, defaultValue);
    }

    public static boolean getBoolean(String key, JSONObject obj, boolean defaultValue) {
        if (obj == null) return defaultValue;
        return obj.optBoolean(key, defaultValue);
    }

    /**
     * @return the boolean under key, or null when it is missing
     */
    public static Boolean getBooleanOrNull(String key, JSONObject obj) {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null;
        return obj.optBoolean(key);
    }

    /**
     * @return the members of the object under key as texts, in their order; empty when missing
     */
    public static Map<String, String> getStringMap(String key, JSONObject obj) {
        return toStringMap(getObj(key, obj));
    }

    /**
     * @return the members of the object as texts, in their order; empty for null
     */
    public static Map<String, String> toStringMap(JSONObject obj) {
        Map<String, String> map = new LinkedHashMap<>();
        if (obj == null) return map;
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, getString(key, obj));
        }
        return map;
    }

    /**
     * @return a JSON object text with the entries of the map, in their order
     */
    public static String mapToJson(Map<String, String> values) {
        JSONObject obj = new JSONObject();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                try {
                    obj.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
                } catch (JSONException e) {
                    // a null key is skipped
                }
            }
        }
        return obj.toString();
    }

    /**
     * @return the JSON text indented for logging, or the text as it is when it is not JSON
     */
    public static String prettyPrint(String json) {
        if (json == null) return null;
        try {
            String trimmed = json.trim();
            if (trimmed.startsWith("[")) return new JSONArray(trimmed).toString(2);
            return new JSONObject(trimmed).toString(2);
        } catch (JSONException e) {
            return json;
        }
    }
}
