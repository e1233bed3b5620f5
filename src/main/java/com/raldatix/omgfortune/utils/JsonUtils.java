package com.raldatix.omgfortune.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-tolerant reads of the JSON payloads that native code sends.
 */
public class JsonUtils {

    /**
     * Null when the key is missing or JSON null. Other values come back as their text, so a JSON
     * true reads "true" and 5 reads "5".
     */
    public static String getString(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    /**
     * Null when the key is missing or does not hold an array.
     */
    public static JSONArray getArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    /**
     * Null when the key is missing or does not hold an object.
     */
    public static JSONObject getObject(JSONObject json, String key) {
        return json.optJSONObject(key);
    }

    /**
     * A JSON true or the text "true" (in any case) gives true; anything else, or no value, false.
     */
    public static boolean getBoolean(JSONObject json, String key) {
        return json.optBoolean(key);
    }

    /**
     * Null when the text does not parse as a JSON object.
     */
    public static JSONObject createJson(String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        return toMap(json);
    }

    /**
     * One level, in the object's key order. JSON null becomes a null value; nested objects and
     * arrays stay JSONObject and JSONArray.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
