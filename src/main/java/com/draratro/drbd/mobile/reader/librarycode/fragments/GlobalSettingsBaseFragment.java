/*
 * Base for the settings page fragments: it holds a string resource ID for the page title, fixed at
 * construction, and a settable shown index that starts at 0.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import com.actionbarsherlock.app.SherlockFragment;

public class GlobalSettingsBaseFragment extends SherlockFragment
{
  private final int nameResourceId;
  /**
   * Stored only here; getShownIndex returns it as set, with no range check.
   */
  private int shownIndex = 0;

  public GlobalSettingsBaseFragment(int nameResourceId)
  {
    this.nameResourceId = nameResourceId;
  }

  public final int getNameResourceId()
  {
    return nameResourceId;
  }

  public final int getShownIndex()
  {
    return shownIndex;
  }

  public final void setShownIndex(int shownIndex)
  {
    this.shownIndex = shownIndex;
  }
}
