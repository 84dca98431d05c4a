package com.kontakt.sdk.core.util;

import com.kontakt.sdk.core.interfaces.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads optional values from cloud JSON: a missing or null key gives the default. A malformed
 * UUID throws IllegalArgumentException.
 */
public final class JSONUtils {
    private JSONUtils() {
    }

    public static boolean hasJSONKey(JSONObject jsonObject, String key) {
        return jsonObject.has(key) && !jsonObject.isNull(key);
    }

    public static UUID getUUIDOrNull(JSONObject jsonObject, String key) {
        return hasJSONKey(jsonObject, key) ? UUID.fromString(jsonObject.optString(key)) : null;
    }

    public static int getInt(JSONObject jsonObject, String key, int defaultValue) {
        return hasJSONKey(jsonObject, key) ? jsonObject.optInt(key, defaultValue) : defaultValue;
    }

    public static String getString(JSONObject jsonObject, String key, String defaultValue) {
        return hasJSONKey(jsonObject, key) ? jsonObject.optString(key) : defaultValue;
    }

    public static String getStringOrNull(JSONObject jsonObject, String key) {
        return getString(jsonObject, key, null);
    }

    /**
     * Each object of the array under key becomes one element; a missing array gives an empty list.
     */
    public static <T> List<T> transformToListOrReturnEmpty(JSONObject jsonObject, String key,
                                                           Function<JSONObject, T> function) {
        JSONArray array = hasJSONKey(jsonObject, key) ? jsonObject.optJSONArray(key) : null;
        if (array == null) {
            return Collections.emptyList();
        }
        List<T> list = new ArrayList<T>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(function.apply(array.optJSONObject(i)));
        }
        return list;
    }
}
