/*
 * Cancel callback of the password dialog, holding the reading activity. It gives the back key the
 * same outcome as the Cancel button.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Context;
import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

/**
 * Backing out of the password dialog closes the book, as the back key does.
 */
class ReadingActivity$33
  implements DialogBuilderFragment.OnCancelFragmentDialog
{
  final ReadingActivity activity;

  ReadingActivity$33(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onCancelled(Context paramContext, DialogInterface paramDialogInterface)
  {
    // Uses code 10, as the Cancel button does, so both ways out close the book in the same way.
    this.activity.cleanupAndClose(10);
  }
}
