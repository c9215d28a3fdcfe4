/*
 * Attaches the query listener to the search fragment when run, and skips this if the fragment is
 * null at that point.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

class ReadingActivity$19$1
  implements Runnable
{
  final ReadingActivity$19 actionProvider;

  ReadingActivity$19$1(ReadingActivity$19 paramActionProvider)
  {
    this.actionProvider = paramActionProvider;
  }

  @Override
  public void run()
  {
    if (this.actionProvider.activity.searchFragment != null)
      this.actionProvider.activity.searchFragment.setOnQueryTextListener(new ReadingActivity$19$1$1(this));
  }
}
