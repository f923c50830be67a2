/*
 * Models a named group of global GUIDs and maps it to and from JSON. fromDictionary reads the
 * GUID, resolves the localized name through getTranslatedName and rebuilds the GUID list, and
 * toDictionary writes the GUID, the translation map and the list back. The copy constructor gives
 * MINGlobal.getCombinedGlobalsArray a copy with an empty list, which it then fills with only the
 * visible globals.
 */
package com.model;

import com.eltatia.common.MINLocalizationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINGlobalCategory
{
	public static final String kGlobalCategoryGUID = "GlobalCategoryGUID";
	public static final String kGlobalCategoryNameTranslations = "GlobalCategoryNameTranslations";
	public static final String kGlobalGUIDArray = "GlobalGUIDArray";

	public String globalCategoryGUID = "";
	public String globalCategoryName;
	public ArrayList<String> globalGUIDArray = new ArrayList<String>();
	public Map<String, String> globalCategoryTranslationDictionary = new HashMap<String, String>();

	public MINGlobalCategory()
	{
	}
	
	/**
	 * Copies only the GUID and the resolved name; the GUID list starts empty and the translation
	 * map keeps its empty default, so toDictionary on the copy writes an empty translations
	 * object.
	 */
	public MINGlobalCategory(MINGlobalCategory globalCategory)
	{
		globalCategoryGUID = globalCategory.globalCategoryGUID;
		globalCategoryName = globalCategory.globalCategoryName;
		globalGUIDArray = new ArrayList<String>();
	}
	
	public MINGlobalCategory(JSONObject jsonObject)
	{
		fromDictionary(jsonObject);
	}

	public boolean fromDictionary(JSONObject jsonObject)
	{
		boolean bSuccess = false;

		try
		{
			// Read first inside the try, so the GUID is kept even when the translations object is
			// missing and the catch skips the name.
			this.globalCategoryGUID = jsonObject.optString(kGlobalCategoryGUID);

			JSONObject jsonNamesDictionary = jsonObject.getJSONObject(kGlobalCategoryNameTranslations);

			this.globalCategoryName = MINLocalizationUtils.getTranslatedName(jsonNamesDictionary, globalCategoryTranslationDictionary);
		}
		catch (JSONException e)
		{
			// translations are optional
		}

		// The list is replaced before parsing, so reading again does not add to earlier GUIDs. A
		// missing GlobalGUIDArray leaves the list empty and makes the method return false, and an
		// item that getString rejects stops the loop with the earlier items kept.
		globalGUIDArray = new ArrayList<String>();

		try
		{
			JSONArray globalItems = jsonObject.getJSONArray(kGlobalGUIDArray);

			for (int i = 0; i < globalItems.length(); i++)
			{
				String globalGUID = globalItems.getString(i);

				globalGUIDArray.add(globalGUID);
			}

			bSuccess = true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	public JSONObject toDictionary()
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put(kGlobalCategoryGUID, this.globalCategoryGUID);

			JSONObject jsonNameDictionary = new JSONObject();

			Iterator<?> keys = this.globalCategoryTranslationDictionary.entrySet().iterator();
			while (keys.hasNext())
			{
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>)keys.next();
				String locale = entry.getKey();
				String value = entry.getValue();

				jsonNameDictionary.put(locale, value);
			}
			jsonObject.put(kGlobalCategoryNameTranslations, jsonNameDictionary);

			JSONArray globalItems = new JSONArray();

			for (String globalGUID : this.globalGUIDArray)
			{
				globalItems.put(globalGUID);
			}

			jsonObject.put(kGlobalGUIDArray, globalItems);
		}
		catch (JSONException e)
		{
			// Returns null to signal that the write failed instead of returning a partial object.
			jsonObject = null;
			e.printStackTrace();
		}

		return jsonObject;
	}
}
