/*
 * Formats the request time of a reading position as a time and a month/day pair in the device's
 * time zone. It then passes both, with that position, to the activity's network location dialog.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.text.format.DateFormat;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

class ReadingActivity$29$1
  implements Runnable
{
  final ReadingActivity$29 listener;

  ReadingActivity$29$1(ReadingActivity$29 listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    try
    {
      // hour starts at 12 because Calendar.HOUR is 0 at noon and at midnight; for example 12:05 PM
      // reads HOUR 0, so the text keeps 12 and shows 12:05.
      int hour = 12;
      boolean is24Hour = DateFormat.is24HourFormat(this.listener.activity);
      // Calendar fields are used by their constant values: 2 is MONTH (zero based, hence the +1),
      // 5 is DAY_OF_MONTH, 9 is AM_PM (1 means PM), 10 is HOUR, 11 is HOUR_OF_DAY and 12 is
      // MINUTE.
      Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      calendar.setTimeInMillis(this.listener.request.getTime());
      // Changing the zone after setting the millis keeps the same instant, so the fields are then
      // read in local time.
      calendar.setTimeZone(TimeZone.getDefault());
      StringBuilder dateBuilder = new StringBuilder();
      // The date has no leading zeros; for example March 7 gives "3/7".
      dateBuilder.append(1 + calendar.get(2)).append("/").append(calendar.get(5));
      StringBuilder timeBuilder = new StringBuilder();
      if (ReaderAppInfo.getReaderStoreInfo().usesAmPmPrefix())
      {
        // AM/PM is written before the time
        if (is24Hour)
        {
          hour = calendar.get(11);
          // Only 24-hour hours get a leading zero, so 9:05 becomes "09:05" on a 24-hour clock and
          // "9:05" on a 12-hour one.
          if (hour < 10)
            timeBuilder.append("0");
        }
        else
        {
          if (calendar.get(9) == 1)
            timeBuilder.append("PM ");
          else
            timeBuilder.append("AM ");
          int hour12 = calendar.get(10);
          if (hour12 != 0)
            hour = hour12;
        }
        timeBuilder.append(hour).append(":");
        int minute = calendar.get(12);
        if (minute < 10)
          timeBuilder.append("0");
        timeBuilder.append(minute);
      }
      else
      {
        // AM/PM is written after the time
        dateBuilder.append(" ");
        if (is24Hour)
        {
          hour = calendar.get(11);
          if (hour < 10)
            timeBuilder.append("0");
        }
        else
        {
          int hour12 = calendar.get(10);
          if (hour12 != 0)
            hour = hour12;
        }
        // In this layout 3:07 PM on a 12-hour clock becomes "3:07 PM", and the date gains a
        // trailing space.
        timeBuilder.append(hour).append(":");
        int minute = calendar.get(12);
        if (minute < 10)
          timeBuilder.append("0");
        timeBuilder.append(minute);
        if (!is24Hour)
        {
          if (calendar.get(9) == 1)
            timeBuilder.append(" PM");
          else
            timeBuilder.append(" AM");
        }
      }
      // The time goes first and the date second in the array passed to showNetworkLocationDialog.
      StringBuilder[] params = new StringBuilder[2];
      params[0] = timeBuilder;
      params[1] = dateBuilder;
      this.listener.activity.showNetworkLocationDialog(StringIds.networkLocationMessage, params, this.listener.request.getPosition());
    }
    catch (Exception e)
    {
      // Any exception while formatting or showing the dialog is printed and swallowed, so in that
      // case no dialog appears.
      e.printStackTrace();
    }
  }
}
