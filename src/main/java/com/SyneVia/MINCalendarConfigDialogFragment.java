/*
 * Dialog that edits how a market's calendar settings map onto the device's calendars. onCreateView
 * copies the sync flag, target calendar name and target ID into working fields. It merges the
 * device's calendars into the settings' stored list by calID, writes the settings, then builds a
 * form with a sync switch, an optional target-calendar picker and one checkbox per stored
 * calendar. onValueChanged updates the working fields or a calendar's showCalendar flag, marks
 * bValuesChanged, and re-runs updateFieldStatus so the picker is enabled only while sync is on.
 * Save copies the three working fields into the settings only when something changed and reports
 * to the delegate; Cancel reports false. Checkbox changes go straight into the stored
 * MINCalendarInfo objects, so they stay in memory whichever button closes the dialog.
 */
package com.SyneVia;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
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

import mehdi.sakout.fancybuttons.FancyButton;

public class MINCalendarConfigDialogFragment extends DialogFragment implements OnFormRowValueChangedListener, OnFormRowClickListener
{
    // TAG will be the name of the class
    private final String TAG = getClass().getSimpleName();

    /**
     * Starts false. It is set by the merge, by picking the default calendar and by every form
     * change. Save copies the working fields only when it is true and passes it to the delegate.
     */
    public boolean bValuesChanged;

    /**
     * Row tags that onValueChanged switches on to tell which field changed.
     */
    private static final String CAL_SYNC_DEVICE_CALENDAR_WITH_MARKET_CALENDAR = "CAL_SYNC_DEVICE_CALENDAR_WITH_MARKET_CALENDAR";
    private static final String CAL_TARGET_DEVICE_CALENDAR_ID = "CAL_TARGET_DEVICE_CALENDAR_ID";
    /**
     * Prefix for per-calendar checkbox tags; the calID is appended, e.g. calID 3 gives
     * "CAL_DEVICE_CALENDAR_LIST_ITEM3".
     */
    private static final String CAL_DEVICE_CALENDAR_LIST_ITEM = "CAL_DEVICE_CALENDAR_LIST_ITEM";

    /**
     * Must be set before either button is clicked, since both call calendarSettingsUpdated on it.
     */
    public MINMainActivity delegate;
    /**
     * Must be set before onCreateView; otherwise calendarSettings stays null and only the bare
     * layout is shown.
     */
    public MINMarket market;

    private View view;
    private Toolbar toolbar;
    /**
     * The market's own settings object, not a copy, so every edit made here changes it directly.
     */
    private MINCalendarSettings calendarSettings;

    private FormManager mFormManager;
    private ListView mListView;

    private FancyButton saveButton;
    private FancyButton cancelButton;

    //value holders
    private boolean syncDeviceCalendarWithMarketCalendar = true;
    /**
     * Working copies that the form edits. They reach calendarSettings only on Save with
     * bValuesChanged true, and onCreateView replaces these defaults from the settings.
     */
    private String deviceCalendarDisplayName = "";
    /**
     * Default ID 1 matches the calendar chosen as the first-time default in onCreateView.
     */
    private long deviceCalendarID = 1;

    private RowDescriptor syncControlRowDescriptor = null;
    /**
     * Stays null when the market has no calendar ID; updateFieldStatus relies on that to skip the
     * picker.
     */
    private RowDescriptor deviceCalendarIDRowDescriptor = null;


    //***********************************************************************************************
    //--------------------------------- onStart--------------------------------------------

    @Override
    public void onStart()
    {
        super.onStart();

        // getDialog returns null when the fragment is not shown as a dialog, so the width is set
        // only when one exists.
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Utils.getSharedInstance().setDialogWidth(dialog);
        }
    }


	//***********************************************************************************************
    //----------------------- onCreateDialog --------------------------------------------

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A window feature must be requested before content is set, so no-title is requested here,
        // before onCreateView's view is attached.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        //request here with the support dialog fragments
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }


	//***********************************************************************************************
    //-------------------------------------------- setupToolbar ---------------------------------------

    private void setupToolbar()
    {
        // Reads from the view inflated in onCreateView, so this must run after that inflation.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        if(toolbar != null)
        {
            toolbar.setTitle(getString(R.string.calendar_config));
            toolbar.setBackgroundColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor);

        }

    }   // setupToolbar


	//***********************************************************************************************
    //--------------------------------------- initializeAllCustomizableViews --------------------------------------

    private void initializeAllCustomizableViews()
    {
        MINAppConfiguration appConfiguration = MINAppConfiguration.getSharedInstance();

        if(appConfiguration.getCurrentStyleTemplate() != null)
        {
			
        }

    }   // initializeAllCustomizableViews


	//***********************************************************************************************
    //------------------------------------- onCreateView ----------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment, not the inflater, attaches the view.
        view = inflater.inflate(R.layout.calendar_config_dialog_fragment, container, false);

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        if (market != null)
        {
            calendarSettings = market.calendarSettings;
        }

        // Without settings, the view is returned with no buttons wired and no form filled.
        if (calendarSettings == null)
        {
            return view;
        }
        else
        {
            saveButton = (FancyButton) view.findViewById(R.id.saveButton);
            cancelButton = (FancyButton) view.findViewById(R.id.cancelButton);

            mListView = (ListView) view.findViewById(R.id.list);
            mListView.setBackgroundColor(Color.WHITE);

            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Cancel copies nothing back; checkbox and merge changes already applied to
                    // the settings objects remain.
                    delegate.calendarSettingsUpdated(market, false /* false means don't save the values*/);
                    getDialog().dismiss();
                }
            });

            saveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Copies the working fields only when a change was recorded.
                    if(bValuesChanged)
                    {
                        calendarSettings.syncDeviceCalendarWithMarketCalendar = syncDeviceCalendarWithMarketCalendar;
                        calendarSettings.targetDeviceCalendarDisplayName = deviceCalendarDisplayName;
                        calendarSettings.targetDeviceCalendarID = deviceCalendarID;
                    }

                    // Passes true also when the merge or the default pick changed the settings,
                    // even if the user touched nothing.
                    delegate.calendarSettingsUpdated(market, bValuesChanged);
                    getDialog().dismiss();
                }
            });

            //
            //get the subscription vars
            //
            syncDeviceCalendarWithMarketCalendar = calendarSettings.syncDeviceCalendarWithMarketCalendar;
            // Working fields start from the stored settings, replacing the field defaults.
            deviceCalendarDisplayName = calendarSettings.targetDeviceCalendarDisplayName;
            deviceCalendarID = calendarSettings.targetDeviceCalendarID;

            //
            //Query the device and get an array of MINCalendarInfo objects
            //
            MINCalendarManager calendarManager = MINCalendarManager.getSharedInstance();

            try
            {
                // The stored list is fed from calendars at the free/busy access level. The picker
                // below queries the contributor level instead, so the two lists may differ.
                ArrayList<MINCalendarInfo> calendarInfoArrayFromDeviceCalendar = calendarManager.getCalendarList(MINCalendarManager.CAL_ACCESS_FREEBUSY);

                // A null or empty stored list is replaced wholesale by the device list, which may
                // itself be null.
                if(calendarSettings.calendarInfoArray == null || calendarSettings.calendarInfoArray.size() == 0)
                {
                    //array is empty, copy it in and these will all get tracked
                    calendarSettings.calendarInfoArray = calendarInfoArrayFromDeviceCalendar;
                    bValuesChanged = true;
                }
                else if (calendarSettings.calendarInfoArray != null && calendarSettings.calendarInfoArray.size() > 0 && calendarInfoArrayFromDeviceCalendar != null)
                {
                    //The market's calendarInfoArray is already set up. We need to see if new items have been added
                    //
                    for (MINCalendarInfo calendarInfoFromDevice : calendarInfoArrayFromDeviceCalendar)
                    {
                        boolean bFoundMatch = false;

                        for (MINCalendarInfo originalCalendarInfo : calendarSettings.calendarInfoArray)
                        {
                            // Calendars are matched by calID only. A renamed device calendar keeps
                            // its stored entry and takes its new name, which the target picker
                            // offers; stored calendars no longer on the device are never removed.
                            if (calendarInfoFromDevice.calID == originalCalendarInfo.calID)
                            {
                                originalCalendarInfo.displayName = calendarInfoFromDevice.displayName;
                                bFoundMatch = true;
                                break;
                            }
                        }

                        // Example: stored calIDs [1, 2] and device calIDs [2, 5] give [1, 2, 5].
                        // Calendar 2 takes the device name, 5 is appended and 1 is kept.
                        if (bFoundMatch == false)
                        {
                            calendarSettings.calendarInfoArray.add(calendarInfoFromDevice);
                            bValuesChanged = true;
                        }
                    }
                }
            }
            catch (MINPermissionException e)
            {
                // On a permission failure the merge is skipped, but the settings are still written
                // and the form is built from the stored list.
                e.printStackTrace();
            }

            // Written before the form is built, so merge results are stored even if the user then
            // cancels.
            calendarSettings.writeToDevice(appConfig.currentRegionDirectoryOnDevice);

            //Setup the MIN Calendar settings
            FormDescriptor formDescriptor = FormDescriptor.newInstance();

            SectionDescriptor deviceSectionDescriptor = SectionDescriptor.newInstance("section", calendarSettings.marketCalendarSectionString);
            formDescriptor.addSection(deviceSectionDescriptor);

            // The sync switch row is editable and shows the working sync flag.
            syncControlRowDescriptor = addRow("detail",
                    CAL_SYNC_DEVICE_CALENDAR_WITH_MARKET_CALENDAR,
                    "booleanSwitch",
                    calendarSettings.syncWithDeviceCalendarString,
                    "",
                    new Value<>(syncDeviceCalendarWithMarketCalendar),
                    true);

            deviceSectionDescriptor.addRow(syncControlRowDescriptor);

            //
            //If no target calendar has been chosen yet, use the calendar with ID 1
            //
            boolean bNeedToReassignDefaultCalendar = StringUtils.isNullOrBlank(calendarSettings.targetDeviceCalendarDisplayName);  // first time through

            // Applies only on first use, when no target name is stored. Only a calendar with calID
            // 1 qualifies; if none exists, the target name stays blank and the working name stays
            // as read from the settings.
            if (bNeedToReassignDefaultCalendar && calendarSettings.calendarInfoArray != null)
            {
                for (MINCalendarInfo calendarInfo: calendarSettings.calendarInfoArray)
                {
                    if (calendarInfo.calID == 1)
                    {
                        deviceCalendarDisplayName = calendarInfo.displayName;
                        calendarSettings.targetDeviceCalendarDisplayName = calendarInfo.displayName;

                        deviceCalendarID = calendarInfo.calID;
                        calendarSettings.targetDeviceCalendarID = calendarInfo.calID;

                        //make it show
                        calendarInfo.showCalendar = true;

                        // The default choice is written at once, independent of Save.
                        calendarSettings.writeToDevice(appConfig.currentRegionDirectoryOnDevice);
                        bValuesChanged = true;

                        break;  // break from the for loop
                    }
                }


            }

            // The picker exists only when the market has a calendar ID; otherwise
            // deviceCalendarIDRowDescriptor stays null.
            if (!StringUtils.isNullOrBlank(calendarSettings.marketCalendarID) )
            {
                // The picker holds a display name, not an ID; updateCalendarID maps the chosen
                // name back to an ID.
                deviceCalendarIDRowDescriptor = addRow("picker",
                        CAL_TARGET_DEVICE_CALENDAR_ID,
                        "selectorPickerDialog",
                        calendarSettings.targetDeviceCalendarDisplayNameString,
                        "",
                        new Value<>(deviceCalendarDisplayName),
                        true);

                deviceCalendarIDRowDescriptor.setDataSource(new DataSource()
                {
                    @Override
                    public void loadData(DataSourceListener listener)
                    {
                        // The option list is rebuilt on every load. On a permission failure or a
                        // null calendar list, the listener is not called.
                        ArrayList<String> itemListArray = new ArrayList();

                        MINCalendarManager calendarManager = MINCalendarManager.getSharedInstance();

                        try
                        {
                            ArrayList<MINCalendarInfo> calendarInfoArrayWithWriteRights = calendarManager.getCalendarList(MINCalendarManager.CAL_ACCESS_CONTRIBUTOR);

                            if (calendarInfoArrayWithWriteRights != null)
                            {
                                //
                                //Add the list of calendars to the items list, by display name
                                //
                                for (MINCalendarInfo calendarInfo: calendarInfoArrayWithWriteRights)
                                {
                                    itemListArray.add(calendarInfo.displayName);
                                }

                                //
                                //set the static options list
                                //
                                listener.onDataSourceLoaded(itemListArray);
                            }

                        }
                        catch (MINPermissionException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                //must always be added to the form section or it wont show up
                deviceSectionDescriptor.addRow(deviceCalendarIDRowDescriptor);


            }

            //
            //add row items for each calendar by calendardisplayname
            //tag is by calID
            //
            if (calendarSettings.calendarInfoArray != null && calendarSettings.calendarInfoArray.size()  > 0)
            {
                SectionDescriptor deviceCalendarListSectionDescriptor = SectionDescriptor.newInstance("section", calendarSettings.deviceCalendarListSectionString);
                formDescriptor.addSection(deviceCalendarListSectionDescriptor);

                for (MINCalendarInfo calendarInfo: calendarSettings.calendarInfoArray)
                {
                    // Each checkbox tag carries its calID, so onValueChanged can find the calendar
                    // again from the tag alone.
                    String calTagID = CAL_DEVICE_CALENDAR_LIST_ITEM + Long.toString(calendarInfo.calID);

                    // Each checkbox starts from the calendar's stored showCalendar flag.
                    boolean bCalendarVisible = calendarInfo.showCalendar;

                    //NOTE!  Not use addRow here since different position parameters
                    RowDescriptor rowDescriptor = RowDescriptor.newInstance(calTagID,
                            "booleanCheck",
                            calendarInfo.displayName,
                            new Value<>(bCalendarVisible));

                    deviceCalendarListSectionDescriptor.addRow(rowDescriptor);

                }
            }

            mFormManager = new FormManager();
            // Binds the form to the list view; the click and value listeners are registered on the
            // same manager right after.
            mFormManager.setup(formDescriptor, mListView, getActivity());
            mFormManager.setOnFormRowClickListener(this);
            mFormManager.setOnFormRowValueChangedListener(this);

            initializeAllCustomizableViews();

            // After the toolbar is set up, updateFieldStatus disables the picker if the sync
            // switch starts off.
            setupToolbar();

            //use this when you only want to enable fields based in other field situations
            updateFieldStatus();

            return view;

        }

    }   // onCreateView


	//***********************************************************************************************
    //----------------------------------------  addRow --------------------------------------------------

    private RowDescriptor addRow(final String rowType,
                                 final String fieldGUID,
                                 final String fieldType,
                                 final String fieldName,
                                 final String fieldDescription,
                                 final Value<?> value,
                                 Boolean fieldIsEditable)
    {
        // Row type and description are passed here; the per-calendar checkboxes use the shorter
        // factory call instead.
        RowDescriptor rowDescriptor = RowDescriptor.newInstance(rowType,
                fieldType,
                fieldName,
                fieldDescription,
                value);

        // The tag is the key that onValueChanged switches on.
        rowDescriptor.setTag(fieldGUID);
        // Rows are enabled by default; only false disables them.
        if(!fieldIsEditable)
        {
            rowDescriptor.setDisabled(true);
        }

        return rowDescriptor;

    }   // addRow


    //***********************************************************************************************
    //-------------------------------------- onFormRowClick -------------------------------------

    @Override
    public void onFormRowClick(FormItemDescriptor itemDescriptor)
    {
        /*
            not being used here
         */

    }


    //***********************************************************************************************
    //-------------------------------------- onValueChanged -------------------------------------

	@Override
	public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue)
	{
		// Logs both the old and new values before handling the change.
		Log.d(TAG, "onValueChanged -> oldValue: " + oldValue.getValue() + "    newValue: " + newValue.getValue());

		String fieldGUID = rowDescriptor.getTag();

        switch (fieldGUID)
        {
            case CAL_SYNC_DEVICE_CALENDAR_WITH_MARKET_CALENDAR:
                // The switch value is unboxed straight into the working sync flag.
                syncDeviceCalendarWithMarketCalendar = (boolean) newValue.getValue();
                bValuesChanged = true;
                break;

            case CAL_TARGET_DEVICE_CALENDAR_ID:
                deviceCalendarDisplayName = (String) newValue.getValue();

                deviceCalendarDisplayName = deviceCalendarDisplayName.trim();
                // The trimmed name is matched against stored calendars; if none matches,
                // deviceCalendarID keeps its previous value while the name changes.
                updateCalendarID(deviceCalendarDisplayName);
                bValuesChanged = true;

                break;

            default:
            {
                //
                // Take action if a calendar was checked or unchecked
                //
                if (fieldGUID.contains(CAL_DEVICE_CALENDAR_LIST_ITEM))
                {
                    String commonPortion = CAL_DEVICE_CALENDAR_LIST_ITEM;

                    int lengthOfCommonString = commonPortion.length();

                    // Example: tag "CAL_DEVICE_CALENDAR_LIST_ITEM7" loses the prefix's length in
                    // characters, leaving "7", which parses to calID 7.
                    String calIDString = fieldGUID.substring(lengthOfCommonString);

                    long calID = Long.valueOf(calIDString);

                    boolean bNewShowCalendarValue = (boolean) newValue.getValue();

                    // Updates the stored calendar object directly rather than a working copy, so
                    // the change does not wait for Save.
                    for (MINCalendarInfo calendarInfo : calendarSettings.calendarInfoArray)
                    {
                        if (calendarInfo.calID == calID)
                        {
                            calendarInfo.showCalendar = bNewShowCalendarValue;
                            break;
                        }
                    }
                }

                // Any other tag, matched or not, still marks the values as changed.
                bValuesChanged = true;
                break;
            }
        }

        //use this when you only want to enable fields based in other field situations
        updateFieldStatus();

        // Refreshes the rows so the enabled state and the new values show in the list.
        mFormManager.updateRows();

    }   // onValueChanged


	//***********************************************************************************************
    //--------------------------------------------- updateCalendarID ----------------------------------------------------

    private void updateCalendarID(String displayName)
    {
        //
        // spinner changed
        //
        if (calendarSettings.calendarInfoArray != null)
        {
            for (MINCalendarInfo calendarInfo: calendarSettings.calendarInfoArray)
            {
                // Exact, case-sensitive name match; the first match wins. It also marks that
                // calendar shown, so the chosen target is visible in the list.
                if (calendarInfo.displayName.equals(displayName))
                {
                    deviceCalendarID = calendarInfo.calID;

                    calendarInfo.showCalendar = true;
                    bValuesChanged = true;
                    break;
                }
            }
        }

    }   // updateCalendarID


    //**************************************************************************************************
    //----------------------------------------- updateFieldStatus ----------------------------------

    //
    //use this when you only want to enable fields based in other field situations
    //
    private void updateFieldStatus()
    {
        // the picker row only exists when the market has a calendar ID
        if (deviceCalendarIDRowDescriptor == null)
        {
            // No picker row means nothing to enable or disable.
            return;
        }

        // The picker is editable only while sync is switched on; turning sync off disables it but
        // keeps the chosen target.
        if (syncDeviceCalendarWithMarketCalendar == true)
        {
            deviceCalendarIDRowDescriptor.setDisabled(false);
        }
        else
        {
            deviceCalendarIDRowDescriptor.setDisabled(true);
        }

    }   // updateFieldStatus


}   // MINCalendarConfigDialogFragment
