/*
 * Parses the app definition JSON into style templates and globals keyed by GUID, ordered global
 * and region categories, the Play Store URL and a translated region-selection title. The
 * constructor reads the file and hands its JSON to fromDictionary, which fills the collections in
 * a fixed order.
 */
package com.model;

import com.eltatia.common.LoadData;
import com.eltatia.common.MINLocalizationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app definition (miAppDefinition.json): region categories, style templates, globals and the
 * app-level strings. A missing or unreadable file gives an empty definition.
 */
public class MINAppDefinition {

    public static final String kRegionCategories = "RegionCategories";
    public static final String kGlobals = "Globals";
    private static final String kStringDefinitions = "StringDefinitions";
    private static final String kSelectRegionTitleTranslations = "SelectRegionTitleTranslations";

    public ArrayList<MINRegionCategory> regionCategoriesArray = new ArrayList<>();
    public Map<String, MINStyleTemplate> styleTemplatesDictionary = new HashMap<>();
    public String styleTemplateGUID;
    public String googlePlayStoreURL;
    public ArrayList<MINGlobalCategory> globalCategoriesArray = new ArrayList<>();
    public Map<String, MINGlobal> globalsDictionary = new HashMap<>();
    public String selectRegionTitleString;
    private Map<String, String> selectRegionTitleTranslationDictionary = new HashMap<>();

    public MINAppDefinition(String pathOnDevice) {
        File file = new File(pathOnDevice);
        // With no file, all collections stay empty and the string fields stay null.
        if (file.exists()) {
            try {
                fromDictionary(new JSONObject(LoadData.GetFileAsString(file)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The collections are appended to rather than cleared, so parsing into the same instance twice
     * duplicates the category lists. The string fields become empty strings when their keys are
     * absent.
     */
    public void fromDictionary(JSONObject dict) throws JSONException {
        styleTemplateGUID = dict.optString(MINStyleTemplate.kStyleTemplateGUID);
        googlePlayStoreURL = dict.optString("GooglePlayStoreURL");

        JSONArray templates = dict.optJSONArray(MINStyleTemplate.kStyleTemplateDefinitions);
        for (int i = 0; templates != null && i < templates.length(); i++) {
            MINStyleTemplate template = new MINStyleTemplate(templates.getJSONObject(i));
            // Templates with the same GUID overwrite each other, so the last one in the array is
            // kept; the same holds for globals below.
            styleTemplatesDictionary.put(template.styleTemplateGUID, template);
        }

        JSONArray globals = dict.optJSONArray(kGlobals);
        for (int i = 0; globals != null && i < globals.length(); i++) {
            MINGlobal global = new MINGlobal(globals.getJSONObject(i));
            globalsDictionary.put(global.globalGUID, global);
        }

        JSONArray globalCategories = dict.optJSONArray("GlobalCategories");
        for (int i = 0; globalCategories != null && i < globalCategories.length(); i++) {
            globalCategoriesArray.add(new MINGlobalCategory(globalCategories.getJSONObject(i)));
        }

        JSONObject strings = dict.optJSONObject(kStringDefinitions);
        // Without a translations object the title stays null.
        if (strings != null && strings.optJSONObject(kSelectRegionTitleTranslations) != null) {
            selectRegionTitleString = MINLocalizationUtils.getTranslatedName(strings.getJSONObject(kSelectRegionTitleTranslations), selectRegionTitleTranslationDictionary);
        }

        // Region categories are the one required key: if it is missing, getJSONArray throws, and
        // the constructor logs the error and keeps whatever was parsed above, leaving no regions.
        JSONArray regionCategories = dict.getJSONArray(kRegionCategories);
        for (int i = 0; i < regionCategories.length(); i++) {
            regionCategoriesArray.add(new MINRegionCategory(regionCategories.getJSONObject(i)));
        }
    }
}
