/*
 * Fragment that shows one library page (books, magazines, comics, collections, recommendations,
 * recently read or recently purchased) on a bookshelf view. The shelf is fed by a cursor loader
 * whose id is the fragment index. onStart reads the view settings, builds the shelf and calls
 * initLoader; onLoadFinished stores the cursor and pushes it to the shelf; onStop saves the scroll
 * position, ends multi-select, closes the cursor and destroys the loader. Database changes reach
 * update and are posted to LibraryViewMessageHandler, which either updates items in place through
 * setLoadedData or reloads through notifyLoaderContentChanged. Menu and multi-select actions call
 * refreshFragment, which repeats the setup and restarts the loader.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.callback.BookPayload;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.common.BooksUpdateUIData;
import com.draratro.drbd.mobile.reader.librarycode.common.MultiSelectItem;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelect;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelect.OnActionModeMultiSelectListener;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelectHandler;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.MenuItemHandlerGeneral;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants$ContentSourceEnum;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Group;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.util.ContentDLUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.SyncUtils;
import com.draratro.drbd.mobile.reader.librarycode.views.SDCardCheckDialog;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.BookShelfView;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.BookShelfView$BookshelfViewScrollPosition;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.BookShelfView$OnViewItemTouchListener;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.preferences.ConfigPreferences;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class LibraryViewFragment extends LibraryViewBaseFragment implements 
                 LoaderManager.LoaderCallbacks, OnActionModeMultiSelectListener,
                 BookShelfView$OnViewItemTouchListener, Observer {
    
    /**
     * Shared with the loader and message handler classes, which log under this fragment's tag.
     */
    static final String logTag = LibraryViewFragment.class.getSimpleName();
    
    /**
     * View mode read from preferences by loadViewSettings and passed to the shelf's initialize. On
     * top-level book and comic pages, values 2 to 5 select grouping by author, publisher, title or
     * genre. Magazines have no author grouping. Any other value gives the flat list.
     */
    private int mViewSetting;
    private ActionBarConstants$ContentSourceEnum mContentSource;
    /**
     * Filled by cleanupLibraryView and onStop and reapplied after every rebuild. It outlives
     * bookShelfView, which onStop discards, so a restarted page returns to the same place.
     */
    private BookShelfView$BookshelfViewScrollPosition scrollPosition = new BookShelfView$BookshelfViewScrollPosition(0, 0);
    private BookShelfView bookShelfView = null;
    /**
     * Created in onStart and nulled in onStop after the database observer has been unregistered.
     */
    private Handler messageHandler = null;
    private FrameLayout container = null;
    /**
     * Cursor last delivered by the loader. closeCursor closes it before the loader is restarted or
     * destroyed.
     */
    private Cursor mCursor = null;
    /**
     * Update packet handed to the shelf: status 0 carries a new cursor, status 1 carries a single
     * changed object in payload.
     */
    private BooksUpdateUIData uiData = null;
    private ActionBarManager.SortBySettings sortBySettings = null;
    private ConfigPreferences settings = null;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;  // Screen Orientation Valiable
    private ActionModeMultiSelect actionModeMultiSelect = null;
    private ActionModeMultiSelectHandler multiSelectHandler = null;
    /**
     * Latest selection reported by a long press. It is reapplied to the shelf after a rebuild on
     * rotation or refresh.
     */
    private MultiSelectItem multiSelectItem = null;

    /**
     * Set by the read and unread filters and cleared by the all filter. When set, onStop resets
     * the scroll position instead of saving it.
     */
    private boolean resetScrollOnStop = false;
     
    /**
     * Load the settings for group (Collection)/view settings (Books/Mags/Comics).
     */
    private void loadViewSettings(int fragmentSection) {
        // Besides reading preferences, this rewrites libraryState, groupType, entries and
        // sortBySettings, which onCreateLoader hands to the loader. It must therefore run before
        // the loader is created or restarted. For example, books with view setting 3 become state
        // 8, grouped by publisher, with entries holding publisher.
        switch (fragmentSection) {
            case 17: // books
                // State 9 is the contents of one opened group, which onViewItemTouched launches.
                // It keeps its state and grouping and reads its own preference key.
                if (libraryState == 9) {
                    mViewSetting = ConfigPreferences.getInstance().getIntValue("view_settings_books_groupitems", 1);
                    sortBySettings = ActionBarManager.getCurrentSortBySettings(fragmentSection, libraryState);
                    break;
                }
                mViewSetting = ConfigPreferences.getInstance().getIntValue("view_settings_books", 1);
                // Grouping is cleared on each pass so that a switch back to the flat list drops
                // the old group type. entries gets a fresh list that the loader receives as its
                // filter items.
                groupType = null;
                entries = new ArrayList<String>();
                if (mViewSetting == 2) {
                    libraryState = 8;
                    groupType = "sort_author";
                    entries.add("author");
                    
                } else if (mViewSetting == 3) {
                    libraryState = 8;
                    groupType = "publisher";
                    entries.add("publisher");
                    
                } else if (mViewSetting == 4) {
                    libraryState = 8;
                    groupType = "sort_title";
                    entries.add("prismpublicationName");
                    entries.add("title");
                    
                } else if (mViewSetting == 5) {
                    libraryState = 8;
                    groupType = "genre";
                    entries.add("genre");
                    
                } else {
                    // Only the flat branch reloads sort settings; the grouped branches leave
                    // sortBySettings at whatever it held before.
                    libraryState = 7;
                    sortBySettings = ActionBarManager.getCurrentSortBySettings(fragmentSection, libraryState);
                }
                break;     
                
            case 19: // comics
                if (libraryState == 9) {
                    mViewSetting = ConfigPreferences.getInstance().getIntValue("view_settings_comics_groupitems", 1);
                    sortBySettings = ActionBarManager.getCurrentSortBySettings(fragmentSection, libraryState);
                    break;
                }
                mViewSetting = ConfigPreferences.getInstance().getIntValue("view_settings_comics", 1);
                groupType = null;
                entries = new ArrayList<String>();
                if (mViewSetting == 2) {
                    libraryState = 8;
                    groupType = "sort_author";
                    entries.add("author");
                    
                } else if (mViewSetting == 3) {
                    libraryState = 8;
                    groupType = "publisher";
                    entries.add("publisher");

                } else if (mViewSetting == 4) {
                    libraryState = 8;
                    groupType = "sort_title";
                    entries.add("prismpublicationName");
                    entries.add("title");
                    
                } else if (mViewSetting == 5) {
                    libraryState = 8;
                    groupType = "genre";
                    entries.add("genre");
                    
                } else {
                    libraryState = 7;
                    sortBySettings = ActionBarManager.getCurrentSortBySettings(fragmentSection, libraryState);
                }
                break;
                
            case 18: // magazines
                if (libraryState == 9) {
                    mViewSetting = ConfigPreferences.getInstance().getIntValue("view_settings_mags_groupitems", 1);
                    sortBySettings = ActionBarManager.getCurrentSortBySettings(fragmentSection, libraryState);
                    break;
                }
                mViewSetting = ConfigPreferences.getInstance().getIntValue("view_settings_mags", 1);
                groupType = null;
                entries = new ArrayList<String>();
                // Setting 2 (author) is not offered for magazines, so it falls through to the flat
                // list.
                if (mViewSetting == 3) {
                    libraryState = 8;
                    groupType = "publisher";
                    entries.add("publisher");
                    
                } else if (mViewSetting == 4) {
                    libraryState = 8;
                    groupType = "sort_title";
                    entries.add("prismpublicationName");
                    entries.add("title");
                    
                } else if (mViewSetting == 5) {
                    libraryState = 8;
                    groupType = "genre";
                    entries.add("genre");
                    
                } else {
                    libraryState = 7;
                    sortBySettings = ActionBarManager.getCurrentSortBySettings(fragmentSection, libraryState);
                }
                break;

            case 20: // collections
                // Collections keep the current libraryState and never change groupType or entries.
                mViewSetting = ConfigPreferences.getInstance().getIntValue("view_settings_collections", 1);
                sortBySettings = ActionBarManager.getCurrentSortBySettings(fragmentSection, libraryState);
                break;

            case 14: // recommendations
                // Sections 14 to 16 read only a view setting; sort settings and grouping keep
                // their previous values.
                mViewSetting = ConfigPreferences.getInstance().getIntValue("view_settings_recommendations", 1);
            break;
            case 16: // recently purchased
                mViewSetting = ConfigPreferences.getInstance().getIntValue("view_settings_recently_purchased", 1);
            break;
                
            case 15: // recently read
                mViewSetting = ConfigPreferences.getInstance().getIntValue("view_settings_recently_read", 1);
                break;
        }
        // Read for every section, including sections the switch does not list.
        mContentSource = ActionBarManager.getCurrentContentSource();
    }

    /**
     * Update the local cursor and call updateBookShelf()
     */
    private void updateUiWithCursor(Cursor cursor) {
        // Ignored after onDestroy has nulled uiData. Status 0 marks the update as a whole new
        // cursor, which may be null.
        if (uiData != null) {
            uiData.cursor = cursor;
            LogAdapter.verbose(logTag, "updateLibraryViewUI()  mMyBooksUIData.mCursor = " + uiData.cursor);
            uiData.status = 0;
            updateBookShelf(uiData);
        }
    }

    private void updateBookShelf(BooksUpdateUIData data) {
        // The title is refreshed only while this page has focus; the shelf is updated either way.
        if (isInFocus()) {
            updateTitle(activity);
        }
        if (bookShelfView != null) {
            bookShelfView.updateUI(data);
        }
    }

    /**
     * Start book downloading
     */
    void startBookDownload(Book book) {
        if (book != null) {
            LogAdapter.info(getClass().getSimpleName(), 
                    "setDownloadingBook() : " + book.getBookid() + " : " + book.getTitle());
        }

        // Only a book in the download state starts a transfer. A book already in
        // downloadingprogress is left alone, so another tap adds no second task.
        if ("download".equals(book.getBook_state())) {
            // Without mounted external storage, a dialog is shown and the book state stays
            // unchanged.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                SDCardCheckDialog errorDialog;
                errorDialog = new SDCardCheckDialog(activity, true);
                errorDialog.show();
            } else {
                ExternalTask task = new ExternalTask(6);
                LogAdapter.debug(logTag, "prepareMoreSelectionUIData  url: " + book.getContent_url() + " key: " + book.getPrimaryKey());
                BookPayload payload = new BookPayload();
                payload.setBook(book);
                task.setPayload(payload);
                // The new state is written to the database and the loader is told to reload before
                // the task is queued. The shelf thus shows the book as downloading from the moment
                // it is scheduled.
                book.setBook_state("downloadingprogress");
                BookDbOperation.getInstance().update(book, false);
                notifyLoaderContentChanged();
                ExternalTaskScheduler.getInstance().addTask(task);
            }
        } else if ("downloadingprogress".equals(book.getBook_state())) {
            // nothing to do while a download is in progress
        }
    }

    /**
     * Clean up the LibraryView BookShelf
     */
    private void cleanupLibraryView() {
        // The scroll position is captured before the views are removed, so the rebuild in
        // onConfigurationChanged or refreshFragment can restore it. Any exception is logged and
        // swallowed so the rebuild that follows still runs.
        try {
            if (bookShelfView != null) {
                LogAdapter.verbose(logTag, "cleanupLibraryView");
                bookShelfView.getScrollPositions(scrollPosition);
                bookShelfView.removeAllViews();
                bookShelfView.destroyDrawingCache();
                bookShelfView.cleanupViews();
            }
        } catch (Exception e) {
            LogAdapter.errorWithException(logTag, "Exception in onExitViewChange", e);
        }
    }

    /**
     * Initialize the LibraryView BookShelf
     */
    private void initBookShelfView() {
        LogAdapter.verbose(logTag, "viewInit");
        // An existing shelf is reused. A new one is made only while an activity is attached;
        // otherwise nothing below runs.
        if (bookShelfView == null && activity != null) {
            bookShelfView = new BookShelfView(activity);
        }
        if (bookShelfView != null) {
            // Without sort settings the shelf gets sort option 0, the same value the loader's
            // default branch queries with.
            int sortByOption = sortBySettings == null ? 0 : sortBySettings.getSortByOption();
            boolean showAuthorInformation = true;
            switch (librarySection) {
                case 14: // recommendations
                    // Recommendation tiles are drawn without author information; every other
                    // section shows it.
                    showAuthorInformation = false;
                    break;
            }
            bookShelfView.initialize(mViewSetting, librarySection, showAuthorInformation, sortByOption);
            bookShelfView.setViewItemTouchListener(this);
            bookShelfView.setVisibility(View.VISIBLE);
            // Needs the container from onCreateView. It is emptied first so that it only ever
            // holds this shelf.
            container.removeAllViews();
            container.addView(bookShelfView);
            container.invalidate();
        }
    }

    /**
     * Notify the parent loader that content changed.
     */
    final void notifyLoaderContentChanged() {
        // The loader is looked up by fragment index in the activity's loader manager.
        // onContentChanged on a started loader makes it reload and deliver a fresh cursor through
        // onLoadFinished. A missing or stopped loader is skipped.
        Loader<?> loader = getActivityLoaderManager().getLoader(getFragmentIndex());
        if (loader != null && loader.isStarted()) {
            LogAdapter.debug(logTag,"onUpdateReceived(): Loader#onContentChanged()");
            loader.onContentChanged();
        }
    }

    /**
     * Closes and disposes of the current cursor.
     */
    private void closeCursor() {
        // Close the cursor
        if (mCursor != null) {
            // mCursor is cleared even when it was already null, so getSubtitle reports nothing
            // until the next load.
            LogAdapter.debug(logTag, "Closing cursor");
            mCursor.close();
        }
        mCursor = null;
    }
    
    // =====================================================================================================
    // Implements the abstract or virtual methods in LibraryViewBaseFragment

    @Override
    protected final String getSubtitle() {

        // Stays null when no cursor has loaded or resources are unavailable.
        String subTitleStr = null;

        if (mCursor != null) {

            int count = 0;

            // Groups: sum up the item count of every group row
            if (libraryState == 8) {

                // In state 8 each row is a group with a size column, and the subtitle sums them:
                // groups of 3 and 5 give 8. Other states count rows directly.
                final Cursor cursor = mCursor;

                // An empty cursor leaves count at 0. The loop moves the shared mCursor, which ends
                // past its last row.
                final boolean isDataAvaliable = cursor.moveToFirst(); // Moves to
                                                                      // the
                                                                      // first
                                                                      // row
                if (!isDataAvaliable) {
                    count = 0;
                } else {

                    while (!cursor.isAfterLast()) {

                        final int countCurrentRow = cursor.getInt(cursor.getColumnIndex("size"));

                        count += countCurrentRow;

                        cursor.moveToNext(); // Moves to the next row
                    }
                }
            } else {
                count = mCursor.getCount();
            }
            final Resources r = getResources();

            if (r != null) {
                // Resources are null while the fragment is detached, and then no subtitle is
                // built.
                subTitleStr = String.format(r.getString(StringIds.num_titles_format), count);
                LogAdapter.verbose(logTag, "getSubtitle: " + subTitleStr);
            }
        }
        return subTitleStr;

    }

    /**
     * Called by the message handler for opcodes 3 and 4 with the changed object. Status 1 lets the
     * shelf update that item without a new cursor.
     */
    protected final void setLoadedData(Object object) {
        if (uiData != null) {
            uiData.payload = object;
            uiData.status = 1;
            updateBookShelf(uiData);
        }
    }
    
    public ActionModeMultiSelectHandler getActionModeMultiSelectHandler() {
        // Created once, then pointed at the current activity on every call.
        if (multiSelectHandler == null) {
            multiSelectHandler = new ActionModeMultiSelectHandler();
        }
        if (multiSelectHandler != null) {
            multiSelectHandler.setContext(activity); // set the correct context
        }
        return multiSelectHandler;
    }
    
    @Override
    public int getFragmentSection() {
        return librarySection;
    }
    
    @Override
    public int getFragmentState() {
        return libraryState;
    }
    
    @Override
    public String getTitle() {
        // Same as fragment name
        return getFragmentName();
    }

    @Override
    public boolean handleOnOptionsItemSelected(MenuItem item, Menu menu) {

        if (!isInFocus()) {
            // Only logs; the item is still handled when the page lacks focus.
            LogAdapter.warning(logTag, "handleOnOptionsItemSelected -- Not in focus - please check!.");
        }

        LogAdapter.verbose(logTag, "handleOnOptionsItemSelected(): Fragment " + getTitle() + ": hashcode: "+hashCode()+",  onOptionsItemSelected()" + " " + item.getTitle());

        // Get the Menu Item selected id
        final int menuItemId = item.getItemId();

        // *****************************************************************************************
        // Offer a library refresh when the Genre / Publisher metadata is stale
        // *****************************************************************************************
        if( !(item.isChecked()) ){
            // Only when an item is being switched on: grouping by genre or publisher with stale
            // records (count above 0) offers a library refresh. Genre sort and filter do the same
            // when the store supports genre metadata.
            if ( ( menuItemId == ViewIds.menu_group_by_genre && BookDbOperation.getInstance().getStaleGenreRecordCount() > 0 ) ||
                    ( menuItemId == ViewIds.menu_group_by_publisher && BookDbOperation.getInstance().getStalePublisherRecordCount() > 0 ) )
            {
                SyncUtils.showRefreshLibraryDialog( getSherlockActivity() );
            }
            else if( ReaderAppInfo.getReaderStoreInfo().isGenreMetadataSupported() &&
                  ( menuItemId == ViewIds.menu_genre_sort || menuItemId == ViewIds.menu_genre_filter ) &&
                  BookDbOperation.getInstance().getStaleGenreRecordCount() > 0 )
            {
                SyncUtils.showRefreshLibraryDialog( getSherlockActivity() );
            }
        }

        // These filter options reset the scroll position when the fragment stops
        if (menuItemId == ViewIds.menu_filter_read || menuItemId == ViewIds.menu_filter_unread) {
            resetScrollOnStop = true;
        }
        
        if (menuItemId == ViewIds.menu_filter_all) {
            resetScrollOnStop = false;
        }
        
        // The action bar manager applies the choice and returns 1 to refresh this page or 2 to
        // refresh the whole pager; any other code needs no refresh here.
        final int resetCode = ActionBarManager.getInstance().onOptionsItemSelected(librarySection, libraryState, groupValue, groupType, collectionName, item, menu);

        if (resetCode == 1) {
            LogAdapter.verbose(logTag, "onOptionsItemSelected : Menu Options Changed");

            refreshFragment();

        } else if (resetCode == 2) {
            LogAdapter.verbose(logTag, "onOptionsItemSelected : Menu Options Changed, Refresh required");
                        
            // Call viewPager refresh
            if (activity instanceof SonyViewPagerActivity) {
                ((SonyViewPagerActivity) activity).refreshViewPager();
            }
        }
        // Every item is reported as consumed.
        return true;

    }

    @Override
    public boolean handleOnPrepareOptionsMenu(Menu menu) {

        if (!isInFocus()) {
            LogAdapter.warning(logTag, "handleOnPrepareOptionsMenu -- Not in focus - please check!.");
        }

        // Sections 13 and below get no menu, and false is returned for them.
        boolean rc = false;

        // Sections above 13 are the library sections
        if (librarySection > 13) {

            LogAdapter.verbose(logTag, "handleOnPrepareOptionsMenu(): getFragmentName(): " + getFragmentName() + ": hashcode: "+hashCode());
            
            // Create the menu
            menu.clear();
            // The menu is cleared and rebuilt on every prepare, for the current section and state.
            rc = ActionBarManager.getInstance().onCreateOptionsMenu(librarySection, libraryState, menu);
            
            // While an action mode is open, the activity is kept in multi-select mode after the
            // rebuild.
            if (actionModeMultiSelect != null) {
                // Keep the activity in multi-select mode while the action mode is active
                setMultiSelectMode(true);
            }
        } else {
            LogAdapter.warning(logTag, "handleOnPrepareOptionsMenu: mFragment section is not set yet!!");
        }
        return rc;
    }
    
    @Override
    public void onActionModeMultiSelected(int multiSelectAction, MenuItem menuItem) {
        Set multiSelectedItems;
        
        switch (multiSelectAction) {
            case 1: // action item selected
            {
                // Select all and deselect all are matched by title text against localized strings,
                // and they return without touching the selection set.
                LogAdapter.verbose(logTag, "onActionModeMultiSelected: ACTIONITEM_SELECTED"); 
                
                if (bookShelfView != null) {
                    if (menuItem.getTitle().toString().equals(getString(StringIds.select_all))) {
                        bookShelfView.onMultiSelectAll();
                        break;
                    } else if (menuItem.getTitle().toString().equals(getString(StringIds.deselect_all))) {
                        bookShelfView.onMultiSelectDeselectAll();
                        break;
                    }
                    multiSelectedItems = bookShelfView.getMultiSelectedItemsSet();
                    // Share and store act directly. The other actions go through the multi-select
                    // handler, which prepares add-to-collection, removal or remove-from-collection
                    // work for the selected set.
                    if (menuItem.getItemId() == ViewIds.menu_share) {    // Share
                        ActionModeMultiSelectHandler.shareItem(this, multiSelectedItems, 1);
                    }
                    else if (menuItem.getItemId() == ViewIds.action_store_item) {    // Shop in store
                        MenuItemHandlerGeneral.onActionItemShopStoreSelected();
                    }
                    else {
                        multiSelectHandler = getActionModeMultiSelectHandler();
                        if (multiSelectHandler != null) {
                            if (menuItem.getItemId() == ViewIds.menu_add_to_collection) {    // Add to collection
                                multiSelectHandler.prepareAddToCollectionUIData(this, multiSelectedItems);
                            } else if (menuItem.getItemId() == ViewIds.menu_remove_items) {    // Remove items
                                multiSelectHandler.prepareRemoveItemsUIData(this, multiSelectedItems);
                            } else if (menuItem.getItemId() == ViewIds.menu_remove_from_collection) {    // Remove from collection
                                multiSelectHandler.prepareRemoveFromCollectionUIData(this, multiSelectedItems, getFragmentName());
                            }
                        }
                    }
                }
            
                break;
            }
            case 2: // action mode exited
            {
                // Exit path, also reached from onActivityResult: leave activity multi-select,
                // clear the shelf selection, detach and stop the action mode, clean up the
                // handler, then refresh the page.
                LogAdapter.verbose(logTag, "onActionModeMultiSelected: ACTIONMODE_EXITED");
                setMultiSelectMode(false);
                if (bookShelfView != null) {
                    bookShelfView.clearMultiSelectedItemsSet(true);
                    bookShelfView.setMultiSelectMode(false);
                }
                if (actionModeMultiSelect != null) {
                    actionModeMultiSelect.setActionModeMultiSelectListener(null);
                    actionModeMultiSelect.stopActionMode();
                    actionModeMultiSelect = null;
                }
                if (multiSelectHandler != null) {
                    multiSelectHandler.cleanup();
                }
                multiSelectHandler = null;
                
                refreshFragment();
                
                break;
            }
            case 3: // select all
            {
                bookShelfView.onMultiSelectAll();
                break;
            }
            case 4: // deselect all
            {
                bookShelfView.onMultiSelectDeselectAll();
                break;
            }
            default:
                LogAdapter.warning(logTag, "onActionModeMultiSelected(): Unhandled multiSelectAction");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogAdapter.debug(logTag, "onActivityResult: requestCode: " + requestCode +", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with RESULT_OK closes any open action mode through the exit path (action
        // 2).
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (actionModeMultiSelect != null) {
                onActionModeMultiSelected(2, null);
            }
        }
    }

    @Override
    public void onBookDetailsClicked(int list_item_book_id) {

        // An id of -1 means the shelf has no book for the item, and a toast is shown instead.
        if (list_item_book_id != -1) {
            LogAdapter.verbose(logTag, "Book Item Details for " + list_item_book_id);
            // Launch the item detail page
            Intent i_BookDetails = new Intent(activity, SonyViewPagerActivity.class);
            // The detail page opens in a new pager activity that gets this page's index, section,
            // state, grouping and collection. The book id is sent as a string.
            i_BookDetails.putExtra("Fragment Index", fragmentIndex);
            i_BookDetails.putExtra("LibView Section", librarySection);
            i_BookDetails.putExtra("Group Type", groupType);
            i_BookDetails.putExtra("Collection Name", collectionName);
            i_BookDetails.putExtra("LibView State", libraryState);
            i_BookDetails.putExtra("Item Details", 10);
            i_BookDetails.putExtra("Item Details Book Id", "" + list_item_book_id);
            i_BookDetails.putExtra("Group Name Selected", groupValue);

            // The sort extras are sent only when sort settings are loaded.
            if (sortBySettings != null) {
                i_BookDetails.putExtra("Item Details Sort Option", sortBySettings.getSortByOption());
                i_BookDetails.putExtra("Item Details Sort Order", sortBySettings.getIsReverseOrder());
            }
            startActivity(i_BookDetails);
        } else {
            Toast.makeText(getSherlockActivity(), "Book info not found!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only an orientation change rebuilds the shelf. The views are torn down (saving scroll)
        // and recreated, the selection and current cursor are reapplied, and the scroll is
        // restored. Other configuration changes do nothing here.
        if (orientation != newConfig.orientation) {
            LogAdapter.verbose(logTag, "onConfigurationChanged: orientation changed to: " + newConfig.orientation);
            orientation = newConfig.orientation;
            if (bookShelfView != null) {
                cleanupLibraryView();
                LogAdapter.verbose(logTag, "redrawLibraryView");
                bookShelfView.initializeViews();
                if (multiSelectItem != null) {
                    bookShelfView.setMultiSelectedItemsData(multiSelectItem);
                }
                updateUiWithCursor(mCursor);
                bookShelfView.setScrollPositions(scrollPosition);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogAdapter.verbose(logTag, "onCreate()");

        // Initial orientation, compared against by onConfigurationChanged.
        orientation = getResources().getConfiguration().orientation;

        if (settings == null) {
            settings = ConfigPreferences.getInstance();
        }

        super.onCreate(savedInstanceState);
        
        // uiData exists from onCreate to onDestroy; shelf updates outside that span are dropped.
        uiData = new BooksUpdateUIData();
    }
    
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        LogAdapter.debug(logTag, "onCreateLoader() id: " + id);
        
        // Each loader takes a snapshot of the current fields: groupValue becomes its group name
        // and entries its filter list. Later changes reach a loader only through restartLoader in
        // refreshFragment.
        return new LibraryViewFragment$LibraryViewCursorLoader(activity,
                librarySection, libraryState, collectionName, sortBySettings,
                groupValue, groupType, mContentSource, entries);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent. The frame is kept as the container that initBookShelfView
        // fills.
        final FrameLayout retval = (FrameLayout) inflater.inflate(LayoutIds.library_view, null);
        this.container = retval;
        return retval;
    }
    
    @Override
    public void onDestroy() {
        LogAdapter.verbose(logTag, "onDestroy()");
        
        // References to the cursor and payload are dropped; the cursor itself is closed in onStop.
        if (uiData != null) {
            uiData.cursor = null;
            uiData.payload = null;
        }
        uiData = null;

        super.onDestroy();
    }

    @Override // LoaderManager.LoaderCallbacks
    public void onLoadFinished(Loader loader, Object data) {
        // The raw-typed loader callback is forwarded to the Cursor overload below.
        onLoadFinished(loader, (Cursor) data);
    }

    public void onLoadFinished(Loader loader, Cursor cursor) {
        // The activity's loader manager can hold loaders for other pages, keyed by their fragment
        // index, so results from other ids are ignored.
        if (loader.getId() == getFragmentIndex()) {
            LogAdapter.debug(logTag, "onLoadFinished() loaderID: " + loader.getId());
            /* this is called whenever the loader is done and has provided a new
            result. */
            mCursor = cursor;
            updateUiWithCursor(mCursor);
        }
    }
    
    @Override // LoaderManager.LoaderCallbacks
    public void onLoaderReset(Loader loader) {
        LogAdapter.debug(logTag, "onLoaderReset()");
        // On reset the cursor is forgotten and the shelf receives an empty update.
        mCursor = null;
        updateUiWithCursor((Cursor) null);
    }

    @Override
    public void onPause() {
        LogAdapter.verbose(logTag, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        LogAdapter.verbose(logTag, "onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        LogAdapter.verbose(logTag, "onStart()");
        // Airplane mode is checked every time the page starts.
        EntitlementManager.checkAirplaneMode(this.getActivity().getApplicationContext());

        ((SonyViewPagerActivity) activity).setLoaded(this, true);
        
        LogAdapter.verbose(logTag, "onEntry");
        
        if (messageHandler == null) {
            // Created here on the thread running onStart, so messages that update posts are
            // handled on that thread.
            messageHandler = new LibraryViewMessageHandler(this);
        }

        final int fragmentSection = librarySection;

        switch (fragmentSection) {

            case 14: // recommendations
                displayName = getResources().getString(StringIds.recommendations);
                break;

            case 15: // recently read
                displayName = getResources().getString(StringIds.recently_read);
                break;
            case 16: // recently purchased
                displayName = getResources().getString(StringIds.recently_purchased);
                break;
                
            case 19: // comics
                // Pages in state 9 keep the display name they already have.
                if (libraryState != 9) {
                    displayName = getResources().getString(StringIds.comics);
                }
                break;
                
            case 18: // magazines
                if (libraryState != 9) {
                    displayName = getResources().getString(StringIds.magazines);
                }
                break;

            case 17: // books
                if (libraryState != 9) {
                    displayName = getResources().getString(StringIds.books);
                }
                break;
        }
        
        LogAdapter.verbose(logTag, "setTitle: fragmentSection: " + fragmentSection + ", fragmentName: " + displayName);
        
        // initialize the view parameters...
        loadViewSettings(librarySection);
        // Order matters: loadViewSettings must set the state and grouping before the shelf and
        // loader read them. The shelf is first shown with no cursor.
        initBookShelfView();
        updateUiWithCursor(null);

        // Always call init loader - create a loader if it has never been created!
        final int loaderId = getFragmentIndex();
        LogAdapter.debug(logTag, "initLoader(): LoaderID: " + loaderId);

        // initLoader reuses an existing loader with this id, including its last result, or else
        // creates one through onCreateLoader.
        getActivityLoaderManager().initLoader(loaderId, null, this);
        if (bookShelfView != null) {
            bookShelfView.setScrollPositions(scrollPosition);
        }
        // Registered here and unregistered first thing in onStop, the same span in which
        // messageHandler is non-null.
        DbListener.getInstance().registerObserver(this, 1);

        super.onStart();
    }

    @Override
    public void onStop() {
        LogAdapter.verbose(logTag, "onStop()");

        // Unregistered before messageHandler is nulled below, so update cannot post to a null
        // handler.
        DbListener.getInstance().unRegisterObserver(this, 1);

        ((SonyViewPagerActivity) activity).setLoaded(this, false);
        
        // Cleanup the scroller data...
        if (bookShelfView != null) {
            // With a read or unread filter active, the saved scroll is reset instead of captured.
            if (resetScrollOnStop) {
                scrollPosition.reset();
            } else {
                bookShelfView.getScrollPositions(scrollPosition);
            }
        }

        LogAdapter.verbose(logTag, "onExit");

        // The teardown is wrapped so an exception is logged and super.onStop still runs.
        try {

            // Multi-select is ended the same way as the exit path in onActionModeMultiSelected,
            // but without a refresh.
            setMultiSelectMode(false);
            if (actionModeMultiSelect != null) {
                actionModeMultiSelect.setActionModeMultiSelectListener(null);
                actionModeMultiSelect.stopActionMode();
                actionModeMultiSelect = null;
            }
            if (multiSelectHandler != null) {
                multiSelectHandler.cleanup();
            }
            multiSelectHandler = null;
            
            if (bookShelfView != null) {
                bookShelfView.clearMultiSelectedItemsSet(false);
                bookShelfView.setMultiSelectMode(false);
                bookShelfView.removeAllViews();
                bookShelfView.destroyDrawingCache();
                bookShelfView.cleanupViews();
                // The shelf is discarded; the next onStart builds a new one.
                bookShelfView = null;
            }

            try {
                messageHandler = null;
            } catch (Exception e) {
                LogAdapter.errorWithException(logTag, "mBookListHandler = null", e);
            }

            final int loaderId = getFragmentIndex();
            LogAdapter.debug(logTag, "destroyLoader(): LoaderID: " + loaderId);

            // The cursor is closed before its loader is destroyed; onStart's initLoader then
            // creates a fresh loader.
            closeCursor();
            getActivityLoaderManager().destroyLoader(loaderId);

        } catch (Exception e) {
            LogAdapter.errorWithException(logTag, "Exception in onExit", e);
        }
        
        super.onStop();
    }

    @Override
    public void onViewItemTouched(int viewItemTouched, Object item) {
        switch (viewItemTouched) {
        
            case 0: // item click
            {
                if (item instanceof Book) {
                    final String bookKeyString = "" + ((Book) item).getPrimaryKey();
                    // The book is reloaded from the database by primary key, so its current state
                    // is used rather than the row's copy.
                    final Book book = BookDbOperation.getInstance().getBookByPrimaryKey(bookKeyString);

                    final String bookState;
                    // Book taps act only in states 7 and 9.
                    if (libraryState == 7 || libraryState == 9) {
                        bookState = book.getBook_state();
                        LogAdapter.debug(logTag, "  EV_BOOKLIST_ITEM_CLICK  book_state = " + bookState);
                        if (("download".equals(bookState)) ||
                                ("downloadingprogress".equals(bookState))) {
                            // Books to download or already downloading go through the size check,
                            // which receives a callback for its dialog buttons. Unless it returns
                            // 2, startBookDownload runs at once.
                            int ret = ContentDLUtil.contentSizecheckAndDL(activity,
                                      new LibraryViewFragment$FilesizeCheckCallBack(this, book, activity),
                                      book);
                            if (ret != 2) {
                                startBookDownload(book);
                            }
                        } else {
                            String section = "";

                            // The section label is used only for the analytics event below.
                            switch (librarySection) {
                                case 13:
                                    section = "Store";
                                    break;
                                case 14:
                                    section = "Recommendations";
                                    break;
                                case 16:
                                    section = "Recently_Purchased";
                                    break;
                                case 15:
                                    section = "Recently_Read";
                                    break;
                                case 17:
                                    section = "Books";
                                    break;
                                case 20:
                                    section = "Collections";
                                    break;
                                case 19:
                                    section = "Comics";
                                    break;
                                case 18:
                                    section = "Magazines";
                                    break;
                                default:
                                    section = "Unknown";
                                    break;
                            }

                            EasyTracker.getTracker().sendEvent("LibraryView",
                                    "Launch_ReadingView",
                                    section, 0L);

                            // Any other state opens the book for reading, with an on-demand
                            // activation check.
                            launchBookReadingWithOnDemandActivationCheck(book, book.getStorage_path(), 0, true);
                        }
                    }
                } else if (item instanceof Group) {
                    // One of the groups has been clicked on. Let's expand this group on a new view...
                    final Group selectedGroup = (Group) item;
                    LogAdapter.verbose(logTag, "Start next level. Clicked on Group: " + selectedGroup.getGroupName());
                    // A group tap opens a new pager activity at state 9 with the group's name.
                    // loadViewSettings treats that state as the contents of one group.
                    Intent intent = new Intent(activity, SonyViewPagerActivity.class);
                    intent.putExtra("Fragment Index", fragmentIndex);
                    intent.putExtra("LibView Section", librarySection);
                    intent.putExtra("LibView State", 9);
                    intent.putExtra("Group Name Selected", selectedGroup.getGroupName());
                    intent.putExtra("Item Details", 12);
                    startActivity(intent);
                }
                break;
            }
            case 1: // long press
            {
                // A long press starts a new action mode from the shelf's selection. The activity
                // switches to multi-select first, and the shelf does so only if startActionMode
                // returns non-null.
                multiSelectItem = (MultiSelectItem)item;
                
                actionModeMultiSelect = new ActionModeMultiSelect(activity, librarySection);
                if (actionModeMultiSelect != null && bookShelfView != null) {
                    
                    setMultiSelectMode(true);

                    actionModeMultiSelect.setActionModeMultiSelectListener(this);
                    LogAdapter.verbose(logTag, multiSelectItem.getNumberOfItems() + " Selected");
                    
                    if (actionModeMultiSelect.startActionMode(multiSelectItem) != null) {
                        bookShelfView.setMultiSelectMode(true);
                    }
                }
                break;
            }
            case 2: // long press update
            {
                // Later selection changes only refresh an action mode that already exists.
                multiSelectItem = (MultiSelectItem)item;
                if (actionModeMultiSelect != null && multiSelectItem != null) {
                    LogAdapter.verbose(logTag, multiSelectItem.getNumberOfItems() + " Selected");
                    actionModeMultiSelect.updateActionMode(multiSelectItem);
                }
                break;
            }
            default:
            {
                LogAdapter.warning(logTag, "onViewItemTouched():: Unhandled itemTouchType");
                break;
            }
        }
    }

    @Override
    public void refreshFragment() {
        // Follows the onStart sequence but calls restartLoader. That builds a new loader from the
        // current fields, after the old cursor has been closed.
        LogAdapter.debug(logTag, "refreshFragment(): " + displayName);
        
        // Reload view settings...
        loadViewSettings(librarySection);
        
        // Cleanup the current view.
        cleanupLibraryView();
        
        // Initialize the Library View elements and data structures.
        LogAdapter.verbose(logTag, "initializeLibraryView");
        initBookShelfView();
        
        if (bookShelfView != null) {
            if (multiSelectItem != null) {
                bookShelfView.setMultiSelectedItemsData(multiSelectItem);
            }
            bookShelfView.setScrollPositions(scrollPosition);
        }
        
        // Call restart loader.
        final int loaderId = getFragmentIndex();
        LogAdapter.debug(logTag, "restartLoader(): LoaderID: " + loaderId);
        
        closeCursor();
        getActivityLoaderManager().restartLoader(loaderId, null, this);
        
        if (isInFocus()) {
            // The options menu is invalidated only for the page in focus.
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Sets the MultiSelectMode.
     */
    public void setMultiSelectMode(boolean enable) {
        // Multi-select mode is held by the host pager activity; any other host only logs.
        if (activity != null && activity instanceof SonyViewPagerActivity) {
            LogAdapter.verbose(logTag, "setMultiSelectMode: " + enable);
            ((SonyViewPagerActivity) activity).setMultiSelectMode(enable);
        } else {
            LogAdapter.warning(logTag, "setMultiSelectMode not called -- " +
                    "mActivity is either null or not an instance of " + SonyViewPagerActivity.class.getSimpleName());
        }
    }
    
    @Override
    public void update(Observable observable, Object data) {
        if (data == null ) {
            LogAdapter.warning(logTag, "Update notification skipped -- null passed in data!");
        } else if (data instanceof Book) {
            final Book book = (Book)data;
            LogAdapter.verbose(logTag, "Update for book: " +
                               " Title -- " + book.getTitle() +
                               ", Opcode -- " + book.getOpcode());

            {
                // A Book's opcode becomes msg.what and a Recommendation uses 257, so
                // LibraryViewMessageHandler can pick in-place update or reload on its own thread.
                Message msg = new Message();

                msg.what = book.getOpcode();
                msg.obj = book;

                messageHandler.sendMessage(msg);
            }
        } else if (data instanceof Recommendation) {
            final Recommendation recommendation = (Recommendation)data;
            LogAdapter.verbose(logTag, "Update for recommendation : " + " " + recommendation.getEntry_title());

            Message msg = new Message();

            msg.what = 257; // recommendations updated
            msg.obj = recommendation;

            messageHandler.sendMessage(msg);
        } else {
            LogAdapter.warning(logTag, "Update notification skipped! -- Object other than book/recommendation");
        }
    }

}
