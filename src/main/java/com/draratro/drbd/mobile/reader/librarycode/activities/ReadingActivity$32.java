/*
 * Builds the password prompt for a protected document. createDialog makes a masked text field, and
 * its OK listener stores the typed text on the document controller under "password" and then
 * reopens. Cancel closes the reading screen with code 10, the same code the other closing paths in
 * these dialogs use.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

/**
 * Asks for the password of a protected document. OK hands the password to the document and opens
 * it again; a wrong one comes back as BadPassword (ReadingActivity$42).
 */
class ReadingActivity$32
  implements DialogBuilderFragment.DialogBuilder
{
  final ReadingActivity activity;
  final int title;
  final int message;

  ReadingActivity$32(ReadingActivity paramReadingActivity, int paramTitle, int paramMessage)
  {
    this.activity = paramReadingActivity;
    this.title = paramTitle;
    this.message = paramMessage;
  }

  @Override
  public Dialog createDialog(Context paramContext, Bundle paramBundle)
  {
    // The field is made anew on each createDialog call, so text typed earlier is not kept if the
    // dialog is built again.
    final EditText passwordText = new EditText(this.activity);
    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    return new AlertDialog.Builder(this.activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(this.title).setMessage(this.message).setView(passwordText).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        // The password is set before reopening, because the reopen step reads it from the
        // controller; an empty field sends an empty string.
        ReadingActivity$32.this.activity.documentController.setParameter("password", passwordText.getText().toString());
        ReadingActivity.access$6100(ReadingActivity$32.this.activity);
      }
    }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        // Cancel closes the book rather than leaving it locked and unreadable.
        ReadingActivity$32.this.activity.cleanupAndClose(10);
      }
    }).create();
  }
}
