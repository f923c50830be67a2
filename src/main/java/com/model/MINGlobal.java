/*
 * Models one configurable global value (its type, initial value, flags, and localized name and
 * description) and reads it from and writes it back to JSON under the key constants declared here.
 * fromDictionary fills the fields and also seeds the shared MINAppConfiguration value map with the
 * initial value, keyed by GUID. toDictionary writes the same keys back, taking the translations
 * from the maps that getTranslatedName filled during reading. getCombinedGlobalsArray builds the
 * category list to show by merging the current market's, region's and app definition's category
 * lists, looking each GUID up through the shared configuration and dropping hidden or unknown
 * globals.
 */
package com.model;

import com.eltatia.common.MINLocalizationUtils;
import com.eltatia.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MINGlobal
{
	public static final String kGlobalVersion = "GlobalVersion";
	public static final String kGlobalGUID = "GlobalGUID";

	public static final String kGlobalDisplayNameTranslations = "GlobalDisplayNameTranslations";
	public static final String kGlobalDescriptionTranslations = "GlobalDescriptionTranslations";
	public static final String kGlobalType = "GlobalType";
	public static final String kGlobalInitialValue = "GlobalInitialValue";
	public static final String kGlobalPublishAsTag = "GlobalPublishAsTag";
	public static final String kGlobalIsRequired = "GlobalIsRequired";
	public static final String kGlobalIsHidden = "GlobalIsHidden";
	public static final String kGlobalIsReadOnly = "GlobalIsReadOnly";

	public static final String kUserEmail = "UserEmail";

	public static final String FIELD_TYPE_TEXT = "TYPE_TEXT";
	public static final String FIELD_TYPE_PASSWORD = "TYPE_PASSWORD";
	public static final String FIELD_TYPE_NUMBER = "TYPE_NUMBER";

	public static final String MIN_TOKEN_START_IDENTIFIER = "<<";
	public static final String MIN_TOKEN_END_IDENTIFIER = ">>";

	public int globalVersion;
	public String globalGUID;
	public String globalDisplayName;
	public String globalDescription;
	public String globalType;
	public String globalInitialValue;
	public boolean globalPublishAsTag;
	public boolean globalIsRequired;
	public boolean globalIsHidden;
	public boolean globalIsReadOnly;
	/**
	 * These locale-to-text maps are filled by getTranslatedName while reading, and toDictionary
	 * writes them back; the resolved globalDisplayName and globalDescription are not written.
	 */
	public Map<String, String> globalDisplayNameTranslationDictionary = new HashMap<String, String>();
	public Map<String, String> globalDescriptionTranslationDictionary = new HashMap<String, String>();

	/**
	 * Copies the scalar fields directly and rebuilds both translation maps as new HashMaps, so
	 * adding a locale to the copy leaves the source's maps unchanged.
	 */
	public MINGlobal(MINGlobal global)
	{
		globalVersion = global.globalVersion;
		globalGUID = global.globalGUID;
		globalDisplayName = global.globalDisplayName;
		globalDescription = global.globalDescription;
		globalType = global.globalType;
		globalInitialValue = global.globalInitialValue;
		globalPublishAsTag = global.globalPublishAsTag;
		globalIsRequired = global.globalIsRequired;
		globalIsHidden = global.globalIsHidden;
		globalIsReadOnly = global.globalIsReadOnly;

		this.globalDisplayNameTranslationDictionary = new HashMap<String, String>(global.globalDisplayNameTranslationDictionary);
		this.globalDescriptionTranslationDictionary = new HashMap<String, String>(global.globalDescriptionTranslationDictionary);
	}

	/**
	 * Field initializers run before this body, so both translation maps already exist when
	 * fromDictionary passes them to getTranslatedName.
	 */
	public MINGlobal(JSONObject jsonObject)
	{
		fromDictionary(jsonObject);
	}

	public boolean fromDictionary(JSONObject jsonObject)
	{
		boolean bSuccess = false;

		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

		// The opt getters do not throw for a missing key; they return 0, an empty string or false
		// instead, so an empty JSON object still yields a global whose GUID is "".
		this.globalVersion = jsonObject.optInt(kGlobalVersion);
		this.globalGUID = jsonObject.optString(kGlobalGUID);
		this.globalType = jsonObject.optString(kGlobalType);
		this.globalInitialValue = jsonObject.optString(kGlobalInitialValue);
		this.globalPublishAsTag = jsonObject.optBoolean(kGlobalPublishAsTag);
		this.globalIsRequired = jsonObject.optBoolean(kGlobalIsRequired);
		this.globalIsHidden = jsonObject.optBoolean(kGlobalIsHidden);
		this.globalIsReadOnly = jsonObject.optBoolean(kGlobalIsReadOnly);

		try
		{
			// getJSONObject throws when the key is absent or not an object, and the catch then
			// leaves globalDisplayName null and its map empty while parsing goes on.
			JSONObject jsonNamesDictionary = jsonObject.getJSONObject(kGlobalDisplayNameTranslations);

			this.globalDisplayName = MINLocalizationUtils.getTranslatedName(jsonNamesDictionary, globalDisplayNameTranslationDictionary);
		}
		catch (JSONException e)
		{
			// translations are optional
		}

		try
		{
			JSONObject jsonDescriptionDictionary = jsonObject.getJSONObject(kGlobalDescriptionTranslations);

			this.globalDescription = MINLocalizationUtils.getTranslatedName(jsonDescriptionDictionary, globalDescriptionTranslationDictionary);
		}
		catch (JSONException e)
		{
			// translations are optional
		}

		// Only a non-blank initial value is stored, keyed by GUID, and only for a global that has
		// no value yet: the values the user gave stay when the definition is read again.
		if ((StringUtils.isNullOrBlank(globalInitialValue) == false) && (appConfig.globalValuesDictionary.containsKey(globalGUID) == false))
		{
			// Example: an initial value of "10" for GUID g1 is stored on the first read; if g1 has
			// since been set to "25", a later read keeps "25".
			appConfig.globalValuesDictionary.put(globalGUID, globalInitialValue);
		}

		// Nothing before this point changes the flag, so the method returns true for any input,
		// including one with no translations.
		bSuccess = true;

		return bSuccess;
	}

	public JSONObject toDictionary()
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			// Only the raw fields and the translation maps are written, so reading the result back
			// resolves the display name and description again.
			jsonObject.put(kGlobalVersion, this.globalVersion);
			jsonObject.put(kGlobalGUID, this.globalGUID);
			jsonObject.put(kGlobalType, this.globalType);
			jsonObject.put(kGlobalInitialValue, this.globalInitialValue);
			jsonObject.put(kGlobalPublishAsTag, this.globalPublishAsTag);
			jsonObject.put(kGlobalIsRequired, this.globalIsRequired);
			jsonObject.put(kGlobalIsHidden, this.globalIsHidden);
			jsonObject.put(kGlobalIsReadOnly, this.globalIsReadOnly);

			JSONObject jsonNameDictionary = new JSONObject();

			// Every locale entry goes into a nested JSON object, and an empty map still writes an
			// empty object under the key.
			Iterator<?> keys = this.globalDisplayNameTranslationDictionary.entrySet().iterator();
			while (keys.hasNext())
			{
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>)keys.next();
				String locale = entry.getKey();
				String value = entry.getValue();

				jsonNameDictionary.put(locale, value);
			}
			jsonObject.put(kGlobalDisplayNameTranslations, jsonNameDictionary);

			JSONObject jsonDescriptionDictionary = new JSONObject();

			keys = this.globalDescriptionTranslationDictionary.entrySet().iterator();
			while (keys.hasNext())
			{
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>)keys.next();
				String locale = entry.getKey();
				String value = entry.getValue();

				jsonDescriptionDictionary.put(locale, value);
			}
			jsonObject.put(kGlobalDescriptionTranslations, jsonDescriptionDictionary);

		}
		catch (JSONException e)
		{
			// On any JSONException the partly built object is dropped and the caller receives
			// null, so callers must check for it.
			jsonObject = null;
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Returns new MINGlobalCategory copies, so filling their GUID lists leaves the market, region
	 * and app definition categories unchanged.
	 */
	public static ArrayList<MINGlobalCategory> getCombinedGlobalsArray()
	{
		ArrayList<MINGlobalCategory> newGlobalsCategoryArray = new ArrayList<MINGlobalCategory>();

		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

		MINGlobalCategory newCategory;

		Boolean bCategoryAdded;

		//
		//	Add the market's categories first
		//

		ArrayList<MINGlobalCategory> categoryArray = appConfig.getCurrentMarket().globalCategoriesArray;

		if (categoryArray != null)
		{
			// Market pass: a category copy is created only when its first visible global appears,
			// so a category whose globals are all hidden or unknown is left out. GUIDs are
			// appended in order without a duplicate check.
			for (MINGlobalCategory category : categoryArray)
			{
				bCategoryAdded = false;
				newCategory = null;

				for (String globalGUID : category.globalGUIDArray)
				{
					MINGlobal global = appConfig.getGlobalByGUID(globalGUID);
					if (global != null && !global.globalIsHidden)
					{
						if (bCategoryAdded == false)
						{
							bCategoryAdded = true;
							newCategory = new MINGlobalCategory(category);
							newGlobalsCategoryArray.add(newCategory);
						}

						newCategory.globalGUIDArray.add(globalGUID);
					}
				}
			}
		}

		// Region pass: each visible global goes into the existing category with the same GUID
		// (compared without case) or into a new copy added at the end, and it is skipped if that
		// category already lists it. Example: market category A holds [g1 hidden, g2], which gives
		// A[g2]; region A then holds [G2, g3], G2 matches g2, and only g3 is added, giving A[g2,
		// g3].
		categoryArray = appConfig.getCurrentRegion().globalCategoriesArray;

		if (categoryArray != null)
		{
			for (MINGlobalCategory category : categoryArray)
			{
				// Reset once for each source category, so after the first visible global finds or
				// creates its target, later globals of the same category reuse it without
				// searching again.
				newCategory = null;

				for (String globalGUID : category.globalGUIDArray)
				{
					MINGlobal global = appConfig.getGlobalByGUID(globalGUID);
					if (global != null && !global.globalIsHidden)
					{
						for (MINGlobalCategory testCategory : newGlobalsCategoryArray)
						{
							if (testCategory.globalCategoryGUID.equalsIgnoreCase(category.globalCategoryGUID))
							{
								newCategory = testCategory;
								break;
							}
						}

						if (newCategory == null)
						{
							newCategory = new MINGlobalCategory(category);
							newGlobalsCategoryArray.add(newCategory);
						}

						String newGlobalGUID = null;
						for (String testGlobalGUID : newCategory.globalGUIDArray)
						{
							if (testGlobalGUID.equalsIgnoreCase(globalGUID))
							{
								newGlobalGUID = globalGUID;
								break;
							}
						}

						if (newGlobalGUID == null)
						{
							newCategory.globalGUIDArray.add(globalGUID);
						}
					}
				}
			}
		}

		// The app definition pass merges the same way as the region pass, so its new categories
		// and globals land after those from the market and the region.
		categoryArray = appConfig.getCurrentAppDefinition().globalCategoriesArray;

		if (categoryArray != null)
		{
			for (MINGlobalCategory category : categoryArray)
			{
				newCategory = null;

				for (String globalGUID : category.globalGUIDArray)
				{
					MINGlobal global = appConfig.getGlobalByGUID(globalGUID);
					if (global != null && !global.globalIsHidden)
					{
						for (MINGlobalCategory testCategory : newGlobalsCategoryArray)
						{
							if (testCategory.globalCategoryGUID.equalsIgnoreCase(category.globalCategoryGUID))
							{
								newCategory = testCategory;
								break;
							}
						}

						if (newCategory == null)
						{
							newCategory = new MINGlobalCategory(category);
							newGlobalsCategoryArray.add(newCategory);
						}

						String newGlobalGUID = null;
						for (String testGlobalGUID : newCategory.globalGUIDArray)
						{
							if (testGlobalGUID.equalsIgnoreCase(globalGUID))
							{
								newGlobalGUID = globalGUID;
								break;
							}
						}

						if (newGlobalGUID == null)
						{
							newCategory.globalGUIDArray.add(globalGUID);
						}
					}
				}
			}
		}

		return newGlobalsCategoryArray;
	}
}
