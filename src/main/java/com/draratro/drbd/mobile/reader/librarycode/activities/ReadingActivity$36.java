/*
 * Cancel callback of the cannot-open dialog, holding the reading activity so back also closes the
 * screen.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Context;
import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

/**
 * Backing out of the cannot-open dialog closes the reading screen too.
 */
class ReadingActivity$36
  implements DialogBuilderFragment.OnCancelFragmentDialog
{
  final ReadingActivity activity;

  ReadingActivity$36(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onCancelled(Context paramContext, DialogInterface paramDialogInterface)
  {
    // Same close code 10 as the OK button, so both exits end alike.
    this.activity.cleanupAndClose(10);
  }
}
