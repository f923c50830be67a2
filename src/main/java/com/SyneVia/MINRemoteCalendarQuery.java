/*
 * Fetches events from a Google Calendar through a service account and turns each one into a
 * MINCalendarEvent. The caller sets every query parameter in the constructor and then calls
 * execute. That call rebuilds the transport, JSON factory, scope list and app name, and copies the
 * P12 key from assets into the cache directory. It then builds a credential and Calendar service
 * from URLs in string resources and runs a single events list request. Failures are caught and
 * printed rather than thrown, so callers must treat a null result as "no events or failed".
 */
package com.SyneVia;

import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.eltatia.common.MINApplication;
import com.model.MINAppConfiguration;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MINRemoteCalendarQuery {

	private static final String GOOGLE_CALENDAR_SECRET_FILE = "google_calendar_secret.p12";
	/** TAG for logging */
	private final String TAG = this.getClass().getSimpleName();
	
	/** MIN Specific variables **/
	private String appName = null;
	private JsonFactory jsonFactory = null;
	private HttpTransport httpTransport = null;
	private List<String> scopes = null;
	/**
	 * Holds the list built by the latest execute call; it stays null when no items come back.
	 */
	private ArrayList<MINCalendarEvent> calendarEventsArray = null;
	
	/** Required variables for remote calendar operation **/
	private String serviceAccountID;
	private String calendarID;
	private int maxAttendees;
	private String timeZone;
	private DateTime startTime;
	private DateTime endTime;
	private String orderBy;
	private boolean showDeleted;
	
	/**
	 * Only stores the query settings; no network or file work happens until execute.
	 */
	public MINRemoteCalendarQuery(String serviceAccountID,
								  String calendarID,
								  int maxAttendees,
								  String timeZone,
								  DateTime startTime,
								  DateTime endTime,
								  String orderBy,
								  boolean showDeleted) {
		super();
		
		this.serviceAccountID = serviceAccountID;
		this.calendarID = calendarID;
		this.maxAttendees = maxAttendees;
		this.timeZone = timeZone;
		this.startTime = startTime;
		this.endTime = endTime;
		this.orderBy = orderBy;
		this.showDeleted = showDeleted;
	}
	
	public ArrayList<MINCalendarEvent> execute() {
		
		ArrayList<MINCalendarEvent> result = null;
		
		//Start the JSON request
		try {
			// Cleared first so a list left from an earlier call is never returned after this call
			// fails or finds nothing.
			calendarEventsArray = null;
			Log.d(TAG, "Executing remote calendar query: "+ new Date());
			initRemoteCalendarDataMembers();
			
			// These members are filled by initRemoteCalendarDataMembers just above, so this check
			// runs after that call on every execute.
			if (	httpTransport == null
				 || jsonFactory == null
				 || serviceAccountID == null
				 || scopes == null){
				Log.d(TAG, "Unable to execute remote calendar query because 1 of several data members was null");
				return result;
			}
			/** Begin Google Calendar Setup **/
			//Copy the secret file from the assets into the cache directory
			File secretFile = getSecretFile();
			
			GoogleCredential credential = new GoogleCredential.Builder()
				.setTransport(httpTransport)
				.setJsonFactory(jsonFactory)
				.setServiceAccountId(serviceAccountID)
				.setServiceAccountScopes(scopes)
				.setServiceAccountPrivateKeyFromP12File(secretFile)
				.setTokenServerEncodedUrl(MINApplication.getAppContext().getString(R.string.google_calendar_token_url))
				.build();
			
			Calendar.Builder builder = new Calendar.Builder(httpTransport, jsonFactory, credential);
			builder.setApplicationName(appName);
			builder.setRootUrl(MINApplication.getAppContext().getString(R.string.google_calendar_root_url));
			Calendar service = builder.build();
			
			// Only the events list endpoint is used, matching the read-only scope requested during
			// init.
			Calendar.Events.List calendarEvListRequest = service.events().list(calendarID);			
			calendarEvListRequest.setMaxAttendees(maxAttendees);
			calendarEvListRequest.setTimeZone(timeZone);
			calendarEvListRequest.setTimeMin(startTime);
			calendarEvListRequest.setTimeMax(endTime);
			calendarEvListRequest.setOrderBy(orderBy);
			calendarEvListRequest.setShowDeleted(showDeleted);
			// Asks the service to expand recurring events into separate instances, so each repeat
			// becomes its own MINCalendarEvent.
			calendarEvListRequest.setSingleEvents(true);
			
			Events events = calendarEvListRequest.execute();			
			List<Event> items = events.getItems();
			// An empty item list leaves calendarEventsArray null, so the caller gets null rather
			// than an empty list.
			if (items.size() == 0) {
			    Log.d(TAG,"No upcoming events found.");
			} else {
				Log.d(TAG, "Upcoming events");
				calendarEventsArray = new ArrayList<MINCalendarEvent>();
			    for (Event event : items) {
					// The whole Events response is passed along with each item.
					MINCalendarEvent calendarEvent = new MINCalendarEvent(events,event);
					if(calendarEvent!= null){
						calendarEventsArray.add(calendarEvent);
					}
			    }
			}

		} catch (GeneralSecurityException e) {
			e.printStackTrace();
				
		} catch (IOException e) {
			e.printStackTrace();

		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		result = calendarEventsArray;
		return result;
	}
	
	/**
	 * Recreates the scope list and factories on every call, so repeated execute calls do not add
	 * duplicate scopes. The application name comes from the current region's name in the shared
	 * app configuration.
	 */
	public void initRemoteCalendarDataMembers() throws Exception{
		try {
			MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
			this.appName = appConfig.getCurrentRegion().regionName;
			this.jsonFactory = JacksonFactory.getDefaultInstance();
			scopes = new ArrayList<String>();
			scopes.add("https://www.googleapis.com/auth/calendar.readonly");
			httpTransport = AndroidHttp.newCompatibleTransport();
		} catch (Exception e) {
			throw e;
		}

	}
	
	public File getSecretFile(){

		// Any cached copy is deleted and rewritten from assets, so the key used always matches the
		// packaged asset.
		File secretFile = new File(MINApplication.getAppContext().getCacheDir()+"/"+GOOGLE_CALENDAR_SECRET_FILE);
		if(secretFile.exists()){
			secretFile.delete();
		}

		InputStream is;
		try {
			is = MINApplication.getAppContext().getAssets().open(GOOGLE_CALENDAR_SECRET_FILE);
			// The buffer is sized from available() and filled by one read call.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			FileOutputStream fos = new FileOutputStream(secretFile);
			fos.write(buffer);
			fos.close();
		} catch (Exception e) {
			// Wrapped as unchecked; execute's general catch absorbs it and returns null.
			throw new RuntimeException(e);
		}
		
		return secretFile;
	}
}
