/*
 * Builds the alert shown when a book cannot be opened; message is the string resource with the
 * reason. The only button is OK, and it closes the reading screen with code 10.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

/**
 * Tells why the book could not be opened; OK closes the reading screen.
 */
class ReadingActivity$35
  implements DialogBuilderFragment.DialogBuilder
{
  final ReadingActivity activity;
  /**
   * String resource id, passed to setMessage as is.
   */
  final int message;

  ReadingActivity$35(ReadingActivity paramReadingActivity, int paramMessage)
  {
    this.activity = paramReadingActivity;
    this.message = paramMessage;
  }

  @Override
  public Dialog createDialog(Context paramContext, Bundle paramBundle)
  {
    // There is no negative button, so the only ways out are OK here and back, which
    // ReadingActivity$36 handles.
    return new AlertDialog.Builder(this.activity).setIcon(android.R.drawable.ic_dialog_alert).setMessage(this.message).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        ReadingActivity$35.this.activity.cleanupAndClose(10);
      }
    }).create();
  }
}
