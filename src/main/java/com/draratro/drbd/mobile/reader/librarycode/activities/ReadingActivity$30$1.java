/*
 * Click listener for the Yes button of the network-position dialog. It reaches the activity and
 * the serialized position through the ReadingActivity$30 builder it holds.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.DialogInterface;

/**
 * Yes: the book jumps to the network position, which is kept in the jump history.
 */
class ReadingActivity$30$1
  implements DialogInterface.OnClickListener
{
  final ReadingActivity$30 builder;

  ReadingActivity$30$1(ReadingActivity$30 paramBuilder)
  {
    this.builder = paramBuilder;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // If the activity has no document controller when Yes is tapped, nothing happens and the
    // dialog just closes.
    if (this.builder.activity.documentController != null)
      this.builder.activity.documentController.jumpToSerializedLocation(this.builder.positionData, true);
  }
}
