/*
 * Converts between date strings and date objects for display and sync, returning null or an empty
 * string instead of throwing on bad input.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.sql.Timestamp;
import java.util.Date;

public class TimeUtils
{
  public static String dateToString(Context context, Date date)
  {
    String dateText;
    if ((context == null) || (date == null))
      dateText = "";
    else
      dateText = DateFormat.getDateFormat(context).format(date);
    return dateText;
  }

  public static Timestamp getDateFromString(String dateTime)
  {
    Timestamp timestamp = null;
    if (dateTime != null)
      try
      {
        // The ISO 'T' separator and 'Z' suffix, in either case, are replaced with spaces to get
        // closer to the "yyyy-mm-dd hh:mm:ss[.f]" form Timestamp.valueOf parses.
        timestamp = Timestamp.valueOf(dateTime.replace('T', ' ').replace('t', ' ').replace('Z', ' ').replace('z', ' '));
      }
      catch (Exception e)
      {
        // unparsable input yields null
      }
    return timestamp;
  }

  public static String getTimeInGMTFormat(String dateTime)
  {
    String gmtTime = "";
    try
    {
      // Keeps characters 0–9 as the date and 11–18 as the time and drops anything after them. For
      // example, "yyyy-MM-dd HH:mm:ss.SSS" becomes "yyyy-MM-ddTHH:mm:ssZ".
      gmtTime = dateTime.substring(0, 10) + "T" + dateTime.substring(11, 19) + "Z";
    }
    catch (Exception e)
    {
      // null or too short input yields an empty string
    }
    return gmtTime;
  }
}
