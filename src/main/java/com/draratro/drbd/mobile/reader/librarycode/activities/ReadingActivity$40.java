/*
 * Handles the reading view's touch callbacks. Taps and page turns change the overlay and action
 * bar through stateManager, links and mask links go to the document controller or the browser, and
 * bookmark taps go to bookmarkHandler. The boolean return says whether the view should treat the
 * touch as used. Entering and leaving reading mode send the start and end messages to the
 * registered callbacks.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.mobile.reader.librarycode.util.ExternalBrowserLauncher;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.IReadingTouchListener;
import com.draratro.drbd.reading2.android.interfaces.ISearchResultModel;
import com.draratro.drbd.reading2.android.model.ExternalLinkModel;
import com.draratro.drbd.reading2.android.model.InternalLinkModel;
import com.draratro.drbd.reading2.android.model.MaskLinkModel;

/**
 * Touches on the reading view. A tap in the middle shows the navigation bar with the action bar,
 * or hides whatever is shown; any other tap while something is shown only hides it. Returning true
 * tells the view the touch was used.
 */
class ReadingActivity$40
  implements IReadingTouchListener
{
  final ReadingActivity activity;

  ReadingActivity$40(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  /**
   * True if either the overlay or the action bar is visible, since they can be set apart.
   */
  private boolean isShowingSomething()
  {
    return (this.activity.stateManager.getOverlayState() != ReadingActivity$OverlayState.Gone) || (this.activity.stateManager.getActionBarState() != ReadingActivity$ActionBarState.Gone);
  }

  @Override
  public boolean onTapRegion(ReadingEnums.TouchRegionEnum paramTouchRegionEnum)
  {
    // Hiding comes first and ignores the region, so a middle tap while the bar is up hides it
    // rather than showing it again.
    if (isShowingSomething())
    {
      this.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
      return true;
    }
    if (paramTouchRegionEnum == ReadingEnums.TouchRegionEnum.Middle)
    {
      this.activity.stateManager.setState(ReadingActivity$OverlayState.Navigation, ReadingActivity$ActionBarState.Normal);
      return true;
    }
    // Taps outside the middle with nothing shown return false and are left to the reading view.
    return false;
  }

  @Override
  public boolean onPageTurned()
  {
    // Turning the page hides the navigation and settings; the end-of-publication bar is left to
    // ReadingActivity$42.onVisitedPage.
    if (this.activity.stateManager.getOverlayState() == ReadingActivity$OverlayState.Navigation || this.activity.stateManager.getOverlayState() == ReadingActivity$OverlayState.Settings)
      this.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
    // Always false, so the page turn itself still goes ahead however the overlays change.
    return false;
  }

  @Override
  public boolean onTapBookmark(IPageModel paramIPageModel, boolean paramBoolean)
  {
    // When markup is not supported, the tap is not used and no bookmark changes.
    if (!this.activity.isMarkupSupported())
      return false;
    // Toggle adds a bookmark on an unmarked page and removes one that is already there.
    this.activity.bookmarkHandler.toggle(paramIPageModel);
    return true;
  }

  @Override
  public boolean onTapExternalLink(ExternalLinkModel paramExternalLinkModel)
  {
    ExternalBrowserLauncher.launchBrowser(this.activity, paramExternalLinkModel.getUrl());
    return true;
  }

  @Override
  public boolean onTapInternalLink(InternalLinkModel paramInternalLinkModel)
  {
    // True is passed, as for the other jumps, so the link jump goes into the jump history.
    this.activity.documentController.jumpToLocation(paramInternalLinkModel.getLocation(), true);
    return true;
  }

  @Override
  public boolean onTapSearchResult(ISearchResultModel paramISearchResultModel)
  {
    // A tapped match brings the result panel back.
    this.activity.stateManager.setState(ReadingActivity$OverlayState.SearchResults, ReadingActivity$ActionBarState.Search);
    return true;
  }

  @Override
  public boolean onTapMaskLink(MaskLinkModel paramMaskLinkModel)
  {
    // The controller flips the mask link's state; the tap is always reported as used.
    this.activity.documentController.toggleMaskLink(paramMaskLinkModel);
    return true;
  }

  @Override
  public void onEnterMode(ReadingEnums.ReadingModeEnum paramReadingModeEnum)
  {
    // Entering reading mode starts the reading view for the registered callbacks.
    if (paramReadingModeEnum == ReadingEnums.ReadingModeEnum.Reading)
      ReadingActivity.sendStartReadingViewMessageCB();
  }

  @Override
  public void onExitMode(ReadingEnums.ReadingModeEnum paramReadingModeEnum)
  {
    if (paramReadingModeEnum == ReadingEnums.ReadingModeEnum.Reading)
      ReadingActivity.sendEndReadingViewMessageCB();
  }
}
