/*
 * Builds the out-of-memory alert. Its text is a ready-made string rather than a resource id, and
 * its OK button has no listener of its own. Closing the screen is left to the dismiss callback.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

/**
 * Shows an out-of-memory error text; the reading screen closes when the dialog goes
 * (ReadingActivity$38).
 */
class ReadingActivity$37
  implements DialogBuilderFragment.DialogBuilder
{
  final ReadingActivity activity;
  /**
   * Already-built text, shown as it is.
   */
  final String errorText;

  ReadingActivity$37(ReadingActivity paramReadingActivity, String paramErrorText)
  {
    this.activity = paramReadingActivity;
    this.errorText = paramErrorText;
  }

  @Override
  public Dialog createDialog(Context paramContext, Bundle paramBundle)
  {
    // A null listener is enough for OK: dismissing the dialog starts the close through
    // ReadingActivity$38.
    return new AlertDialog.Builder(this.activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(StringIds.out_of_memory).setMessage(this.errorText).setPositiveButton(StringIds.ok, null).create();
  }
}
