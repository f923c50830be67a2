/*
 * Holds one preconfigured calendar entry read from JSON: GUID, start offset, duration, reminder,
 * target device calendar name, repeat settings, and localized title and description.
 * fromDictionary fills the fields and the two translation maps, taking the displayed title and
 * description from MINLocalizationUtils. toDictionary writes the same keys back, with each
 * translation map as a nested object. The row descriptors and the date and time fields support a
 * form and are neither read from nor written to JSON.
 */
package com.SyneVia;

import com.eltatia.common.MINLocalizationUtils;
import com.quemb.qmbform.descriptor.RowDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preconfigured calendar item
 */
public class MINPreconfiguredCalendarItem {

    /**
     * JSON keys shared by fromDictionary and toDictionary; renaming one breaks reading of data
     * written under the old name.
     */
    public static final String kGUID = "GUID";
    public static final String kTargetDeviceCalendarDisplayName = "TargetDeviceCalendarDisplayName";
    public static final String kStartTimeOffsetInMillis = "StartTimeOffsetInMillis";
    public static final String kDurationInMillis = "DurationInMillis";
    public static final String kReminderTimeInMinutes = "ReminderTimeInMinutes";
    public static final String kDescriptionTranslations = "DescriptionTranslations";
    public static final String kTitleTranslations = "TitleTranslations";

    public static final String kRepeats = "Repeats";
    public static final String kRepeatFrequency = "RepeatFrequency";

    /**
     * Integer codes 0 to 4. The repeats field defaults to 0 in its initializer and in
     * fromDictionary, which is the value of CAL_REPEAT_DOES_NOT_REPEAT.
     */
    public static final int CAL_REPEAT_DOES_NOT_REPEAT = 0;
    public static final int CAL_REPEAT_DAILY = 1;
    public static final int CAL_REPEAT_WEEKLY = 2;
    public static final int CAL_REPEAT_MONTHLY = 3;
    public static final int CAL_REPEAT_YEARLY = 4;

   public String itemGUID = null;
   public String itemDescription = null;
   public String itemTitle = null;
   public long startTimeOffsetMillis = 0;
   public long durationInMillis = 0;
   public long reminderTimeInMinutes = 0;
   public String targetDeviceCalendarDisplayName = null;
   public int repeats = 0;
   public int repeatFrequency = 0;

   /**
    * Package-private, defaults to true, and is not part of the JSON, so a rebuilt item is always
    * creatable again.
    */
   boolean createItem = true; // by default the user should be able to create calendar items

   // used for the form
    public RowDescriptor itemTitleRowDescriptor;
    public RowDescriptor startDateRowDescriptor;
    public RowDescriptor endDateRowDescriptor;
    public RowDescriptor startTimeRowDescriptor;
    public RowDescriptor endTimeRowDescriptor;
    public RowDescriptor repeatsRowDescriptor;
    public RowDescriptor repeatFrequencyRowDescriptor;
    public RowDescriptor targetCalendarDisplayNameRowDescriptor;
    public RowDescriptor createCalendarItemSwitchRowDescriptor;

    public Map<String, String> descriptionTranslationsDictionary = new HashMap<String, String>();
    public Map<String, String> titleTranslationsDictionary = new HashMap<String, String>();

    /**
     * Form state only; toDictionary does not write these.
     */
    long startDateInMillis;
    long endDateInMillis;
    long startTimeInMillis;
    long endTimeInMillis;


   public MINPreconfiguredCalendarItem(JSONObject dictionary) {

       // Parsing happens entirely in fromDictionary, so both ways of building an item share the
       // same defaults.
       this.fromDictionary(dictionary);
   }

   public MINPreconfiguredCalendarItem() {

   }

    public void fromDictionary(JSONObject item_dictionary) {

        // org.json optString returns an empty string for a missing key, so after parsing itemGUID
        // and the target calendar name are never null.
        this.itemGUID = item_dictionary.optString(kGUID);

        // optLong gives 0 for a missing or non-numeric value, so an item without these keys has no
        // offset, no duration and no reminder.
        this.startTimeOffsetMillis = item_dictionary.optLong(kStartTimeOffsetInMillis);
        this.durationInMillis = item_dictionary.optLong(kDurationInMillis);
        this.reminderTimeInMinutes = item_dictionary.optLong(kReminderTimeInMinutes);

        this.targetDeviceCalendarDisplayName = item_dictionary.optString(kTargetDeviceCalendarDisplayName);

        this.repeats =  item_dictionary.optInt(kRepeats, 0);
        this.repeatFrequency = item_dictionary.optInt(kRepeatFrequency, 0);

        try {
            // getJSONObject throws when the key is missing or not an object; the empty catch then
            // leaves itemDescription and its map as they were.
            JSONObject descriptionTranslationsDict = item_dictionary.getJSONObject(kDescriptionTranslations);
            // The translations map is passed in with the JSON, and the returned value becomes the
            // displayed description.
            this.itemDescription = MINLocalizationUtils.getTranslatedName(descriptionTranslationsDict, descriptionTranslationsDictionary);
        } catch(JSONException je) {

        }

        try {
            // Same handling as the description block; a missing title block leaves itemTitle null.
            JSONObject titleTranslationsDict = item_dictionary.getJSONObject(kTitleTranslations);
            this.itemTitle = MINLocalizationUtils.getTranslatedName(titleTranslationsDict, titleTranslationsDictionary);
        } catch(JSONException je) {
        }
    }



    /**
     * org.json drops a key whose put value is null, so a null GUID or calendar name is simply
     * absent from the output.
     */
    public JSONObject toDictionary() throws JSONException {

        JSONObject calendarItemJSONObject = new JSONObject();
        calendarItemJSONObject.put(kGUID, this.itemGUID);
        calendarItemJSONObject.put(kStartTimeOffsetInMillis, this.startTimeOffsetMillis);
        calendarItemJSONObject.put(kDurationInMillis, this.durationInMillis);
        calendarItemJSONObject.put(kReminderTimeInMinutes, this.reminderTimeInMinutes);
        calendarItemJSONObject.put(kTargetDeviceCalendarDisplayName, this.targetDeviceCalendarDisplayName);

        calendarItemJSONObject.put(kRepeats, this.repeats);
        calendarItemJSONObject.put(kRepeatFrequency, this.repeatFrequency);

        // The translation maps are copied entry by entry; an empty map still yields an empty
        // object, so fromDictionary finds an object under this key when reading the output back.
        JSONObject descriptionTranslationsJSONObject = new JSONObject();
        for (Map.Entry<String, String> entry : this.descriptionTranslationsDictionary.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            descriptionTranslationsJSONObject.put(key, value);
        }
        calendarItemJSONObject.put(kDescriptionTranslations, descriptionTranslationsJSONObject);

        JSONObject titleTranslationsJSONObject= new JSONObject();
        for (Map.Entry<String, String> entry : this.titleTranslationsDictionary.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            titleTranslationsJSONObject.put(key, value);
        }
        // Both translation keys are always written, even when no translations were loaded.
        calendarItemJSONObject.put(kTitleTranslations, titleTranslationsJSONObject);

        return calendarItemJSONObject;
    }
}
