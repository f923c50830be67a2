/*
 * Shows the device's calendar events in a scrolling WeekView page and lets the user open, add and
 * filter them. onCreateView loads this page's saved settings, the visible day count and a chosen
 * calendar name, from a JSON file, then builds currentCalendars from the shared MINCalendarManager
 * settings and wires up the WeekView, the add button and two spinners. WeekView pulls each month's
 * events through onMonthChange, which asks the manager for the events of every shown calendar in
 * currentCalendars. Spinner choices replace currentCalendars or the day count, write the settings
 * file back and ask WeekView to reload. A local broadcast of a settings change, the menu's refresh
 * item and a five-minute timer that runs between onResume and onPause trigger the same reload.
 */
package com.SyneVia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.AdMob.MINAdMobManager;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.flurry.android.FlurryAgent;
import com.eltatia.common.LoadData;
import com.eltatia.common.MINFlurryAgent;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.StringUtils;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is WeekView's month loader and click handler, so the listener methods below
 * run on WeekView's callbacks and read this instance's fields directly.
 */
public class MINPageTypeCalendarFragment extends Fragment
		implements 
		MonthLoader.MonthChangeListener,
		WeekView.EventClickListener, 
		WeekView.EventLongPressListener,
		WeekView.EmptyViewClickListener, WeekView.EmptyViewLongPressListener {

	/**
	 * Used as the JSON key for the saved calendar name in the page settings file.
	 */
	public static final String kDefaultCalendarDisplayName = "DefaultCalendarDisplayName";

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Static, so settings-file writes are serialized across every instance of this fragment, not
	 * just within one.
	 */
	private static final Object syncObject = new Object();

	/**
	 * One of the values carried under CALENDAR_CHANGE_RESULT_INTENT_EXTRA; the receiver below acts
	 * only on this one.
	 */
	public static final String RESULT_CALENDAR_SETTINGS_CHANGE = "calendar_settings_change";

	public static final String RESULT_NEW_CALENDAR_ITEM = "new_calendar_item";
	public static final String RESULT_EDIT_CALENDAR_ITEM = "edit_calendar_item";

	public static final String CALENDAR_CHANGE_RESULT_INTENT_EXTRA = "calendar_change_result_intent_extra";
	/**
	 * Action of the local broadcast that mMessageReceiver listens for between onCreate and
	 * onDestroy.
	 */
	public static final String CALENDAR_CHANGE_INTENT_FILTER = "com.eltatia.calendar_change_intent_filter";

	public static final int REQUEST_CODE_EDIT_CALENDAR_ITEM = 111;
	public static final int REQUEST_CODE_NEW_CALENDAR_ITEM = 112;

	private MINPageDefinition pageDefinition;
	/**
	 * Stays 0 until loadConfigFile sets it; the file and manager path keep it within 1 to 7.
	 */
	private int daysVisibleInWeekView = 0;
	private View pageView;
	private ViewGroup viewContainer;
	private LayoutInflater layoutInflater;

	private WeekView mWeekView;

	private Spinner daysToViewSpinner;
	private ArrayList<String> dayViewsArray;

	private Spinner calendarsSpinner;
	private ArrayList<String> calendarNamesArray;

	/**
	 * Empty means every shown calendar is drawn; otherwise it holds the display name of the one
	 * calendar chosen in the calendar spinner.
	 */
	private String defaultCalendarDisplayName = "";

	private FloatingActionButton fab;

	private static final int TYPE_DAY_VIEW = 1;
	private static final int TYPE_THREE_DAY_VIEW = 2;
	private static final int TYPE_WEEK_VIEW = 3;

	/**
	 * The calendars whose events onMonthChange draws; each change replaces the list with a new one
	 * instead of editing it in place.
	 */
	ArrayList<MINCalendarInfo> currentCalendars;

	Timer refreshCalendarTimer;
	/**
	 * In seconds; the timer below multiplies by 1000, giving a delay and a period of 300000 ms.
	 */
	private static final int CALENDAR_TIMER_UPDATE_INTERVAL_IN_SECONDS = 300;
	
	/**
	 * Saved in onCreateOptionsMenu so onPrepareOptionsMenu and setOptionMenuItems can reach the
	 * menu items later.
	 */
	private Menu mMenu;
	private MenuItem progressBarMenuItem;
	private ProgressBar progressBar;
	
	/**
	 * Opens the tapped event in the device calendar app, looked up by the event ID that
	 * onMonthChange put on the WeekViewEvent.
	 */
	@Override
	public void onEventClick(WeekViewEvent event, RectF eventRect) {
		// Builds the events content URI with the ID as its last path segment, which the view
		// intent needs to find that one event.
		Uri uri = ContentUris.withAppendedId(
				Events.CONTENT_URI,
				event.getId());
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setData(uri);
		// Started through the activity, so the result goes to the activity's onActivityResult and
		// not to this fragment's.
		getActivity().startActivityForResult(intent, REQUEST_CODE_EDIT_CALENDAR_ITEM);
	}

	@Override
	public void onEventLongPress(WeekViewEvent event, RectF eventRect) {

	}

	@Override
	public void onEmptyViewClicked(Calendar time) {
		// Prefills a one-hour event starting at the tapped time; for example, a tap at 14:00 gives
		// an event from 14:00 to 15:00.
		Intent intent = new Intent(Intent.ACTION_INSERT)
		.setData(Events.CONTENT_URI)
		.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time.getTimeInMillis())
		.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, time.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);
		startActivityForResult(intent, REQUEST_CODE_NEW_CALENDAR_ITEM);
	}

	@Override
	public void onEmptyViewLongPress(Calendar time) {

	}
	
	/**
	 * WeekView passes a 1-based month, while Calendar months count from 0. The query therefore
	 * runs from midnight on the first day of that month to midnight on the first day of the next.
	 */
	@Override
	public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
		// Populate the week view with the events of the shown device calendars.
		List<WeekViewEvent> events = new ArrayList<>();

		MINCalendarManager calendarManager = MINCalendarManager
				.getSharedInstance();
		
		// On a missing manager or settings, disabled calendar support or no write permission, an
		// empty list is returned and the view shows no events.
		if (calendarManager == null || calendarManager.currentCalendarSettings == null ||
				calendarManager.currentCalendarSettings.calendarInfoArray == null ||
				!calendarManager.currentCalendarSettings.enableCalendarFunctionality ||
				!calendarManager.userHasGrantedWritePermissions()) {
			return events;
		}
		
		TimeZone myTimezone = TimeZone.getDefault();
		
		Calendar calStart = new GregorianCalendar(myTimezone);
		Calendar calEnd = new GregorianCalendar(myTimezone);
		
		// For newMonth = 3 this sets Calendar month index 2, the third month, on day 1 at
		// 00:00:00.
		calStart.set(newYear, newMonth - 1, 1, 0, 0, 0);

		// The same newMonth = 3 gives month index 3, day 1 of the following month, as the end.
		// Calendar rolls month 12 over to January of the next year.
		calEnd.set(newYear, newMonth, 1, 0, 0, 0);
		
		long startTimeInMillis = calStart.getTimeInMillis();
		long endTimeInMillis = calEnd.getTimeInMillis();
		
		
		// Iterates the possibly narrowed currentCalendars, not the manager's full list, so a
		// calendar chosen in the spinner limits what is drawn.
		for(MINCalendarInfo calendarInfo : currentCalendars) {
			
			if (calendarInfo.showCalendar) {
				try {
					ArrayList<MINCalendarEvent> eventArray = calendarManager.getEventsOnDeviceCalendar(calendarInfo.calID,
							startTimeInMillis, endTimeInMillis);

					if (eventArray != null && eventArray.size() > 0) {

						for (MINCalendarEvent calendarEvent : eventArray) {

							Calendar startTimeCal = Calendar.getInstance();

							// The event bounds are read as milliseconds and placed in Calendars in
							// the device's default time zone, which WeekView expects.
							startTimeCal.setTimeInMillis(calendarEvent.dtStart.getValue());

							Calendar endTimeCal = Calendar.getInstance();

							endTimeCal.setTimeInMillis(calendarEvent.dtEnd.getValue());

							// The device event ID becomes the WeekViewEvent ID, which is what lets
							// onEventClick open the same event.
							WeekViewEvent newWeekViewEvent = new WeekViewEvent(
									calendarEvent.eventID, calendarEvent.title,
									calendarEvent.eventLocation, startTimeCal,
									endTimeCal);
							// Every event takes its calendar's color, so events from different
							// calendars can be told apart in the view.
							newWeekViewEvent.setColor(calendarInfo.color);
							events.add(newWeekViewEvent);
						}
					}
				} catch (MINPermissionException e) {
					// The exception is caught per calendar, so a failing calendar leaves the loop
					// going and the other calendars' events still appear.
					e.printStackTrace();
				}
			}
		}
		
		return events;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so pageDefinition survives and
		// onCreateView can skip looking it up again.
		setRetainInstance(true);
		
		// This adds a section to the Option Menu:
		setHasOptionsMenu(true);

		Context appContext = MINMainActivity.getSharedInstance()
				.getApplicationContext();

		// Registered with the application context and paired with the unregister in onDestroy, so
		// broadcasts are received for the whole life of the instance.
		LocalBroadcastManager.getInstance(appContext).registerReceiver(
				mMessageReceiver,
				new IntentFilter(CALENDAR_CHANGE_INTENT_FILTER));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		layoutInflater = inflater;
		viewContainer = container;
		// Clears whatever the container already holds before this page's layout is added.
		viewContainer.removeAllViewsInLayout();

		pageView = layoutInflater.inflate(
				R.layout.page_calendar_fragment,
				viewContainer, false);

		fab = (FloatingActionButton) pageView.findViewById(R.id.calendar_fab);
		fab.setEnabled(true);

		if(pageDefinition == null) {
			// The "item_id" argument is a string holding the page's index in the current market's
			// pageArray.
			if(getArguments().containsKey("item_id")) {
				pageDefinition = MINAppConfiguration.getSharedInstance()
						.getCurrentMarketDefinition().pageArray
						.get(Integer.valueOf(getArguments().getString("item_id")));
			}

			// Gives the page definition a weak back-reference, so holding it does not keep this
			// fragment alive.
			pageDefinition.weakFragment = new WeakReference<>(
					this);

		}
		
		// Must run after pageDefinition is set, since the file name comes from it. It must also
		// run before the WeekView setup and initUI, which read the day count and saved calendar
		// name it loads.
		loadConfigFile();

		// Starts with every shown calendar; it is narrowed to one only when the calendar spinner
		// reports a single-calendar selection.
		currentCalendars = new ArrayList<>();

		MINCalendarManager calendarManager = MINCalendarManager
				.getSharedInstance();

		for(MINCalendarInfo calendarInfo : calendarManager.currentCalendarSettings.calendarInfoArray) {
			if(calendarInfo.showCalendar) {
				currentCalendars.add(calendarInfo);
			}
		}

		// Get a reference for the week view in the layout.
		mWeekView = (WeekView) pageView.findViewById(R.id.weekView);

		if (mWeekView != null) {
			// Uses the value loadConfigFile just loaded, either the saved count or the manager's
			// default.
			mWeekView.setNumberOfVisibleDays(daysVisibleInWeekView);
			// With 7 days WeekView 1.2.6 draws first 7 + (today - first day of week) days back, a week
			// that ended before today; with today as the first day it opens on today, as 1 and 3 days do.
			mWeekView.setFirstDayOfWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
			mWeekView.setOnEventClickListener(this);

			// The week view has infinite scrolling horizontally. We have to
			// provide the events of a
			// month every time the month changes on the week view.
			mWeekView.setMonthChangeListener(this);

			// Set long press listener for events.
			mWeekView.setEventLongPressListener(this);

			// Passing false keeps the full weekday abbreviation in the column headers.
			setupDateTimeInterpreter(false);
		}

		initUI();
		
		initializeAllCustomizableViews();
		
		// Logs a FLURRY Event:
		WeakHashMap<String, String> flurryParamMap = new WeakHashMap<String, String>();
		flurryParamMap.put("Page Name", pageDefinition.pageName);
		// The true flag starts a timed event; onDetach ends it using the same event name.
		FlurryAgent.logEvent("Page View - " + pageDefinition.pageName, flurryParamMap,
				true);

		MINAdMobManager.getSharedInstance().loadBannerAd(pageDefinition);

		return pageView;
	}
	
	private void initUI() { 
		
		// Each state set here is paired with the same color below, so the add button keeps one
		// tint whatever its state.
		int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {-android.R.attr.state_checked}, // unchecked
                new int[] { android.R.attr.state_pressed}  // pressed
        };
		
		MINAppConfiguration appInfo = MINAppConfiguration.getSharedInstance();
		
		// Tints the button with the style template's top-bar background color, when the template
		// defines one.
		String colorString = appInfo
				.getCurrentStyleTemplate().styleTemplateElementsDictionary
					.get("CVE_TBTopBackgroundColor");
		
		if(!StringUtils.isNullOrBlank(colorString)) {
			// Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
			// IllegalArgumentException on anything else.
			int color = Color.parseColor(colorString);
			 int[] colors = new int[] {
		            color,
		            color,
		            color,
		            color
		    };
			 
			ColorStateList tintList = new ColorStateList(states, colors);
			
			fab.setBackgroundTintList(tintList);
		}
		
		fab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Date currentDate = new Date();
				
				// New events start at the next whole hour and last one hour, matching the slot
				// size used for taps on empty cells.
				long startTimeInMillis = toNextWholeHour(currentDate).getTime();
					
				Intent intent = new Intent(Intent.ACTION_INSERT)
				.setData(Events.CONTENT_URI)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTimeInMillis)
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startTimeInMillis + DateUtils.HOUR_IN_MILLIS);
				startActivityForResult(intent, REQUEST_CODE_NEW_CALENDAR_ITEM);
			}
		});
		
		daysToViewSpinner = (Spinner) pageView
				.findViewById(R.id.daysToViewSpinner);

		// The spinners are set up only after pageView exists and loadConfigFile has run, since
		// both read the loaded settings.
		setupDaysToViewSpinner();

		calendarsSpinner = (Spinner) pageView.findViewById(R.id.calendarSpinner);

		setupCalendarSpinner();
	}
	
	/**
	 * Adds an hour, then zeroes minutes and seconds. For example, 10:25:40 becomes 11:00:00, and
	 * an exact 10:00:00 also becomes 11:00:00.
	 */
	private Date toNextWholeHour(Date d) {
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        c.add(Calendar.HOUR, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

	/**
	 * Writes both page settings together as one JSON object, replacing the file, and returns
	 * whether the file exists afterwards. It returns false on an IO or JSON error.
	 */
	private boolean savePageDefinitionFile() {
		boolean bWriteSuccessful = false;
		
		try {
			synchronized (syncObject) {
				JSONObject jsonObj = new JSONObject();
	
				jsonObj.put("DaysVisibleInWeekView", daysVisibleInWeekView);
				jsonObj.put(kDefaultCalendarDisplayName, defaultCalendarDisplayName);
				
	
				// Both the save and load methods build this path from the market directory and the
				// page's config file name, so they must agree on it.
				File file = new File(
	
				MINAppConfiguration.getSharedInstance()
						.currentMarketDirectoryOnDevice, pageDefinition.pageConfigFileName);
	
				FileWriter fileWriter = new FileWriter(file);
				fileWriter.write(jsonObj.toString());
				fileWriter.flush();
				fileWriter.close();
	
				bWriteSuccessful = file.exists();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bWriteSuccessful;
	}

	/**
	 * Reads the page settings into daysVisibleInWeekView and defaultCalendarDisplayName and
	 * returns true when the JSON parses.
	 */
	private boolean loadConfigFile() {
		boolean success = false;
		
		File file = new File(

				MINAppConfiguration.getSharedInstance()
						.currentMarketDirectoryOnDevice, pageDefinition.pageConfigFileName);

				
		JSONObject jsonObject;
		
		try {
			String fileAsString = LoadData.GetFileAsString(file);
			
			jsonObject = new JSONObject(fileAsString);

			// optInt returns 0 when the key is missing or not a number, and 0 then falls through
			// to the range check below.
			daysVisibleInWeekView = jsonObject.optInt("DaysVisibleInWeekView", 0);
			
			// Any count outside 1 to 7, such as 0 or 9, is replaced by the manager's default.
			// Values such as 2 or 5 pass this check, but the days spinner shows them under the
			// three-day entry.
			if (daysVisibleInWeekView < 1 || daysVisibleInWeekView > 7)
				daysVisibleInWeekView = MINCalendarManager.getSharedInstance().currentCalendarSettings.daysVisibleInWeekView;
			
			// optString returns an empty string when the key is missing, which means all
			// calendars.
			defaultCalendarDisplayName = jsonObject.optString(kDefaultCalendarDisplayName);

			success = true;
		} catch (JSONException e) {
			// No saved page settings yet (or unreadable ones): the manager's default day count.
			daysVisibleInWeekView = MINCalendarManager.getSharedInstance().currentCalendarSettings.daysVisibleInWeekView;
			e.printStackTrace();
		}

		return success;
	}
	
	/**
	 * Sets how WeekView labels its day columns and hour rows; shortDate chooses the one-letter
	 * weekday form.
	 */
	private void setupDateTimeInterpreter(final boolean shortDate) {
		mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
			@Override
			public String interpretDate(Calendar date) {
				// "EEE" gives the locale's abbreviated weekday name; the date part follows it in "
				// M/d" form, with no year.
				SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE",
						Locale.getDefault());
				
				String weekday = weekdayNameFormat.format(date.getTime());
				SimpleDateFormat format = new SimpleDateFormat(" M/d",
						Locale.getDefault());
				
				// Short form keeps only the first letter of the weekday
				if (shortDate)
					weekday = String.valueOf(weekday.charAt(0));
				
				// Upper-cases the weekday before adding the month/day part, so a Tuesday in an
				// English locale reads "TUE" or, short, "T".
				return weekday.toUpperCase() + format.format(date.getTime());
			}

			@Override
			public String interpretTime(int hour) {
				// Maps a 0 to 23 hour to a 12-hour label: 0 gives "12 AM", 9 gives "9 AM", 12
				// gives "12 PM", 15 gives "3 PM" and 23 gives "11 PM".
				return hour > 11 ? (hour == 12 ? 12 : hour - 12) + " PM"
						: (hour == 0 ? "12 AM" : hour + " AM");
			}
		});
	}

	private void setupDaysToViewSpinner() {
		final Resources res = getResources();

		String[] stringDefs = res
				.getStringArray(R.array.calendar_day_views_strings);

		// The spinner labels come from a string array resource, and the selection logic matches
		// them against the individual day-view strings.
		dayViewsArray = new ArrayList<>(Arrays.asList(stringDefs));
		
		ArrayAdapter<String> daysAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_list_item_1, android.R.id.text1,
				dayViewsArray);

		daysToViewSpinner.setAdapter(daysAdapter);
		
		String numOfDaysToViewString = "";
		
		// Maps the loaded count to its label, so any count other than 1 or 7 selects the three-day
		// entry.
		switch(daysVisibleInWeekView)
		{
		case 1:
			numOfDaysToViewString = getString(R.string.calendars_days_view_1);
			break;
		case 7:
			numOfDaysToViewString = getString(R.string.calendars_days_view_7);
			break;
		case 3:
		default:
			numOfDaysToViewString = getString(R.string.calendars_days_view_3);
			break;
		} 

		// getPosition compares labels with equals and returns -1 when the label is not in the
		// array.
		int spinnerPosition = daysAdapter.getPosition(numOfDaysToViewString);

		daysToViewSpinner.setSelection(spinnerPosition);

		daysToViewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// The chosen label is compared against the day-view strings; any label other than
				// the one-day or seven-day one is treated as three days.
				String newViewName = dayViewsArray.get(position);
				
				// WeekView is updated only when the count actually changes, so reselecting the
				// current view does not redraw it.
				if(newViewName.equals(getString(R.string.calendars_days_view_1))) {
					if(daysVisibleInWeekView != 1) {
						daysVisibleInWeekView = 1;
						mWeekView.setNumberOfVisibleDays(daysVisibleInWeekView);
					}
				}
				else if(newViewName.equals(getString(R.string.calendars_days_view_7))) {
					if(daysVisibleInWeekView != 7) {
						daysVisibleInWeekView = 7;
						mWeekView.setNumberOfVisibleDays(daysVisibleInWeekView);
					}
				}
				else {
					if(daysVisibleInWeekView != 3) {
						daysVisibleInWeekView = 3;
						mWeekView.setNumberOfVisibleDays(daysVisibleInWeekView);
					}
				}
				
				// Saves on every selection, including unchanged ones, and writes the current
				// calendar name as well.
				savePageDefinitionFile();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	/**
	 * Builds the calendar spinner: an all-calendars entry first, then each shown calendar's
	 * display name in currentCalendars order.
	 */
	private void setupCalendarSpinner() {

		MINCalendarManager.getSharedInstance();

		calendarNamesArray = new ArrayList<>();
		
		calendarNamesArray.add(getString(R.string.view_all_calendars));
		
		for(MINCalendarInfo calendarInfo : currentCalendars) {
			if(calendarInfo.showCalendar) {
				calendarNamesArray.add(calendarInfo.displayName);
			}
		}
		
		ArrayAdapter<String> calendarAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_list_item_1, android.R.id.text1,
				calendarNamesArray);

		calendarsSpinner.setAdapter(calendarAdapter);
		String startingCalendarName = "";
				
		// A blank saved name selects the all-calendars entry.
		if(StringUtils.isNullOrBlank(defaultCalendarDisplayName)) {
			startingCalendarName = getString(R.string.view_all_calendars);
		}
		else {
			startingCalendarName = defaultCalendarDisplayName;
		}

		int spinnerPosition = calendarAdapter.getPosition(startingCalendarName);
		
		// A saved name that no longer matches a shown calendar, for example a hidden or renamed
		// one, falls back to all calendars. The cleared name is saved so the stale one is not
		// looked up again.
		if(spinnerPosition < 0) {
			spinnerPosition = calendarAdapter.getPosition(getString(R.string.view_all_calendars));
			defaultCalendarDisplayName = "";
			savePageDefinitionFile();
		}
		
		calendarsSpinner.setSelection(spinnerPosition);

		calendarsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				String newCalendarName = calendarNamesArray.get(position);
				
				// Selecting "all" rebuilds the list only when a single calendar was chosen before;
				// otherwise every shown calendar is already in currentCalendars.
				if(newCalendarName.equals(getString(R.string.view_all_calendars))) {
					
					if(!StringUtils.isNullOrBlank(defaultCalendarDisplayName)) {
						currentCalendars = new ArrayList<>();

						for(MINCalendarInfo cal : MINCalendarManager.getSharedInstance().currentCalendarSettings.calendarInfoArray) {
							if(cal.showCalendar) {
								currentCalendars.add(cal);
							}
						}
						
						defaultCalendarDisplayName = "";
						
						// Makes WeekView request events again through onMonthChange, now with the
						// full list.
						mWeekView.notifyDatasetChanged();
					}
				}
				else {
					
					// Searches the manager's full list, not currentCalendars, because
					// currentCalendars may already hold only one other calendar.
					for(MINCalendarInfo cal : MINCalendarManager.getSharedInstance().currentCalendarSettings.calendarInfoArray) {
						// Matches by display name, so with duplicate names the first shown
						// calendar wins. Picking the calendar already shown alone breaks without
						// reloading.
						if(cal.showCalendar && cal.displayName.equals(newCalendarName)) {
							// The calendar is already the only one shown, so there is nothing to
							// reload.
							if(currentCalendars.size() == 1 && defaultCalendarDisplayName.equals(cal.displayName)) {
								break;
							}
							
							// Replaces the list with just the chosen calendar, so onMonthChange
							// queries only that one.
							currentCalendars = new ArrayList<>();
							currentCalendars.add(cal);
							
							defaultCalendarDisplayName = cal.displayName;
							
							mWeekView.notifyDatasetChanged();
							
							break;
						}
					}
				}
				
				// Saves after every selection, which writes both the calendar name and the day
				// count.
				savePageDefinitionFile();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}

	
	@Override
	public void onDetach() {
		super.onDetach();

		// Logs a FLURRY Event:
		// The following line ends the timed Event associated with this page
		WeakHashMap<String, String> flurryParamMap = new WeakHashMap<String, String>();
		// The name must match the one used with FlurryAgent.logEvent in onCreateView for the timed
		// event to end.
		flurryParamMap.put("Page Name", pageDefinition.pageName);
		MINFlurryAgent.endTimedEvent(
				"Page View - " + pageDefinition.pageName, flurryParamMap);
	}
	

	@Override
	public void onResume() {
		ActionBar actionBar = MINMainActivity.getSharedInstance()
				.getSupportActionBar();

		// Makes the action bar visible with logo, home, up and title, because the page's name is
		// shown as its title.
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
					| ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_TITLE);

			if(pageDefinition != null)
				actionBar.setTitle(pageDefinition.pageName);
		}		

		// Paired with onPause, which cancels the timer, so a new timer starts on each resume and
		// none keep running while paused.
		startCalendarRefreshTimer();
		
		super.onResume();
	}

	@Override
	public void onPause() {
		// The timer is cancelled and dropped, so no refresh ticks run while the page is not in
		// front.
		if(refreshCalendarTimer != null) {
			refreshCalendarTimer.cancel();
			refreshCalendarTimer = null;
		}
		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		
		Context appContext = MINMainActivity.getSharedInstance()
				.getApplicationContext();

		// LocalBroadcastManager.getInstance returns one instance per application, so this
		// unregisters the receiver added in onCreate.
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(
				mMessageReceiver);

		super.onDestroy();
	}

	public void searchData(String strSearchText) {
		
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter,
			int nextAnim) {
		Animation anim = null;
		// With no transition animation, null is returned and the default handling applies.
		if (nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			// Once the page's enter or exit animation finishes, the navigation drawer is closed if
			// it is still open.
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// Close the drawer:
					if (MINMainActivity.getSharedInstance().drawerLayout.isDrawerOpen(android.support.v4.view.GravityCompat.START)) {
						MINMainActivity.getSharedInstance().drawerLayout
								.closeDrawer(MINMainActivity
										.getSharedInstance().recyclerView);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
		return anim;
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;

		// The inflated calendar menu supplies the progress, refresh and configure items used
		// below.
		inflater.inflate(R.menu.calendar_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Reads the menu saved in onCreateOptionsMenu; the progress item holds a spinner as its
		// action view.
		progressBarMenuItem = mMenu.findItem(R.id.progress_item);
		
		// We set the progress bar on the first option menu item to true
		// in addition to settings its visibility to visible and invisible
		// inorder to set the size of the view:
		progressBarMenuItem.setVisible(true);
		progressBar = (ProgressBar) MenuItemCompat.getActionView(progressBarMenuItem)
				.findViewById(R.id.progress_spinner);
		// The spinner is kept invisible but laid out, so the item keeps its size without showing
		// progress.
		progressBar.setVisibility(View.INVISIBLE);

		setOptionMenuItems();
		
		super.onPrepareOptionsMenu(menu);
	}

	private void setOptionMenuItems() {
		// While the navigation drawer is open, the progress item and the page's option group are
		// hidden, and they come back when it closes.
		if (MINMainActivity.getSharedInstance().isDrawerOpen) {

			// Remove the progress bar:
			if (progressBar != null) {
				progressBarMenuItem.setVisible(false);
				progressBar.setVisibility(View.INVISIBLE);
			}

			mMenu.setGroupVisible(R.id.option_group_directoryview, false);
		} else {
			// Show the progress bar (now in invisible mode):
			if (progressBar != null) {
				progressBarMenuItem.setVisible(true);
				progressBar.setVisibility(View.INVISIBLE);
			}
			
			mMenu.setGroupVisible(R.id.option_group_directoryview, true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Take appropriate action for each action item click

		switch (item.getItemId()) {

		// Refresh only makes WeekView ask onMonthChange again for the loaded months.
		case R.id.refresh_calendar:
			// Manually refresh the calendar:
			mWeekView.notifyDatasetChanged();
			
			break;
		case R.id.configure_calendar:

			// The settings screen opens only with calendar write permission; otherwise the user is
			// told why the permission is needed first.
			if(MINCalendarManager.getSharedInstance().userHasGrantedWritePermissions()) {
				MINMainActivity.getSharedInstance().loadCalendarSettings();
			}
			else {
				AlertDialog.Builder alert = new AlertDialog.Builder(MINMainActivity
						.getSharedInstance())
						.setTitle(R.string.alert)
						.setMessage(R.string.calendar_needs_rights)
						.setCancelable(false)
						.setPositiveButton(R.string.button_ok, 
								new DialogInterface.OnClickListener() {
			
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Asks for both read and write calendar access; the answer
										// goes to the main activity under the manager's request
										// code.
										ActivityCompat.requestPermissions(MINMainActivity.getSharedInstance(),
										        new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
										        MINCalendarManager.WRITE_PERMISSION_REQUEST);
									}
		
		
								});

				alert.show();
			}
			
			break;
		}

		// Both handled items also fall through to the base class, whose return value is passed
		// back unchanged.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reacts to calendar-settings changes broadcast on CALENDAR_CHANGE_INTENT_FILTER; other result
	 * values in the extra are ignored here.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				String extra = bundle
						.getString(CALENDAR_CHANGE_RESULT_INTENT_EXTRA);

				// A missing or blank extra is skipped, so only a settings-change message leads to
				// a reload.
				if (!StringUtils.isNullOrBlank(extra))
					if (extra
							.equals(MINPageTypeCalendarFragment.RESULT_CALENDAR_SETTINGS_CHANGE)) {
						
						// A settings change may show or hide calendars, so the list is rebuilt
						// from every shown calendar in the manager's settings.
						currentCalendars = new ArrayList<>();
						
						for(MINCalendarInfo cal : MINCalendarManager.getSharedInstance().currentCalendarSettings.calendarInfoArray) {
							if(cal.showCalendar) {
								currentCalendars.add(cal);
							}
						}
						
						// Rebuilding the spinner also resets a saved calendar name that is no
						// longer among the shown calendars.
						setupCalendarSpinner();

						mWeekView.notifyDatasetChanged();
					}

			}
		}
	};

	private void initializeAllCustomizableViews() {
		MINAppConfiguration appInfo = MINAppConfiguration
				.getSharedInstance();

		if (appInfo.getCurrentStyleTemplate() != null) {
		}

	}
	
	
	/**
	 * Each tick reloads the events every 300000 ms, the first one 300000 ms after the timer
	 * starts.
	 */
	private void startCalendarRefreshTimer() {
		refreshCalendarTimer = new Timer();

		TimerTask doAsynchronousTask = new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask runs on the Timer's own background thread, so the view update is
				// posted to the UI thread, where views must be changed.
				MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mWeekView.notifyDatasetChanged();
					}
				});
			}
		};
		
		// scheduleAtFixedRate keeps the period steady, so a delayed tick is followed by catch-up
		// ticks rather than shifting later ones.
		refreshCalendarTimer.scheduleAtFixedRate(doAsynchronousTask,
				CALENDAR_TIMER_UPDATE_INTERVAL_IN_SECONDS * 1000,
				CALENDAR_TIMER_UPDATE_INTERVAL_IN_SECONDS * 1000);
	}
}
