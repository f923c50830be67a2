/*
 * Holds one in-app product entry read from a JSON object: its Android and iOS SKUs, product type,
 * per-platform active flags and the set of SKUs it replaces. fromDictionary fills the public
 * fields, and toDictionary writes them back under the same keys.
 */
package com.welroVo;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// In-App Product SKU JSON definitions
public class MINProductSKU
{
	// Product SKU dictionary JSON keys
	public static final String kAndroidProductSKU = "AndroidProductSKU";
	public static final String kIOSProductSKU = "IOSProductSKU";
	public static final String kProductType = "ProductType";
	public static final String kReplaces = "Replaces";
	public static final String kActiveForAndroid = "ActiveForAndroid";
	public static final String kActiveForIOS = "ActiveForIOS";

	// Product SKU dictionary data
	public String androidProductSKU;
	public String iosProductSKU;
	public String productType;
	public Set<String> replacesSet;

	public boolean activeForAndroid;
	public boolean activeForIOS;



	/*
	 * Constructor
	 */
	public MINProductSKU(JSONObject jsonProductSKU)
	{
		// Initialize from dictionary
		fromDictionary(jsonProductSKU);
	}


	public void fromDictionary(JSONObject dictionary)
	{
		// A null argument leaves every field at its default: null strings, false flags and a null
		// set.
		if (dictionary != null)
		{
			// optString yields an empty string and optBoolean yields false when a key is absent.
			androidProductSKU = dictionary.optString(kAndroidProductSKU);
			iosProductSKU = dictionary.optString(kIOSProductSKU);
			productType = dictionary.optString(kProductType);
			activeForAndroid = dictionary.optBoolean(kActiveForAndroid);
			activeForIOS = dictionary.optBoolean(kActiveForIOS);

			// Get replaces json array
			try
			{
				// A fresh set on each call, so reloading drops earlier entries; duplicates
				// collapse, so ["a","a","b"] gives {a, b}.
				replacesSet = new HashSet<>();
				JSONArray jsonReplacesArray = dictionary.optJSONArray(kReplaces);
				// A missing or non-array Replaces value gives null here, which skips the loop and
				// leaves the set empty.
				for (int i = 0; jsonReplacesArray != null && i < jsonReplacesArray.length(); i++)
				{
					String replacedSKU = jsonReplacesArray.getString(i);
					replacesSet.add(replacedSKU);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	public JSONObject toDictionary()
	{
		JSONObject dictionary = new JSONObject();

		try
		{
			dictionary.put(kAndroidProductSKU, androidProductSKU);
			dictionary.put(kIOSProductSKU, iosProductSKU);
			dictionary.put(kProductType, productType);
			dictionary.put(kActiveForAndroid, activeForAndroid);
			dictionary.put(kActiveForIOS, activeForIOS);

			// Get replaces json array
			JSONArray jsonReplacesArray = new JSONArray();
			// HashSet iteration order is unspecified, so the written array may not match the input
			// order.
			for (String replacedSKU : replacesSet)
			{
				jsonReplacesArray.put(replacedSKU);
			}
			dictionary.put(kReplaces, jsonReplacesArray);
		}
		catch (JSONException e)
		{
			// Returns null rather than a partly filled object.
			dictionary = null;
			e.printStackTrace();
		}
		return dictionary;
	}


}
