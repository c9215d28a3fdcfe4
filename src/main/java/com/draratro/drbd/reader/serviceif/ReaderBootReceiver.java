/*
 * Broadcast receiver that, on any broadcast it receives, records that it ran and starts
 * ReaderService. A failed start is only logged.
 */
package com.draratro.drbd.reader.serviceif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.service.ReaderService;

public class ReaderBootReceiver
  extends BroadcastReceiver
{
  /**
   * Set to true at the start of every onReceive, before startService is tried, so it stays true
   * even when starting fails.
   */
  public static boolean started = false;
  
  public void onReceive(Context context, Intent intent)
  {
    LogAdapter.verbose("ReaderBootReceiver", " BroadcastReceiver onReceive");
    started = true;
    try
    {
      Intent serviceIntent = new Intent(context, ReaderService.class);
      context.startService(serviceIntent);
      return;
    }
    catch (Exception e)
    {
      LogAdapter.verbose("ReaderBootReceiver", " exception: " + e.toString());
    }
  }
}
