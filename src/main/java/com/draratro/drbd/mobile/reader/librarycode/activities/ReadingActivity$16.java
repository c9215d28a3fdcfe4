/*
 * Calls the reading activity's restoreState when run, so the restore can be queued and performed
 * later rather than at once.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

class ReadingActivity$16
  implements Runnable
{
  final ReadingActivity activity;

  ReadingActivity$16(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void run()
  {
    this.activity.restoreState();
  }
}
