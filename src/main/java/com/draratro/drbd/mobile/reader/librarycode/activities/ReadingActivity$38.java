/*
 * Dismiss callback for the out-of-memory dialog of ReadingActivity$37. When that dialog is
 * dismissed, it closes the reading screen with code 10.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Context;
import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

class ReadingActivity$38
  implements DialogBuilderFragment.OnDismissFragmentDialog
{
  final ReadingActivity activity;

  ReadingActivity$38(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onDismissed(Context paramContext, DialogInterface paramDialogInterface)
  {
    // Runs on dismissal, so it covers the OK button and any other way the dialog goes away.
    this.activity.cleanupAndClose(10);
  }
}
