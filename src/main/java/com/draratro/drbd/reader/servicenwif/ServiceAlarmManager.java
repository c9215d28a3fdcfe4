/*
 * Schedules and cancels AlarmManager alarms that start the reader service with task type 8, the
 * service-next-step task that ServiceTaskHandler runs. Each method builds the same Intent, whose
 * action is the remote service interface's class name, so all four methods work on alarms matched
 * by that one Intent.
 */
package com.draratro.drbd.reader.servicenwif;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf;

public class ServiceAlarmManager
{

	public static void SetOneTimeServiceAlarm(Context c, long tSpan)
	{
		AlarmManager AM = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		// One-shot alarms use wall-clock time (RTC_WAKEUP), so a tSpan of 60000 fires about one
		// minute after now and wakes the device.
		long future = System.currentTimeMillis() + tSpan;

		Intent alarmToFire = new Intent(IReaderRemoteServiceIf.class.getName());

		// task type 8: service next step
		alarmToFire.putExtra("data", 8);

		PendingIntent pi = PendingIntent.getService(c, 0, alarmToFire, PendingIntent.FLAG_ONE_SHOT);

		AM.set(AlarmManager.RTC_WAKEUP, future, pi);

	}

	public static void SetRepeatingTimeServiceAlarm(Context c, long tSpan)
	{
		AlarmManager AM = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

		Intent alarmToFire = new Intent(IReaderRemoteServiceIf.class.getName());

		alarmToFire.putExtra("data", 8);

		PendingIntent pi = PendingIntent.getService(c, 0, alarmToFire, PendingIntent.FLAG_CANCEL_CURRENT);

		// The repeating alarm uses elapsed time since boot, fires first right away and then every
		// tSpan milliseconds.
		AM.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), tSpan, pi);

	}

	public static void StopOneTimeServiceAlarm(Context c)
	{
		AlarmManager AM = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

		Intent alarmToFire = new Intent(IReaderRemoteServiceIf.class.getName());

		alarmToFire.putExtra("data", 8);

		PendingIntent pi = PendingIntent.getService(c, 0, alarmToFire, PendingIntent.FLAG_ONE_SHOT);

		// AlarmManager matches alarms by Intent.filterEquals, which ignores extras, so either stop
		// method cancels an alarm set by either set method.
		AM.cancel(pi);

	}

	public static void StopRepeatingTimeServiceAlarm(Context c)
	{
		AlarmManager AM = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

		Intent alarmToFire = new Intent(IReaderRemoteServiceIf.class.getName());

		alarmToFire.putExtra("data", 8);

		PendingIntent pi = PendingIntent.getService(c, 0, alarmToFire, PendingIntent.FLAG_CANCEL_CURRENT);

		AM.cancel(pi);

	}

}
