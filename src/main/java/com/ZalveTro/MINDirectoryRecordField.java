/*
 * Carries one field value of a record, keyed by field GUID, with an optional URL and a list of
 * additional values for multi-valued fields, and converts it to and from JSON.
 */
package com.ZalveTro;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINDirectoryRecordField {
    private final String TAG = getClass().getSimpleName();

    public static final String kFieldGUID = "FieldGUID";
    public String fieldGUID;

    public static final String kFieldValue = "FieldValue";
    public String fieldValue;

    public static final String kFieldURL = "FieldURL";
    public String fieldURL;

    public static final String kAdditionalValues = "AdditionalValues";
    public List<String> fieldValuesArray;

    public MINDirectoryRecordField() {}

    public MINDirectoryRecordField(JSONObject jsonObject) throws  JSONException{
        fromDictionary(jsonObject);
    }

    /**
     * Every key is optional. Missing strings read as empty text, and a missing or non-array
     * AdditionalValues gives an empty list, so fieldValuesArray is never null after parsing.
     */
    public void fromDictionary(JSONObject jsonObject) throws JSONException {

        fieldGUID = jsonObject.optString(kFieldGUID);
        fieldValue = jsonObject.optString(kFieldValue);
        fieldURL = jsonObject.optString(kFieldURL);

        fieldValuesArray = new ArrayList<>();
        JSONArray jsonValuesArray = jsonObject.optJSONArray(kAdditionalValues);
        if (jsonValuesArray != null) {
            for (int i = 0; i < jsonValuesArray.length(); i++) {
                fieldValuesArray.add(jsonValuesArray.getString(i));
            }
        }
    }

    public JSONObject toDictionary() throws  JSONException{
        JSONObject json = new JSONObject();

        // Save the FieldGUID
        json.put(kFieldGUID,fieldGUID);

        // Save the field value
        json.put(kFieldValue, fieldValue);

        // Save the field URL
        json.put(kFieldURL, fieldURL);

        // AdditionalValues is always written, even when empty, so a round trip gives back an empty
        // list rather than a missing key.
        JSONArray jsonValuesArray = new JSONArray();
        for (String value : fieldValuesArray){
            jsonValuesArray.put(value);
        }
        json.put(kAdditionalValues, jsonValuesArray);
        return  json;
    }

    public String getFieldValue(){
        return this.fieldValue;
    }

    public List<String> getFieldValues(){
        return this.fieldValuesArray;
    }
}
