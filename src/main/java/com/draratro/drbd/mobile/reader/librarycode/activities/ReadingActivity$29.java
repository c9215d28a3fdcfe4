package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Message;

import com.draratro.drbd.mobile.reader.librarycode.callback.ReadingPosition;
import com.draratro.drbd.reading2.android.interfaces.ICheckLocationIsVisibleListener;

/**
 * Reacts to the result of a visibility check for a reading position.
 */
class ReadingActivity$29
  implements ICheckLocationIsVisibleListener
{
  final ReadingActivity activity;
  final ReadingPosition request;

  ReadingActivity$29(ReadingActivity paramReadingActivity, ReadingPosition paramReadingPosition)
  {
    this.activity = paramReadingActivity;
    this.request = paramReadingPosition;
  }

  @Override
  public void onChecked(boolean paramBoolean1, boolean paramBoolean2, byte[] paramArrayOfByte)
  {
    // Without a message handler nothing happens: there is no retry and no dialog.
    if (this.activity.messageHandler != null)
    {
      if (!paramBoolean2)
      {
        // Not checked yet: retry after a short delay
        Message localMessage = new Message();
        localMessage.what = 0;
        localMessage.obj = this.request;
        // The same request is resent as message 0 after 500 ms. When the check has completed and
        // the first flag is false, the location dialog is posted instead.
        this.activity.messageHandler.sendMessageDelayed(localMessage, 500L);
      }
      else if (!paramBoolean1)
      {
        this.activity.messageHandler.post(new ReadingActivity$29$1(this));
      }
    }
  }
}
