/*
 * Delayed task that turns the orientation hint off on the reading view.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

/**
 * Hides the orientation hint 2.5 s after showOrientationChangeOverlay showed it.
 */
class ReadingActivity$39
  implements Runnable
{
  final ReadingActivity activity;

  ReadingActivity$39(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void run()
  {
    // If the reading view is gone by the time this runs, the task does nothing.
    if (this.activity.readingView != null)
      this.activity.readingView.setShowOrientationHint(false);
  }
}
