/*
 * Drives library entitlement syncing from the UI. sync() toggles: if a sync is running it cancels
 * it, otherwise it shows a dialog whose radio buttons pick a date range code (1, 3 or 4). The code
 * is saved to "sync.prefs" on every change and passed to startSync() on confirm. startSync() turns
 * the code into a message and a UTC start timestamp, then queues a type 7 ExternalTask, the same
 * type cancelSync() removes.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.draratro.drbd.android.net.NetworkUtils;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.EntitlementsState;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SyncUtils
{
  // Starts a full entitlement sync for the given date range when a network is available,
  // otherwise hands message 8 to the EntitlementManager.
  static void startSync(int dateRange)
  {
    // Both checks must pass: airplane mode without a network and no connection each take the else
    // branch.
    if (!NetworkUtils.isAirplaneModeWithoutNetwork(SessionManager.getAppContext()) && NetworkUtils.isNetworkConnected(SessionManager.getAppContext()))
    {
      // The start notice goes out before the task is queued, so listeners see the matching message
      // first.
      EntitlementManager.notifyEntitlementsProcessStart(getEntitlementSyncingMessage(dateRange));
      Bundle payload = new Bundle();
      payload.putBoolean("fullUpdateMode", true);
      payload.putInt("dateRangeSelection", dateRange);
      // For range 4 this is the empty string from calcEntitlementSyncTime.
      payload.putString("syncTimeOverride", calcEntitlementSyncTime(dateRange));
      LogAdapter.verbose("SyncUtils", "startSync: " + payload);
      ExternalTask task = new ExternalTask(7);
      task.setPayload(payload);
      task.markFinished();
      ExternalTaskScheduler.getInstance().addTask(task);
    }
    else
    {
      Message message = new Message();
      message.what = 8;
      EntitlementManager.getInstance();
      EntitlementManager.handleMessage(message);
    }
  }

  // Maps a radio button id of the sync dialog to its date range code.
  static int getDateRangeForButton(int buttonId)
  {
    // Any other id, including syncRangeAll or -1 for no selection, yields 4.
    if (buttonId == ViewIds.syncRangeOneMonth)
      return 1;
    if (buttonId == ViewIds.syncRangeSixMonths)
      return 3;
    return 4;
  }

  // Date range 1 goes back one month, 3 goes back six months; other ranges get no start time.
  public static String calcEntitlementSyncTime(int dateRange)
  {
    String syncTime = "";
    int monthsBack;
    switch (dateRange) 
    {
      case 1:
        monthsBack = 1;
        break;
      case 3:
        monthsBack = 6;
        break;
      default:
        return syncTime;
    }

    Calendar calendar = Calendar.getInstance();
    // Stepping back keeps the day of month where it can and clamps to the last day of a shorter
    // month.
    calendar.add(Calendar.MONTH, -monthsBack);
    Date startDate = calendar.getTime();
    // The time zone is set to UTC before formatting, so the literal 'Z' suffix matches the printed
    // time.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    syncTime = format.format(startDate);

    return syncTime;
  }

  /**
   * Range 4 is not 1 or 3, so this returns the same no-start-time value as a full sync.
   */
  public static String calcInitialEntitlementSyncTime()
  {
    return calcEntitlementSyncTime(4);
  }

  public static void cancelSync()
  {
    ExternalTaskScheduler.getInstance().cancelTasksOfType(7);
  }

  public static String getEntitlementSyncingMessage(int dateRange)
  {
    switch (dateRange)
    {
    case 4:
      return SessionManager.getAppContext().getString(StringIds.syncingAll);
    case 1:
      return SessionManager.getAppContext().getString(StringIds.syncingOneMonth);
    case 3:
      return SessionManager.getAppContext().getString(StringIds.syncingSixMonths);
    // Codes 0 and 2, like any unlisted code, fall through to the general library message.
    case 0:
    case 2:
    }
    return SessionManager.getAppContext().getString(StringIds.syncingLibrary);
  }

  public static void showRefreshLibraryDialog(Activity activity)
  {
    // Confirming goes through SyncUtils$1, which cancels a running sync first; the null cancel
    // listener just dismisses the dialog.
    new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_info).setTitle(StringIds.refreshLibraryTitle).setMessage(StringIds.refreshLibraryMessage).setPositiveButton(StringIds.refreshLibraryOk, new SyncUtils$1()).setNegativeButton(StringIds.refreshLibraryCancel, null).create().show();
  }

  public static void sync(Activity activity)
  {
    // Nothing is shown or cancelled for a logged-out user.
    if (!SessionManager.isLoggedIn())
    {
      LogAdapter.verbose("SyncUtils", "user not logged in");
      return;
    }
    // A second call while a sync is running cancels it rather than opening the dialog.
    if (EntitlementsState.getInstance().isProcessing())
    {
      cancelSync();
      return;
    }
    LayoutInflater inflater = activity.getLayoutInflater();
    // Mode 0 is private mode.
    final SharedPreferences preferences = activity.getSharedPreferences("sync.prefs", 0);
    View dialogView = inflater.inflate(LayoutIds.syncDialog, null);
    RadioGroup rangeGroup = (RadioGroup)dialogView.findViewById(ViewIds.syncRangeGroup);
    // A missing preference defaults to 4, and any unknown stored code also selects the all-range
    // button.
    switch (preferences.getInt("date.range", 4))
    {
    default:
      rangeGroup.check(ViewIds.syncRangeAll);
      break;
    case 4:
      rangeGroup.check(ViewIds.syncRangeAll);
      break;
    case 1:
      rangeGroup.check(ViewIds.syncRangeOneMonth);
      break;
    case 3:
      rangeGroup.check(ViewIds.syncRangeSixMonths);
      break;
    }
    // The listener is attached after the initial check() call, so preselecting the stored range
    // does not write it back.
    rangeGroup.setOnCheckedChangeListener(new SyncUtils$2(preferences));
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(dialogView);
    builder.setPositiveButton(StringIds.syncTitle, new SyncUtils$3(rangeGroup));
    builder.setNegativeButton(StringIds.syncCancel, new SyncUtils$4());
    builder.setTitle(StringIds.syncTitle);
    builder.show();
  }
}
