/*
 * Holds one directory entry as field values keyed by field GUID, tied to the MINDirectory whose
 * schema and display templates give those values meaning. fromDictionary fills the map from JSON
 * and then builds convertedDisplayText from the directory's default template, so directory must be
 * set before parsing, as the JSON constructor ensures. Lookups by GUID return empty text or an
 * empty list for absent fields. toDictionary writes the record back under the same JSON keys.
 */
package com.ZalveTro;

import com.eltatia.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINDirectoryRecord {
    public String recordGUID;
    private final String TAG = getClass().getSimpleName();

    public static final String kRecordGUID = "RecordGUID";

    public String thumbnailURL;
    public static final String kThumbnailURL = "ThumbnailURL";

    public static final String kRecordFields = "RecordFields";

    /**
     * Keyed by each field's FieldGUID; a later JSON entry with the same GUID replaces an earlier
     * one.
     */
    public Map<String, MINDirectoryRecordField> recordFieldsDictionary;

    /**
     * The default template's text with its tokens filled from this record; changeTemplate
     * refreshes it.
     */
    public String convertedDisplayText;

    public MINDirectory directory;

    /**
     * A token is {{, then a field GUID, then }}; for example {{F1}}.
     */
    public static final String MIN_TEMPLATE_TOKEN_START_IDENTIFIER = "{{";
    public static final String MIN_TEMPLATE_TOKEN_END_IDENTIFIER = "}}";

    /**
     * Leaves the field map and the display text null until fromDictionary runs.
     */
    public MINDirectoryRecord(MINDirectory directory) {
        this.directory = directory;
    }

    public MINDirectoryRecord(JSONObject jsonObject, MINDirectory directory) throws  JSONException{
        this.directory = directory;
        fromDictionary(jsonObject);
    }

    public void fromDictionary(JSONObject jsonObject) throws JSONException {

        recordGUID = jsonObject.optString(kRecordGUID);

        thumbnailURL = jsonObject.optString(kThumbnailURL);

        recordFieldsDictionary = new HashMap<String, MINDirectoryRecordField>();
        // RecordFields is required, and a missing or non-array value throws, whereas the record
        // GUID and thumbnail URL default to empty text.
        JSONArray jsonFieldsArray = jsonObject.getJSONArray(kRecordFields);
        for (int i = 0; i < jsonFieldsArray.length(); i++) {
            MINDirectoryRecordField recordField = new MINDirectoryRecordField(jsonFieldsArray.getJSONObject(i));
            recordFieldsDictionary.put(recordField.fieldGUID, recordField);
        }

        convertedDisplayText = convertTokenizedString(directory.defaultTemplateGUID);
    }

    public JSONObject toDictionary() throws  JSONException{
        JSONObject json = new JSONObject();

        // Save the RecordGUID
        json.put(kRecordGUID,recordGUID);

        // Save the thumbnail URL
        json.put(kThumbnailURL, thumbnailURL);


        // Save the array of RecordFields in the record
        JSONArray jsonRecordFieldsArray = new JSONArray();
        // Fields are written in the map's iteration order, which need not match the order they
        // were read in.
        for (Map.Entry<String, MINDirectoryRecordField> recordFieldEntry : recordFieldsDictionary.entrySet()){
            String key = recordFieldEntry.getKey();
            MINDirectoryRecordField recordField = recordFieldEntry.getValue();
            JSONObject jsonRecordField = recordField.toDictionary();
            jsonRecordFieldsArray.put(jsonRecordField);
        }
        json.put(kRecordFields, jsonRecordFieldsArray);

        return  json;
    }

    /**
     * A field the record does not contain reads as "", as a field without a value does.
     */
    public String getFieldValue(String fieldGUID){
        MINDirectoryRecordField recordField = recordFieldsDictionary.get(fieldGUID);
        return recordField != null ? recordField.getFieldValue() : "";
    }

    /**
     * Returns the record field's own list, so changes made by the caller show up in the record; an
     * absent field gives a new empty list.
     */
    public List<String> getFieldValues(String fieldGUID){
        MINDirectoryRecordField recordField = recordFieldsDictionary.get(fieldGUID);
        return recordField != null ? recordField.getFieldValues() : new ArrayList<String>();
    }

    /**
     * Returns empty text when the template is unknown, and the template text unchanged when it
     * contains no {{. Otherwise each schema field's token is replaced wherever it occurs, and
     * blank values become empty text. For example, "{{F1}} - {{F2}}" with F1 set to Ann and F2
     * absent gives "Ann - ". Tokens for GUIDs outside the schema are left in place.
     */
    public String convertTokenizedString(String templateGUID) {
        String modifiedString = "";
        MINDisplayTextTemplate template = directory.getTemplate(templateGUID);
        if (template != null ) {
            modifiedString = template.tokenizedString;
            // Attempt to replace tokens with real values
            if (modifiedString.contains(MINDirectoryRecord.MIN_TEMPLATE_TOKEN_START_IDENTIFIER)) {
                for (MINDirectorySection section : this.directory.directoryRecordSchema.sectionArray) {
                    for (MINDirectoryField field : section.fieldArray) {
                        String searchString = MIN_TEMPLATE_TOKEN_START_IDENTIFIER + field.fieldGUID + MIN_TEMPLATE_TOKEN_END_IDENTIFIER;

                        // Replace each token
                        int positionIndex = modifiedString.indexOf(searchString);
                        if (positionIndex != -1) {
                            // Quoting makes the token match literally, and quoteReplacement keeps
                            // any $ or \ in the value literal in the output.
                            String quotedSearchString = Pattern.quote(searchString);
                            String value = this.getFieldValue(field.fieldGUID);
                            if (StringUtils.isNullOrBlank(value)) {
                                value = "";
                            }
                            try {
                                modifiedString = modifiedString.replaceAll(quotedSearchString, Matcher.quoteReplacement(value));
                            }
                            catch (PatternSyntaxException e)
                            {
                                String description = e.getDescription();
                                int index = e.getIndex();
                                String pattern = e.getPattern();
                                String message = e.getMessage();
                            }
                        }
                    }
                }
            }
        }
        return  modifiedString;
    }

    /**
     * Call after directory.defaultTemplateGUID changes so the display text follows the new
     * template.
     */
    public void changeTemplate() {
        convertedDisplayText = convertTokenizedString(directory.defaultTemplateGUID);

    }

    /**
     * Gives empty text when the record lacks the schema's title field.
     */
    public String getTitleFieldValue() {
        return  getFieldValue(directory.directoryRecordSchema.titleFieldGUID);
    }
}
