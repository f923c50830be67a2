/*
 * Shows a market's preconfigured calendar items as an editable form and, once the user confirms,
 * writes each selected item into a device calendar as an event with an alert reminder through the
 * calendar content provider. onCreateView reads the market's calendar settings and resets every
 * item's dates and times to start tomorrow. It then builds one form section per item and stores
 * each row descriptor back on its item. Each row is tagged with the item's GUID plus a field key,
 * so onValueChanged can find the item and field that changed; updateFieldStatus then keeps the
 * item's millisecond fields and its dependent rows in step. Saving runs only after a Yes answer
 * and a granted WRITE_CALENDAR permission; it then marks the defaults as created and reports to
 * the delegate. market must be set before the view is created for any form to appear, and delegate
 * is called without a null check once saving finishes.
 */
package com.SyneVia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.eltatia.common.MINMainActivity;
import com.eltatia.common.StringUtils;
import com.eltatia.common.Utils;
import com.model.MINAppConfiguration;
import com.model.MINMarket;
import com.modere.shifting_retail_usa.R;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Registers itself with the FormManager as both the value-change and the row-click listener, so
 * every edit in the form comes back to onValueChanged.
 */
public class MINDefaultCalendarItemsDialogFragment extends DialogFragment implements OnFormRowValueChangedListener, OnFormRowClickListener {
    /**
     * Log tag built from the runtime class name, used for the event and reminder creation log
     * lines.
     */
    private final String TAG = getClass().getSimpleName() ;
    /**
     * Source of the calendar settings read in onCreateView; it is passed back unchanged to the
     * delegate after saving.
     */
    public MINMarket market ;
    /**
     * Receives calendarSettingsUpdated(market, true) after the save loop and is dereferenced there
     * without a null check, so it must be set before the user can save.
     */
    public MINMainActivity delegate ;
    /**
     * The same list object as calendarSettings.preconfiguredCalendarItemsArray, so the times,
     * flags and row descriptors written to each item here are stored on the settings' own items.
     */
    private ArrayList<MINPreconfiguredCalendarItem> items ;
    /**
     * Taken from market in onCreateView; while it is null, no buttons are wired and no form is
     * built.
     */
    private MINCalendarSettings calendarSettings ;
    /**
     * Calendars the user may contribute to, loaded in onCreateView and replaced by an empty list
     * on failure. The save loop looks targets up here by display name, and the target picker lists
     * its names.
     */
    private ArrayList<MINCalendarInfo> calendarInfoArray ;
    /**
     * Root of the inflated layout; setupToolbar and the button lookups search inside it.
     */
    private View view ;
    /**
     * The FORM_FIELD_ keys are joined to an item's GUID to tag each row, and onValueChanged
     * switches on them to decide which item field a change belongs to.
     */
    public static final String FORM_FIELD_CREATE_ITEM = "form_field_create_item";
    public static final String FORM_FIELD_NAME = "form_field_name";
    public static final String FORM_FIELD_START_DATE = "form_field_start_date";
    public static final String FORM_FIELD_START_TIME = "form_field_start_time";
    public static final String FORM_FIELD_END_DATE = "form_field_end_date";
    public static final String FORM_FIELD_END_TIME = "form_field_end_time";
    public static final String FORM_FIELD_REPEATS = "form_field_repeats";
    public static final String FORM_FIELD_FREQUENCY = "form_field_frequency";
    public static final String FORM_FIELD_TARGET_CALENDAR = "form_field_target_calendar";
    /**
     * Binds the form descriptor to mListView; its updateRows is called after each handled change
     * so that values and disabled states set in code appear on screen.
     */
    private FormManager mFormManager ;
    private ListView mListView ;
    /**
     * Both buttons come from the inflated layout and are wired only when the settings hold an item
     * list.
     */
    private FancyButton saveButton, cancelButton;
    private Toolbar toolbar;

    /**
     * Applies the shared width rule to the dialog each time the fragment starts. getDialog returns
     * null when the fragment is not shown as a dialog, hence the check.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Utils.getSharedInstance().setDialogWidth(dialog);
        }
    }

    /**
     * Removes the window's title bar so the layout's toolbar serves as the header. requestFeature
     * has to run before the window gets its content, which happens only after this method returns.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        Dialog dialog = super.onCreateDialog(savedInstance) ;
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog ;
    }

    /**
     * Titles the layout's toolbar with the settings' title string and colours it from the current
     * style template. It is called only on the path where calendarSettings is known to be
     * non-null.
     */
    private void setupToolbar() {
        //Set the toolbar
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);

        if(toolbar != null) {
            //Set the toolbar attributes
            toolbar.setTitle(calendarSettings.defaultCalendarItemsTitleString);
            toolbar.setBackgroundColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor);
        }
    }

    private void initializeAllCustomizableViews() {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance() ;

        if(appConfig.getCurrentStyleTemplate() != null) {

        }

    }

    /**
     * Inflates the layout and, only when the market has calendar settings holding a preconfigured
     * item list, wires both buttons, loads the writable calendars and builds the form. In every
     * other case it returns the bare layout, with no listeners and no form.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstance) {
        view = inflater.inflate(R.layout.default_calendar_items_dialog_fragment, container, false);
        // With a null market, calendarSettings keeps whatever it held before, which is null on the
        // first creation.
        if (market != null) {
            calendarSettings = market.calendarSettings;
        }
        if(calendarSettings != null) {
            if (calendarSettings.preconfiguredCalendarItemsArray != null) {
                // Sharing rather than copying the list means every later edit in this dialog lands
                // on the settings' item objects.
                items = calendarSettings.preconfiguredCalendarItemsArray;
                saveButton = (FancyButton)view.findViewById(R.id.saveButton);
                cancelButton = (FancyButton)view.findViewById(R.id.cancelButton);
                mListView = (ListView) view.findViewById(R.id.list);
                // The list background is forced to white whatever colour the layout gives it.
                mListView.setBackgroundColor(Color.WHITE);
                // Cancel first asks for confirmation. Yes closes both the question and this
                // fragment without writing any event and without touching
                // defaultCalendarItemsCreated.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The alert is built on the shared main activity rather than on
                        // getActivity(); the same holds for every alert in this class.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                .setTitle(R.string.alert).setMessage(R.string.default_cal_items_not_created)
                                .setCancelable(false).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Only the outer fragment's dismiss closes the form; the
                                        // inner dismiss closes only the question.
                                        MINDefaultCalendarItemsDialogFragment.this.dismiss();
                                    }
                                });
                        // The form stays open behind the question, so No goes back to it.
                        builder.show();
                    }
                });

                // Save runs in three steps: a Yes/No confirmation, then a permission check, then
                // one event insert and one reminder insert for each selected item.
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                .setTitle(R.string.alert).setMessage(R.string.verify_default_cal_items)
                                .setCancelable(false).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // Without WRITE_CALENDAR the user gets a notice and the
                                        // method returns. Nothing is written, the flag stays
                                        // false, and the form remains open for another try.
                                        if (ActivityCompat.checkSelfPermission(MINMainActivity.getSharedInstance(), Manifest.permission.WRITE_CALENDAR)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                                    .setTitle(R.string.alert)
                                                    .setMessage(R.string.insufficient_calendar_rights)
                                                    .setCancelable(false)
                                                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            builder.show();
                                            // Leaves the Yes handler right away, so the save loop
                                            // and the delegate call are both skipped.
                                            return;
                                        }
                                        else
                                        if (ActivityCompat.checkSelfPermission(MINMainActivity.getSharedInstance(), Manifest.permission.WRITE_CALENDAR)
                                                == PackageManager.PERMISSION_GRANTED) {
                                            /********************************************************************************
                                             * CALENDAR
                                             ********************************************************************************/

                                            final String timeZone = TimeZone.getDefault().getID();
                                            // These three locals are reused for each item and for
                                            // both of its inserts; each insert gets a fresh
                                            // ContentValues.
                                            ContentResolver cr;
                                            ContentValues values;
                                            Uri uri;

                                            // Items whose switch was turned off (createItem false)
                                            // are skipped. createItem is reset to true every time
                                            // the form is built.
                                            for (MINPreconfiguredCalendarItem item : items) {
                                                if(item.createItem == true) {

                                                    // The target is found by exact display-name match,
                                                    // and the first match wins. If no loaded calendar
                                                    // has that name, the item is skipped with no
                                                    // message.
                                                    MINCalendarInfo calendarInfo = null ;

                                                    for(MINCalendarInfo info : calendarInfoArray) {
                                                        if(info.displayName.equals(item.targetDeviceCalendarDisplayName) == true) {
                                                            calendarInfo = info ;
                                                            break ;
                                                        }
                                                    }

                                                    // Only items with a resolved calendar reach the
                                                    // insert, so an empty calendarInfoArray means
                                                    // nothing is written, although the flag below is
                                                    // still set.
                                                    if(calendarInfo != null) {
                                                        final long calID = calendarInfo.calID;
                                                        // The event uses the start and end instants kept up
                                                        // to date by updateFieldStatus. The separate date
                                                        // fields are not read here.
                                                        final long startTimeInMillis = item.startTimeInMillis;
                                                        final long endTimeInMillis = item.endTimeInMillis;
                                                        // A negative reminder time becomes 10 minutes; zero
                                                        // is kept and asks for an alert at the start time.
                                                        // For example, -1 gives 10 and 30 stays 30.
                                                        long reminderTimeInMinutes = item.reminderTimeInMinutes;
                                                        if(reminderTimeInMinutes < 0L) {
                                                            reminderTimeInMinutes = 10L ;
                                                        }

                                                        // Stays empty for items that do not repeat; the four
                                                        // repeat cases fill it with a rule such as
                                                        // FREQ=WEEKLY;INTERVAL=2.
                                                        String rRule = "";

                                                        // 1 = daily, 2 = weekly, 3 = monthly, 4 = yearly, 0 = does not repeat
                                                        switch(item.repeats) {
                                                            // A stored frequency of 0 is treated as 1. So daily
                                                            // with frequency 3 gives "FREQ=DAILY;INTERVAL=3",
                                                            // and daily with frequency 0 gives
                                                            // "FREQ=DAILY;INTERVAL=1".
                                                            case MINPreconfiguredCalendarItem.CAL_REPEAT_DAILY:
                                                                int repeatFrequency = item.repeatFrequency ;
                                                                if(repeatFrequency == 0) {
                                                                    repeatFrequency = 1 ;
                                                                }
                                                                rRule += "FREQ=DAILY" + ";"; // FREQ Rules Part "FREQ=<interval>"
                                                                rRule += "INTERVAL="+repeatFrequency; // INTERVAL Rules Part "INTERVAL=days between repeats"
                                                                break;
                                                            // Same pattern in weeks: weekly with frequency 2
                                                            // gives "FREQ=WEEKLY;INTERVAL=2".
                                                            case MINPreconfiguredCalendarItem.CAL_REPEAT_WEEKLY:
                                                                repeatFrequency = item.repeatFrequency ;
                                                                if(repeatFrequency == 0) {
                                                                    repeatFrequency = 1 ;
                                                                }
                                                                rRule += "FREQ=WEEKLY" + ";"; // FREQ Rules Part "FREQ=<interval>"
                                                                rRule += "INTERVAL="+repeatFrequency; // INTERVAL Rules Part "INTERVAL=weeks between repeats"
                                                                break;
                                                            // Same pattern in months: monthly with frequency 0
                                                            // gives "FREQ=MONTHLY;INTERVAL=1".
                                                            case MINPreconfiguredCalendarItem.CAL_REPEAT_MONTHLY:
                                                                repeatFrequency = item.repeatFrequency ;
                                                                if(repeatFrequency == 0) {
                                                                    repeatFrequency = 1 ;
                                                                }
                                                                rRule += "FREQ=MONTHLY" + ";"; // FREQ Rules Part "FREQ=<interval>"
                                                                rRule += "INTERVAL="+repeatFrequency; // INTERVAL Rules Part "INTERVAL=months between repeats"
                                                                break;
                                                            // Same pattern in years: yearly with frequency 1
                                                            // gives "FREQ=YEARLY;INTERVAL=1".
                                                            case MINPreconfiguredCalendarItem.CAL_REPEAT_YEARLY:
                                                                repeatFrequency = item.repeatFrequency ;
                                                                if(repeatFrequency == 0) {
                                                                    repeatFrequency = 1 ;
                                                                }
                                                                rRule += "FREQ=YEARLY" + ";"; // FREQ Rules Part "FREQ=<interval>"
                                                                rRule += "INTERVAL="+repeatFrequency; // INTERVAL Rules Part "INTERVAL=years between repeats"
                                                                break;
                                                            // Does-not-repeat, and any repeats value outside the
                                                            // four repeat cases, leaves rRule empty.
                                                            case MINPreconfiguredCalendarItem.CAL_REPEAT_DOES_NOT_REPEAT:
                                                            default:
                                                                break;
                                                        }

                                                        // The resolver comes from the shared main activity,
                                                        // like the alert contexts.
                                                        cr = MINMainActivity.getSharedInstance().getContentResolver();
                                                        values = new ContentValues();
                                                        // Every event gets the chosen calendar, start, end,
                                                        // device time zone and title; the title is whatever
                                                        // the name row last held.
                                                        values.put(CalendarContract.Events.CALENDAR_ID, calID);
                                                        values.put(CalendarContract.Events.DTSTART, startTimeInMillis);
                                                        values.put(CalendarContract.Events.DTEND, endTimeInMillis);
                                                        // Every item is stored in the device's default time
                                                        // zone ID, read once before the loop.
                                                        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
                                                        values.put(CalendarContract.Events.TITLE, item.itemTitle);
                                                        // Only items whose repeats is not does-not-repeat
                                                        // get an RRULE column.
                                                        if (item.repeats != MINPreconfiguredCalendarItem.CAL_REPEAT_DOES_NOT_REPEAT) {
                                                            values.put(CalendarContract.Events.RRULE, rRule);
                                                        }

                                                        // insert returns the new event's URI, or null. On
                                                        // null, the item gets no reminder and the loop moves
                                                        // on to the next item.
                                                        uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                                                        if (uri != null) {
                                                            // get the event ID that is the last element in the Uri
                                                            long eventID = Long.parseLong(uri.getLastPathSegment());
                                                            // The event ID is taken from the last URI segment,
                                                            // as the comment above says, and logged.
                                                            Log.d(TAG, "Pre-Configured calendar item was created: " + eventID);

                                                            // The reminder row is linked to the new event by its
                                                            // ID and asks for an alert the given number of
                                                            // minutes before the start.
                                                            cr = MINMainActivity.getSharedInstance().getContentResolver();
                                                            values = new ContentValues();
                                                            values.put(CalendarContract.Reminders.EVENT_ID, eventID);
                                                            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT) ;
                                                            values.put(CalendarContract.Reminders.MINUTES, reminderTimeInMinutes);

                                                            // A null URI here leaves the event without a
                                                            // reminder; nothing is retried or reported to the
                                                            // user.
                                                            uri = cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                                                            if (uri != null) {
                                                                // get the reminder ID that is the last element in the Uri
                                                                long reminderID = Long.parseLong(uri.getLastPathSegment());
                                                                Log.d(TAG, "Reminder added to calendar item: " + reminderID);
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Runs after every selected item has been tried,
                                            // whether or not each insert succeeded. The items are
                                            // offered once; the delegate stores that and shows them.
                                            calendarSettings.defaultCalendarItemsCreated = true;
                                            // The delegate is told that the market's settings
                                            // changed, with the flag now true, and then the form
                                            // closes.
                                            delegate.calendarSettingsUpdated(market, true);
                                            MINDefaultCalendarItemsDialogFragment.this.dismiss();
                                        }
                                    }
                                });
                        // Shows the first confirmation; everything above runs only from its Yes
                        // button.
                        builder.show();
                    }
                });

                // Loads calendars at contributor access level. If a permission exception is
                // thrown, its stack trace is printed and the list stays null; the null check below
                // then makes it an empty list.
                MINCalendarManager calendarManager = MINCalendarManager.getSharedInstance();

                try {
                    calendarInfoArray = calendarManager.getCalendarList(MINCalendarManager.CAL_ACCESS_CONTRIBUTOR);
                } catch (MINPermissionException pe) {
                    pe.printStackTrace();
                }

                // An empty list leaves the target picker with no choices and makes every save find
                // no calendar.
                if(calendarInfoArray == null) {
                    calendarInfoArray = new ArrayList<MINCalendarInfo>() ;
                }

                // The repeats picker offers these strings. updateFieldStatus compares the chosen
                // string with single string resources, so a picked entry changes item.repeats only
                // if it equals one of those resource strings.
                final String[] repeatStringValues = getResources().getStringArray(R.array.calendar_item_repeat_strings) ;

                // One descriptor holds a section for each item, in list order.
                FormDescriptor descriptor = FormDescriptor.newInstance();

                // Every time the view is created, each item's dates, times, target calendar and
                // create flag are rebuilt from its settings, so earlier form edits are not carried
                // over.
                for (MINPreconfiguredCalendarItem item : items) {
                    // A new GregorianCalendar starts at the current moment in the default zone;
                    // the four sets below truncate it to today's midnight.
                    Calendar calendar = new GregorianCalendar() ;
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0) ;
                    // Advance the start date from today's midnight to tomorrow's midnight
                    calendar.add(Calendar.DATE, 1) ;
                    // The start and end dates are both tomorrow's midnight, whatever the item held
                    // before.
                    item.startDateInMillis = calendar.getTimeInMillis() ;
                    item.endDateInMillis = item.startDateInMillis ;
                    // A positive offset is added to midnight: 9h30 (34,200,000 ms) gives tomorrow
                    // at 09:30. Zero or a negative offset falls back to 08:00.
                    if(item.startTimeOffsetMillis > 0L) {
                        // Set start time to tomorrow at position of specified offset
                        item.startTimeInMillis = item.startDateInMillis + item.startTimeOffsetMillis;
                    }
                    else {
                        // Set start time to tomorrow at 08:00
                        item.startTimeInMillis = item.startDateInMillis + 8L * 60L * 60L * 1000L;  // 8 hours after midnight
                    }
                    // A positive duration sets the end: 90 minutes (5,400,000 ms) from 08:00 gives
                    // 09:30. Zero or a negative duration falls back to one hour.
                    if(item.durationInMillis > 0L) {
                        // Set end time to start time + duration in milliseconds
                        item.endTimeInMillis = item.startTimeInMillis + item.durationInMillis;
                    }
                    else {
                        // Set end time to start time + 1 hour duration
                        item.endTimeInMillis = item.startTimeInMillis + 1L * 60L * 60L * 1000L;
                    }
                    // The section header shows the item's description, which is not editable in
                    // the form.
                    SectionDescriptor deviceSectionDescriptor = SectionDescriptor.newInstance("section", item.itemDescription);
                    descriptor.addSection(deviceSectionDescriptor);

                    // These locals are reused for each row; value carries a row's subtitle text,
                    // which is empty for most rows.
                    String type;
                    String title;
                    String value;
                    String fieldKey;

                    // The create switch controls createItem and the enabled state of every other
                    // row of this item.
                    fieldKey = FORM_FIELD_CREATE_ITEM;
                    type = "booleanSwitch";
                    title = this.getString(R.string.create_calendar_item);
                    value = "";

                    // Matches the switch's initial Value(true), so each item starts out selected
                    // each time the form is built.
                    item.createItem = true;
                    item.createCalendarItemSwitchRowDescriptor = RowDescriptor.newInstance("detail", type, title, value, new Value(true));
                    // Every row tag has the form itemGUID+fieldKey, which getItemFromGUID splits
                    // to route the change.
                    item.createCalendarItemSwitchRowDescriptor.setTag(this.createItemGUID(item, fieldKey));

                    deviceSectionDescriptor.addRow(item.createCalendarItemSwitchRowDescriptor);

                    // The name row starts from the item's title. Edits are copied straight into
                    // item.itemTitle, which becomes the event title.
                    fieldKey = FORM_FIELD_NAME;
                    type = "textView";
                    title = this.getString(R.string.default_cal_item_name);
                    value = "";

                    String fieldValue = item.itemTitle;
                    item.itemTitleRowDescriptor = RowDescriptor.newInstance("detail", type, title, value, new Value(fieldValue));
                    item.itemTitleRowDescriptor.setTag(this.createItemGUID(item, fieldKey));

                    deviceSectionDescriptor.addRow(item.itemTitleRowDescriptor);

                    // The start date row uses a date dialog. Its changes go to updateFieldStatus,
                    // which moves the whole event and keeps its time of day and duration.
                    fieldKey = FORM_FIELD_START_DATE;
                    type = "date";
                    title = this.getString(R.string.cal_start_date);

                    item.startDateRowDescriptor = RowDescriptor.newInstance("dateDialog", type, title, new Value(new Date(item.startDateInMillis)));
                    item.startDateRowDescriptor.setTag(this.createItemGUID(item, fieldKey));

                    deviceSectionDescriptor.addRow(item.startDateRowDescriptor);

                    // The start time row uses a time dialog. A change moves the end by the same
                    // amount, so the duration is kept.
                    fieldKey = FORM_FIELD_START_TIME;
                    type = "time";
                    title = this.getString(R.string.cal_start_time);

                    item.startTimeRowDescriptor = RowDescriptor.newInstance("timeDialog", type, title, new Value(new Date(item.startTimeInMillis)));
                    item.startTimeRowDescriptor.setTag(this.createItemGUID(item, fieldKey));

                    deviceSectionDescriptor.addRow(item.startTimeRowDescriptor);

                    // The end date row keeps the end's time of day and moves only its day; the
                    // start is not changed.
                    fieldKey = FORM_FIELD_END_DATE;
                    type = "date";
                    title = this.getString(R.string.cal_end_date);

                    item.endDateRowDescriptor = RowDescriptor.newInstance("dateDialog", type, title, new Value(new Date(item.endDateInMillis)));
                    item.endDateRowDescriptor.setTag(this.createItemGUID(item, fieldKey));

                    deviceSectionDescriptor.addRow(item.endDateRowDescriptor);

                    // The end time row replaces the end instant only; the start is not changed.
                    fieldKey = FORM_FIELD_END_TIME;
                    type = "time";
                    title = this.getString(R.string.cal_end_time);

                    item.endTimeRowDescriptor = RowDescriptor.newInstance("timeDialog", type, title, new Value(new Date(item.endTimeInMillis)));
                    item.endTimeRowDescriptor.setTag(this.createItemGUID(item, fieldKey));

                    deviceSectionDescriptor.addRow(item.endTimeRowDescriptor);

                    // The repeats row is a picker with the repeats description string as its
                    // subtitle.
                    fieldKey = FORM_FIELD_REPEATS;
                    type = "selectorPickerDialog";
                    title = this.getString(R.string.repeats);
                    value = this.getString(R.string.repeats_description);

                    String repeatValue;
                    // The initial label follows item.repeats; a value outside the four repeat
                    // cases shows the does-not-repeat label.
                    switch(item.repeats) {
                        case MINPreconfiguredCalendarItem.CAL_REPEAT_DAILY:
                            repeatValue = this.getString(R.string.cal_item_repeat_daily);
                            break;
                        case MINPreconfiguredCalendarItem.CAL_REPEAT_WEEKLY:
                            repeatValue = this.getString(R.string.cal_item_repeat_weekly);
                            break;
                        case MINPreconfiguredCalendarItem.CAL_REPEAT_MONTHLY:
                            repeatValue = this.getString(R.string.cal_item_repeat_monthly);
                            break;
                        case MINPreconfiguredCalendarItem.CAL_REPEAT_YEARLY:
                            repeatValue = this.getString(R.string.cal_item_repeat_yearly);
                            break;
                        case MINPreconfiguredCalendarItem.CAL_REPEAT_DOES_NOT_REPEAT:
                        default:
                            repeatValue = this.getString(R.string.cal_item_repeat_does_not_repeat);
                            break;
                    }

                    item.repeatsRowDescriptor = RowDescriptor.newInstance("picker", type, title, value, new Value(repeatValue));
                    item.repeatsRowDescriptor.setTag(this.createItemGUID(item, fieldKey));
                    // The choices are loaded each time the picker asks, as a new list copied from
                    // the resource array.
                    item.repeatsRowDescriptor.setDataSource(new DataSource() {
                        @Override
                        public void loadData(DataSourceListener listener) {
                            ArrayList<String> repeatChoices = new ArrayList<>(Arrays.asList(repeatStringValues));
                            listener.onDataSourceLoaded(repeatChoices);
                        }
                    });

                    deviceSectionDescriptor.addRow(item.repeatsRowDescriptor);

                    // The frequency row is an integer slider that sets item.repeatFrequency
                    // directly when it changes.
                    fieldKey = FORM_FIELD_FREQUENCY;
                    type = "integerSlider";
                    title = this.getString(R.string.frequency);
                    value = this.getString(R.string.how_often_does_event_repeat);

                    item.repeatFrequencyRowDescriptor = RowDescriptor.newInstance("integerSlider", type, title, value, new Value(item.repeatFrequency));
                    item.repeatFrequencyRowDescriptor.setTag(this.createItemGUID(item, fieldKey));

                    // For a non-repeating item the slider is disabled and shows the stored
                    // frequency as it is.
                    if(item.repeats == MINPreconfiguredCalendarItem.CAL_REPEAT_DOES_NOT_REPEAT) {
                        item.repeatFrequencyRowDescriptor.setDisabled(true);
                    }
                    else {
                        item.repeatFrequencyRowDescriptor.setDisabled(false);
                        // For a repeating item a stored 0 is raised to 1 and pushed into the row:
                        // weekly with frequency 0 shows and saves 1.
                        if(item.repeatFrequency == 0) {
                            item.repeatFrequency = 1 ;
                        }
                        item.repeatFrequencyRowDescriptor.setValue(new Value<>(item.repeatFrequency));
                    }

                    deviceSectionDescriptor.addRow(item.repeatFrequencyRowDescriptor);

                    // The target calendar row is a picker whose title comes from the settings
                    // rather than from a string resource.
                    fieldKey = FORM_FIELD_TARGET_CALENDAR;
                    type = "selectorPickerDialog";
                    title = this.calendarSettings.targetDeviceCalendarDisplayNameString ;
                    value = "";

                    // Every item's target is reset to the settings' default calendar name at each
                    // build, overwriting any earlier per-item choice.
                    item.targetDeviceCalendarDisplayName = this.calendarSettings.targetDeviceCalendarDisplayName ;
                    item.targetCalendarDisplayNameRowDescriptor = RowDescriptor.newInstance("picker", type, title, value, new Value(item.targetDeviceCalendarDisplayName));
                    item.targetCalendarDisplayNameRowDescriptor.setTag(this.createItemGUID(item, fieldKey));
                    // The names are read from calendarInfoArray when the picker loads, so they
                    // match the list the save loop searches.
                    item.targetCalendarDisplayNameRowDescriptor.setDataSource(new DataSource() {
                        @Override
                        public void loadData(DataSourceListener listener) {
                            ArrayList<String> calendarNames = new ArrayList<>();
                            for(MINCalendarInfo calendarInfo : calendarInfoArray) {
                                calendarNames.add(calendarInfo.displayName) ;
                            }
                            listener.onDataSourceLoaded(calendarNames);
                        }
                    });

                    deviceSectionDescriptor.addRow(item.targetCalendarDisplayNameRowDescriptor);
                }

                // setup binds the finished descriptor to the list; the listeners are registered
                // after setup, so building the rows reports no changes.
                mFormManager = new FormManager();
                mFormManager.setup(descriptor, mListView, getActivity());
                mFormManager.setOnFormRowClickListener(this);
                mFormManager.setOnFormRowValueChangedListener(this);

                // Runs after the form is set up; only the toolbar step has any effect on the view
                // here.
                initializeAllCustomizableViews();
                setupToolbar();

                // Return on the full path: the form is built and both buttons are wired.
                return view;
            }
        }
        // Reached when there is no market settings object or no item list; the layout is returned
        // with no form and no button handlers.
        return view;
    }

    // Create a combined GUID from the item's unique itemGUID and the fieldKey
    private String createItemGUID(MINPreconfiguredCalendarItem item, String fieldKey) {
        final String separator = "+" ;
        return item.itemGUID + separator + fieldKey ;
    }

    /**
     * Result of parsing a row tag: the matching item, the GUID part and the field key.
     */
    private class CombinedGUID {
        MINPreconfiguredCalendarItem item ;
        String calendarItemGUID ;
        String fieldKey ;

        public CombinedGUID() {}

        public CombinedGUID(MINPreconfiguredCalendarItem item, String calendarItemGUID, String fieldKey) {
            this.item = item ;
            this.calendarItemGUID = calendarItemGUID ;
            this.fieldKey = fieldKey ;
        }

    }

    /**
     * Splits a tag at its first "+" and finds the item with exactly that GUID. It returns null
     * when no item matches or when StringUtils.isNullOrBlank reports either part blank. A tag
     * without "+" makes indexOf return -1 and substring(0, -1) throw, so every tag must contain
     * the separator.
     */
    private CombinedGUID getItemFromGUID(String combinedItemGUID) {

        // Split the combined GUID into the item's unique itemGUID and the fieldKey
        final String separator = "+" ;
        int separatorIndex = combinedItemGUID.indexOf(separator) ; // Find first instance
        String calendarItemGUID = combinedItemGUID.substring(0, separatorIndex) ; // Get all text up to the separator character
        // Everything after the first "+" is the key: "abc+form_field_name" gives
        // "form_field_name".
        String fieldKey = combinedItemGUID.substring(separatorIndex + 1) ; // Get all text past the separator character

        MINPreconfiguredCalendarItem item ;
        item = null ;

        // The lookup runs before the blank checks; a blank GUID part still yields null below even
        // if an item matches it.
        for(MINPreconfiguredCalendarItem current : items) {
            if(current.itemGUID.equals(calendarItemGUID) == true) {
                item = current ;
                break ;
            }
        }

        CombinedGUID result = null ;

        if(StringUtils.isNullOrBlank(calendarItemGUID) == false) {
            if(StringUtils.isNullOrBlank(fieldKey) == false) {
                if(item != null) {
                    result = new CombinedGUID(item, calendarItemGUID, fieldKey);
                }
            }
        }
        return result ;
    }

    /**
     * Required by OnFormRowClickListener; clicks get no handling here, since the form library
     * opens its own dialogs and edits come through onValueChanged.
     */
    @Override
    public void onFormRowClick(FormItemDescriptor itemDescriptor) {

    }

    /**
     * Maps the changed row back to its item and field through the tag. Tags that do not resolve
     * are ignored, and nothing is refreshed for them.
     */
    @Override
    public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {

        CombinedGUID result = this.getItemFromGUID(rowDescriptor.getTag());

        if(result != null) {
            MINPreconfiguredCalendarItem item = result.item ;
            String fieldKey = result.fieldKey ;


            // Name, frequency and target are copied straight into the item. The create switch, the
            // four date and time rows and repeats go through updateFieldStatus, because they also
            // change other fields or rows.
            switch(fieldKey) {
                case FORM_FIELD_CREATE_ITEM: {
                    this.updateFieldStatus(item, fieldKey, newValue);
                    break;
                }
                case FORM_FIELD_NAME: {
                    // The new title is used as the event title at save time.
                    item.itemTitle = (String)newValue.getValue();
                    break;
                }
                case FORM_FIELD_START_DATE: {
                    this.updateFieldStatus(item, fieldKey, newValue);
                    break;
                }
                case FORM_FIELD_START_TIME: {
                    this.updateFieldStatus(item, fieldKey, newValue);
                    break;
                }
                case FORM_FIELD_END_DATE: {
                    this.updateFieldStatus(item, fieldKey, newValue);
                    break;
                }
                case FORM_FIELD_END_TIME: {
                    this.updateFieldStatus(item, fieldKey, newValue);
                    break;
                }
                case FORM_FIELD_REPEATS: {
                    this.updateFieldStatus(item, fieldKey, newValue);
                    break;
                }
                case FORM_FIELD_FREQUENCY: {
                    // The slider delivers an Integer; the cast would throw on any other type.
                    item.repeatFrequency = (Integer)newValue.getValue();
                    break;
                }
                case FORM_FIELD_TARGET_CALENDAR: {
                    // The chosen name is later matched against calendarInfoArray display names
                    // when saving.
                    item.targetDeviceCalendarDisplayName = (String)newValue.getValue();
                    break;
                }
                default:
                    break;
            }
            // Runs for every resolved tag, including unknown keys, so disabled states and values
            // set in code appear in the list.
            mFormManager.updateRows() ;
        }
    }

    /**
     * Handles the fields whose change affects other fields or rows, and writes the recomputed
     * values back into the row descriptors. A field key that matches none of the branches changes
     * nothing.
     */
    private void updateFieldStatus(MINPreconfiguredCalendarItem item, String fieldKey, Value<?> newValue) {
        if(fieldKey.equals(FORM_FIELD_CREATE_ITEM) == true) {
            // Takes the switch's new value, so item.createItem follows the switch however often
            // the form was built, and all of the item's other rows are disabled or enabled to
            // follow it.
            item.createItem = (Boolean) newValue.getValue() ;
            // disabled is simply the opposite of createItem: switching off disables the item's
            // other rows, and switching on enables them again.
            boolean disabled = (item.createItem == true ? false : true) ;
            // The switch row itself is never disabled, so an item switched off can be switched
            // back on.
            item.itemTitleRowDescriptor.setDisabled(disabled);
            item.startDateRowDescriptor.setDisabled(disabled);
            item.startTimeRowDescriptor.setDisabled(disabled);
            item.endDateRowDescriptor.setDisabled(disabled);
            item.endTimeRowDescriptor.setDisabled(disabled);
            item.repeatsRowDescriptor.setDisabled(disabled);

            // This enables the frequency slider again even when the item does not repeat.
            item.repeatFrequencyRowDescriptor.setDisabled(disabled);
            item.targetCalendarDisplayNameRowDescriptor.setDisabled(disabled);
        }
        else
        if(fieldKey.equals(FORM_FIELD_START_DATE) == true) {
            // Moves the whole event to the picked day while keeping its clock time and length.
            // Example: 08:00–09:00 tomorrow, new date three days on, gives new midnight + 8 h for
            // the start, start + 1 h for the end, and the end date at midnight of that end.
            Date date = (Date)newValue.getValue() ;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime()) ;
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0) ;
            // Only the day of the picked Date is kept; any time it carries is cut off by the four
            // sets above.
            item.startDateInMillis = calendar.getTimeInMillis() ;

            // Capture the duration of the event
            long durationMillis = item.endTimeInMillis - item.startTimeInMillis ;

            // Remove any hours, minutes, seconds and milliseconds to get the time associated with the event's
            // current start date
            calendar.setTimeInMillis(item.startTimeInMillis);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Midnight of the day the event currently starts on, before the move.
            long currentStartDateMillis = calendar.getTimeInMillis() ;
            // Subtract the start date from the event's start time to get the time since midnight
            long timeSinceMidnight = item.startTimeInMillis - currentStartDateMillis ;
            // Set the start time to time since midnight added to the newly set start date
            item.startTimeInMillis = item.startDateInMillis + timeSinceMidnight ;
            // Set the end time to the previous event duration added to the newly set start time
            item.endTimeInMillis = item.startTimeInMillis + durationMillis ;
            // The end date row shows the day of that end time, the end that is saved
            calendar.setTimeInMillis(item.endTimeInMillis);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // An event that runs past midnight gets the following day as its end date: 23:00 plus
            // 2 h gives the end date of the next day.
            item.endDateInMillis = calendar.getTimeInMillis() ;

            // All four rows are refreshed so the form shows the recomputed values, not only the
            // one that was edited.
            item.startDateRowDescriptor.setValue(new Value<>(new Date(item.startDateInMillis)));
            item.startTimeRowDescriptor.setValue(new Value<>(new Date(item.startTimeInMillis)));
            item.endDateRowDescriptor.setValue(new Value<>(new Date(item.endDateInMillis)));
            item.endTimeRowDescriptor.setValue(new Value<>(new Date(item.endTimeInMillis)));
        }
        else
        if(fieldKey.equals(FORM_FIELD_START_TIME) == true) {
            // The picked Date is taken whole as the new start instant, and the end moves by the
            // same amount: 08:00–09:00 moved to 10:30 gives 10:30–11:30. startDateInMillis and
            // endDateInMillis are left as they were.
            Date date = (Date)newValue.getValue() ;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime()) ;
            long eventTimeInMillis = calendar.getTimeInMillis() ;

            // Capture the duration of the event
            long durationMillis = item.endTimeInMillis - item.startTimeInMillis ;

            item.startTimeInMillis = eventTimeInMillis ;
            item.endTimeInMillis = item.startTimeInMillis + durationMillis ;

            // The date rows are refreshed from their stored values, which this branch does not
            // change.
            item.startDateRowDescriptor.setValue(new Value<>(new Date(item.startDateInMillis)));
            item.startTimeRowDescriptor.setValue(new Value<>(new Date(item.startTimeInMillis)));
            item.endDateRowDescriptor.setValue(new Value<>(new Date(item.endDateInMillis)));
            item.endTimeRowDescriptor.setValue(new Value<>(new Date(item.endTimeInMillis)));
        }
        else
        if(fieldKey.equals(FORM_FIELD_END_DATE) == true) {
            // Moves only the end to the picked day and keeps its clock time, so the duration
            // changes. Example: end 09:00 tomorrow, new date two days later, gives 09:00 on that
            // day; the start is left alone.
            Date date = (Date)newValue.getValue() ;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime()) ;
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0) ;
            item.endDateInMillis = calendar.getTimeInMillis() ;

            // Remove any hours, minutes, seconds and milliseconds to get the time associated with the event's
            // current end date
            calendar.setTimeInMillis(item.endTimeInMillis);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Midnight of the day the event currently ends on, before the move.
            long currentEndDateMillis = calendar.getTimeInMillis() ;
            // Subtract the end date from the event's end time to get the time since midnight
            long timeSinceMidnight = item.endTimeInMillis - currentEndDateMillis ;
            // Set the end time to time since midnight added to the newly set end date
            item.endTimeInMillis = item.endDateInMillis + timeSinceMidnight ;

            item.startDateRowDescriptor.setValue(new Value<>(new Date(item.startDateInMillis)));
            item.startTimeRowDescriptor.setValue(new Value<>(new Date(item.startTimeInMillis)));
            item.endDateRowDescriptor.setValue(new Value<>(new Date(item.endDateInMillis)));
            item.endTimeRowDescriptor.setValue(new Value<>(new Date(item.endTimeInMillis)));
        }
        else
        if(fieldKey.equals(FORM_FIELD_END_TIME) == true) {
            // The picked Date becomes the end instant as given. The start and both date fields
            // stay as they were, so a later start-time change carries this new duration with it.
            Date date = (Date)newValue.getValue() ;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime()) ;
            long eventTimeInMillis = calendar.getTimeInMillis() ;
            item.endTimeInMillis = eventTimeInMillis ;

            item.startDateRowDescriptor.setValue(new Value<>(new Date(item.startDateInMillis)));
            item.startTimeRowDescriptor.setValue(new Value<>(new Date(item.startTimeInMillis)));
            item.endDateRowDescriptor.setValue(new Value<>(new Date(item.endDateInMillis)));
            item.endTimeRowDescriptor.setValue(new Value<>(new Date(item.endTimeInMillis)));
        }
        else
        if(fieldKey.equals(FORM_FIELD_REPEATS) == true) {
            // Matches the picked label against each repeat string. A match sets item.repeats and
            // resets the frequency to 1, or to 0 with the slider disabled for does-not-repeat. A
            // label that matches none of the five strings leaves the item unchanged.
            String value = (String) newValue.getValue();
            if (value.equals(getString(R.string.cal_item_repeat_does_not_repeat))) {
                item.repeats = MINPreconfiguredCalendarItem.CAL_REPEAT_DOES_NOT_REPEAT;
                item.repeatFrequencyRowDescriptor.setDisabled(true);
                item.repeatFrequency = 0;
                item.repeatFrequencyRowDescriptor.setValue(new Value<>(item.repeatFrequency));
            } else if (value.equals(getString(R.string.cal_item_repeat_daily))) {
                // Choosing daily, weekly, monthly or yearly always restarts the frequency at 1,
                // even if the slider held another value before.
                item.repeats = MINPreconfiguredCalendarItem.CAL_REPEAT_DAILY;
                item.repeatFrequencyRowDescriptor.setDisabled(false);
                item.repeatFrequency = 1;
                item.repeatFrequencyRowDescriptor.setValue(new Value<>(item.repeatFrequency));
            } else if (value.equals(getString(R.string.cal_item_repeat_weekly))) {
                item.repeats = MINPreconfiguredCalendarItem.CAL_REPEAT_WEEKLY;
                item.repeatFrequencyRowDescriptor.setDisabled(false);
                item.repeatFrequency = 1;
                item.repeatFrequencyRowDescriptor.setValue(new Value<>(item.repeatFrequency));
            } else if (value.equals(getString(R.string.cal_item_repeat_monthly))) {
                item.repeats = MINPreconfiguredCalendarItem.CAL_REPEAT_MONTHLY;
                item.repeatFrequencyRowDescriptor.setDisabled(false);
                item.repeatFrequency = 1;
                item.repeatFrequencyRowDescriptor.setValue(new Value<>(item.repeatFrequency));
            } else if (value.equals(getString(R.string.cal_item_repeat_yearly))) {
                item.repeats = MINPreconfiguredCalendarItem.CAL_REPEAT_YEARLY;
                item.repeatFrequencyRowDescriptor.setDisabled(false);
                item.repeatFrequency = 1;
                item.repeatFrequencyRowDescriptor.setValue(new Value<>(item.repeatFrequency));
            }
        }
    }
}
