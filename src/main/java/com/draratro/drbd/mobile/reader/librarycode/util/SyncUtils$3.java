/*
 * Starts a sync when the sync dialog's confirm button is pressed, using whichever range button is
 * checked at that moment.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.DialogInterface;
import android.widget.RadioGroup;

final class SyncUtils$3
  implements DialogInterface.OnClickListener
{
  final RadioGroup radioGroup;

  SyncUtils$3(RadioGroup paramRadioGroup)
  {
    this.radioGroup = paramRadioGroup;
  }

  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // If no button is checked, getCheckedRadioButtonId() returns -1, which getDateRangeForButton
    // maps to range 4.
    SyncUtils.startSync(SyncUtils.getDateRangeForButton(this.radioGroup.getCheckedRadioButtonId()));
  }
}
