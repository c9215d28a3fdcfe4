/*
 * Expands the search menu item's action view when run, and does nothing if the activity's search
 * menu item is still null.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

class ReadingActivity$28
  implements Runnable
{
  final ReadingActivity activity;

  ReadingActivity$28(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void run()
  {
    if (this.activity.searchMenuItem != null)
      this.activity.searchMenuItem.expandActionView();
  }
}
