/*
 * Receives the result of checking whether a reading position is visible. A failed check is retried
 * by sending the request back through the message handler after 500 ms, and a position found not
 * visible leads to posting the dialog task.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Message;

import com.draratro.drbd.mobile.reader.librarycode.callback.ReadingPosition;
import com.draratro.drbd.reading2.android.interfaces.ICheckLocationIsVisibleListener;

class ReadingActivity$29
  implements ICheckLocationIsVisibleListener
{
  final ReadingActivity activity;
  final ReadingPosition request;

  ReadingActivity$29(ReadingActivity readingActivity, ReadingPosition request)
  {
    this.activity = readingActivity;
    this.request = request;
  }

  @Override
  public void onChecked(boolean isVisible, boolean success, byte[] errorLocation)
  {
    // Nothing happens once the activity's message handler is null, so no retry and no dialog are
    // scheduled.
    if (this.activity.messageHandler != null)
    {
      if (!success)
      {
        // Not checked yet: retry after a short delay
        Message message = new Message();
        message.what = 0;
        message.obj = this.request;
        this.activity.messageHandler.sendMessageDelayed(message, 500L);
      }
      else if (!isVisible)
      {
        // A visible position needs no dialog, so a successful visible check does nothing.
        this.activity.messageHandler.post(new ReadingActivity$29$1(this));
      }
    }
  }
}
