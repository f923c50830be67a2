package com.AdMob;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * AdMob settings of a region or market, kept as given so toDictionary writes them back unchanged.
 */
public class MINAdMobConfig {

    private JSONObject dictionary;

    public MINAdMobConfig(JSONObject jsonObject) throws JSONException {
        dictionary = new JSONObject(jsonObject.toString());
    }

    public JSONObject toDictionary() {
        return dictionary;
    }

    public static class MINAdMobPageDefinition {
        public Set<String> validProductSKUSet = new HashSet<>();
    }
}
