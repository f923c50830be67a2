/*
 * Picks the display name for the app's language from a JSON object that maps language codes to
 * names.
 */
package com.eltatia.common;

import com.model.MINAppConfiguration;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MINLocalizationUtils {

    /**
     * Every key of jsonDictionary is copied into the caller's translationDictionary, overwriting
     * equal keys, before the lookup. The app's languageCode is tried first, then "en". For
     * example, {"en":"Shoes","fr":"Chaussures"} with code "de" gives "Shoes", and with neither key
     * present the method returns null. A non-string value throws a ClassCastException, which is
     * not caught.
     */
    public static String getTranslatedName(JSONObject jsonDictionary, Map<String, String> translationDictionary) {
        String translatedName = "";
        try {
            MINAppConfiguration appConfiguration = MINAppConfiguration.getSharedInstance();
            Iterator<?> keys = jsonDictionary.keys();
            while( keys.hasNext() ) {
                String key = (String)keys.next();
                String value = (String)jsonDictionary.get(key);
                translationDictionary.put(key, value);
            }
            translatedName = translationDictionary.get(appConfiguration.languageCode);
            if(translatedName == null || translatedName.isEmpty()) {
                translatedName = translationDictionary.get("en");
            }
        } catch (JSONException je) {
        }
        return translatedName;
    }
}
