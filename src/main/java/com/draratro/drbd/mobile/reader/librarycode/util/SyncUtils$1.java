/*
 * Restarts an entitlement sync from the refresh-library confirmation: any sync still running is
 * cancelled, then a new one starts with range 4, the code the sync dialog uses for its all-range
 * button.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.callback.EntitlementsState;

final class SyncUtils$1
  implements DialogInterface.OnClickListener
{
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if (EntitlementsState.getInstance().isProcessing()) 
      SyncUtils.cancelSync();
    SyncUtils.startSync(4);
  }
}
