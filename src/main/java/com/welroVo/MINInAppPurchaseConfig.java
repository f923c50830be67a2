/*
 * In-app purchase settings read from JSON with optional keys, written back under the same keys by
 * toDictionary, with a lookup of a product by its Android SKU.
 */
package com.welroVo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app purchase settings of a region or market: whether purchasing is offered on Android, the
 * dialog's title and description, and the products on sale.
 */
public class MINInAppPurchaseConfig
{
	public static final String kInAppPurchaseEnabledForAndroid = "InAppPurchaseEnabledForAndroid";
	public static final String kTitle = "Title";
	public static final String kDescription = "Description";
	public static final String kProductSKUs = "ProductSKUs";

	public boolean inAppPurchaseEnabledForAndroid;
	public String title;
	public String description;
	public List<MINProductSKU> productSKUsArray = new ArrayList<>();

	public MINInAppPurchaseConfig(JSONObject jsonObject) throws JSONException
	{
		// Absent keys give false and empty strings instead of failing, and a missing product list
		// leaves the list empty.
		inAppPurchaseEnabledForAndroid = jsonObject.optBoolean(kInAppPurchaseEnabledForAndroid);
		title = jsonObject.optString(kTitle);
		description = jsonObject.optString(kDescription);
		JSONArray jsonProductSKUs = jsonObject.optJSONArray(kProductSKUs);
		for (int i = 0; jsonProductSKUs != null && i < jsonProductSKUs.length(); i++)
		{
			productSKUsArray.add(new MINProductSKU(jsonProductSKUs.getJSONObject(i)));
		}
	}

	/**
	 * The same key constants are used as in the constructor, so the constructor can read this
	 * output back.
	 */
	public JSONObject toDictionary() throws JSONException
	{
		JSONObject dictionary = new JSONObject();
		dictionary.put(kInAppPurchaseEnabledForAndroid, inAppPurchaseEnabledForAndroid);
		dictionary.put(kTitle, title);
		dictionary.put(kDescription, description);
		JSONArray jsonProductSKUs = new JSONArray();
		for (MINProductSKU productSKU : productSKUsArray)
		{
			jsonProductSKUs.put(productSKU.toDictionary());
		}
		dictionary.put(kProductSKUs, jsonProductSKUs);
		return dictionary;
	}

	/**
	 * Returns the first product whose Android SKU matches, or null when none does.
	 */
	public MINProductSKU findProductBySKU(String androidProductSKU)
	{
		for (MINProductSKU productSKU : productSKUsArray)
		{
			if (productSKU.androidProductSKU.equals(androidProductSKU))
			{
				return productSKU;
			}
		}
		return null;
	}
}
