/*
 * Copies one Google Calendar API attendee into plain public fields. The response-status string is
 * mapped to an enum, and the nullable Boolean flags become primitives. Status matching ignores
 * case; "needsAction" maps to NONE, and a status matching none of the four handled strings leaves
 * attendeeStatus null. This constructor never produces ATTENDEE_STATUS_INVITED. A null optional,
 * organizer or resource flag is read as false.
 */
package com.SyneVia;

import com.google.api.services.calendar.model.EventAttendee;

public class MINCalendarAttendee
{
    public String attendeeID;

    public String attendeeDisplayName;
    public String attendeeEmail;

    public boolean isResource;
    public boolean isOptional;
    public boolean isOrganizer;

    public AttendeeStatus attendeeStatus;

    /**
     * Boxed, so it stays null when the source attendee carries no guest count.
     */
    public Integer additionalGuests;
    public String comment;

    public enum AttendeeStatus
    {
        ATTENDEE_STATUS_NONE,
        ATTENDEE_STATUS_ACCEPTED,
        ATTENDEE_STATUS_DECLINED,
        ATTENDEE_STATUS_INVITED,
        ATTENDEE_STATUS_TENTATIVE
    }


    //***********************************************************************************************
    //----------------------------------- MINCalendarAttendee ----------------------------------------

    public MINCalendarAttendee(EventAttendee eventAttendee)
    {

        attendeeDisplayName = eventAttendee.getDisplayName();

        attendeeEmail = eventAttendee.getEmail();

        attendeeID = eventAttendee.getId();

        additionalGuests = eventAttendee.getAdditionalGuests();

        comment = eventAttendee.getComment();

        // Example: "Accepted" and "accepted" both reach the ACCEPTED branch, because each
        // comparison ignores case.
        if(eventAttendee.getResponseStatus().equalsIgnoreCase("needsAction" ))
        {
            attendeeStatus = AttendeeStatus.ATTENDEE_STATUS_NONE;
        }
        else if(eventAttendee.getResponseStatus().equalsIgnoreCase("declined" ))
        {
            attendeeStatus = AttendeeStatus.ATTENDEE_STATUS_DECLINED;
        }
        else if(eventAttendee.getResponseStatus().equalsIgnoreCase("tentative"))
        {
            attendeeStatus = AttendeeStatus.ATTENDEE_STATUS_TENTATIVE;
        }
        else if(eventAttendee.getResponseStatus().equalsIgnoreCase("accepted" ))
        {
            attendeeStatus = AttendeeStatus.ATTENDEE_STATUS_ACCEPTED;
        }

        Boolean optional = eventAttendee.getOptional();
        // A null flag means unset; the field then keeps its default of false. The same rule
        // applies to organizer and resource below.
        if (optional != null && optional == true)
        {
            isOptional = true;
        }

        Boolean organizer = eventAttendee.getOrganizer();
        if (organizer != null && organizer == true)
        {
            isOrganizer = true;
        }

        Boolean resource = eventAttendee.getResource();
        if (resource != null && resource == true)
        {
            isResource = true;
        }

    }   // MINCalendarAttendee

}   // MINCalendarAttendee
