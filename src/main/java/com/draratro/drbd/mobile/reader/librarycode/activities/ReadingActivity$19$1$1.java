/*
 * Handles queries from the search box: typing is not acted on, while a submitted query either
 * starts a search in the results panel or, if it is blank, shows a toast asking for text.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSearchView;
import com.draratro.drbd.reading2.android.utils.StringUtils;

class ReadingActivity$19$1$1
  implements ReadingSearchView.OnQueryTextListener
{
  final ReadingActivity$19$1 listenerSetup;

  ReadingActivity$19$1$1(ReadingActivity$19$1 listenerSetup)
  {
    this.listenerSetup = listenerSetup;
  }

  @Override
  public boolean onSearchQueryTextChanged(String query)
  {
    return false;
  }

  @Override
  public boolean onSearchQueryTextSubmit(String query)
  {
    // A query made only of Unicode whitespace counts as empty; for example "  " trims to length 0
    // and gets the toast. The keyboard is hidden before the search starts.
    if ((query != null) && (StringUtils.trimUnicodeWhitespace(query).length() > 0))
    {
      this.listenerSetup.actionProvider.activity.searchFragment.hideIME();
      this.listenerSetup.actionProvider.activity.searchResultPanel.search(query);
    }
    else
    {
      Toast toast = Toast.makeText(this.listenerSetup.actionProvider.activity, this.listenerSetup.actionProvider.activity.getString(StringIds.emptySearchQueryMessage), 10000);
      this.listenerSetup.actionProvider.activity.showToast(toast);
    }
    // Both branches return true, so every submit is reported as handled.
    return true;
  }
}
