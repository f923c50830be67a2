/*
 * Parses a display-text template into its GUID, the field GUID used for sorting, a localized name
 * and a localized tokenized string. MINDirectoryRecord.convertTokenizedString fills the
 * {{FieldGUID}} tokens in tokenizedString with a record's values to build that record's display
 * text. Translations are resolved through MINLocalizationUtils when read and written back as their
 * maps.
 */
package com.ZalveTro;

import com.eltatia.common.MINLocalizationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MINDisplayTextTemplate {
    private final String TAG = getClass().getSimpleName();

    public static final String kTemplateGUID = "TemplateGUID";
    public String templateGUID;

    public static final String kTemplateNameTranslations = "TemplateNameTranslations";
    public Map<String, String> templateNamesTranslationsDictionary;
    public String templateName;

    public static final String kTokenizedStringTranslations = "TokenizedStringTranslations";
    public Map<String, String> tokenizedStringTranslationsDictionary;
    /**
     * Template text in the resolved language, holding {{FieldGUID}} tokens; it stays unset when
     * the translations are missing.
     */
    public String tokenizedString;

    public static final String kFieldGUIDUsedForSort = "FieldGUIDUsedForSort";
    public String fieldGUIDUsedForSort;

    public MINDisplayTextTemplate() {}

    public MINDisplayTextTemplate(JSONObject jsonObject) throws  JSONException{
        fromDictionary(jsonObject);
    }

    public void fromDictionary(JSONObject jsonObject) throws JSONException {
        templateGUID = jsonObject.optString(kTemplateGUID);
        // Both GUIDs are optional and read as empty text when absent.
        fieldGUIDUsedForSort = jsonObject.optString(kFieldGUIDUsedForSort);
        // Each translation block is optional, and a JSONException is swallowed so the other block
        // and the GUIDs still load. Both maps are created only here, so toDictionary relies on
        // fromDictionary having run.
        try {
            templateNamesTranslationsDictionary = new HashMap<String, String>();
            JSONObject jsonNamesDictionary = jsonObject.getJSONObject(kTemplateNameTranslations);
            templateName = MINLocalizationUtils.getTranslatedName(jsonNamesDictionary, templateNamesTranslationsDictionary);
        } catch(JSONException ex){}

        try {
            tokenizedStringTranslationsDictionary = new HashMap<String, String>();
            JSONObject jsonTokenizedStringDictionary = jsonObject.getJSONObject(kTokenizedStringTranslations);
            tokenizedString = MINLocalizationUtils.getTranslatedName(jsonTokenizedStringDictionary, tokenizedStringTranslationsDictionary);
        } catch(JSONException ex){}
    }

    public JSONObject toDictionary() throws  JSONException{
        JSONObject json = new JSONObject();

        // Save the TemplateGUID
        json.put(kTemplateGUID,templateGUID);

        // Save the fieldGUID to sort
        json.put(kFieldGUIDUsedForSort,fieldGUIDUsedForSort);

        // Save the dictionary containing translations of the NamesTranslations
        JSONObject jsonNameDictionary = new JSONObject();
        for (Map.Entry<String, String> entry: templateNamesTranslationsDictionary.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            jsonNameDictionary.put(key,value);
        }
        json.put(kTemplateNameTranslations,jsonNameDictionary);


        // Save the dictionary containing translations of the TokenizedStringTranslations
        JSONObject jsonTokenizedStringDictionary = new JSONObject();
        // As with the name, the tokenized text is written as its translation map, so
        // tokenizedString is resolved again on the next parse.
        for (Map.Entry<String, String> entry: tokenizedStringTranslationsDictionary.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            jsonTokenizedStringDictionary.put(key,value);
        }
        json.put(kTokenizedStringTranslations,jsonTokenizedStringDictionary);

        return  json;
    }
}
