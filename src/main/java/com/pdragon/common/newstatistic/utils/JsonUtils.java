package com.pdragon.common.newstatistic.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class JsonUtils {

    /**
     * Puts every key of {@code from} into {@code into}, replacing a key already there.
     */
    public static void merge(JSONObject from, JSONObject into) throws JSONException {
        // A null from throws. A JSON null value is copied as JSONObject.NULL.
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }
}
