package com.ZalveTro;

import com.eltatia.common.LoadData;
import com.eltatia.common.MINLocalizationUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A directory built from JSON. Its records are grouped into categories by the value of the scope
 * field, or kept under a single root category when no scope field is set.
 */
public class MINDirectory {

	/** TAG for logging */
	private final String TAG = this.getClass().getSimpleName();
	
	/** Defines the DirectorySchemaVersion field in the JSON dictionary */
	public static final String kDirectorySchemaVersion = "DirectorySchemaVersion";
	/** Defines the DirectoryNameTranslations field in the JSON dictionary */
	public static final String kDirectoryNameTranslations = "DirectoryNameTranslations";
	/** Defines the RecordSchema field in the JSON dictionary */
	public static final String kRecordSchema = "RecordSchema";
	/** Defines the ViewOptions field in the JSON dictionary */
	public static final String kViewOptions = "ViewOptions";
	/** Defines the ScopeFieldGUID field in the JSON dictionary */
	public static final String kScopeFieldGUID = "ScopeFieldGUID";
	/** Defines the DefaultTemplateGUID field in the JSON dictionary */
	public static final String kDefaultTemplateGUID = "DefaultTemplateGUID";
	/** Defines the DisplayTextTemplates field in the JSON dictionary */
	public static final String kDisplayTextTemplates = "DisplayTextTemplates";
	/** Defines the Records field in the JSON dictionary */
	public static final String kRecords = "Records";
	/** Defines the name of the hierarchically-root category */
	public static final String kRootCategory = "RootCategory";
		
	/** Version of the Directory Schema */
	public int directorySchemaVersion;
	/** Name of the Directory */
	public String directoryName;
	/** Additional translations of the directory name */
	public Map<String, String> directoryNameTranslationDictionary;
	/** Schema defining the possible fields */
	public MINDirectoryRecordSchema directoryRecordSchema;
	/* Below are the view options which are server-side display preferences */
	/** Indicates which field (if any) should be used to fragment Directory records into separate displays */
	public String scopeFieldGUID;
	/** Indicates which template (if any) should be selected by default */
	public String defaultTemplateGUID;
	/** An array of templates to use when displaying records */
	public List<MINDisplayTextTemplate> templatesArray;
	/** An array of records to display */
	public List<MINDirectoryRecord> recordsArray;
	
	/** A nested dictionary of records, indexed by their category (if any) */
	public Map<String, MINDirectoryRecordCategory> recordCategoriesDictionary;

	/** Constructor */
	public MINDirectory() {
		
	}
	
	/** Constructor
	 * @param pathToFile  - the directory's path in the file system */
	public MINDirectory(String pathToFile) throws JSONException {
	
		// If the file does not exist, every member stays null.
		loadFromDevice(pathToFile);
		
		return;
	}
	
	/** Constructor
	 * @param jsonObject  - a JSONObject that specifies all members of the Directory */
	public MINDirectory(JSONObject jsonObject) throws JSONException {
	
		fromDictionary(jsonObject);
		
		return;
	}
	
	/** This method populates all Directory members from a JSONObject
	 *  @throws JSONException */
	public void fromDictionary(JSONObject jsonObject) throws JSONException {
	
		//Read all JSON fields
		directorySchemaVersion = jsonObject.optInt(kDirectorySchemaVersion);
		// Name translations are optional. If the value is missing or not an object, the map stays
		// empty and directoryName stays null, while the rest still parses.
		try{
			directoryNameTranslationDictionary = new HashMap<String, String>();
			JSONObject jsonNamesDictionary = jsonObject.getJSONObject(kDirectoryNameTranslations);

			directoryName = MINLocalizationUtils.getTranslatedName(jsonNamesDictionary,directoryNameTranslationDictionary);
			
		}catch(JSONException e){
			//This is for error checking in case value for the field is equal to null in the server and is returned as such.
		}
		
		// RecordSchema, ViewOptions, DisplayTextTemplates and Records are required. If any is
		// absent, JSONException propagates out of fromDictionary.
		directoryRecordSchema = new MINDirectoryRecordSchema(jsonObject.getJSONObject(kRecordSchema));
		
		JSONObject jsonViewOptions = jsonObject.getJSONObject(kViewOptions);
			scopeFieldGUID = jsonViewOptions.optString(kScopeFieldGUID);
			defaultTemplateGUID = jsonViewOptions.optString(kDefaultTemplateGUID);
			templatesArray = new ArrayList<MINDisplayTextTemplate>();
			JSONArray jsonTemplateArray = jsonViewOptions.getJSONArray(kDisplayTextTemplates);
			for (int i = 0; i < jsonTemplateArray.length(); i++) {
				MINDisplayTextTemplate template = new MINDisplayTextTemplate(jsonTemplateArray.getJSONObject(i));
				templatesArray.add(template);
			}
		
		// Each record receives this directory while it is still being populated. The schema and
		// templates are already set at this point; the categories are not.
		recordsArray = new ArrayList<MINDirectoryRecord>();
		JSONArray jsonRecordsArray = jsonObject.getJSONArray(kRecords);

		//Now populate MINDirectoryRecord records array
		for (int i = 0; i < jsonRecordsArray.length(); i++) {
			MINDirectoryRecord record = new MINDirectoryRecord(jsonRecordsArray.getJSONObject(i), this);
			recordsArray.add(record);
		}
		
		//Now populate the recordCategoriesDictionary based on directory display options category
		recordCategoriesDictionary = new HashMap<String, MINDirectoryRecordCategory>();
		// optString returns "" for a missing key, so an absent scope field takes this branch. The
		// root category receives no records here.
		if(scopeFieldGUID == null || scopeFieldGUID.length() == 0) {
			//If above condition is met then a single root category is used
			MINDirectoryRecordCategory rootCategory = new MINDirectoryRecordCategory();
			recordCategoriesDictionary.put(kRootCategory, rootCategory);
		}else{
			//Otherwise multiple categories is used to group records
			for(MINDirectoryRecord dirRecord: recordsArray){
				//Get the current category for a given record
				String recordCategory = dirRecord.getFieldValue(scopeFieldGUID);
				//Check if a category already exists in the dictionary
				MINDirectoryRecordCategory dirRecordCategory= recordCategoriesDictionary.get(recordCategory);
				//If the category doesn't exist yet, create it and add it to the dictionary
				if(dirRecordCategory == null) {
					dirRecordCategory = new MINDirectoryRecordCategory(recordCategory);
					recordCategoriesDictionary.put(recordCategory, dirRecordCategory);
				}
				//Add the current record to a MINDirectoryRecordCategory
				dirRecordCategory.recordsArray.add(dirRecord);
			}
		}

		return;
	}
	
	/** This method returns a JSONObject with all Directory members
	 *  @throws JSONException */
	public JSONObject toDictionary() throws JSONException {
		
		// recordCategoriesDictionary and directoryName are not written. fromDictionary rebuilds
		// them from the records and the translations.
		JSONObject json = new JSONObject();
		
		//Directory schema version
		json.put(kDirectorySchemaVersion, directorySchemaVersion);
			
		//All other directory names translations
		JSONObject jsonNameDictionary = new JSONObject();
		for (Map.Entry<String, String> transMapEntry : directoryNameTranslationDictionary.entrySet()) {
		    String mapkey = transMapEntry.getKey();
		    String mapValue = transMapEntry.getValue();
		    jsonNameDictionary.put(mapkey, mapValue);
		}
		json.put(kDirectoryNameTranslations, jsonNameDictionary);
			
		//Record schema
		JSONObject jsonRecordSchema = directoryRecordSchema.toDictionary();
		json.put(kRecordSchema, jsonRecordSchema);

		//View options
		JSONObject jsonViewOptions = new JSONObject();
			
			// An absent GUID was read as "", so a round trip writes "" back instead of dropping
			// the key.
			jsonViewOptions.put(kScopeFieldGUID, scopeFieldGUID);
			jsonViewOptions.put(kDefaultTemplateGUID, defaultTemplateGUID);
			
			JSONArray jsonTemplateArray = new JSONArray();
			for (MINDisplayTextTemplate template: templatesArray) {
				JSONObject jsonTemplate = template.toDictionary();
				jsonTemplateArray.put(jsonTemplate);
			}
			jsonViewOptions.put(kDisplayTextTemplates, jsonTemplateArray);
			
		json.put(kViewOptions, jsonViewOptions);
			
		//Records
		JSONArray jsonRecordsArray = new JSONArray();
		for (MINDirectoryRecord record: recordsArray) {
			JSONObject jsonRecord = record.toDictionary();
			jsonRecordsArray.put(jsonRecord);
		}
			
		json.put(kRecords, jsonRecordsArray);

		return json;

	}
	
	/** This method finds the template with the given GUID
	 *  @param templateGUID - the MINDisplayTextTemplate GUID to look for
	 *  @return - the matching MINDisplayTextTemplate, or null if none was found */
	public MINDisplayTextTemplate getTemplate(String templateGUID) {
		
		//Search for the template with this GUID
		MINDisplayTextTemplate template = null;
		// Returns the first match in array order.
		for (MINDisplayTextTemplate t: templatesArray) {
			if (t.templateGUID.equals(templateGUID)) {
				template = t;
				break;
			}
		}
				
		return template;
	}
	
	/** This method finds the GUID of the template with the given name
	 * @param templateName - a template's name
	 * @return - the GUID associated with the template name, returns null if the templateName wasn't found */
	public String getTemplateGUIDByName(String templateName) {
		
		String templateGUID = null;
		
		//Search for the template with this name
		for (MINDisplayTextTemplate t: templatesArray) {
			if (t.templateName.equals(templateName)) {
				templateGUID = t.templateGUID;
				break;
			}
		}
				
		return templateGUID;
	}
	
	/** This method finds the name of the template with the given GUID
	 * @param templateGUID - a template's GUID
	 * @return name - the name associated with the template GUID, returns null if the templateGUID wasn't found */
	public String getTemplateNameFromGUID(String templateGUID) {
		
		String templateName = null;
			for(MINDisplayTextTemplate template: templatesArray){
				if(template.templateGUID.equals(templateGUID)){
					templateName = template.templateName;
					break;
				}
			}
			
		
		return templateName;
	}
	
	/** This method resets all records with a new fully qualified title (if applicable) */
	public void resetRecordsWithNewTemplate() {
		
		// Category lists hold these same record objects, so they see the change as well.
		for(MINDirectoryRecord dirRecord: recordsArray){
			//Rebuild the record with the current template
			dirRecord.changeTemplate();
		}
		
		return;
	}
	
	/** This method loads the directory from the device
	 *  @param pathToFile - the directory's path in the file system */
	public void loadFromDevice(String pathToFile) throws JSONException {
		
		//Read in the local directory
		File f = new File(pathToFile);
		// A missing file leaves the directory unchanged. Malformed content throws JSONException.
		if (f.exists()) {
			//Read all text from local file
			String jsonStr = LoadData.GetFileAsString(f);
			//Convert to a JSONObject
			JSONObject json = new JSONObject(jsonStr);
			//Populate all members
			fromDictionary(json);
		}
		
		return;
	}
	
	/** This method writes the directory to the device
	 *  @param pathToFile - the directory's path in the file system */
	public void writeToDevice(String pathToFile) throws JSONException, IOException {
		
		//Convert all members to a JSON object
		if (pathToFile.length() > 0) {
			// An empty path skips writing without any error.
			JSONObject json = toDictionary();
			//Write the string to local file
			File f = new File(pathToFile);
			// Replaces any existing file contents in full.
			FileWriter fileWriter = new FileWriter(f);
			fileWriter.write(json.toString());
			fileWriter.flush();
			fileWriter.close();
		}
		
		return;
	}
}
