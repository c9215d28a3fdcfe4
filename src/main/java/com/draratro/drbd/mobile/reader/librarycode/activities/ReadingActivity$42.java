/*
 * Relays document lifecycle events from the reading engine to ReadingActivity, reading and writing
 * the activity's retainedState and settings directly. A successful open syncs the page-flow
 * setting with the document, shows title and author in the action bar, applies fixed layout
 * defaults for XMDF and EPUB 3 books, saves the book through BookDbOperation and sets loadState to
 * 3. A failed open hides the progress indicator and maps the error to a dialog or to closing the
 * activity. The other callbacks toggle the progress indicator, update the jump and extra menu
 * items, forward page counts to the navigation bar, and show or remove the end-of-publication
 * overlay.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.res.Configuration;

import com.actionbarsherlock.app.ActionBar;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

/**
 * Code for the document in order to provide events of when the document is
 * loaded and unloaded.
 */
class ReadingActivity$42 implements IDocumentStateListener
{
	/**
	 * Activity whose fields the callbacks change; it is set once at construction and is not
	 * null-checked in this class.
	 */
	final ReadingActivity activity;

    ReadingActivity$42(final ReadingActivity readingActivity)
    {
        activity = readingActivity;
    }

    /**
     * Called when the book starts being prepared
     */
    public void onBeginPreparingBook()
    {
        activity.showProgress();
    }

    /**
     * Called when the document is closed
     */
    public void onCloseEvent()
    {
        // Marks the document as closed; onOpenEvent sets the same field to 3 after a successful
        // open.
        activity.retainedState.loadState = 4;
    }

    /**
     * Called when the book has been prepared
     */
    public void onEndPreparingBook()
    {
        activity.hideProgress();
    }

    public void onJumpBeginEvent()
    {
    }

   /**
    *  Called when the page is finished jumping
    */
    public void onJumpFinishEvent(ILocationModel ilocationmodel)
    {
    }

    /**
     * Called when the jump history changes. The jump back menu item is enabled
     * if the user can jump back to the location they were before the jump.
     */
    public void onJumpHistoryChangedEvent(boolean has_jump_back)
    {
        // The enabled state comes from documentController.hasPreviousJumpLocation(), not from
        // has_jump_back; when the menu item is null the event has no effect.
        if (activity.jumpBackMenuItem != null)
            activity.jumpBackMenuItem.setEnabled(activity.documentController.hasPreviousJumpLocation());
    }

    /**
     * Called when the document has been opened.
     */
    public void onOpenEvent(ReaderErrors.DocumentOpenErrors errors)
    {
        // Only None counts as success; every other value goes to the error branch below.
        if (errors == ReaderErrors.DocumentOpenErrors.None)
        {
            // An Auto page-flow setting is replaced with the flow the opened document reports, so
            // afterwards the setting holds a concrete direction.
            if (activity.settings.getPageFlowSetting().getValue() == ReadingEnums.PageFlowEnum.Auto)
            {
                ReadingEnums.PageFlowEnum pageflowenum = activity.documentController.getState().getPageFlow();
                activity.settings.getPageFlowSetting().setValue(pageflowenum, true);
            }

            // For EPUB 3 books whose document declares its own page flow, the page-flow setting is
            // hidden after the sync above.
            if (activity.retainedState.documentType == ReadingEnums.DocumentType.EPUB
                    && activity.retainedState.epubVersion == 3
                    && activity.documentController.getState().hadDocumentPageFlow())
            {
                activity.settings.getPageFlowSetting().setVisible(false);
            }

            // Title and author are cached in retainedState before they are shown.
            activity.retainedState.title = activity.retainedState.book.getTitle();
            activity.retainedState.author = activity.retainedState.book.getAuthor();

            /*
             * Set title and author in the action bar
             */
            ActionBar actionbar = activity.getSupportActionBar();
            // With no action bar, title and author are still cached but not shown.
            if (actionbar != null)
            {
                actionbar.setTitle(activity.retainedState.title);
                actionbar.setSubtitle(activity.retainedState.author);
            }

            // Layout presets apply only when SessionManager allows them. XMDF is tested first,
            // then EPUB 3, and every other document type keeps its current settings.
            if(!SessionManager.isLayoutPresetDisabled() && activity.retainedState.documentType == ReadingEnums.DocumentType.XMDF)
             {
            	// If this book is XMDF, set the overlay/spread defaults.
            	ReadingEnums.ContentOrientationEnum orientation = activity.documentController.getState().getContentOrientation();
            	// Only portrait content gets defaults; landscape or any other content orientation
            	// reaches the default case and changes nothing.
            	switch(orientation)
            	{
                    case Portrait :
                    {
                    	// Writes prefs 128 and 1024, the values ReadingActivity$9 stores for two
                    	// pages in landscape and one page in portrait, then saves the book.
                    	activity.retainedState.book.setNewUserPrefs(128);
                        activity.retainedState.book.setNewUserPrefs(1024);
                    	BookDbOperation.getInstance().update(activity.retainedState.book, false);
                    	activity.settings.getPagesVisibleSetting().setEnabled(true);
                    	// The pages-visible control is enabled but hidden, so the value set below
                    	// is not offered to the user.
                    	activity.settings.getPagesVisibleSetting().setVisible(false);

                         // The page count follows the current device orientation: landscape gives
                         // Two, and portrait or any other value gives One.
                         if(activity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                         {
                                 activity.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.Two,false);
                         }
                         else
                         {
                                 activity.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One,false);
                         }
                         break;
                    }
                     default :
                    	 break; 
            	}
             }
            else if(!SessionManager.isLayoutPresetDisabled() && activity.retainedState.documentType == ReadingEnums.DocumentType.EPUB && activity.retainedState.epubVersion == 3)
             {
                     // If this book is EPUB 3, set the overlay/spread defaults.
                     ReadingEnums.ContentSpreadEnum spreadState = activity.documentController.getState().getContentSpread();
                     // orientation may be overwritten below, so later checks see the adjusted
                     // value rather than the document's own.
                     ReadingEnums.ContentOrientationEnum orientation = activity.documentController.getState().getContentOrientation();
                     // overlay stays null when no rule below matches, which skips every setting
                     // change except recording spreadEnabled.
                     ReadingEnums.PagesVisibleEnum overlay = null;
                     boolean spreadEnabled = false; // spread or not
                     boolean disabledOverlay = false; // used to see if hide the control

                     // decide the overlay & spread value from the content spread and orientation
                     if(spreadState == ReadingEnums.ContentSpreadEnum.Double)
                     {
                             // A Double spread always means two pages with the control locked. The
                             // book is treated as landscape so that the landscape path below runs.
                             overlay = ReadingEnums.PagesVisibleEnum.Two;
                             orientation = ReadingEnums.ContentOrientationEnum.Landscape;
                             disabledOverlay = true;
                             spreadEnabled = true;
                     }

                     else if(spreadState == ReadingEnums.ContentSpreadEnum.Full)
                     {
                             // A Full spread always gives one page with spread enabled. Only an
                             // orientation that is neither portrait nor landscape leaves
                             // disabledOverlay false, which leads to the one-page branch further
                             // down.
                             if(orientation == ReadingEnums.ContentOrientationEnum.Portrait)
                             {
                                     overlay = ReadingEnums.PagesVisibleEnum.One;
                                     disabledOverlay = true;
                                     spreadEnabled = true;
                             }

                             else if(orientation == ReadingEnums.ContentOrientationEnum.Landscape)
                             {
                                     overlay = ReadingEnums.PagesVisibleEnum.One;
                                     spreadEnabled = true;
                                     disabledOverlay = true;
                             }
                             else
                             {
                                     overlay = ReadingEnums.PagesVisibleEnum.One;
                                     spreadEnabled = true;
                             }
                     }

                     else
                     {
                             // Any other spread, including Auto: portrait gives one page with
                             // spread, landscape gives two pages without spread, and any other
                             // orientation leaves overlay null. Example: Auto with landscape
                             // content gives overlay Two, spreadEnabled false and disabledOverlay
                             // true.
                             if(orientation == ReadingEnums.ContentOrientationEnum.Portrait)
                             {
                                     overlay = ReadingEnums.PagesVisibleEnum.One;
                                     spreadEnabled = true;
                                     disabledOverlay = true;
                             }
                             else if(orientation == ReadingEnums.ContentOrientationEnum.Landscape)
                             {
                                     overlay = ReadingEnums.PagesVisibleEnum.Two;
                                     spreadEnabled = false;
                                     disabledOverlay = true;
                             }
                     }                                      

                     // Without a default overlay value the current settings are used as they are
                     if(overlay!=null)
                     {
                             // ensure the settings don't changed by user                	 
                             if(disabledOverlay)
                             {
                                     // Portrait book: one page, with the screen locked to
                                     // portrait.
                                     if(orientation == ReadingEnums.ContentOrientationEnum.Portrait)
                                     {
                                             // one page overlay
                                             activity.retainedState.book.setNewUserPrefs(64);
                                             activity.retainedState.book.setNewUserPrefs(1024);
                                             BookDbOperation.getInstance().update(activity.retainedState.book, false);

                                             // set overlay to 1 page mode
                                             activity.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);

                                             // set screen orientation to portrait mode
                                             activity.settings.getScreenOrientationSetting().setEnabled(true);

                                             // A device already in portrait or reverse portrait
                                             // keeps that orientation; any other orientation is
                                             // replaced with Portrait.
                                             ReadingEnums.ScreenOrientationEnum scrOrientation = activity.getActualScreenOrientation();
                                             if (scrOrientation ==  ReadingEnums.ScreenOrientationEnum.Portrait
                                                             || scrOrientation == ReadingEnums.ScreenOrientationEnum.PortraitReverse) 
                                             {
                                                     activity.settings.getScreenOrientationSetting().setValue(scrOrientation, false);
                                             }
                                             else
                                             {
                                                     activity.settings.getScreenOrientationSetting().setValue( ReadingEnums.ScreenOrientationEnum.Portrait, false);
                                             }

                                             // hide the orientation option:
                                             activity.settings.getScreenOrientationSetting().setVisible(false);
                                             // The orientation setting was enabled before its
                                             // value was written and is hidden and disabled
                                             // afterwards, which leaves it fixed for this book.
                                             activity.settings.getScreenOrientationSetting().setEnabled(false);
                                     }
                                     else
                                     {
                                        // the book is landscape
                                        activity.settings.getScreenOrientationSetting().setEnabled(true);

                                        // Landscape book, reached for landscape content and for
                                        // every Double spread.
                                        ReadingEnums.ScreenOrientationEnum scrOrientation = activity.getActualScreenOrientation();
                                        if (scrOrientation ==  ReadingEnums.ScreenOrientationEnum.Landscape
                                                || scrOrientation == ReadingEnums.ScreenOrientationEnum.LandscapeReverse)
                                        {
                                                // Pages visible is forced only for non-Auto spreads,
                                                // and only when the device is already in landscape;
                                                // otherwise the current value stays. In the Auto
                                                // example above, nothing is forced here.
                                                if(spreadState != ReadingEnums.ContentSpreadEnum.Auto)
                                                {
                                                        // in the landscape and it's non-auto spread mode
                                                        activity.settings.getPagesVisibleSetting().setValue(overlay==ReadingEnums.PagesVisibleEnum.Two
                                                                        ? ReadingEnums.PagesVisibleEnum.Two : ReadingEnums.PagesVisibleEnum.One, false);
                                                }

                                                //set orientation
                                                activity.settings.getScreenOrientationSetting().setValue(scrOrientation, false);
                                        }
                                        else
                                        {
                                                // A portrait device is switched to Landscape, and
                                                // pages visible is left unchanged.
                                                activity.settings.getScreenOrientationSetting().setValue( ReadingEnums.ScreenOrientationEnum.Landscape, false);                                                
                                        }              
                                        
                                        // Non-Auto spreads also store the choice in the book, 128
                                        // for overlay Two and 64 otherwise, plus 1024, and the
                                        // pages-visible control is hidden. Example: a Double
                                        // spread writes 128 and 1024; a Full spread with landscape
                                        // content writes 64 and 1024.
                                        if(spreadState != ReadingEnums.ContentSpreadEnum.Auto)
                                        {
                                                // set the user settings
                                                activity.retainedState.book.setNewUserPrefs(overlay==ReadingEnums.PagesVisibleEnum.Two
														? 128 : 64);
                                                activity.retainedState.book.setNewUserPrefs(1024);
                                                BookDbOperation.getInstance().update(activity.retainedState.book, false);

                                                // never can change overlay option in the mode
                                                activity.settings.getPagesVisibleSetting().setVisible(false);
                                        }

                                        // hide the orientation option:
                                        activity.settings.getScreenOrientationSetting().setVisible(false);
                                        // Unlike pages visible, the orientation setting is hidden
                                        // and disabled for Auto spreads too.
                                        activity.settings.getScreenOrientationSetting().setEnabled(false);
                                     }
                             }
                             else
                             {
                                     // ensure the settings don't changed by user                                   
                                     activity.retainedState.book.setNewUserPrefs(64);
                                     // Reached only for a Full spread whose orientation is neither
                                     // portrait nor landscape; the screen orientation setting is
                                     // left unchanged on this path.
                                     activity.retainedState.book.setNewUserPrefs(1024);
                                     BookDbOperation.getInstance().update(activity.retainedState.book, false);                                           

                                     // set overlay to 1 page mode
                                     activity.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);
                                     // hide the overlay option:
                                     activity.settings.getPagesVisibleSetting().setVisible(false);
                             }
                     }

                     // record the spread enable flag for display overlay
                     activity.retainedState.spreadEnabled = spreadEnabled;
             }

            // Set only after every preset above has been applied; onCloseEvent later sets 4.
            activity.retainedState.loadState = 3;
        }
        else
        {
            // Progress is hidden before any dialog is shown or the activity is closed.
            activity.hideProgress();
            LogAdapter.debug(ReadingActivity.TAG, (new StringBuilder()).append("Unable to open document, ").append(errors).toString());
            // Each listed error gets its own message. Any error not listed gets the generic
            // cannotOpenMessage dialog.
            if (errors == ReaderErrors.DocumentOpenErrors.DrmUnknownError)
                activity.showCannotOpenDialog(StringIds.drmErrorMessage);
            else
            if (errors == ReaderErrors.DocumentOpenErrors.DrmExpired)
                activity.showCannotOpenDialog(StringIds.drmExpiredMessage);
            else
            if (errors == ReaderErrors.DocumentOpenErrors.DrmCorrupted)
            {
                // A corrupted DRM file shows no dialog: the store code is cleared and the activity
                // is closed with code 12.
                SessionManager.getInstance().setStoreCode(null);
                activity.cleanupAndClose(12);
            } else
            if (errors == ReaderErrors.DocumentOpenErrors.PasswordRequired)
                activity.showPasswordDialog(StringIds.passwordRequiredTitle, StringIds.passwordRequiredMessage);
            else
            if (errors == ReaderErrors.DocumentOpenErrors.BadPassword)
                activity.showPasswordDialog(StringIds.badPasswordTitle, StringIds.badPasswordMessage);
            else
            if (errors == ReaderErrors.DocumentOpenErrors.FileNotFound)
                activity.showCannotOpenDialog(StringIds.fileNotFoundMessage);
            else
                activity.showCannotOpenDialog(StringIds.cannotOpenMessage);
        }
    }

    /**
     * Called when the number of pages is discovered or changed
     * @param pageNumber
     * @param numberOfPages
     */
    public void onPageCountChangedEvent(int pageNumber, int numberOfPages)
    {
        // Integer.MAX_VALUE in either argument counts as not yet known and skips the update, as
        // does a null navigation bar. Note that updatePageCount takes the count before the page
        // number.
        if (pageNumber != Integer.MAX_VALUE && numberOfPages != Integer.MAX_VALUE && activity.navigationBar != null)
            activity.navigationBar.updatePageCount(numberOfPages, pageNumber);
    }

    /*
     * User has just finished turning pages
     */
    public void onVisitedPage(boolean isFirstPage, boolean isLastPage, boolean jumpEnabled)
    {
        // The previous last-page flag lets the overlay open only on the step onto the last page.
        // Example: moving from page 9 to the last page 10 turns false into true and shows it; a
        // second report while still on page 10 sees true and true and does nothing.
        boolean wasPendingFinish = activity.isPendingFinish;
        activity.isPendingFinish = isLastPage;

        // The end-of-publication overlay is handled only for purchased books; for any other book
        // only the jump flag below is updated.
        if(activity.retainedState.book.isIs_purchased() == true)
        {
            /* When we move to the last page, show the end of publication overlay */
            if (wasPendingFinish != isLastPage && isLastPage)
                activity.stateManager.setState(ReadingActivity$OverlayState.EndOfPublication, ReadingActivity$ActionBarState.Gone);

            /* If we were previously in the end of publication view, return to the page (The user was going back page by page)*/
            else if (isLastPage != true && activity.stateManager.getOverlayState() == ReadingActivity$OverlayState.EndOfPublication)
                activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
        }

        /* If jumping is enabled, we want to enable the menu item */
        activity.isJumpEnabled = jumpEnabled;

        // isJumpEnabled is stored even when the menu item is null.
        if(activity.extraMenuItem != null )
            activity.extraMenuItem.setEnabled(jumpEnabled);

    }
}
