/*
 * Converts a Google Calendar EventReminder into a method enum and a minute count. The method
 * string is matched without regard to case: popup maps to alert, email and sms map to their own
 * values, and any other string maps to default.
 */
package com.SyneVia;

import com.google.api.services.calendar.model.EventReminder;

public class MINCalendarReminder
{
    public enum ReminderMethod
    {
        METHOD_ALERT,
        METHOD_DEFAULT,
        METHOD_EMAIL,
        METHOD_SMS,

    }

    public Integer  eventID;
    public Integer  minutes;
    public ReminderMethod  reminderMethod;

    public MINCalendarReminder (EventReminder reminder)
    {
        if (reminder.getMethod().equalsIgnoreCase("popup"))
        {
            reminderMethod = ReminderMethod.METHOD_ALERT;
        }
        else if (reminder.getMethod().equalsIgnoreCase("email"))
        {
            reminderMethod = ReminderMethod.METHOD_EMAIL;
        }
        else if (reminder.getMethod().equalsIgnoreCase("sms"))
        {
            reminderMethod = ReminderMethod.METHOD_SMS;
        }
        else
        {
            reminderMethod = ReminderMethod.METHOD_DEFAULT;
        }

        // eventID is not set here and stays null.
        minutes = reminder.getMinutes();
    }
}
