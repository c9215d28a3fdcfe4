package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.sql.Timestamp;
import java.util.Date;

public class TimeUtils
{
  /**
   * A null context or date gives an empty string. Otherwise the date uses the device's short date
   * format, without time.
   */
  public static String dateToString(Context paramContext, Date paramDate)
  {
    String str;
    if ((paramContext == null) || (paramDate == null))
      str = "";
    else
      str = DateFormat.getDateFormat(paramContext).format(paramDate);
    return str;
  }

  public static Timestamp getDateFromString(String paramString)
  {
    Timestamp localTimestamp = null;
    if (paramString != null)
      try
      {
        // An ISO string like yyyy-MM-ddTHH:mm:ss.SSSZ becomes "yyyy-MM-dd HH:mm:ss.SSS ", which
        // valueOf trims and parses. The value is read as local time, so the UTC meaning is
        // dropped.
        localTimestamp = Timestamp.valueOf(paramString.replace('T', ' ').replace('t', ' ').replace('Z', ' ').replace('z', ' '));
      }
      catch (Exception localException)
      {
        // unparsable input yields null
      }
    return localTimestamp;
  }

  public static String getTimeInGMTFormat(String paramString)
  {
    String str = "";
    try
    {
      // Keeps chars 0-9 and 11-18, dropping fractions: "yyyy-MM-dd HH:mm:ss.S" becomes
      // "yyyy-MM-ddTHH:mm:ssZ". No time zone conversion is done.
      str = paramString.substring(0, 10) + "T" + paramString.substring(11, 19) + "Z";
    }
    catch (Exception localException)
    {
      // null or too short input yields an empty string
    }
    return str;
  }
}
