package com.ZalveTro;

import com.eltatia.common.MINLocalizationUtils;
import com.model.MINAppConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One field definition of the record schema. It carries translated names and picker options, and
 * round-trips through fromDictionary and toDictionary using the same keys.
 */
public class MINDirectoryField {

	/** TAG for logging */
	private final String TAG = this.getClass().getSimpleName();
	
	/** Defines the FieldGUID field in the JSON dictionary */
	public static final String kFieldGUID = "FieldGUID";
	/** Defines the FieldType field in the JSON dictionary */
	public static final String kFieldType = "FieldType";
	/** Defines the FieldNameTranslations field in the JSON dictionary */
	public static final String kFieldNameTranslations = "FieldNameTranslations";
	/** Defines the FieldIsMultiValued field in the JSON dictionary */
	public static final String kFieldIsMultiValued = "FieldIsMultiValued";
	/** Defines the FieldIsVisible field in the JSON dictionary */
	public static final String kFieldIsVisible = "FieldIsVisible";
	/** Defines the FieldIsEditable field in the JSON dictionary */
	public static final String kFieldIsEditable = "FieldIsEditable";
	/** Defines the FieldIsSearchable field in the JSON dictionary */
	public static final String kFieldIsSearchable = "FieldIsSearchable";
	/** Defines the UpdateFieldOnServer field in the JSON dictionary */
	public static final String kUpdateFieldOnServer = "UpdateFieldOnServer";
	/** Defines the MinValue field in the JSON dictionary */
	public static final String kMinValue = "MinValue";
	/** Defines the MaxValue field in the JSON dictionary */
	public static final String kMaxValue = "MaxValue";
	/** Defines the PickerValuesArray field in the JSON dictionary */
	public static final String kPickerValuesArray = "PickerValuesArray";
	
	/** A globally unique identifier for this field */
	public String fieldGUID;
	/** The name of this field */
	public String fieldName;
	/** Indicates the field's type of data */
	public String fieldType;
	/** Indicates whether this field accepts multiple values */
	public boolean fieldIsMultiValued;
	/** Indicates whether this field is visible when details are displayed */
	public boolean fieldIsVisible;
	/** Indicates whether this field is editable */
	public boolean fieldIsEditable;
	/** Indicates whether this field is available as a search filter */
	public boolean fieldIsSearchable;
	/** Indicates whether field should be published/updated on server when changed locally */
	public boolean updateFieldOnServer;
	/** Indicates the minimum value of allotment value of the field */
	public int minValue;
	/** Indicates the maximum value of allotment value of the field */
	public int maxValue;
	/** Indicates additional translations of the field's name */
	public Map<String, String> fieldNameTranslationDictionary;
	/** Indicates all of the possible values that can be selected using a picker */
	public List<Map<String, String>> pickerValuesArray;
	
	/** Constructor */
	public MINDirectoryField() {
		
		// Collections start empty so that toDictionary can iterate them on a default instance. The
		// strings remain null.
		fieldNameTranslationDictionary = new HashMap<String, String>();
		pickerValuesArray = new ArrayList<Map<String, String>>();
		
		return;
	}
	
	/** Constructor
	 * @param jsonObject  - a JSONObject that specifies all members of the DirectoryField */
	public MINDirectoryField(JSONObject jsonObject) throws JSONException {
	
		fromDictionary(jsonObject);
		
		return;
	}
	
	/** This method populates all DirectoryField members from a JSONObject
	 * @throws JSONException */
	public void fromDictionary(JSONObject jsonObject) throws JSONException {
	
		//Make sure the app configuration is available
		MINAppConfiguration.getSharedInstance();
		
		//Read all JSON fields
		fieldGUID = jsonObject.optString(kFieldGUID);
		// optString yields "" for a missing key, so fieldGUID and fieldType are never null after
		// parsing.
		fieldType = jsonObject.optString(kFieldType);
		//Read all JSON fields
		try{
			// The map is reset before the lookup, but fieldName is not. On a reused instance, a
			// missing translations object leaves the previous fieldName in place.
			fieldNameTranslationDictionary = new HashMap<String, String>();
			JSONObject jsonNamesDictionary = jsonObject.getJSONObject(kFieldNameTranslations);
			fieldName = MINLocalizationUtils.getTranslatedName(jsonNamesDictionary,fieldNameTranslationDictionary);
			
		}catch(JSONException e){
			//This is for error checking in case value for the field is equal to null in the server and is returned as such.
		}
		
		// Missing flags read as false, and a missing MinValue or MaxValue reads as 0.
		fieldIsMultiValued = jsonObject.optBoolean(kFieldIsMultiValued);
		fieldIsVisible = jsonObject.optBoolean(kFieldIsVisible);
		fieldIsEditable = jsonObject.optBoolean(kFieldIsEditable);
		fieldIsSearchable = jsonObject.optBoolean(kFieldIsSearchable);
		updateFieldOnServer = jsonObject.optBoolean(kUpdateFieldOnServer);
		minValue = jsonObject.optInt(kMinValue);
		maxValue = jsonObject.optInt(kMaxValue);
		
		pickerValuesArray = new ArrayList<Map<String, String>>();
		// PickerValuesArray is required for every field type, and a missing key throws. An empty
		// array is accepted.
		JSONArray jsonpickerArray = jsonObject.getJSONArray(kPickerValuesArray);
		for (int i = 0; i < jsonpickerArray.length(); i++) {

			//Create a Map<String, String> for each value in the field's picker values
			JSONObject jsonPickerTranslationDictionary = jsonpickerArray.getJSONObject(i);
			Map<String, String> pickerTransDictionary = new HashMap<String, String>();
			// The returned name is discarded; only the filled map is kept, one map per picker
			// option.
			MINLocalizationUtils.getTranslatedName(jsonPickerTranslationDictionary,pickerTransDictionary);
			
			pickerValuesArray.add(pickerTransDictionary);
		}
		
		return;
	}
	
	/** This method returns a JSONObject with all DirectoryField members
	 * @throws JSONException */
	public JSONObject toDictionary() throws JSONException {
		
		// fieldName is not written. It is derived again from the translations when read back.
		JSONObject json = new JSONObject();
		
		//Field GUID and type
		json.put(kFieldGUID, fieldGUID);
		json.put(kFieldType, fieldType);
		
		//All field name translations
		JSONObject jsonNameDictionary = new JSONObject();
		for (Map.Entry<String, String> transMapEntry : fieldNameTranslationDictionary.entrySet()) {
		    String mapkey = transMapEntry.getKey();
		    String mapValue = transMapEntry.getValue();
		    jsonNameDictionary.put(mapkey, mapValue);
		}
		json.put(kFieldNameTranslations, jsonNameDictionary);
		
		json.put(kFieldIsMultiValued, fieldIsMultiValued);
		json.put(kFieldIsVisible, fieldIsVisible);
		json.put(kFieldIsEditable, fieldIsEditable);
		json.put(kFieldIsSearchable, fieldIsSearchable);
		json.put(kUpdateFieldOnServer, updateFieldOnServer);
		json.put(kMinValue, minValue);
		json.put(kMaxValue, maxValue);

		//All picker values translations
		JSONArray jsonPickerValuesArray = new JSONArray();
		// An empty picker list serialises to [], which fromDictionary accepts.
		for (Map<String, String> pickerValue: pickerValuesArray) {
			
			JSONObject jsonPickerTransDictionary = new JSONObject();
			
			for (Map.Entry<String, String> transMapEntry: pickerValue.entrySet()) {
			    String mapkey = transMapEntry.getKey();
			    String mapValue = transMapEntry.getValue();
			    jsonPickerTransDictionary.put(mapkey, mapValue);
			}
			
			jsonPickerValuesArray.put(jsonPickerTransDictionary);
		}
		json.put(kPickerValuesArray, jsonPickerValuesArray);

		return json;
	}
}
