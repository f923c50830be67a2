/*
 * Models one market: identifiers, store links, definition file names, menu flags, shared
 * credentials, the global category list and optional calendar, ad and purchase settings, all read
 * from and written to JSON. fromDictionary reads plain fields with opt getters, decrypts the
 * shared password when one is present, builds MINGlobalCategory objects and resolves the localized
 * name and description. Each optional nested object is parsed in its own try, so one missing part
 * does not stop the others. toDictionary writes the same keys back and stores only the encrypted
 * password. The market definition is not part of the JSON and is attached through
 * setMarketDefinition.
 */
package com.model;

import com.AdMob.MINAdMobConfig;
import com.SyneVia.MINCalendarSettings;
import com.welroVo.MINInAppPurchaseConfig;
import com.eltatia.common.Encryption;
import com.eltatia.common.MINLocalizationUtils;
import com.eltatia.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINMarket
{
	public static final String kMarketGUID = "MarketGUID";
	private static final String kMarketVersion = "MarketVersion";
	private static final String kMarketNameTranslations = "MarketNameTranslations";
	private static final String kMarketDescriptionTranslations = "MarketDescriptionTranslations";
	private static final String kMarketImage = "MarketImage";
	public static final String kMarketModifier = "MarketModifier";
	public static final String kMarketDefinitionZipFileName = "MarketDefinitionZipFileName";
	public static final String kMarketDefinitionJSONFileName = "MarketDefinitionJSONFileName";
	private static final String kAuthenticationDefinitionGUID = "AuthenticationDefinitionGUID";
	private static final String kUAEnabled = "UAEnabled";
	private static final String kCalendarSettings = "CalendarSettings";

	private static final String kShowRegionChangeMenu = "ShowRegionChangeMenu";
	private static final String kShowMarketChangeMenu = "ShowMarketChangeMenu";

	private static final String kSharedUsername = "SharedUsername";
	private static final String kSharedPasswordEncrypted = "SharedPasswordEncrypted";

	public String marketGUID;
	public int marketVersion;
	public String marketName;
	public String marketDescription;
	public String marketImage;
	public String marketModifier;
	public String styleTemplateGUID;
	public String appleAppStoreURL;
	public String googlePlayStoreURL;
	public String marketDefinitionZipFileName;
	public String marketDefinitionJSONFileName;
	public String authenticationDefinitionGUID;
	public boolean uaEnabled;
	public String flurryID_Android;
	public boolean showRegionChangeMenu;
	public boolean showMarketChangeMenu;
	/**
	 * Only the encrypted password goes through JSON; the plain form is derived in fromDictionary
	 * and returned by getSharedPassword.
	 */
	private String sharedUsername;
	private String sharedPasswordEncrypted;
	private String sharedPasswordUnencrypted;

	public MINAdMobConfig adMobConfig;
	public MINInAppPurchaseConfig inAppPurchaseConfig;

	public MINCalendarSettings calendarSettings;

	public String globalGUIDMappingForSystemUsername;
	public String globalGUIDMappingForSystemPassword;

	public ArrayList<MINGlobalCategory> globalCategoriesArray;

	/**
	 * Held only in memory: neither fromDictionary nor toDictionary touches it, so it stays null
	 * until setMarketDefinition is called.
	 */
	private MINMarketDefinition marketDefinition;
	
	/**
	 * Not initialized at declaration, so the constructor must create both maps before
	 * fromDictionary passes them to getTranslatedName to fill.
	 */
	private Map<String, String> marketNameTranslationDictionary;
	private Map<String, String> marketDescriptionTranslationDictionary;
	
	public MINMarket(JSONObject jsonObject)
	{
		// These maps must exist before fromDictionary runs, because they are passed to
		// getTranslatedName there and would otherwise be null.
		marketNameTranslationDictionary = new HashMap<String, String>();
		marketDescriptionTranslationDictionary = new HashMap<String, String>();

		fromDictionary(jsonObject);
	}

	public boolean fromDictionary(JSONObject jsonObject)
	{
		boolean bSuccess = false;

		// Missing keys give "", 0 or false rather than throwing, so every string field read in
		// this block is non-null afterwards.
		this.marketGUID = jsonObject.optString(kMarketGUID);
		this.marketVersion = jsonObject.optInt(kMarketVersion);
		this.marketImage = jsonObject.optString(kMarketImage);
		this.marketModifier = jsonObject.optString(kMarketModifier);
		this.styleTemplateGUID = jsonObject.optString("StyleTemplateGUID");
		this.appleAppStoreURL = jsonObject.optString("AppleAppStoreURL");
		this.googlePlayStoreURL = jsonObject.optString("GooglePlayStoreURL");
		this.marketDefinitionZipFileName = jsonObject.optString(kMarketDefinitionZipFileName);
		this.marketDefinitionJSONFileName = jsonObject.optString(kMarketDefinitionJSONFileName);
		this.authenticationDefinitionGUID = jsonObject.optString(kAuthenticationDefinitionGUID);

		this.uaEnabled = jsonObject.optBoolean(kUAEnabled);

		this.flurryID_Android = jsonObject.optString("FlurryID_Android");
		this.showRegionChangeMenu = jsonObject.optBoolean(kShowRegionChangeMenu);
		this.showMarketChangeMenu = jsonObject.optBoolean(kShowMarketChangeMenu);

		this.sharedUsername = jsonObject.optString(kSharedUsername);
		this.sharedPasswordEncrypted = jsonObject.optString(kSharedPasswordEncrypted);
		
		// Decryption runs only for a non-blank value; otherwise sharedPasswordUnencrypted is not
		// set, and for a new market getSharedPassword returns null.
		if (StringUtils.isNullOrBlank(this.sharedPasswordEncrypted) == false)
		{
			Encryption encryption = new Encryption();
			this.sharedPasswordUnencrypted = encryption.decrypt("<SHARED_PASSWORD_KEY>", this.sharedPasswordEncrypted);
		}
		
		
		this.globalGUIDMappingForSystemUsername = jsonObject.optString("GlobalGUIDMappingForSystemUsername");
		this.globalGUIDMappingForSystemPassword = jsonObject.optString("GlobalGUIDMappingForSystemPassword");

		try
		{
			// The list is non-null from here on, because optJSONArray returns null for a missing
			// key and the list just stays empty. A bad element stops the loop with the earlier
			// categories kept.
			this.globalCategoriesArray = new ArrayList<MINGlobalCategory>();

			JSONArray jsonGlobalCategoriesArray = jsonObject.optJSONArray("GlobalCategories");
			if (jsonGlobalCategoriesArray != null)
			{
				for (int i = 0; i < jsonGlobalCategoriesArray.length(); i++)
				{
					globalCategoriesArray.add(new MINGlobalCategory(jsonGlobalCategoriesArray.getJSONObject(i)));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// A missing translations object leaves marketName or marketDescription null, and the catch
		// lets parsing go on.
		try
		{
			JSONObject jsonDictionary = jsonObject.getJSONObject(kMarketNameTranslations);
			this.marketName = MINLocalizationUtils.getTranslatedName(jsonDictionary, marketNameTranslationDictionary);
		}
		catch (JSONException e)
		{
			// translations are optional
		}

		try
		{
			JSONObject jsonDictionary = jsonObject.getJSONObject(kMarketDescriptionTranslations);
			this.marketDescription = MINLocalizationUtils.getTranslatedName(jsonDictionary, marketDescriptionTranslationDictionary);
		}
		catch (JSONException e)
		{
			// translations are optional
		}
		
		// Each optional block has its own try, so for example a missing CalendarSettings still
		// lets AdMobConfig and InAppPurchaseConfig be read; any that are absent stay null.
		try
		{
			JSONObject jsonCalendarSettings = jsonObject.getJSONObject(kCalendarSettings);
			this.calendarSettings = new MINCalendarSettings(jsonCalendarSettings);
		}
		catch (JSONException e)
		{
		}

		try
		{
			JSONObject jsonAdMobConfig = jsonObject.getJSONObject("AdMobConfig");
			this.adMobConfig = new MINAdMobConfig(jsonAdMobConfig);
		}
		catch (JSONException e)
		{
		}

		try
		{
			JSONObject jsonInAppPurchaseConfig = jsonObject.getJSONObject("InAppPurchaseConfig");
			this.inAppPurchaseConfig = new MINInAppPurchaseConfig(jsonInAppPurchaseConfig);
		}
		catch (JSONException e)
		{
		}

		// Nothing before this point changes the flag, so the method returns true whatever the
		// input held.
		bSuccess = true;

		return bSuccess;
	}

	public JSONObject toDictionary()
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put(kMarketGUID, this.marketGUID);
			jsonObject.put(kMarketVersion, marketVersion);
			jsonObject.put(kMarketImage, marketImage);
			jsonObject.put(kMarketModifier, marketModifier);
			jsonObject.put("StyleTemplateGUID", styleTemplateGUID);
			jsonObject.put("AppleAppStoreURL", appleAppStoreURL);
			jsonObject.put("GooglePlayStoreURL", googlePlayStoreURL);
			jsonObject.put(kMarketDefinitionZipFileName, marketDefinitionZipFileName);
			jsonObject.put(kMarketDefinitionJSONFileName, marketDefinitionJSONFileName);
			jsonObject.put(kAuthenticationDefinitionGUID, authenticationDefinitionGUID);

			jsonObject.put(kUAEnabled, uaEnabled);

			jsonObject.put("FlurryID_Android", flurryID_Android);
			jsonObject.put(kShowRegionChangeMenu, showRegionChangeMenu);
			jsonObject.put(kShowMarketChangeMenu, showMarketChangeMenu);
			
			jsonObject.put(kSharedUsername, this.sharedUsername);
			// Writes the encrypted form, so reading this output back gets the plain password again
			// through the same decrypt call.
			jsonObject.put(kSharedPasswordEncrypted, this.sharedPasswordEncrypted);
		
			
			jsonObject.put("GlobalGUIDMappingForSystemUsername", this.globalGUIDMappingForSystemUsername);
			jsonObject.put("GlobalGUIDMappingForSystemPassword", this.globalGUIDMappingForSystemPassword);
			
			JSONArray jsonGlobalCategoriesArray = new JSONArray();

			// The null check covers a market whose list was never built; an empty list still
			// writes an empty GlobalCategories array.
			if (globalCategoriesArray != null)
			{
				for (MINGlobalCategory globalCategory : globalCategoriesArray)
				{
					jsonGlobalCategoriesArray.put(globalCategory.toDictionary());
				}
			}

			jsonObject.put("GlobalCategories", jsonGlobalCategoriesArray);

			JSONObject jsonNameDictionary = new JSONObject();

			Iterator<?> keys = this.marketNameTranslationDictionary.entrySet().iterator();
			while (keys.hasNext())
			{
				
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>)keys.next();
				String locale = entry.getKey();
				String value = entry.getValue();

				jsonNameDictionary.put(locale, value);
			}
			jsonObject.put(kMarketNameTranslations, jsonNameDictionary);

			JSONObject jsonDescriptionDictionary = new JSONObject();

			keys = this.marketDescriptionTranslationDictionary.entrySet().iterator();
			while (keys.hasNext())
			{
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>)keys.next();
				String locale = entry.getKey();
				String value = entry.getValue();

				jsonDescriptionDictionary.put(locale, value);
			}
			jsonObject.put(kMarketDescriptionTranslations, jsonDescriptionDictionary);

			// Nested settings are written only when present, which matches fromDictionary leaving
			// them null when their key is missing.
			if (this.calendarSettings != null)
			{
				JSONObject jsonCalendarSettingsDictionary = this.calendarSettings.toDictionary();
				
				jsonObject.put(kCalendarSettings, jsonCalendarSettingsDictionary);
			}

			if (this.adMobConfig != null)
			{
				JSONObject jsonAdMobConfig = this.adMobConfig.toDictionary();
				jsonObject.put("AdMobConfig", jsonAdMobConfig);
			}

			if (this.inAppPurchaseConfig != null)
			{
				JSONObject jsonInAppPurchaseConfig = this.inAppPurchaseConfig.toDictionary();
				jsonObject.put("InAppPurchaseConfig", jsonInAppPurchaseConfig);
			}
		}
		catch (JSONException e)
		{
			// Any JSONException drops the whole object and returns null.
			jsonObject = null;
			e.printStackTrace();
		}

		return jsonObject;
	}
	
	public String getSharedUsername()
	{
		return this.sharedUsername;
	}
	
	/**
	 * Returns the value decrypted in fromDictionary, not the stored encrypted form.
	 */
	public String getSharedPassword()
	{
		return this.sharedPasswordUnencrypted;
	}

	public MINMarketDefinition getMarketDefinition()
	{
		return this.marketDefinition;
	}

	public void setMarketDefinition(MINMarketDefinition marketDefinition)
	{
		this.marketDefinition = marketDefinition;
	}
}
