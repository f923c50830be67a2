/*
 * Reads a named group of regions from JSON, building a MINRegion for each entry, and writes the
 * group back in the same layout through each region's own toDictionary.
 */
package com.model;

import com.eltatia.common.MINLocalizationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINRegionCategory {
    // JSON key constants
    public static final String kRegionCategoryGUID = "RegionCategoryGUID";
    public static final String kRegionCategoryTranslations = "RegionCategoryTranslations";
    public static final String kRegions = "Regions";

    // attributes
    public String regionCategoryGUID;
    public String regionCategoryName;
    public Map<String, String> regionCategoryTranslationDictionary = new HashMap<String, String>();

    // child objects and collections
    public ArrayList<MINRegion> regionsArray = new ArrayList<MINRegion>();

    /**
     * Leaves every field at its initial value: GUID and name null, translation map and region list
     * empty.
     */
    public MINRegionCategory() {}

    public MINRegionCategory(JSONObject inDictionary) {
        fromDictionary(inDictionary);
    }

    /**
     * Returns false if Regions is missing or an element is not an object, and regions built before
     * the failure stay in the list. regionsArray is appended to rather than replaced, so a second
     * call on the same object adds the regions again. A region whose own parse fails is still
     * added, because the MINRegion constructor does not report failure.
     */
    public boolean fromDictionary(JSONObject inDictionary) {
        boolean bSuccess = false;

        try {
            // read the attributes
            this.regionCategoryGUID = inDictionary.optString(kRegionCategoryGUID);

            try {
                JSONObject jsonTranslationDictionary = inDictionary.getJSONObject(kRegionCategoryTranslations);
                // The translation object is optional; without it, the name keeps its previous
                // value.
                this.regionCategoryName = MINLocalizationUtils.getTranslatedName(jsonTranslationDictionary, this.regionCategoryTranslationDictionary);
            }
            catch (JSONException e) {
            }

            // create the region objects
            JSONArray regionsDictionaryArray = inDictionary.getJSONArray(kRegions);
            for (int i = 0; i < regionsDictionaryArray.length(); i++) {
                this.regionsArray.add(new MINRegion(regionsDictionaryArray.getJSONObject(i)));
            }

            bSuccess = true;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return bSuccess;
    }

    // returns the JSON equivalent of this region category
    public JSONObject toDictionary() {
        // Returns null if any put fails, discarding the partial object.
        JSONObject returnValue = new JSONObject();

        try {
            returnValue.put(kRegionCategoryGUID, this.regionCategoryGUID);

            JSONObject jsonTranslationDictionary = new JSONObject();

            for (Map.Entry<String, String> kvp : this.regionCategoryTranslationDictionary.entrySet()) {
                String languageCode = kvp.getKey();
                String localizedText = kvp.getValue();

                jsonTranslationDictionary.put(languageCode, localizedText);
            }

            returnValue.put(kRegionCategoryTranslations, jsonTranslationDictionary);

            // save the region objects
            JSONArray regionsDictionaryArray = new JSONArray();
            // Each region is written by its own toDictionary, so region-level keys follow
            // MINRegion's layout.
            for (MINRegion region : this.regionsArray) {
                regionsDictionaryArray.put(region.toDictionary());
            }

            returnValue.put(kRegions, regionsDictionaryArray);
        }
        catch (JSONException e) {
            returnValue = null;
            e.printStackTrace();
        }

        return returnValue;
    }
}
