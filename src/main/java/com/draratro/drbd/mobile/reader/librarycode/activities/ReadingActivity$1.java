/*
 * Handles a click in the reading screen by opening the book's web detail page in WebStoreActivity,
 * or the region's store home page when the book has no such page.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.View;

import com.google.analytics.tracking.android.n;
import com.draratro.drbd.reader.android.region.RegionSettings2;

class ReadingActivity$1
  implements View.OnClickListener
{
  final ReadingActivity activity;

  ReadingActivity$1(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onClick(View paramView)
  {
    n.b().a("ReadingView", "Launch_Store", "Sample", Long.valueOf(0L));
    String str = this.activity.retainedState.book.getWeb_detail();
    // A null web detail string and an empty one both fall back to the store's home setting from
    // RegionSettings2.
    if ((str != null) && (str.length() > 0))
      WebStoreActivity.launchUrl(this.activity, str);
    else
      WebStoreActivity.launchStore(this.activity, RegionSettings2.getInstance().getSetting("home"));
  }
}
