/*
 * Holds one calendar event's data in public fields. The two-argument constructor copies
 * calendar-level fields from an Events listing and event fields from an Event. It then fills the
 * reminder list from the listing's default reminders and the attendee list from the event. The
 * no-argument constructor leaves every field null or zero and both lists empty, for callers that
 * set the fields themselves.
 */
package com.SyneVia;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Events;

import java.util.ArrayList;
import java.util.List;

public class MINCalendarEvent
{
    // Constants.
    //
    private final String TAG = getClass().getSimpleName();

    /**
     * String values that the status field can be compared against; the constructor stores status
     * exactly as the event returns it.
     */
    public final static String EVENT_STATUS_CONFIRMED    = "confirmed";
    public final static String EVENT_STATUS_TENTATIVE    = "tentative";
    public final static String EVENT_STATUS_CANCELLED    = "cancelled";
    /**
     * String values that the transparency field can be compared against.
     */
    public final static String EVENT_TRANSPARENCY_OPAQUE = "opaque";
    public final static String EVENT_TRANSPARENCY_TRANSPARENT = "transparent";


    // Local vars.
    //
    public int eventID;
    /**
     * Neither constructor sets this, so it stays null until a caller assigns it.
     */
    public Long calendarID;

    // Attributes from Calendar.
    //
    public String calendarDescription;
    public String calendarTitle;
    /**
     * Taken from the listing's calendar time zone, not from the event's own start or end.
     */
    public String eventTimeZone;
    public DateTime calendarUpdated;

    // Attributes from Event.
    //
    public String description;
    public String creatorEmail;
    public String creatorDisplayName;
    public String organizerEmail;
    public String organizerDisplayName;
    public Boolean organizerSelf;
    public Boolean allDay;
    public String duration;
    /**
     * Copied from the date-time part of the start; an all-day event carries a date instead, so
     * this can be null.
     */
    public DateTime dtStart;
    public String eventEndTimeZone;
    public DateTime dtEnd;
    public DateTime dtUpdated;
    public String eTag;
    public String hangoutLink;
    public String htmlLink;
    public String iCalUID;
    // Google marketCalender Event ID (to uniquely identify every event in marketCalender from Google).
    public String eventIDFromMarketCalendar;
    public String status;
    public String title;
    public String colorID;
    public DateTime dtCreated;
    public Boolean guestsCanInviteOthers;
    public Boolean guestsCanModify;
    public Boolean guestsCanSeeGuests;
    public String eventLocation;
    public List<String> recurrence;
    public String recurringEventID;
    public Integer sequence;
    public String transparency;
    public String sourceTitle;
    public String sourceURL;
    public String visibility;


    /**
     * Neither constructor sets this, so it stays null until assigned.
     */
    public Integer availability;
    /**
     * Both lists start empty so the load methods can append to them; calling a load method a
     * second time appends the same entries again.
     */
    public ArrayList<MINCalendarReminder> remindersArray = new ArrayList<>();
    public ArrayList<MINCalendarAttendee> attendeesArray = new ArrayList<>();

    // Default constructor.
    //
    public MINCalendarEvent() {}


    // Convenience constructor to create event from google calendar and event objects.
    //
    public MINCalendarEvent(Events calendar, Event event)
    {
        // calendar data
        //
        calendarDescription = calendar.getDescription();
        calendarTitle = calendar.getSummary();
        eventTimeZone = calendar.getTimeZone();
        calendarUpdated = calendar.getUpdated();

        // Event data
        //
        description = event.getDescription();
        creatorEmail = event.getCreator().getEmail();
        creatorDisplayName = event.getCreator().getDisplayName();

        organizerEmail = event.getOrganizer().getEmail();
        organizerDisplayName = event.getOrganizer().getDisplayName();
        organizerSelf = event.getOrganizer().isSelf();
        dtStart  = event.getStart().getDateTime();
        dtEnd = event.getEnd().getDateTime();

        dtUpdated = event.getUpdated();
        eTag = event.getEtag();
        hangoutLink = event.getHangoutLink();
        htmlLink = event.getHtmlLink();
        iCalUID = event.getICalUID();
        eventIDFromMarketCalendar = event.getId();
        status = event.getStatus();
        title = event.getSummary();
        colorID = event.getColorId();
        dtCreated = event.getCreated();
        guestsCanInviteOthers = event.getGuestsCanInviteOthers();
        guestsCanModify = event.getGuestsCanModify();
        guestsCanSeeGuests = event.getGuestsCanSeeOtherGuests();
        eventLocation = event.getLocation();
        recurrence = event.getRecurrence();
        recurringEventID = event.getRecurringEventId();
        sequence = event.getSequence();
        transparency = event.getTransparency();

        // The source is optional on an event; without it, sourceTitle and sourceURL stay null.
        if (event.getSource() != null)
        {
            sourceTitle = event.getSource().getTitle();
            sourceURL = event.getSource().getUrl();
        }

        visibility = event.getVisibility();

        // Runs after the scalar fields are set; reminders come from the calendar's defaults rather
        // than from the event itself.
        loadReminders(calendar);
        loadAttendees(event);
    }


    /**
     * Wraps each default reminder of the listing and appends it, then returns the size of the
     * listing's list rather than of remindersArray. For example, two defaults return 2 and grow
     * the array by two, even if it already held entries.
     */
    public int loadReminders(Events calendar)
    {
        List<EventReminder> remindersList = calendar.getDefaultReminders();
        for (EventReminder reminder : remindersList)
        {
            MINCalendarReminder cReminder = new MINCalendarReminder(reminder);
            if (cReminder != null)
            {
                remindersArray.add(cReminder);
            }
        }
        return remindersList.size();
    }




    /**
     * A null attendee list returns 0 and leaves attendeesArray unchanged; otherwise each attendee
     * is wrapped and appended, and the list's size is returned.
     */
    public int loadAttendees(Event event)
    {
        int numAttendees = 0;

        List<EventAttendee> attendeesList = event.getAttendees();
        if (attendeesList != null)
        {
            numAttendees = attendeesList.size();
            for (EventAttendee attendee : attendeesList)
            {
                MINCalendarAttendee cAttendee = new MINCalendarAttendee(attendee);
                if (cAttendee != null)
                {
                    attendeesArray.add(cAttendee);
                }
            }
        }
        return numAttendees;
    }
}
