package com.draratro.drbd.reader.serviceif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.service.ReaderService;

/**
 * Starts ReaderService when a broadcast arrives.
 */
public class ReaderBootReceiver
  extends BroadcastReceiver
{
  public static boolean started = false;
  
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    LogAdapter.verbose("ReaderBootReceiver", " BroadcastReceiver onReceive");
    // Set before the start attempt, so it stays true even if startService fails.
    started = true;
    try
    {
      Intent localIntent = new Intent(paramContext, ReaderService.class);
      paramContext.startService(localIntent);
      return;
    }
    catch (Exception localException)
    {
      // The failure is only logged, so onReceive never throws.
      LogAdapter.verbose("ReaderBootReceiver", " exception: " + localException.toString());
    }
  }
}
