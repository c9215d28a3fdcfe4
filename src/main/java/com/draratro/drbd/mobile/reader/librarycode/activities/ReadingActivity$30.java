/*
 * Builds the dialog that offers the network reading position. The message is a string resource
 * filled with params, and the serialized position travels in positionData until the Yes listener,
 * ReadingActivity$30$1, uses it.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

/**
 * Asks whether to go to the reading position found on the network (see ReadingActivity$29$1 for
 * the time and date passed in params).
 */
class ReadingActivity$30
  implements DialogBuilderFragment.DialogBuilder
{
  final ReadingActivity activity;
  final int messageText;
  final Object[] params;
  /**
   * Opaque serialized location, passed as it is to jumpToSerializedLocation.
   */
  final byte[] positionData;

  ReadingActivity$30(ReadingActivity paramReadingActivity, int paramMessageText, Object[] paramParams, byte[] paramPositionData)
  {
    this.activity = paramReadingActivity;
    this.messageText = paramMessageText;
    this.params = paramParams;
    this.positionData = paramPositionData;
  }

  @Override
  public Dialog createDialog(Context paramContext, Bundle paramBundle)
  {
    // The activity, not paramContext, backs the builder; getString fills the message's format
    // arguments from params, and No has no listener, so it only closes the dialog.
    return new AlertDialog.Builder(this.activity).setIcon(android.R.drawable.ic_dialog_info).setMessage(this.activity.getString(this.messageText, this.params)).setPositiveButton(StringIds.yes, new ReadingActivity$30$1(this)).setNegativeButton(StringIds.no, null).create();
  }
}
