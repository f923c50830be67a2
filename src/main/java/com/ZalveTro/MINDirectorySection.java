/*
 * Parses one schema section from JSON into a GUID, a localized name and description, and the
 * ordered list of fields it contains. The name and description come from translation objects
 * resolved through MINLocalizationUtils. toDictionary writes the translation maps back rather than
 * the resolved text.
 */
package com.ZalveTro;

import com.eltatia.common.MINLocalizationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINDirectorySection {
    private final String TAG = getClass().getSimpleName();


    public static final String kSectionGUID = "SectionGUID";
    public String sectionGUID;

    public static final String kSectionNameTranslations = "SectionNameTranslations";
    public Map<String, String> sectionNameTranslationDictionary = new HashMap<String, String>();
    public String sectionName;

    public static final String kSectionDescriptionTranslations = "SectionDescriptionTranslations";
    public Map<String, String> sectionDescriptionTranslationDictionary = new HashMap<String, String>();
    public String sectionDescription;


    public static final String kFieldArray = "FieldArray";
    public List<MINDirectoryField> fieldArray;

    public MINDirectorySection() {}

    public MINDirectorySection(JSONObject jsonObject) throws  JSONException{
        fromDictionary(jsonObject);
    }

    public void fromDictionary(JSONObject jsonObject) throws JSONException {

        sectionGUID = jsonObject.optString(kSectionGUID);

        // Name translations are optional, and any JSONException here is swallowed so the section
        // still parses without a name. The map is replaced before the lookup, so parsing again
        // drops earlier translations even if this lookup fails.
        try {
            sectionNameTranslationDictionary = new HashMap<String, String>();
            JSONObject jsonNamesDictionary = jsonObject.getJSONObject(kSectionNameTranslations);
            sectionName = MINLocalizationUtils.getTranslatedName(jsonNamesDictionary, sectionNameTranslationDictionary);
        } catch(JSONException ex){}

        // Same handling as the name, applied to the optional description.
        try {
            sectionDescriptionTranslationDictionary = new HashMap<String, String>();
            JSONObject jsonDescriptionsDictionary = jsonObject.getJSONObject(kSectionDescriptionTranslations);
            sectionDescription = MINLocalizationUtils.getTranslatedName(jsonDescriptionsDictionary, sectionDescriptionTranslationDictionary);
        } catch(JSONException ex){}




        fieldArray = new ArrayList<MINDirectoryField>();
        // Unlike the translations, FieldArray is required, and its JSONException reaches the
        // caller.
        JSONArray jsonFieldArray = jsonObject.getJSONArray(kFieldArray);
        for (int i = 0; i < jsonFieldArray.length(); i++) {
            fieldArray.add(new MINDirectoryField(jsonFieldArray.getJSONObject(i)));
        }
    }

    public JSONObject toDictionary() throws  JSONException{
        JSONObject json = new JSONObject();

        // Save the SectionGUID
        json.put(kSectionGUID,sectionGUID);

        // Save the dictionary containing translations of the section name
        JSONObject jsonNameDictionary = new JSONObject();
        // Writes the map that was passed to getTranslatedName, not sectionName, so the resolved
        // name is worked out again on the next parse.
        for (Map.Entry<String, String> entry: sectionNameTranslationDictionary.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            jsonNameDictionary.put(key,value);
        }
        json.put(kSectionNameTranslations,jsonNameDictionary);

        // Save the dictionary containing translations of the section description
        JSONObject jsonDescriptionDictionary = new JSONObject();
        for (Map.Entry<String, String> entry: sectionDescriptionTranslationDictionary.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            jsonDescriptionDictionary.put(key,value);
        }
        json.put(kSectionDescriptionTranslations,jsonDescriptionDictionary);


        // Save the array of fields
        JSONArray jsonFieldArray = new JSONArray();
        for (MINDirectoryField field : fieldArray){
            jsonFieldArray.put(field.toDictionary());
        }
        json.put(kFieldArray, jsonFieldArray);
        return  json;
    }
}
