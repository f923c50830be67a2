/*
 * Flattens a JSONObject into a map from dotted key paths to string values, then looks keys up in
 * that map. A nested object extends the path with ".key" and an array of objects with "[i]", so
 * {"a":{"b":[{"c":1}]}} yields the path "a.b[0].c". Both public lookups flatten the whole object
 * again on every call before they read from the map.
 */
package com.eltatia.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {


    /**
     * Returns null when the path is absent from the flattened map. On a JSONException it prints
     * the trace and returns the empty string it started with.
     */
    public static String valueForKeyPathWithIndexes(JSONObject jsonObj, String fullKey) {

        Map<String, String> mapOfJsonKeyValues = new HashMap<>();
        String jsonFieldvalue = "";

        try {
            parseJSONObj("", jsonObj, mapOfJsonKeyValues);

            jsonFieldvalue = mapOfJsonKeyValues.get(fullKey);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonFieldvalue;
    }


    // TODO: not sure how this is any faster than calling the single key method, revisit
    public static Map<String, String> valueForKeyPathWithIndexes(JSONObject jsonObj, Map<String, String> keysDictionary) {
        // Flattens once, then maps each local name (a key of keysDictionary) to the value found at
        // its path (the entry's value). A path that is absent gives null. A JSONException leaves
        // results holding only the entries added before it.
        Map<String, String> results = new HashMap<>();
        Map<String, String> mapOfJsonKeyValues = new HashMap<>();

        // l(eftSide) = the local variable name
        // r(ightSide) = the key path
        try {
            parseJSONObj("", jsonObj, mapOfJsonKeyValues);
            for (Map.Entry<String, String> item : keysDictionary.entrySet()) {
                String lVar = item.getKey();
                String rKey = item.getValue();
                String rValue;
                rValue = mapOfJsonKeyValues.get(rKey);
                results.put(lVar, rValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return results;
    }

    private static Map<String, String> parseJSONObj(String baseKey, JSONObject jsonObj, Map<String, String> map) throws JSONException {
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String val = null;
            try {
                // The order matters: an object value is descended into first, then an array value.
                // Only when both typed reads throw is the key read with getString.
                JSONObject value = jsonObj.getJSONObject(key);
                parseJSONObj(baseKey.isEmpty() ? key : baseKey + "." + key, value, map);
            } catch (Exception e) {
                try {
                    JSONArray value = jsonObj.getJSONArray(key);
                    parseJSONArray(baseKey.isEmpty() ? key : baseKey + "." + key, value, map);
                } catch (Exception e1) {
                    val = jsonObj.getString(key);
                }
            }
            // val is still null when the key was descended into, so only leaf values are stored
            // under their full path.
            if (val != null) {
                map.put(baseKey.isEmpty() ? key : baseKey + "." + key, val);
            }
        }
        return map;
    }

    /**
     * Each element must be an object. A non-object element throws, and the caller's array catch
     * then falls back to getString for the whole key, while entries already added for earlier
     * elements stay in the map.
     */
    private static Map<String, String> parseJSONArray(String baseKey, JSONArray jsonArray, Map<String, String> map) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject value = jsonArray.getJSONObject(i);
            parseJSONObj(baseKey + "[" + i + "]", value, map);
        }
        return map;
    }

}
