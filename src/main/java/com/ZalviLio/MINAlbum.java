/*
 * Holds one album: its GUID, a custom-content flag, an ordered list of items, and a display name
 * with per-language translations. It converts to and from a JSONObject under the k* keys. The copy
 * constructor duplicates it with new item objects and a new map, and copyAlbumMetaData copies
 * everything but the items.
 */
package com.ZalviLio;

import com.eltatia.common.MINLocalizationUtils;
import com.model.MINAppConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINAlbum
{
	public String albumGUID;
	public List<MINAlbumItem> albumItemsArray;

	public boolean albumCustomContent;

	public boolean bAlbumRemovedOnUpdate;

	public Map<String, String> albumNameTranslationDictionary = new HashMap<String, String>();

	/**
	 * toDictionary does not write this field; the name reaches the JSON only through the
	 * translation map.
	 */
	private String albumName;

	/**
	 * ***********************************************************
	 * CONSTANTS
	 */

	static public final String kAlbumGUID = "AlbumGUID";
	static public final String kAlbumItems = "AlbumItems";
	static public final String kAlbumNameTranslations = "AlbumNameTranslations";
	static public final String kAlbumCustomContent = "AlbumCustomContent";

	/**
	 * Each item is rebuilt with the MINAlbumItem copy constructor and the map is a new HashMap, so
	 * edits to the copy leave the source unchanged. bAlbumRemovedOnUpdate is not copied and starts
	 * false.
	 */
	public MINAlbum(MINAlbum sourceAlbum)
	{
		albumGUID = sourceAlbum.albumGUID;
		albumName = sourceAlbum.albumName;

		albumItemsArray = new ArrayList<MINAlbumItem>();
		albumCustomContent = sourceAlbum.albumCustomContent;
		albumNameTranslationDictionary = new HashMap<String, String>(sourceAlbum.albumNameTranslationDictionary);

		for (MINAlbumItem item : sourceAlbum.albumItemsArray)
		{
			MINAlbumItem newItem = new MINAlbumItem(item);
			albumItemsArray.add(newItem);
		}
	}

	public MINAlbum(JSONObject albumDictionary) throws JSONException
	{
		this.fromDictionary(albumDictionary);
	}

	public MINAlbum()
	{
		albumItemsArray = new ArrayList<MINAlbumItem>();
	}

	/**
	 * A missing GUID reads as the empty string and a missing flag as false.
	 */
	public void fromDictionary(JSONObject dictionary)
	{
		albumGUID = dictionary.optString(kAlbumGUID);
		albumCustomContent = dictionary.optBoolean(kAlbumCustomContent);
		try
		{
			// The list is replaced before the array is looked up. If AlbumItems is missing the
			// album ends up empty, and if an entry is malformed it keeps the items parsed before
			// that entry.
			albumItemsArray = new ArrayList<MINAlbumItem>();
			JSONArray albumItemsDicts = dictionary.getJSONArray(kAlbumItems);
			for (int i = 0; i < albumItemsDicts.length(); i++)
			{
				JSONObject itemDict = albumItemsDicts.getJSONObject(i);
				MINAlbumItem item = new MINAlbumItem(itemDict);
				albumItemsArray.add(item);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// A missing translations object is ignored, and albumName keeps its previous value.
		try
		{
			JSONObject namesDictionary = dictionary.getJSONObject(kAlbumNameTranslations);
			albumName = MINLocalizationUtils.getTranslatedName(namesDictionary, albumNameTranslationDictionary);
		}
		catch (JSONException e)
		{

		}
	}

	public JSONObject toDictionary() throws JSONException
	{
		JSONObject dictionary = new JSONObject();
		dictionary.put(kAlbumGUID, this.albumGUID);
		dictionary.put(kAlbumCustomContent, this.albumCustomContent);
		JSONArray items = new JSONArray();
		for (MINAlbumItem item : albumItemsArray)
		{
			JSONObject itemDict = item.toDictionary();
			items.put(itemDict);
		}
		dictionary.put(kAlbumItems, items);

		JSONObject jsonNameDictionary = new JSONObject();
		for (Map.Entry<String, String> entry : albumNameTranslationDictionary.entrySet())
		{
			String language = entry.getKey();
			String translatedName = entry.getValue();
			jsonNameDictionary.put(language, translatedName);
		}
		dictionary.put(kAlbumNameTranslations, jsonNameDictionary);

		return dictionary;

	}

	public void copyAlbumMetaData(MINAlbum sourceAlbum)
	{
		this.albumGUID = sourceAlbum.albumGUID;
		this.albumName = sourceAlbum.albumName;
		this.albumCustomContent = sourceAlbum.albumCustomContent;
		this.albumNameTranslationDictionary = new HashMap<String, String>(sourceAlbum.albumNameTranslationDictionary);
	}

	/**
	 * Returns false only when newItem is null. An index of -1 appends, and any other index
	 * inserts, so [a, b] with index 1 becomes [a, new, b]. An index outside 0..size makes List.add
	 * throw, and a null list ignores the index.
	 */
	public boolean addItemToAlbum(MINAlbumItem newItem, int index)
	{
		boolean bAlbumSaved = false;

		if (newItem != null)
		{
			if (albumItemsArray == null)
			{
				albumItemsArray = new ArrayList<MINAlbumItem>();
				albumItemsArray.add(newItem);

				bAlbumSaved = true;
			}
			else
			{
				if (index == -1)
				{
					albumItemsArray.add(newItem);
				}
				else
				{
					albumItemsArray.add(index, newItem);

				}

				bAlbumSaved = true;
			}
		}

		return bAlbumSaved;
	}

	public String getAlbumName()
	{
		return albumName;
	}

	/**
	 * Keeps the map in step with albumName, because toDictionary saves only the map.
	 */
	public void setAlbumName(String newName)
	{
		albumName = newName;

		// Update local name dictionary with updated name
		albumNameTranslationDictionary.put(MINAppConfiguration.getSharedInstance().languageCode, newName);
	}

	/**
	 * Removes only the first item whose itemGUID matches, using case-sensitive equals. The break
	 * is required because the list changes inside a for-each, and continuing would throw
	 * ConcurrentModificationException. With no match, nothing happens.
	 */
	public void removeItemFromAlbum(MINAlbumItem item, MINVolume volume)
	{
		for (MINAlbumItem loopItem : albumItemsArray)
		{
			if (loopItem.itemGUID.equals(item.itemGUID))
			{
				albumItemsArray.remove(loopItem);
				volume.deleteAlbumItemFiles(loopItem);
				break;
			}
		}

	}
}
