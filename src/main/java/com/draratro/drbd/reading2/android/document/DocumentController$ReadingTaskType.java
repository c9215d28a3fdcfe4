/*
 * Kinds of reading task, each tagged with a numeric priority, with the constants declared from the
 * highest value to the lowest.
 */
package com.draratro.drbd.reading2.android.document;

public enum DocumentController$ReadingTaskType
{
  Close(1003),
  SetParameter(1001),
  Open(1000),
  UpdateStats(802),
  ChangePageLayout(801),
  ChangePage(800),
  /**
   * Several kinds share a priority value, for example 701 here and 500 and 498 below.
   */
  PopulateCurrentPageGroup(701),
  RenderPageArea(701),
  CheckLocationVisibility(500),
  GetBounds(500),
  GetText(500),
  ToggleMask(500),
  HitTest(500),
  GetParameter(500),
  Search(499),
  UpdateMarkup(498),
  AddHighlight(498),
  RemoveHighlight(498),
  AddBookmark(498),
  RemoveBookmark(498),
  PopulateBackgroundPageGroup(301),
  GenerateViewCache(300);

  private int priority;

  DocumentController$ReadingTaskType(int priority)
  {
    this.priority = priority;
  }
}
