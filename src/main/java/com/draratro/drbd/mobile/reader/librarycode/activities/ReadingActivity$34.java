/*
 * Builds the refresh-library dialog shown from the reading screen. Its positive button starts a
 * sync with the activity as the context, and its negative button only closes the dialog. All
 * title, message and button texts come from string resources.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.mobile.reader.librarycode.util.SyncUtils;

/**
 * Offers to refresh the library from the store, as SyncUtils.showRefreshLibraryDialog does.
 */
class ReadingActivity$34
  implements DialogBuilderFragment.DialogBuilder
{
  final ReadingActivity activity;

  ReadingActivity$34(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public Dialog createDialog(Context paramContext, Bundle paramBundle)
  {
    return new AlertDialog.Builder(this.activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(StringIds.refreshLibraryTitle).setMessage(StringIds.refreshLibraryMessage).setPositiveButton(StringIds.refreshLibraryOk, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        // The sync is started from the dialog, which is gone by then; nothing here waits for the
        // result or reports it.
        SyncUtils.sync(ReadingActivity$34.this.activity);
      }
    }).setNegativeButton(StringIds.refreshLibraryCancel, null).create();
  }
}
