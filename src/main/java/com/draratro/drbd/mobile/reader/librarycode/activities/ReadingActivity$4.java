/*
 * Bridges the search result panel and the document controller. Matches arrive one by one through
 * onSearchProgress and are then replaced by the full list in onSearchComplete. onSearch clears old
 * marks and opens the panel, and picking a result jumps there and hides everything. stateManager
 * sets the overlay and the action bar together.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSearchResultPanel;
import com.draratro.drbd.reading2.android.interfaces.ISearchResultModel;

import java.util.List;

/**
 * Passes the search panel's events to the document controller, which marks the matches on the
 * pages, and jumps to a result the user picks.
 */
class ReadingActivity$4
  implements ReadingSearchResultPanel.SearchResultActionListener
{
  final ReadingActivity activity;

  ReadingActivity$4(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onSelectedSearchResult(ISearchResultModel paramISearchResultModel)
  {
    // The panel closes so the page with the match can be seen; its results stay for the next
    // tap on search (ReadingActivity$20).
    this.activity.documentController.jumpToLocation(paramISearchResultModel.getLocationStart(), true);
    this.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
  }

  @Override
  public void onSearchCancelled()
  {
    // Cancelling only stops the search; matches already marked stay.
    this.activity.documentController.stopSearch();
  }

  @Override
  public void onSearchComplete(List<ISearchResultModel> paramList)
  {
    // The final list replaces the ones added while the search ran, so marks end up matching the
    // panel exactly.
    this.activity.documentController.replaceSearchResults(paramList);
  }

  @Override
  public void onSearchProgress(ISearchResultModel paramISearchResultModel)
  {
    // Each match is marked as soon as it is found, before the search completes.
    this.activity.documentController.addSearchResult(paramISearchResultModel);
  }

  @Override
  public void onSearch()
  {
    // A new search drops the marks of the previous one and shows the result panel.
    this.activity.documentController.clearSearchResults();
    this.activity.stateManager.setState(ReadingActivity$OverlayState.SearchResults, ReadingActivity$ActionBarState.Search);
  }
}
