/*
 * Parses AdMob settings from JSON. It keeps a copy of the input for toDictionary, reads the
 * Android banner ad unit, and indexes page definitions by page type, each holding a set of product
 * SKUs. A missing key gives an empty ad unit string or no definitions.
 */
package com.AdMob;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * AdMob settings of a region or market, kept as given so toDictionary writes them back unchanged:
 * the banner's ad unit and, per page type, the products whose owners see no banner there.
 */
public class MINAdMobConfig {

    public static final String kBannerAdUnitID_Android = "BannerAdUnitID_Android";
    public static final String kPageDefinitions = "PageDefinitions";

    private JSONObject dictionary;

    public String bannerAdUnitID;
    // keyed on page type
    public Map<String, MINAdMobPageDefinition> pageDefinitionsDictionary = new HashMap<>();

    public MINAdMobConfig(JSONObject jsonObject) throws JSONException {
        // Reparsing the text gives a separate copy, so later edits to the caller's object do not
        // reach toDictionary.
        dictionary = new JSONObject(jsonObject.toString());
        bannerAdUnitID = jsonObject.optString(kBannerAdUnitID_Android);
        JSONArray jsonPageDefinitions = jsonObject.optJSONArray(kPageDefinitions);
        // A missing or non-array PageDefinitions gives null, which ends the loop before it starts.
        for (int i = 0; jsonPageDefinitions != null && i < jsonPageDefinitions.length(); i++) {
            MINAdMobPageDefinition pageDefinition = new MINAdMobPageDefinition(jsonPageDefinitions.getJSONObject(i));
            // A repeated page type overwrites the earlier definition, so the last one wins.
            pageDefinitionsDictionary.put(pageDefinition.pageType, pageDefinition);
        }
    }

    public JSONObject toDictionary() {
        // Returns the stored copy itself, so edits by the caller show in later calls.
        return dictionary;
    }

    public static class MINAdMobPageDefinition {
        public static final String kPageType = "PageType";
        public static final String kValidProductSKUs = "ValidProductSKUs";

        public String pageType;
        public Set<String> validProductSKUSet = new HashSet<>();

        public MINAdMobPageDefinition(JSONObject jsonObject) throws JSONException {
            pageType = jsonObject.optString(kPageType);
            JSONArray jsonValidProductSKUs = jsonObject.optJSONArray(kValidProductSKUs);
            for (int i = 0; jsonValidProductSKUs != null && i < jsonValidProductSKUs.length(); i++) {
                // Repeated SKUs collapse into one set entry.
                validProductSKUSet.add(jsonValidProductSKUs.getString(i));
            }
        }
    }
}
