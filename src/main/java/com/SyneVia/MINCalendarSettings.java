package com.SyneVia;

import com.eltatia.common.LoadData;
import com.eltatia.common.MINLocalizationUtils;
import com.eltatia.common.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a representation of all the settings related to the calendar
 * needed by the application. The settings are read from and written to a
 * JSON file on the device.
 */
public class MINCalendarSettings
{
    /***********************************************
     *              STATIC PROPERTIES
     ***********************************************/
    public static final String kCalendarSettings_JSON = "calendarSettings.json";
    /**
     * These keys are the field names in calendarSettings.json. Renaming one stops existing files
     * from supplying that value, which then falls back to its default.
     */
    public static final String kEnableCalendarFunctionality = "EnableCalendarFunctionality";
    public static final String kSyncDeviceCalendarWithMarketCalendar = "SyncDeviceCalendarWithMarketCalendar";
    public static final String kMarketCalendarID = "MarketCalendarID";
    public static final String kServiceAccountID = "ServiceAccountID";
    public static final String kMaxAttendeesToRetrieve = "MaxAttendeesToRetrieve";
    public static final String kSearchSpanInMillis = "SearchSpanInMillis";
    public static final String kLastUpdatedInMillis = "LastUpdatedInMillis";
    public static final String kDaysVisibleInWeekView = "DaysVisibleInWeekView";
    public static final String kDefaultCalendarItems = "DefaultCalendarItems";
    public static final String kTrackedEvents = "TrackedEvents";
    public static final String kShownDeviceCalendars = "ShownDeviceCalendars";
    public static final String kCalendarSettingsInitialized = "CalendarSettingsInitialized";
    public static final String kDefaultCalendarItemsCreated = "DefaultCalendarItemsCreated";
    public static final String kDeviceCalendarInfo = "DeviceCalendarInfo";
    public static final String kSyncWithDeviceCalendarTranslations = "SyncWithDeviceCalendarTranslations";
    public static final String kMarketCalendarSectionTranslations = "MarketCalendarSectionTranslations";
    public static final String kTargetDeviceCalendarDisplayNameTranslations = "TargetDeviceCalendarDisplayNameTranslations";
    public static final String kDeviceCalendarListSectionTranslations = "DeviceCalendarListSectionTranslations";
    public static final String kDefaultCalendarItemsDialogTitleTranslations = "DefaultCalendarItemsDialogTitleTranslations";
    public static final String kTargetDeviceCalendarDisplayName = "TargetDeviceCalendarDisplayName";
    public static final String kTargetDeviceCalendarID = "TargetDeviceCalendarID";

    /** The calendar functionality will be enabled or disabled depending on
     * whether we wish to use it or not for the specific app. Disabled unless
     * set in the settings. */
    public boolean enableCalendarFunctionality;

    /** Flag to determine whether locally scheduled events should be synchronized
     * with the market calendar. */
    public boolean syncDeviceCalendarWithMarketCalendar;

    /** The ID of the market calendar used by the current app. */
    public String marketCalendarID;

    /** The ID of the service account used for the market calendar. */
    public String serviceAccountID;

    /** Maximum number of attendees loaded per event. The default number is
     * 10 attendees. */
    public int maxAttendeesToRetrieve;

    /** Specifies the time span for which the calendar interface will check
     * for available existing events to display. Defaults to 52 weeks. */
    public long searchSpanInMillis;

    /** Keeps track of the last time the calendar settings were updated. */
    public long lastUpdatedInMillis;

    /** Days visible in week view (default 3) */
    public int daysVisibleInWeekView;

    public boolean calendarSettingsInitialized;
    public boolean defaultCalendarItemsCreated;
    public ArrayList<MINPreconfiguredCalendarItem> preconfiguredCalendarItemsArray = new ArrayList<>();
    /** Tracked events, mapping a string key to a numeric value. */
    public Map<String,Long> trackedEventsDictionary = new HashMap<>();
    public ArrayList<MINCalendarInfo> calendarInfoArray = new ArrayList<>();

    /** Translations of the display name of the market calendar section. */
    public Map<String, String> marketCalendarSectionTranslationsDictionary = new HashMap<>();
    /**
     * This resolved string is not written by toDictionary. Only the translation map is persisted,
     * and the string is derived again on each load. The same applies to the other *String fields
     * below.
     */
    public String marketCalendarSectionString;

    /** Translatable string for the option to allow for synchronization with
     * the device calendar to be turned on or off. */
    public Map<String, String> syncWithDeviceCalendarTranslationsDictionary = new HashMap<>();
    public String syncWithDeviceCalendarString;

    /** Translations of the display name of the device calendar to which
     * locally created calendar events are written. */
    public Map<String, String> targetDeviceCalendarDisplayNameTranslationsDictionary = new HashMap<>();
    public String targetDeviceCalendarDisplayNameString;
    /**
     * This field is persisted on its own key, separately from the translated display name above.
     */
    public String targetDeviceCalendarDisplayName;

    /** Translatable string for the title text of the device calendar list section. */
    public Map<String, String> deviceCalendarListSectionTranslationsDictionary = new HashMap<>();
    public String deviceCalendarListSectionString;

    /** Translatable title for the default calendar items dialog. */
    public Map<String, String> defaultCalendarItemsTitleTranslationsDictionary = new HashMap<>();
    public String defaultCalendarItemsTitleString;

    /** ID of the device calendar to which events created on the device should
     * be written (default 1). */
    public long targetDeviceCalendarID;

    /***********************************************
     *              INITIALIZATION
     ***********************************************/
    public MINCalendarSettings()
    {
    }

    /**
     * Convenience constructor which converts a JSON object to a Java object
     * using the fromDictionary method below.
     * @param jsonCalendarSettings JSON calendar settings object to be converted.
     */
    public MINCalendarSettings(JSONObject jsonCalendarSettings)
    {
        // Fields absent from the JSON receive the defaults applied in fromDictionary.
        fromDictionary(jsonCalendarSettings);
    }

    /**
     * Populates this instance from a JSON object holding the calendar settings.
     * Missing values fall back to their defaults.
     * @param jsonCalendarSettings JSON object with the calendar settings.
     * @return true once the object has been read; missing values take their defaults.
     */
    public boolean fromDictionary(JSONObject jsonCalendarSettings)
    {
        boolean bSuccess = false;

        // Missing keys fall back to the org.json defaults: false for booleans, "" for strings and
        // 0 for longs without an explicit default. Keys with explicit defaults use 10, 52 weeks, 3
        // and 1.
        enableCalendarFunctionality = jsonCalendarSettings.optBoolean(kEnableCalendarFunctionality);
        syncDeviceCalendarWithMarketCalendar = jsonCalendarSettings.optBoolean(kSyncDeviceCalendarWithMarketCalendar);
        marketCalendarID = jsonCalendarSettings.optString(kMarketCalendarID);
        serviceAccountID = jsonCalendarSettings.optString(kServiceAccountID);
        maxAttendeesToRetrieve = jsonCalendarSettings.optInt(kMaxAttendeesToRetrieve, 10);
        // The default is 52 weeks: 52 × 7 × 24 × 3600 × 1000 = 31449600000 ms.
        searchSpanInMillis = jsonCalendarSettings.optLong(kSearchSpanInMillis, 31449600000L);
        lastUpdatedInMillis = jsonCalendarSettings.optLong(kLastUpdatedInMillis);
        daysVisibleInWeekView = jsonCalendarSettings.optInt(kDaysVisibleInWeekView, 3);
        targetDeviceCalendarDisplayName = jsonCalendarSettings.optString(kTargetDeviceCalendarDisplayName);
        targetDeviceCalendarID = jsonCalendarSettings.optLong(kTargetDeviceCalendarID, 1);
        calendarSettingsInitialized = jsonCalendarSettings.optBoolean(kCalendarSettingsInitialized);
        defaultCalendarItemsCreated = jsonCalendarSettings.optBoolean(kDefaultCalendarItemsCreated);

        try {
            // The list is replaced before the lookup, so a missing or malformed
            // DefaultCalendarItems entry leaves an empty list rather than the previous items. If
            // one element fails, the items read before it are kept and the rest are dropped.
            preconfiguredCalendarItemsArray = new ArrayList<>();
            JSONArray jsonPreConfigItems = jsonCalendarSettings.getJSONArray(kDefaultCalendarItems);
            for (int i = 0; i < jsonPreConfigItems.length(); i++)
                preconfiguredCalendarItemsArray.add(new MINPreconfiguredCalendarItem(jsonPreConfigItems.getJSONObject(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // If this key is missing or not an object, both the string and its map keep their
            // previous values. Whatever ends up in the map is what toDictionary writes back.
            JSONObject jsonDictionary = jsonCalendarSettings.getJSONObject(kMarketCalendarSectionTranslations);
            marketCalendarSectionString = MINLocalizationUtils.getTranslatedName(jsonDictionary, marketCalendarSectionTranslationsDictionary);
        } catch (JSONException ignored) { }

        try {
            JSONObject jsonDictionary = jsonCalendarSettings.getJSONObject(kSyncWithDeviceCalendarTranslations);
            syncWithDeviceCalendarString = MINLocalizationUtils.getTranslatedName(jsonDictionary, syncWithDeviceCalendarTranslationsDictionary);
        } catch (JSONException ignored) { }

        try {
            JSONObject jsonDictionary = jsonCalendarSettings.getJSONObject(kTargetDeviceCalendarDisplayNameTranslations);
            targetDeviceCalendarDisplayNameString = MINLocalizationUtils.getTranslatedName(jsonDictionary, targetDeviceCalendarDisplayNameTranslationsDictionary);
        } catch (JSONException ignored) { }

        try {
            JSONObject jsonDictionary = jsonCalendarSettings.getJSONObject(kDeviceCalendarListSectionTranslations);
            deviceCalendarListSectionString = MINLocalizationUtils.getTranslatedName(jsonDictionary, deviceCalendarListSectionTranslationsDictionary);
        } catch (JSONException ignored) { }

        try {
            JSONObject jsonDictionary = jsonCalendarSettings.getJSONObject(kDefaultCalendarItemsDialogTitleTranslations);
            defaultCalendarItemsTitleString = MINLocalizationUtils.getTranslatedName(jsonDictionary, defaultCalendarItemsTitleTranslationsDictionary);
        } catch (JSONException ignored) { }

        try
        {
            JSONObject jsonDictionary = jsonCalendarSettings.getJSONObject(kTrackedEvents);
            // Unlike the two lists, this map is replaced only after the TrackedEvents object is
            // found. A missing key keeps the current map, which starts out empty.
            trackedEventsDictionary = new HashMap<>();

            Iterator<String> eventKeys = jsonDictionary.keys();
            while (eventKeys.hasNext()) {
                String key = eventKeys.next();
                // A value that cannot be read as a long throws, which ends the loop. Entries read
                // before it stay in the map and the rest are dropped.
                Long value = jsonDictionary.getLong(key);
                trackedEventsDictionary.put(key, value);
            }
        } catch (JSONException ignored) { }

        try {
            calendarInfoArray = new ArrayList<>();
            JSONArray jsonArray = jsonCalendarSettings.getJSONArray(kDeviceCalendarInfo);
            for (int i = 0; i < jsonArray.length(); i++)
                calendarInfoArray.add(new MINCalendarInfo(jsonArray.getJSONObject(i)));
        } catch (JSONException ignored) { }

        bSuccess = true;
        return bSuccess;
    }

    /********* CONVERT THIS INSTANCE TO A JSON-OBJECT *********/
    public JSONObject toDictionary()
    {
        JSONObject jsonCalendarSettings = new JSONObject();
        try {
            // Persist the properties of the current instance to the JSONObject.
            jsonCalendarSettings.put(kEnableCalendarFunctionality, enableCalendarFunctionality);
            jsonCalendarSettings.put(kSyncDeviceCalendarWithMarketCalendar, syncDeviceCalendarWithMarketCalendar);
            // org.json does not store a key whose value is null. A null ID is therefore omitted
            // and reads back as "" through optString.
            jsonCalendarSettings.put(kMarketCalendarID, marketCalendarID);
            jsonCalendarSettings.put(kServiceAccountID, serviceAccountID);
            jsonCalendarSettings.put(kMaxAttendeesToRetrieve, maxAttendeesToRetrieve);
            jsonCalendarSettings.put(kSearchSpanInMillis, searchSpanInMillis);
            jsonCalendarSettings.put(kLastUpdatedInMillis, lastUpdatedInMillis);
            jsonCalendarSettings.put(kDaysVisibleInWeekView, daysVisibleInWeekView);
            jsonCalendarSettings.put(kTargetDeviceCalendarDisplayName, targetDeviceCalendarDisplayName);
            jsonCalendarSettings.put(kTargetDeviceCalendarID, targetDeviceCalendarID);
            jsonCalendarSettings.put(kCalendarSettingsInitialized, calendarSettingsInitialized);
            jsonCalendarSettings.put(kDefaultCalendarItemsCreated, defaultCalendarItemsCreated);

            JSONArray jsonPreConfigItems = new JSONArray();
            // Both lists are non-null here: they start empty, and fromDictionary always assigns
            // them, even when their keys are absent.
            for (MINPreconfiguredCalendarItem calendarItem : preconfiguredCalendarItemsArray)
                jsonPreConfigItems.put(calendarItem.toDictionary());
            jsonCalendarSettings.put(kDefaultCalendarItems, jsonPreConfigItems);

            JSONObject jsonStringDictionary = new JSONObject();
            for (Map.Entry<String, String> entry : marketCalendarSectionTranslationsDictionary.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                jsonStringDictionary.put(key, value);
            }
            jsonCalendarSettings.put(kMarketCalendarSectionTranslations, jsonStringDictionary);

            jsonStringDictionary = new JSONObject();
            for (Map.Entry<String, String> entry : syncWithDeviceCalendarTranslationsDictionary.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                jsonStringDictionary.put(key, value);
            }
            jsonCalendarSettings.put(kSyncWithDeviceCalendarTranslations, jsonStringDictionary);

            jsonStringDictionary = new JSONObject();
            for (Map.Entry<String, String> entry : targetDeviceCalendarDisplayNameTranslationsDictionary.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                jsonStringDictionary.put(key, value);
            }
            jsonCalendarSettings.put(kTargetDeviceCalendarDisplayNameTranslations, jsonStringDictionary);

            jsonStringDictionary = new JSONObject();
            for (Map.Entry<String, String> entry : deviceCalendarListSectionTranslationsDictionary.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                jsonStringDictionary.put(key, value);
            }
            jsonCalendarSettings.put(kDeviceCalendarListSectionTranslations, jsonStringDictionary);

            jsonStringDictionary = new JSONObject();
            for (Map.Entry<String, String> entry : defaultCalendarItemsTitleTranslationsDictionary.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                jsonStringDictionary.put(key, value);
            }
            jsonCalendarSettings.put(kDefaultCalendarItemsDialogTitleTranslations, jsonStringDictionary);

            JSONObject jsonNumericDictionary = new JSONObject();
            // Key order in the output follows HashMap iteration and is unspecified.
            for (Map.Entry<String, Long> entry : trackedEventsDictionary.entrySet())
            {
                String key = entry.getKey();
                Long value = entry.getValue();
                jsonNumericDictionary.put(key, value);
            }
            jsonCalendarSettings.put(kTrackedEvents, jsonNumericDictionary);

            JSONArray jsonCalendarInfoArray = new JSONArray();
            for (MINCalendarInfo calendarInfo : calendarInfoArray)
                jsonCalendarInfoArray.put(calendarInfo.toDictionary());
            jsonCalendarSettings.put(kDeviceCalendarInfo, jsonCalendarInfoArray);
        }
        catch (JSONException e) {
            // Any JSONException discards the whole object. writeToDevice then writes nothing and
            // returns false.
            jsonCalendarSettings = null;
            e.printStackTrace();
        }

        return jsonCalendarSettings;
    }

    /***********************************************
     *              JSON FILE READ/WRITE
     ***********************************************/
    /**
     * Outputs the settings to the calendarSettings.json file in the given
     * directory.
     *
     * @param rootDirectoryOnDevice Absolute path to the directory where the
     *                              calendar settings file should be saved.
     * @return true upon success, false otherwise.
     */
    public boolean writeToDevice(String rootDirectoryOnDevice)
    {
        boolean bSuccessful = false;

        // Null, empty and blank paths are all rejected before any file is touched.
        if (!StringUtils.isNullOrBlank(rootDirectoryOnDevice))
        {
            JSONObject jsonCalendarSettings = toDictionary();
            if (jsonCalendarSettings!= null)
            {
                try {
                    File file = new File(rootDirectoryOnDevice, kCalendarSettings_JSON);
                    // FileWriter truncates an existing file, so the previous contents are fully
                    // replaced. The text is encoded with the platform default charset.
                    FileWriter fileWriter = new FileWriter(file);
                    fileWriter.write(jsonCalendarSettings.toString());
                    fileWriter.flush();
                    fileWriter.close();

                    // Success only means the file exists after closing. Its contents are not
                    // checked.
                    bSuccessful = file.exists();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bSuccessful;
    }

    /**
     * This method retrieves the calendarSettings.json file and parses it,
     * populating this instance.
     *
     * @param rootDirectoryOnDevice Absolute path to the directory where the
     *                              calendar settings file should be loaded from.
     * @return the result of fromDictionary, false if the file could not be read.
     */
    public boolean loadFromDevice(String rootDirectoryOnDevice)
    {
        boolean bLoadSuccessful = false;

        // The path must be non-null here, because only emptiness is checked, unlike writeToDevice.
        if (!rootDirectoryOnDevice.isEmpty())
        {
            File file = new File(rootDirectoryOnDevice, kCalendarSettings_JSON);
            // A missing file leaves this instance unchanged and returns false.
            if (file.exists())
            {
                try {
                    JSONObject jsonCalendarSettings = new JSONObject(LoadData.GetFileAsString(file));
                    bLoadSuccessful = fromDictionary(jsonCalendarSettings);
                } catch (JSONException e) {
                    // Malformed JSON leaves every field untouched, because fromDictionary is never
                    // reached.
                    e.printStackTrace();
                }
            }
        }

        return bLoadSuccessful;
    }
}
