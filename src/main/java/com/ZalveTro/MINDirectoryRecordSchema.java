/*
 * Describes a directory record's layout, namely the GUID of the field used as the record title and
 * an ordered list of sections that each hold their fields, read from and written to JSON.
 */
package com.ZalveTro;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINDirectoryRecordSchema {
    private final String TAG = getClass().getSimpleName();

    public static final String kTitleFieldGUID = "TitleFieldGUID";
    public static final String kSectionArray = "SectionArray";

    public String titleFieldGUID;
    public List<MINDirectorySection> sectionArray;

    public MINDirectoryRecordSchema() {}

    public MINDirectoryRecordSchema(JSONObject jsonObject) throws  JSONException{
        fromDictionary(jsonObject);
    }

    public void fromDictionary(JSONObject jsonObject) throws JSONException {
        titleFieldGUID = jsonObject.optString(kTitleFieldGUID);
        sectionArray = new ArrayList<MINDirectorySection>();
        // SectionArray is required, and a missing one throws. Sections keep their JSON order,
        // which sets the order of form sections, share text lines and token replacement.
        JSONArray jsonSectionArray = jsonObject.getJSONArray(kSectionArray);
        for (int i = 0; i < jsonSectionArray.length(); i++) {
            sectionArray.add(new MINDirectorySection(jsonSectionArray.getJSONObject(i)));
        }
    }

    public JSONObject toDictionary() throws  JSONException{
        JSONObject json = new JSONObject();

        // Save the TitleFieldGUID
        json.put(kTitleFieldGUID,titleFieldGUID);

        // Save the array of sections
        JSONArray jsonSectionArray = new JSONArray();
        for (MINDirectorySection section : sectionArray){
            jsonSectionArray.put(section.toDictionary());
        }



        json.put(kSectionArray, jsonSectionArray);
        return  json;
    }
}
