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
  static void startSync(int paramInt)
  {
    // Syncing runs only with a live connection; airplane mode with no network counts as offline
    // even if other checks pass.
    if (!NetworkUtils.isAirplaneModeWithoutNetwork(SessionManager.getAppContext()) && NetworkUtils.isNetworkConnected(SessionManager.getAppContext()))
    {
      EntitlementManager.notifyEntitlementsProcessStart(getEntitlementSyncingMessage(paramInt));
      Bundle localBundle = new Bundle();
      localBundle.putBoolean("fullUpdateMode", true);
      localBundle.putInt("dateRangeSelection", paramInt);
      // Ranges 1 and 3 carry a UTC start time here; every other range carries an empty string.
      localBundle.putString("syncTimeOverride", calcEntitlementSyncTime(paramInt));
      LogAdapter.verbose("SyncUtils", "startSync: " + localBundle);
      // Task type 7 is the type cancelSync removes, so the two must stay equal.
      ExternalTask localExternalTask = new ExternalTask(7);
      localExternalTask.setPayload(localBundle);
      localExternalTask.markFinished();
      ExternalTaskScheduler.getInstance().addTask(localExternalTask);
    }
    else
    {
      Message localMessage = new Message();
      localMessage.what = 8;
      EntitlementManager.getInstance();
      EntitlementManager.handleMessage(localMessage);
    }
  }

  // Maps a radio button id of the sync dialog to its date range code.
  static int getDateRangeForButton(int buttonId)
  {
    if (buttonId == ViewIds.syncRangeOneMonth)
      return 1;
    if (buttonId == ViewIds.syncRangeSixMonths)
      return 3;
    // Any other id maps to 4, including -1 from a group with nothing checked.
    return 4;
  }

  // Date range 1 goes back one month, 3 goes back six months; other ranges get no start time.
  public static String calcEntitlementSyncTime(int paramInt)
  {
    String str = "";
    int i;
    switch (paramInt) 
    {
      case 1:
        i = 1;
        break;
      case 3:
        i = 6;
        break;
      default:
        return str;
    }

    Calendar localCalendar = Calendar.getInstance();
    // Stepping back keeps the day of month where it can and clamps to the last day of a shorter
    // month.
    localCalendar.add(Calendar.MONTH, -i);
    Date localDate = localCalendar.getTime();
    // Locale.US keeps the digits ASCII on any device locale.
    SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    // The pattern writes a literal Z, so formatting must happen in UTC or local time would be
    // mislabelled as UTC.
    localSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    str = localSimpleDateFormat.format(localDate);

    return str;
  }

  public static String calcInitialEntitlementSyncTime()
  {
    // Range 4 falls to the default case, so this always returns an empty string.
    return calcEntitlementSyncTime(4);
  }

  public static void cancelSync()
  {
    // Removes every scheduled task of type 7, the type startSync queues.
    ExternalTaskScheduler.getInstance().cancelTasksOfType(7);
  }

  /**
   * Codes 0, 2 and any unknown code get the generic library-syncing text.
   */
  public static String getEntitlementSyncingMessage(int paramInt)
  {
    switch (paramInt)
    {
    case 4:
      return SessionManager.getAppContext().getString(StringIds.syncingAll);
    case 1:
      return SessionManager.getAppContext().getString(StringIds.syncingOneMonth);
    case 3:
      return SessionManager.getAppContext().getString(StringIds.syncingSixMonths);
    case 0:
    case 2:
    }
    return SessionManager.getAppContext().getString(StringIds.syncingLibrary);
  }

  public static void showRefreshLibraryDialog(Activity paramActivity)
  {
    new AlertDialog.Builder(paramActivity).setIcon(android.R.drawable.ic_dialog_info).setTitle(StringIds.refreshLibraryTitle).setMessage(StringIds.refreshLibraryMessage).setPositiveButton(StringIds.refreshLibraryOk, new SyncUtils$1()).setNegativeButton(StringIds.refreshLibraryCancel, null).create().show();
  }

  /**
   * Does nothing when logged out. While a sync is running it cancels that sync instead of opening
   * the dialog.
   */
  public static void sync(Activity paramActivity)
  {
    if (!SessionManager.isLoggedIn())
    {
      LogAdapter.verbose("SyncUtils", "user not logged in");
      return;
    }
    if (EntitlementsState.getInstance().isProcessing())
    {
      cancelSync();
      return;
    }
    LayoutInflater localLayoutInflater = paramActivity.getLayoutInflater();
    final SharedPreferences localSharedPreferences = paramActivity.getSharedPreferences("sync.prefs", 0);
    View localView = localLayoutInflater.inflate(LayoutIds.syncDialog, null);
    RadioGroup localRadioGroup = (RadioGroup)localView.findViewById(ViewIds.syncRangeGroup);
    // A missing or unknown stored range selects "all", matching range 4.
    switch (localSharedPreferences.getInt("date.range", 4))
    {
    default:
      localRadioGroup.check(ViewIds.syncRangeAll);
      break;
    case 4:
      localRadioGroup.check(ViewIds.syncRangeAll);
      break;
    case 1:
      localRadioGroup.check(ViewIds.syncRangeOneMonth);
      break;
    case 3:
      localRadioGroup.check(ViewIds.syncRangeSixMonths);
      break;
    }
    // Each change is saved at once, so the choice persists even if the dialog is then cancelled.
    localRadioGroup.setOnCheckedChangeListener(new SyncUtils$2(localSharedPreferences));
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramActivity);
    localBuilder.setView(localView);
    // The range is read from the group when the button is pressed, not when the dialog opens.
    localBuilder.setPositiveButton(StringIds.syncTitle, new SyncUtils$3(localRadioGroup));
    localBuilder.setNegativeButton(StringIds.syncCancel, new SyncUtils$4());
    localBuilder.setTitle(StringIds.syncTitle);
    localBuilder.show();
  }
}
