/*
 * Callback receiving a success flag and a list of calendar events.
 */
package com.SyneVia;

import java.util.ArrayList;

public interface AsyncQueryRemoteCalendarResponse
{

    void queryResponse(boolean success, ArrayList<MINCalendarEvent> calendarEventArray);

}   // AsyncQueryRemoteCalendarResponse
