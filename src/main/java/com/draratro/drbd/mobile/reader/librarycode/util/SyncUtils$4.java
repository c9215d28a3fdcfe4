/*
 * Closes the sync dialog when its cancel button is pressed, without starting anything.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.DialogInterface;

final class SyncUtils$4
  implements DialogInterface.OnClickListener
{
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.cancel();
  }
}
