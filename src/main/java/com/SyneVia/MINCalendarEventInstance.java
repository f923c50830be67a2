/*
 * Holds one event occurrence: its event ID, begin and end, plus transient day and minute fields.
 */
package com.SyneVia;

public class MINCalendarEventInstance
{
    // Given on insertion.
    //
    public int eventID;
    public int begin;
    public int end;

    // Transient.
    //
    public int startDay;
    public int endDay;
    public int startMinute;
    public int endMinute;


}
