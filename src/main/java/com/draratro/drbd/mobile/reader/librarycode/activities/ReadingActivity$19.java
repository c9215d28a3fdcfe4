/*
 * Supplies the search fragment's view as the search menu item's action view. It then posts a task
 * through the activity's message handler, and that task attaches the query listener.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.ActionProvider;

class ReadingActivity$19 extends ActionProvider
{
  final ReadingActivity activity;

  ReadingActivity$19(ReadingActivity paramReadingActivity, Context paramContext)
  {
    super(paramContext);
    this.activity = paramReadingActivity;
  }

  @Override
  public View onCreateActionView()
  {
    // Detach the search view from any previous parent before handing it out again
    if ((this.activity.searchFragment.getView() != null) && (this.activity.searchFragment.getView().getParent() != null))
      ((ViewGroup)this.activity.searchFragment.getView().getParent()).removeView(this.activity.searchFragment.getView());
    // The listener is attached in a posted task rather than directly here, so it runs only after
    // this method has returned the view.
    this.activity.messageHandler.post(new ReadingActivity$19$1(this));
    return this.activity.searchFragment.getView();
  }
}
