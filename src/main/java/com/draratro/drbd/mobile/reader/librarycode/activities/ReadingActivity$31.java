/*
 * Builds the notice that markup sync is unsupported, with two buttons. OK only closes the dialog,
 * while "Don't show again" writes false under the preference key before the dialog closes. The key
 * string must match the one showUnsupportedSyncDialog reads, or the choice has no effect.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.reader.preferences.ConfigPreferences;

/**
 * Tells that bookmarks and highlights are not synced for this book in this layout. "Don't show
 * again" clears the preference that showUnsupportedSyncDialog reads.
 */
class ReadingActivity$31
  implements DialogBuilderFragment.DialogBuilder
{
  final ReadingActivity activity;

  ReadingActivity$31(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public Dialog createDialog(Context paramContext, Bundle paramBundle)
  {
    return new AlertDialog.Builder(this.activity).setIcon(android.R.drawable.ic_dialog_info).setMessage(StringIds.markupSyncUnsupportedMessage).setPositiveButton(StringIds.ok, null).setNegativeButton(StringIds.dontShowAgain, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        // Only this button writes the preference; OK leaves it as it was, so the notice can come
        // back.
        ConfigPreferences.getInstance().setBoolValue("showDialog_UnsupportedDotbookSync", false);
      }
    }).create();
  }
}
