/*
 * Contract for page fragments: they report their section, state, title, name and focus, take
 * options-menu callbacks, and receive calls for page selection, deselection and refresh.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity;

public interface SonyFragmentInterface
{
    public int getFragmentSection();

    public int getFragmentState();

    public String getTitle();

    public String getFragmentName();

    public boolean isInFocus();

    public boolean handleOnPrepareOptionsMenu(Menu menu);

    public boolean handleOnOptionsItemSelected(MenuItem item, Menu menu);

    public void onPageDeselected(SonyActivity activity);

    public void onPageSelected(SonyActivity activity);

    public void refreshFragment();

}
