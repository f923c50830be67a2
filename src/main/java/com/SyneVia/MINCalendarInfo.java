/*
 * Describes one device calendar and converts it to and from a JSONObject. The same key constants
 * are used in both directions, so toDictionary output can be read back by fromDictionary or the
 * JSON constructor.
 */
package com.SyneVia;

import org.json.JSONException;
import org.json.JSONObject;

public class MINCalendarInfo
{
  // Constants.
  //
  public static final String kCalID            = "CalID";
  public static final String kAccountName      = "AccountName";
  public static final String kDisplayName      = "DisplayName";
  public static final String kOwnerAccount     = "OwnerAccount";
  public static final String kTimeZone         = "TimeZone";
  public static final String kColor            = "Color";
  public static final String kShowCalendar     = "ShowCalendar";


  // Local vars.
  //
  public long     calID         = 0;
  public String   accountName   = null;
  public String   displayName   = null;
  public String   ownerAccount  = null;
  public String   timeZone      = null;
  public int      color         = 0;

  // Supplied by user.
  //
  public boolean  showCalendar  = true;


  // Default constructor.
  //
  public MINCalendarInfo() {}


  // Designated constructor.
  //
  public MINCalendarInfo(long calID, String accountName, String displayName, String ownerAccount, String timeZone, int color, boolean showCalendar)
  {
    this.calID        = calID;
    this.accountName  = accountName;
    this.displayName  = displayName;
    this.ownerAccount = ownerAccount;
    this.timeZone     = timeZone;
    this.color        = color;
    this.showCalendar = showCalendar;
  }


    // Construct from dictionary.
    //
    public MINCalendarInfo(JSONObject dictionary)
    {
        this.fromDictionary(dictionary);
    }



  // Deserialization.
  //
  public void fromDictionary(JSONObject dict)
  {
    this.calID        = dict.optLong(kCalID);
    this.accountName  = dict.optString(kAccountName);
    this.displayName  = dict.optString(kDisplayName);
    this.ownerAccount = dict.optString(kOwnerAccount);
    this.timeZone     = dict.optString(kTimeZone);
    this.color        = dict.optInt(kColor);
    this.showCalendar = dict.optBoolean(kShowCalendar);
  }


  // Serialization.
  //
  public JSONObject toDictionary() throws JSONException
  {
    JSONObject dict = new JSONObject();

    dict.put(kCalID, this.calID);
    dict.put(kAccountName, this.accountName);
    dict.put(kDisplayName, this.displayName);
    dict.put(kOwnerAccount, this.ownerAccount);
    dict.put(kTimeZone, this.timeZone);
    dict.put(kColor, this.color);
    dict.put(kShowCalendar, this.showCalendar);

    return dict;
  }

}
