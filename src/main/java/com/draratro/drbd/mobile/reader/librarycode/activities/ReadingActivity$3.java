/*
 * Jumps the document controller to the page number the navigation bar reports, passing true as the
 * second argument.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.mobile.reader.librarycode.views.ReadingNavigationBar;

class ReadingActivity$3
  implements ReadingNavigationBar.OnPageChangedListener
{
  final ReadingActivity activity;

  ReadingActivity$3(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onPageChanged(int paramInt)
  {
    this.activity.documentController.jumpToIntrinsicPage(paramInt, true);
  }
}
