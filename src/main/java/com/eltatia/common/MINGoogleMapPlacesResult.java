package com.eltatia.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of one place result read from Places JSON. fromDictionary tolerates missing keys, which
 * keep org.json's defaults: "" for strings, 0 for ints, NaN for doubles, false for booleans.
 */
public class MINGoogleMapPlacesResult
{
	private final String TAG = this.getClass().getSimpleName();

	// Photos
	final public static String kWidth = "width";
	final public static String kHeight = "height";
	final public static String kPhoto_Reference = "photo_reference";

	// Alt_IDs
	final public static String kPlace_ID = "place_id";
	final public static String kScope = "scope";

	// Geometry
	final public static String kLocation = "location";
	/**
	 * Lat and lng are nested under geometry.location, not directly under geometry.
	 */
	final public static String kLat = "lat";
	final public static String kLng = "lng";

	// Events
	final public static String kEvent_ID = "event_id";
	final public static String kSummary = "summary";
	final public static String kURL = "url";

	// General
	final public static String kResults = "results";

	final public static String kFormatted_Address = "formatted_address";
	final public static String kName = "name";
	final public static String kGeometry = "geometry";
	final public static String kIcon = "icon";
	final public static String kTypes = "types";
	final public static String kVicinity = "vicinity";
	final public static String kPhotos = "photos";
	final public static String kOpening_Hours = "opening_hours";
	final public static String kOpen_Now = "open_now";
	final public static String kAlt_IDs = "alt_ids";
	final public static String kID = "id";
	final public static String kEvents = "events";
	final public static String kPrice_Level = "price_level";
	final public static String kRating = "rating";
	final public static String kReference = "reference";

	/**
	 * Response-level keys. fromDictionary here does not read them.
	 */
	final public static String kStatus = "status";
	final public static String kNext_Page_Token = "next_page_token";

	// Storage
	public String formattedAddress;
	public String vicinity;
	public String icon;
	public String id;
	public String name;
	public String place_id;
	public String scope;
	public String reference;
	public int price_level;
	public double rating;
	public boolean open_now;
	/**
	 * fromDictionary never fills these and the two fields below; photo data lives in photosArray.
	 */
	public String photo_reference;

	public int height;
	public int width;

	public PlacesGeometry geometry;

	public List<String> typesArray;
	public List<Photos> photosArray;
	public List<AlternateIDs> alternateIDsArray;
	public List<PlacesEvent> placesEventArray;

	/**
	 * Non-static inner class, so creating one needs an enclosing MINGoogleMapPlacesResult
	 * instance.
	 */
	public class Photos
	{
		// Photos
		public int width;
		public int height;
		public String photo_reference;

		// constructor
		public Photos(JSONObject dictionary) throws JSONException
		{
			fromDictionary(dictionary);
		}

		/**
		 * Populate the Photos object from JSON
		 *
		 * @param dictionary
		 *            JSON
		 */
		public void fromDictionary(JSONObject dictionary)
		{
			width = dictionary.optInt(kWidth);
			height = dictionary.optInt(kHeight);

			photo_reference = dictionary.optString(kPhoto_Reference);
		}

		/**
		 * @return A JSON with the Photos in key:value form
		 */
		public JSONObject toDictionary()
		{
			JSONObject dictionary = new JSONObject();
			try
			{
				dictionary.put(kWidth, this.width);

				dictionary.put(kHeight, this.height);

				dictionary.put(kPhoto_Reference, this.photo_reference);
			}
			catch (JSONException e)
			{
			}

			return dictionary;
		}
	}
	// END Photos Class

	public class AlternateIDs
	{
		// alt_ID
		public String place_id;
		public String scope;

		// constructor
		public AlternateIDs(JSONObject dictionary) throws JSONException
		{
			fromDictionary(dictionary);
		}

		/**
		 * Populate the AlternateIDs object from JSON
		 *
		 * @param dictionary
		 *            JSON
		 */
		public void fromDictionary(JSONObject dictionary)
		{
			place_id = dictionary.optString(kPlace_ID);
			scope = dictionary.optString(kScope);
		}

		/**
		 * @return A JSON with the AlternateIDs in key:value form
		 */
		public JSONObject toDictionary()
		{
			JSONObject dictionary = new JSONObject();
			try
			{
				dictionary.put(kPlace_ID, this.place_id);
				dictionary.put(kScope, this.scope);
			}
			catch (JSONException e)
			{
			}

			return dictionary;
		}
	}
	// END Alternate_ID Class

	public class PlacesGeometry
	{
		// geometry
		public Double lat;
		public Double lng;

		// constructor
		public PlacesGeometry(JSONObject dictionary) throws JSONException
		{
			fromDictionary(dictionary);
		}

		/**
		 * Populate the PlacesGeometry object from JSON
		 *
		 * @param dictionary
		 *            JSON
		 */
		public void fromDictionary(JSONObject dictionary)
		{
			JSONObject locationDictionary = null;

			try
			{
				// getJSONObject throws when location is absent; lat and lng then stay null.
				locationDictionary = dictionary.getJSONObject(kLocation);

				// A missing or non-numeric coordinate becomes NaN.
				lat = locationDictionary.optDouble(kLat);
				lng = locationDictionary.optDouble(kLng);
			}
			catch (JSONException e)
			{
				return;
			}
		}

		/**
		 * @return A JSON with the PlacesGeometry in key:value form
		 */
		public JSONObject toDictionary()
		{
			JSONObject geometryDictionary = new JSONObject();
			try
			{
				// set the location key
				JSONObject location = new JSONObject();

				// org.json removes a key when put with null, so null coordinates are omitted.
				location.put(kLat, lat);
				location.put(kLng, lng);

				// set the geometry key:
				geometryDictionary.put(kLocation, location);
			}
			catch (JSONException e)
			{
			}

			return geometryDictionary;
		}
	}
	// end of geometry

	public class PlacesEvent
	{
		// Events
		public String event_id;
		public String summary;
		public String url;

		// constructor
		public PlacesEvent(JSONObject dictionary) throws JSONException
		{
			fromDictionary(dictionary);
		}

		/**
		 * Populate the PlacesEvent object from JSON
		 *
		 * @param dictionary
		 *            JSON
		 */
		public void fromDictionary(JSONObject dictionary)
		{
			event_id = dictionary.optString(kEvent_ID);
			summary = dictionary.optString(kSummary);
			url = dictionary.optString(kURL);
		}

		/**
		 * @return A JSON with the PlacesEvent in key:value form
		 */
		public JSONObject toDictionary()
		{
			JSONObject dictionary = new JSONObject();
			try
			{
				dictionary.put(kEvent_ID, this.event_id);
				dictionary.put(kSummary, this.summary);
				dictionary.put(kURL, this.url);
			}
			catch (JSONException e)
			{
			}

			return dictionary;
		}
	}
	// end of events

	/* constructors */
	public MINGoogleMapPlacesResult(JSONObject dictionary) throws JSONException
	{
		fromDictionary(dictionary);
	}

	/**
	 * Leaves every field at its default; all lists stay null until assigned.
	 */
	public MINGoogleMapPlacesResult()
	{
	}

	// end of constructors

	/**
	 * Populate the MINGoogleMapPlacesResult object from JSON
	 *
	 * @param dictionary
	 *            JSON
	 */
	public void fromDictionary(JSONObject dictionary)
	{
		formattedAddress = dictionary.optString(kFormatted_Address);

		vicinity = dictionary.optString(kVicinity);
		icon = dictionary.optString(kIcon);
		id = dictionary.optString(kID);
		name = dictionary.optString(kName);

		place_id = dictionary.optString(kPlace_ID);
		scope = dictionary.optString(kScope);
		reference = dictionary.optString(kReference);

		price_level = dictionary.optInt(kPrice_Level);
		// A missing rating becomes NaN, and a missing price_level becomes 0.
		rating = dictionary.optDouble(kRating);

		try
		{
			open_now = dictionary.getJSONObject(kOpening_Hours).optBoolean(kOpen_Now);
		}
		catch (JSONException e)
		{
			// no opening hours object, so opening hours are not considered
		}

		try
		{
			geometry = new PlacesGeometry(dictionary.getJSONObject(kGeometry));
		}
		catch (JSONException e)
		{
		}

		try
		{
			// The list is created before the lookup, so a missing key leaves it empty rather than
			// null. A bad element stops the loop but keeps the elements before it.
			typesArray = new ArrayList<String>();
			JSONArray jsonArray_types = dictionary.getJSONArray(kTypes);

			for (int i = 0; i < jsonArray_types.length(); i++)
			{
				String typeValue = jsonArray_types.getString(i);
				this.typesArray.add(typeValue);
			}
		}
		catch (JSONException e)
		{
		}

		try
		{
			// Same rule as typesArray: empty when the key is missing, partial when an element is
			// bad.
			photosArray = new ArrayList<Photos>();
			Photos photosObject = null;
			JSONObject photoDictionary = null;
			JSONArray jsonArray_photos = dictionary.getJSONArray(kPhotos);

			for (int i = 0; i < jsonArray_photos.length(); i++)
			{
				photoDictionary = jsonArray_photos.getJSONObject(i);
				photosObject = new Photos(photoDictionary);
				photosArray.add(photosObject);
			}
		}
		catch (JSONException e)
		{
		}

		try
		{
			alternateIDsArray = new ArrayList<AlternateIDs>();
			AlternateIDs alternateIDobject = null;
			JSONObject alternateIDDictionary = null;
			JSONArray jsonArray_AltIDs = dictionary.getJSONArray(kAlt_IDs);

			for (int i = 0; i < jsonArray_AltIDs.length(); i++)
			{
				alternateIDDictionary = jsonArray_AltIDs.getJSONObject(i);
				alternateIDobject = new AlternateIDs(alternateIDDictionary);
				alternateIDsArray.add(alternateIDobject);
			}
		}
		catch (JSONException e)
		{
		}

		try
		{
			placesEventArray = new ArrayList<PlacesEvent>();
			PlacesEvent placesEventObject = null;
			JSONObject placesEventDictionary = null;
			JSONArray jsonArray_Events = dictionary.getJSONArray(kEvents);

			for (int i = 0; i < jsonArray_Events.length(); i++)
			{
				placesEventDictionary = jsonArray_Events.getJSONObject(i);
				placesEventObject = new PlacesEvent(placesEventDictionary);
				placesEventArray.add(placesEventObject);
			}
		}
		catch (JSONException e)
		{
		}
	}

	/**
	 * @return A JSON with the MINGoogleMapPlacesResult in key:value form
	 * @throws JSONException 
	 */
	public JSONObject toDictionary() throws JSONException
	{
		// A JSONException is swallowed, so a failure returns only the keys written up to that
		// point.
		JSONObject dictionary = new JSONObject();
		try
		{
			// Null strings are dropped from the output, because org.json's put removes a key given
			// null.
			dictionary.put(kFormatted_Address, formattedAddress);
			dictionary.put(kVicinity, vicinity);
			dictionary.put(kIcon, icon);
			dictionary.put(kID, id);
			dictionary.put(kName, name);
			dictionary.put(kPlace_ID, place_id);
			dictionary.put(kScope, scope);
			dictionary.put(kReference, reference);
			dictionary.put(kPrice_Level, price_level);
			// A missing rating is NaN, which JSON cannot hold, so it is left out as it came in.
			if (!Double.isNaN(rating)) {
				dictionary.put(kRating, rating);
			}

			// opening_hours is always written, so a missing input object comes back as open_now
			// false.
			JSONObject jsonObject_open_now = new JSONObject();
			jsonObject_open_now.put(kOpen_Now, open_now);
			dictionary.put(kOpening_Hours, jsonObject_open_now);
			
			// A result read without a geometry object, or made empty, has none to write.
			if (this.geometry != null) {
				dictionary.put(kGeometry, this.geometry.toDictionary());
			}

			// typesArray
			// Create The JSON Array (types)
			JSONArray jsonArray_types = new JSONArray();

			// The lists are null on an object made with the no-argument constructor; they are then
			// written empty.
			if (typesArray != null) {
				for (final String typeString : typesArray) {
					jsonArray_types.put(typeString);
				}
			}

			dictionary.put(kTypes, jsonArray_types);
			// END TYPES

			// photosArray
			// Create The JSON Array (photos)
			final JSONArray jsonArray_photos = new JSONArray();

			if (photosArray != null) {
				for (final Photos photos: photosArray) {
					jsonArray_photos.put(photos.toDictionary());
				}
			}

			dictionary.put(kPhotos, jsonArray_photos);
			// END PHOTOS

			// alternate ID's Array
			// Create The JSON Array (alt_ids)
			final JSONArray jsonArray_alt_ids = new JSONArray();

			if (alternateIDsArray != null)
			{
				for (final AlternateIDs alternateID : alternateIDsArray)
				{
					jsonArray_alt_ids.put(alternateID.toDictionary());
				}
			}

			dictionary.put(kAlt_IDs, jsonArray_alt_ids);
			// END ALT IDs

			// events Array
			// Create The JSON Array (events)
			final JSONArray jsonArray_events = new JSONArray();

			if (placesEventArray != null)
			{
				for (final PlacesEvent placesEvent : placesEventArray)
				{
					jsonArray_events.put(placesEvent.toDictionary());
				}
			}

			dictionary.put(kEvents, jsonArray_events);
			// END Events
		}
		catch (JSONException e)
		{
		}

		return dictionary;
	}
	// END

}
