/*
 * Listens to the end-of-publication bar. Dismissing it hides both the overlay and the action bar,
 * sharing opens ShareActivity for the current book, and the store button opens the book's web
 * detail page or the region's store home page.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.text.TextUtils;

import com.google.analytics.tracking.android.n;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.share.ShareActivity;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingEndOfPublicationBar$OnClickedListener;
import com.draratro.drbd.reader.android.region.RegionSettings2;

class ReadingActivity$2
  implements ReadingEndOfPublicationBar$OnClickedListener
{
  final ReadingActivity activity;

  ReadingActivity$2(ReadingActivity readingActivity)
  {
    this.activity = readingActivity;
  }

  @Override
  public void onDismissed()
  {
    this.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
  }

  @Override
  public void onShare()
  {
    // The share and store handlers each pass an event labelled End_of_Publication to n.b().a
    // before acting.
    n.b().a("ReadingView", "Share", "End_of_Publication", Long.valueOf(0L));
    Book book = this.activity.retainedState.book;
    ShareActivity.show(this.activity, book);
  }

  @Override
  public void onStore()
  {
    n.b().a("ReadingView", "Launch_Store", "End_of_Publication", Long.valueOf(0L));
    String webDetail = this.activity.retainedState.book.getWeb_detail();
    // TextUtils.isEmpty treats null and the empty string alike, so either one falls back to the
    // home setting.
    if (TextUtils.isEmpty(webDetail))
      WebStoreActivity.launchStore(this.activity, RegionSettings2.getInstance().getSetting("home"));
    else
      WebStoreActivity.launchUrl(this.activity, webDetail);
  }
}
