/*
 * Groups markets under a localized category name and maps the group to and from JSON.
 * fromDictionary reads the GUID and name, then builds one MINMarket for each entry of the Markets
 * array. toDictionary writes the GUID, the name translations and each market's own toDictionary
 * output.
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

public class MINMarketCategory
{
	public static final String kMarketCategoryGUID = "MarketCategoryGUID";
	public static final String kMarketCategoryTranslations = "MarketCategoryTranslations";
	public static final String kMarkets = "Markets";
	
	public String marketCategoryGUID = "";
	public String marketCategoryName = "";
	public ArrayList<MINMarket> marketsArray = new ArrayList<MINMarket>();
	
	private Map<String, String> marketCategoryTranslationDictionary = new HashMap<String, String>();
	
	public MINMarketCategory()
	{
	}

	public MINMarketCategory(JSONObject jsonObject)
	{
		fromDictionary(jsonObject);
	}

	public boolean fromDictionary(JSONObject jsonObject)
	{
		boolean bSuccess = false;

		try
		{
			this.marketCategoryGUID = jsonObject.optString(kMarketCategoryGUID);
			
			try
			{
				MINAppConfiguration.getSharedInstance();

				// A missing translations object leaves marketCategoryName at its "" default rather
				// than null.
				JSONObject jsonNamesDictionary = jsonObject.getJSONObject(kMarketCategoryTranslations);
				this.marketCategoryName = MINLocalizationUtils.getTranslatedName(jsonNamesDictionary, marketCategoryTranslationDictionary);
			}
			catch (JSONException e)
			{
				// translations are optional
			}
			
			// Markets is required: without it getJSONArray throws and the method returns false,
			// but the GUID and name read above are kept.
			JSONArray jsonMarketDefArray = jsonObject.getJSONArray(kMarkets);

			for (int i=0; i<jsonMarketDefArray.length(); i++)
			{
				// Adds to the existing list, so a second fromDictionary call on the same object
				// appends the markets again after the earlier ones.
				marketsArray.add(new MINMarket(jsonMarketDefArray.getJSONObject(i)));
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
			jsonObject.put(kMarketCategoryGUID, this.marketCategoryGUID);

			JSONObject jsonNameDictionary = new JSONObject();

			Iterator<?> keys = this.marketCategoryTranslationDictionary.entrySet().iterator();
			while (keys.hasNext())
			{
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>)keys.next();
				String locale = entry.getKey();
				String value = entry.getValue();

				jsonNameDictionary.put(locale, value);
			}
			jsonObject.put(kMarketCategoryTranslations, jsonNameDictionary);

			JSONArray jsonMarketArray = new JSONArray();

			for (MINMarket market : marketsArray)
			{
				jsonMarketArray.put(market.toDictionary());
			}

			jsonObject.put(kMarkets, jsonMarketArray);
		}
		catch (JSONException e)
		{
			// Returns null to tell the caller the write failed; no partial object is returned.
			jsonObject = null;
			e.printStackTrace();
		}

		return jsonObject;
	}
}
