package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

class ReadingActivity$27
  implements MenuItem.OnMenuItemClickListener
{
  final ReadingActivity activity;

  ReadingActivity$27(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    Intent localIntent = new Intent(this.activity, TutorialActivity.class);
    // The "tutorial.type" extra selects the reading tutorial, which starts on top of this
    // activity.
    localIntent.putExtra("tutorial.type", "reading");
    this.activity.startActivity(localIntent);
    return true;
  }
}
