/*
 * Starts TutorialActivity when the menu item is clicked, with the tutorial.type extra set to
 * "reading", and reports the click as handled.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

class ReadingActivity$27
  implements MenuItem.OnMenuItemClickListener
{
  final ReadingActivity activity;

  ReadingActivity$27(ReadingActivity readingActivity)
  {
    this.activity = readingActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item)
  {
    Intent tutorial = new Intent(this.activity, TutorialActivity.class);
    tutorial.putExtra("tutorial.type", "reading");
    this.activity.startActivity(tutorial);
    return true;
  }
}
