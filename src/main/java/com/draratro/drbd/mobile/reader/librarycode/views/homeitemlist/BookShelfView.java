/*
 * Shelf widget that shows a cursor of books, groups or recommendations in one of three adapter
 * views: a list for mode 0, a book grid for mode 1 and a group grid for modes 2 to 5. initialize
 * stores the mode, section, sort option and multi-select flag and inflates the views. After that,
 * updateUI either refreshes one visible book or installs a new cursor through a
 * BookShelfView$BookShelfViewCursorAdapter, showing the empty view when there are no rows. Cover
 * loading goes through queueBitmapAsyncObject and UpdateViewAsyncTask, which share mLock and
 * mPendingAsyncObjects so that a newer request for a holder cancels older ones. Multi-selection
 * lives in three key sets, which updateMultiSelectState summarises into mMultiSelectItem before
 * each report to mViewItemTouchListener.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ScreenConfiguration;
import com.draratro.drbd.mobile.reader.librarycode.ScreenDimensions;
import com.draratro.drbd.mobile.reader.librarycode.ScreenLayout;
import com.draratro.drbd.mobile.reader.librarycode.ScreenMetrics;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.ContentStatus;
import com.draratro.drbd.mobile.reader.librarycode.common.BooksUpdateUIData;
import com.draratro.drbd.mobile.reader.librarycode.common.MultiSelectItem;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Group;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.ThumbnailUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class BookShelfView extends RelativeLayout implements View.OnClickListener {

    /**
     * The GridView used when displaying groups.
     */
    protected GridView mGroupGridView = null;

    /**
     * Current cursor used to populate the control.
     */
    protected Cursor mCursor;

    /**
     * Reference to the cursor adapter.
     */
    protected BookShelfView$BookShelfViewCursorAdapter mCursorAdapter;

    /**
     * Context of this view.
     */
    protected Context mContext = null;

    /**
     * The GridView used to display all books in a cover list grid mode.
     */
    protected GridView mBookGridView = null;

    /**
     * The empty view for displaying the No Content message.
     */
    protected LinearLayout mEmptyView = null;

    /**
     * The ListView used when displaying all books in list grid mode.
     */
    protected ListView mBookListView = null;

    /**
     * int identifies which view settings to apply to use for displaying the
     * list.
     */
    protected int mViewSettingsConfig = 0;

    /**
     * Identifies the section whose items are displayed.
     */
    protected int mFragmentSection = 13;

    /**
     * A Boolean to check if the multiSelectMode is ON or not.
     */
    boolean mMultiSelectMode;

    /**
     * A set of the Keys of all currently selected items.
     */
    Set mSelectedKeys = new HashSet();

    /**
     * Selected keys whose book is in the "download" state; kept as a subset of mSelectedKeys by
     * every selection path.
     */
    Set mDownloadingKeys = new HashSet();

    /**
     * Selected keys of books flagged by the Book check that every selection path applies; a
     * non-empty set sets the side-loaded flag of mMultiSelectItem.
     */
    Set mSideLoadedKeys = new HashSet();

    /**
     * Summary handed to the listener; updateMultiSelectState refreshes it from the three key sets.
     */
    MultiSelectItem mMultiSelectItem = new MultiSelectItem();

    /**
     * True when multi select is not available for this view.
     */
    boolean mMultiSelectDisabled;

    /**
     * Receiver of item reports from the touch listeners and the select-all paths; set by
     * setViewItemTouchListener.
     */
    BookShelfView$OnViewItemTouchListener mViewItemTouchListener;

    /**
     * Provides the layout configurations of the list and the grids.
     */
    ScreenMetrics mLayoutConfigProvider;

    ScreenLayout mGroupGridConfig;

    ScreenConfiguration mBookGridConfig;

    ScreenDimensions mBookListConfig;

    /**
     * Twice the grid cell's top padding, set by the adapter; it is subtracted from item sizes when
     * cover matrices are fitted.
     */
    int mItemPadding;

    boolean mPaddingCalculated = false;

    protected int mCursorSource;

    /**
     * Created in setupContext on the constructing thread; it receives message 19 from the
     * select-all worker thread.
     */
    Handler mHandler = null;

    /**
     * Sort option from initialize or updateSettings; options 3 and 4 choose the date shown in list
     * details.
     */
    int mSortByOption = 0;

    protected TextView mEmptyText = null;

    /**
     * Scroll position shared by the list and the book grid; storeScrollState fills it for
     * whichever is active.
     */
    protected int mListScrollPosition = 0;

    /**
     * Scroll position of the group grid.
     */
    protected int mGridScrollPosition = 0;

    /**
     * Weak references to every holder created; the holder constructor adds them and cleanupViews
     * drains them.
     */
    ArrayList mViewHolders = new ArrayList();

    /**
     * Held by each background load, so loads for this shelf run one at a time.
     */
    protected Object mLock = new Object();

    /**
     * Requests not yet finished. It is guarded by its own monitor and used to mark older requests
     * for the same holder cancelled.
     */
    List mPendingAsyncObjects = new LinkedList();

    /**
     * Constructor
     * 
     * @param context
     */
    public BookShelfView(Context context) {
        // Both constructors set up the context and configuration; the adapter views exist only
        // after initialize.
        super(context);
        setupContext(context);
    }

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
    public BookShelfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContext(context);
    }

    /**
     * Returns the position of the first visible child whose top is not above the view's top. E.g.
     * first visible position 20 with child tops -15 and 40 gives 21. If every child is cut off,
     * the first visible position is returned.
     */
    private static int getFirstFullyVisiblePosition(AdapterView adapterView) {
        int firstVisibleItem = adapterView.getFirstVisiblePosition();
        int i = 0, count = adapterView.getChildCount();
        while (i < count) {
            if (adapterView.getChildAt(i).getTop() >= 0) {
                firstVisibleItem += i;
                break;
            } else {
                i++;
            }
        }
        return firstVisibleItem;
    }
    
    /**
     * Maps the book state to the code passed to setDownloadVisibilty: "downloadingprogress" gives
     * 2, "download" gives 1, and any other state or null gives 0.
     */
    protected static int getDownloadStateCode(Book book) {
        String state = book.getBook_state();
        int result = 0;
        if (state != null) {
            boolean markedForDownloading = (state.equals("downloadingprogress"));
            boolean isDownloading = state.equals("download");

            if (markedForDownloading) {
                result = 2; 
            }
            else if (isDownloading) {
                result = 1; 
            }
        } 
        return result;
    }

    /**
     * Updates the multiSelect state
     * 
     * @param selectType type of the multi select
     */
    void updateMultiSelectState(int selectType) {
        if (mMultiSelectItem == null) {
            mMultiSelectItem = new MultiSelectItem();
        }

        if (mMultiSelectItem != null) {
            // The count comes from mSelectedKeys, and the downloading and side-loaded flags are
            // true when their sets are non-empty.
            mMultiSelectItem.setNumberOfItems(mSelectedKeys.size());
            boolean areBooksDownloading = mDownloadingKeys.size() > 0;
            mMultiSelectItem.setEntitlementOrDownloading(areBooksDownloading);
            mMultiSelectItem.setSelectedItemsPrimaryKeys(mSelectedKeys);
            mMultiSelectItem.setSelectionType(selectType);
            boolean isSideLoaded = mSideLoadedKeys.size() > 0;
            mMultiSelectItem.setIsItemSideLoaded(isSideLoaded);
        }
    }

    /**
     * Sets the drawable on the image view together with a matching image
     * matrix.
     */
    final void setCoverDrawable(ImageView image, Drawable coverDrawable){

        // The matrix is computed before the drawable is set; in list mode it uses the image view's
        // current size.
        image.setImageMatrix(getImageMatrixDrawable(coverDrawable,image));
        image.setImageDrawable(coverDrawable);
    }

    private void restoreGridScroll(){
        // The book grid shares mListScrollPosition with the list. Position 0 needs no scroll, and
        // a position past the end, e.g. 50 with 30 items, is ignored.
        if (this.mListScrollPosition > 0 && this.mListScrollPosition < this.mBookGridView.getCount()) {
            this.mBookGridView.setSelection(this.mListScrollPosition);
        }
    }

    private void restoreSecondGridScroll(){
        if( this.mGridScrollPosition > 0 && this.mGridScrollPosition < this.mGroupGridView.getCount()) {
            this.mGroupGridView.setSelection( this.mGridScrollPosition );
        }
    }

    /**
     * Checks whether the book is in the download state.
     *
     * @return
     */
    static boolean isDownloadState(Book book){
        return "download".equals( book.getBook_state() );
    }

    /**
     * For multi select of items,method checks the status.
     * 
     * @return
     */
    static boolean isNotDownloadingProgress(Book book){
        // Only the "downloadingprogress" state blocks selection; a null state counts as
        // selectable.
        String bookState = book.getBook_state();
        boolean markedForDownloading = false;
        if( bookState != null ) {
            markedForDownloading = bookState
                    .equals( "downloadingprogress" );
        }
        return !markedForDownloading;
    }

    /**
     * Updates one book in the view.
     */
    public void UpdateOneBook(BooksUpdateUIData bUpdate){

        // Applies a single-book update from updateUI to the book's row if it is visible. The
        // adapter view follows the current mode, and rows are found by view id, which bindView
        // sets to the adapter position. The scan stops at the first visible row with no holder or
        // no item.
        AdapterView gridView = null;
        Book book = (Book) bUpdate.payload;
        if( book != null ) {
            LogAdapter.verbose( "BookShelfView", "UpdateOneBook(): Book primary key: "
                    + book.getPrimaryKey() );
            switch( mViewSettingsConfig ) {
                case 0:
                    gridView = mBookListView;
                    break;
                case 1:
                    gridView = mBookGridView;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    gridView = mGroupGridView;
                    break;
                default:
                    LogAdapter.warning( "BookShelfView",
                            "getViewByViewSettings() Default: Unhandled Switch Case: returning null!" );
            }
            synchronized( gridView ) {

                // Get child view based on index of book and update info based on
                // whats passed in.
                int listPosition = gridView.getFirstVisiblePosition();
                int viewCount = (gridView.getLastVisiblePosition() + 1);
                for( ; listPosition < viewCount; listPosition++ ) {
                    // findViewById searches this adapter view's rows for the id that bindView gave
                    // the row at this position.
                    View view = gridView.findViewById( listPosition );
                    if( view != null ) {
                        BookShelfView$ViewHolder vh = (BookShelfView$ViewHolder) view.getTag();
                        if( (vh == null) || ((vh.book == null) && (vh.group == null)) ) {
                            break;
                        }
                        if( (vh.book != null) && (vh.book.getPrimaryKey() == book.getPrimaryKey()) ) {

                            // An opcode 4 update carries only a download percentage in status, so
                            // the holder keeps its full book and updateView changes only the
                            // progress.
                            if( (book.getOpcode() != 4) ) {
                                vh.book = book;
                            }
                            updateView( vh, book, false );
                            // Clearing the payload marks the update as applied.
                            bUpdate.payload = null;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * @param vh
     * @param object
     * @param selected
     */
    protected final BookShelfView$BookViewBitmapAsyncObject queueBitmapAsyncObject(BookShelfView$ViewHolder vh, Object object,
            boolean selected) {

        // in case we are looping around and have a bad view with stale content
        // we don't want to flash that
        if( vh.coverView != null && vh.coverView.iconImage != null ){
            Drawable d = ThumbnailUtil.getCoverImageDrawable();
            setCoverDrawable( vh.coverView.iconImage, d );
            vh.mCoverKey = -1;
        }
        if( vh.mGroupCover != null ) {
            Drawable d = ThumbnailUtil.getDefaultTileCoverImageDrawable();
            setCoverDrawable( vh.mGroupCover, d );
            // With mGroupIconKey at -1, bindView's skip check can only match again after the new
            // cover arrives.
            vh.mGroupIconKey = -1;
        }
        // The request type follows the object: Book and Recommendation are matched by instanceof,
        // and anything else is cast to Group. The current mode is captured as selectionType.
        BookShelfView$BookViewBitmapAsyncObject bvbo;

        if( object instanceof Book ) {
            bvbo = new BookShelfView$BookViewBitmapAsyncObject( vh, (Book) object, selected, mViewSettingsConfig );
        }
        else if( object instanceof Recommendation ) {
            bvbo = new BookShelfView$BookViewBitmapAsyncObject( vh, (Recommendation) object, selected,
                    mViewSettingsConfig );
        }
        else {
            bvbo = new BookShelfView$BookViewBitmapAsyncObject( vh, (Group) object, selected, mViewSettingsConfig );
        }

        // Older requests for the same holder are marked cancelled before this one is added. E.g. a
        // holder rebound from row 5 to row 17 during a fast scroll loads only row 17's cover.
        synchronized( mPendingAsyncObjects ) {
            ListIterator i = mPendingAsyncObjects.listIterator();
            while( i.hasNext() ) {
                BookShelfView$BookViewBitmapAsyncObject other = (BookShelfView$BookViewBitmapAsyncObject) i.next();
                if( other.holder == bvbo.holder ) {
                    other.cancelled = true;
                }
            }
            mPendingAsyncObjects.add( bvbo );
        }

        return bvbo;
    }

    /**
     * Shows the empty view with the message for the current section.
     */
    protected void showEmptyState() {

        // Shows the empty view with a section-specific message and hides all three adapter views.
        // In sections 14 and 16 without store support the text is left as it was, and unknown
        // sections are only logged.
        mEmptyView.setVisibility( View.VISIBLE );
        boolean isStoreSupported = SessionManager.isStoreSupported();
        switch( mFragmentSection ) {
            case 14:
                if( isStoreSupported ) {
                    // Signed-in users get the no-books text; others get a sign-in prompt.
                    if( SessionManager.isLoggedIn() ) {
                        mEmptyText.setText( mContext.getResources().getString( StringIds.NO_BOOKS_ADDED ) );
                        break;
                    }
                    mEmptyText.setText( mContext.getResources().getString( StringIds.SIGN_IN_MSG ) );
                }
                break;

            case 15:
                mEmptyText.setText( mContext.getResources().getString( StringIds.NO_RECENTLY_OPENED ) );
                break;

            case 16:
                if( isStoreSupported ) {
                    mEmptyText.setText( mContext.getResources().getString( StringIds.NO_PURCHASED_ITEMS ) );
                }
                break;

            case 17:
            case 18:
            case 19:
                if( isStoreSupported ) {
                    mEmptyText.setText( mContext.getResources().getString( StringIds.NO_BOOKS_ADDED_COLLECTION ) );
                    break;
                }
                mEmptyText.setText( mContext.getResources().getString(
                        StringIds.NO_BOOKS_ADDED_COLLECTION_STORE_NOT_SUPPORTED ) );
                break;

            case 20:
                mEmptyText.setText( mContext.getResources().getString( StringIds.NO_ITEMS_AVAILABLE ) );
                break;

            default:
                LogAdapter.warning( "BookShelfView", "Default: Unhandled Switch Case." );
        }

        mBookGridView.setVisibility( View.GONE );
        mGroupGridView.setVisibility( View.GONE );
        mBookListView.setVisibility( View.GONE );
    }

    /**
     * Set the context and layout configuration provider
     */
    protected final void setupContext(Context context) {
        // Takes the configuration watcher from ReaderApp and keeps its three layout objects, for
        // the book grid, the group grid and the list.
        mContext = context;
        ReaderApp readerApp = ReaderApp.getInstance();
        mLayoutConfigProvider = readerApp.getConfigWatcher();
        mBookGridConfig = mLayoutConfigProvider.getScreenConfiguration();
        mGroupGridConfig = mLayoutConfigProvider.getScreenLayout();
        mBookListConfig = mLayoutConfigProvider.getScreenDimensions();

        // The handler lets the select-all worker thread hand the refresh back to the thread that
        // built the view.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch( msg.what ) {
                    // Select-all finished: rows are redrawn with the new selection, and selection
                    // type 2 is reported with reason 2.
                    case 19:
                        LogAdapter.debug( "BookShelfView", "Received MESSAGE_SELECT_ALL_DONE" );

                        if( mCursorAdapter != null ) {
                            mCursorAdapter.notifyDataSetChanged();
                        }

                        updateMultiSelectState( 2 );
                        mViewItemTouchListener.onViewItemTouched( 2, mMultiSelectItem );

                        break;

                    default:
                        LogAdapter.warning( "BookShelfView", "Default: Unhandled Switch Case." );
                }
            }
        };
    }

    /**
     * @param cursor
     */
    protected void updateCursorDisplay(Cursor cursor){

        // Shows only the adapter view for the current mode, binds the cursor to it and restores
        // its saved scroll position.
        switch( mViewSettingsConfig ) {

            case 0:

                mBookListView.setVisibility( View.VISIBLE );
                mBookGridView.setVisibility( View.GONE );
                mGroupGridView.setVisibility( View.GONE );
                // displayView reuses mCursorAdapter when this view already has it, and otherwise
                // creates a new adapter.
                displayView( cursor, mBookListView );
                restoreListScroll();
            break;

            case 1:

                mBookGridView.setVisibility( View.VISIBLE );
                mBookListView.setVisibility( View.GONE );
                mGroupGridView.setVisibility( View.GONE );
                displayView( cursor, mBookGridView );
                restoreGridScroll();
            break;

            case 2:
            case 3:
            case 4:
            case 5:
                mBookListView.setVisibility( View.GONE );
                mBookGridView.setVisibility( View.GONE );
                mGroupGridView.setVisibility( View.VISIBLE );
                displayView( cursor, mGroupGridView );
                restoreSecondGridScroll();
                break;

            default:
                LogAdapter.warning( "BookShelfView", "displayViewByViewSettings() Default: Unhandled Switch Case!" );
        }
    }

    /**
     * Shows the new icon and the enhanced content icon of an item.
     */
    protected final void applyEnhancedIndicators(ImageView newIcon, boolean isNew,
            ImageView iconEnhanced, String enhancedContent, boolean isList){

        // The new icon follows isNew. The enhanced icon shows one of two drawables for "enhanced"
        // or "read-along" content. Otherwise it is GONE in the list, which collapses its space,
        // and INVISIBLE elsewhere, which keeps its space.
        if( newIcon != null )
            newIcon.setVisibility( isNew ? View.VISIBLE : View.GONE );

        if( iconEnhanced != null ){

            if( enhancedContent.equals( "enhanced" ) ){
                iconEnhanced.setVisibility( View.VISIBLE );
                iconEnhanced.setImageDrawable( getResources().getDrawable(
                        DrawableIds.REFLOWABLE_ENHANCED_DRAWABLE ) );
            }
            else if( enhancedContent.equals( "read-along" ) ){
                iconEnhanced.setVisibility( View.VISIBLE );
                iconEnhanced.setImageDrawable( getResources().getDrawable(
                        DrawableIds.REFLOWABLE_READALONG_DRAWABLE ) );
            }
            else {
                if( isList )
                    iconEnhanced.setVisibility( View.GONE );
                else
                    iconEnhanced.setVisibility( View.INVISIBLE );
            }
        }
    }

    protected final void restoreListScroll(){

        // Same bounds as restoreGridScroll: position 0 and positions past the end are skipped.
        if( (mListScrollPosition > 0) && (mListScrollPosition < mBookListView.getCount()) ) {
            mBookListView.setSelection( mListScrollPosition );
        }
    }

    /**
     * Detaches the adapters, drops all adapter views and the empty view, then calls cleanup on
     * every live holder while emptying mViewHolders from the end. Afterwards the view fields are
     * null, so initializeViews must run again before the shelf displays anything.
     */
    public void cleanupViews(){

        LogAdapter.verbose( "BookShelfView", "BookShelfView cleanupViews" );
        try {
            if( mBookGridView != null ) {
                mBookGridView.destroyDrawingCache();
                // A null adapter releases the cursor adapter from the view.
                mBookGridView.setAdapter( null );
                mBookGridView = null;
            }

            if( mGroupGridView != null ) {
                mGroupGridView.destroyDrawingCache();
                mGroupGridView.setAdapter( null );
                mGroupGridView = null;
            }

            if( mBookListView != null ) {
                mBookListView.destroyDrawingCache();
                mBookListView.setAdapter( null );
                mBookListView = null;
            }

            if( mEmptyView != null ) {
                mEmptyView.removeAllViews();
                mEmptyView.destroyDrawingCache();
                mEmptyView = null;
            }

            synchronized( mViewHolders ) {
                int count = mViewHolders.size();
                while( count > 0 ) {
                    WeakReference wr = (WeakReference) mViewHolders.get( count - 1 );
                    BookShelfView$ViewHolder vh = (BookShelfView$ViewHolder) wr.get();
                    // Collected holders are just removed; working from the end keeps the remaining
                    // indices valid.
                    if( vh == null ) {
                        mViewHolders.remove( --count );
                        continue;
                    }
                    vh.cleanup();
                    mViewHolders.remove( --count );
                }
            }
        }
        catch( Exception e ) {
            LogAdapter.errorWithException( "BookShelfView", "Error in cleanup", e );
        }
    }

    /**
     * Clears the three key sets and the summary item. Rows are redrawn only on request, so passing
     * false keeps the old selected backgrounds until the next rebind.
     */
    public void clearMultiSelectedItemsSet(boolean notifyDataSetChanged) {
        LogAdapter
                .verbose( "BookShelfView", "clearMultiSelectedItemsSet: notifyDataSetChanged: "
                        + notifyDataSetChanged );
        if( mSelectedKeys != null ) {
            mSelectedKeys.clear();
            mDownloadingKeys.clear();
            mSideLoadedKeys.clear();
            mMultiSelectItem.clear();

            if( this.mCursorAdapter != null ) {

                if( notifyDataSetChanged ) {
                    mCursorAdapter.notifyDataSetChanged();
                }

            }
            else {
                LogAdapter.warning( "BookShelfView",
                        "clearMultiSelectedItemsSet(): mCursorAdapter null, no view refresh." );
            }
        }
    }

    /**
     * @param cursor
     * @param listView
     */
    public void displayView(Cursor cursor, AdapterView listView){
        // A view whose adapter is not mCursorAdapter gets a new adapter, which becomes
        // mCursorAdapter. Otherwise the cursor is swapped into mCursorAdapter.
        if( listView.getAdapter() == null || listView.getAdapter() != mCursorAdapter ){

            LogAdapter.verbose( "BookShelfView", "displayView(): New cursor" );

            // A new adapter is created whenever the target view's adapter differs, as after
            // switching between list and grid; the view left behind keeps its old adapter.
            mCursorAdapter = new BookShelfView$BookShelfViewCursorAdapter( this, mContext, cursor );
            listView.setAdapter( mCursorAdapter );

        }
        else {
            LogAdapter.verbose( "BookShelfView", "displayView(): Swap cursor" );
            // Unlike changeCursor, swapCursor does not close the replaced cursor; the notification
            // then rebinds the visible rows.
            mCursorAdapter.swapCursor( cursor );
            mCursorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Gets the cover drawable of the book.
     */
    public Drawable getBookThumbnailDrawable(Book book){
        // Covers are requested at 180 by 240 for books and group icons alike.
        return book.getDrawable( mContext, 180, 240 );
    }

    public Drawable getGroupThumbNailDrawable(Book groupIcon){
        return groupIcon.getDrawable( mContext, 180, 240 );
    }

    /**
     * get image matrix
     * 
     * @param drawable
     * @return
     */
    public Matrix getImageMatrixDrawable(Drawable drawable){

        // Without an image view, the size comes from the configuration.
        return getImageMatrixDrawable( drawable, null );
    }

    /**
     * Computes the image matrix of the drawable for the current view settings.
     */
    public Matrix getImageMatrixDrawable(Drawable drawable, ImageView v){

        // Fits the drawable into the cell size for the mode. The list uses the image view's size
        // when one is given, and otherwise configured sizes less padding. The grid uses the item
        // size less mItemPadding, e.g. 200 by 300 with padding 16 gives 184 by 284. Other modes
        // use the group grid sizes and the three-argument fit. Only the list passes scrollup true.
        float width, height;
        boolean scrollup = false;

        switch( mViewSettingsConfig ) {
            case 0:
                if( v != null ) {
                    width = v.getWidth();
                    height = v.getHeight();
                }
                else {
                    width = mBookListConfig.getCornerRadius() - (2 * mItemPadding);
                    height = mBookListConfig.getBorderWidth() - mItemPadding;
                }

                scrollup = true;
            break;

            case 1:
                width = mBookGridConfig.getItemWidth() - mItemPadding;
                height = mBookGridConfig.getItemHeight() - mItemPadding;
            break;

            default:
                width = mGroupGridConfig.getColumnWidth();
                height = mGroupGridConfig.getThumbnailWidth();

                return EntitlementManager.getInstance().computeFitMatrix( drawable, width, height );

        }

        return EntitlementManager.getInstance().computeFitMatrix( drawable, width, height, true,
                scrollup );
    }

    /**
     * @return List/grid View
     */
    public AbsListView getMultiSelectListView(){

        // Group modes have no multi-select view and return null.
        AbsListView view = null;
        switch( mViewSettingsConfig ) {

            case 0:
                view = mBookListView;
                break;

            case 1:
                view = mBookGridView;
                break;

            default:
                LogAdapter.warning( "BookShelfView", "Default: Unhandled Switch Case." );

        }

        return view;
    }

    /**
     * Get Selected items in Set object
     * 
     * @return
     */
    public Set getMultiSelectedItemsSet(){
        // A copy, so callers cannot change the live selection through it.
        return new HashSet( mSelectedKeys );
    }

    /**
     * @param rec
     * @return Recommendation cover image
     */
    public Drawable getRecommedationThumbNailDrawable(Recommendation rec){

        // Falls back to the default cover when the recommendation has no drawable.
        Drawable d = rec.getDrawable( mContext );
        if( d == null )
            d = ThumbnailUtil.getCoverImageDrawable();

        return d;
    }

    /**
     * @param info
     */
    public void getScrollPositions(BookShelfView$BookshelfViewScrollPosition info){
        if( info != null ) {

            // Positions are first read from the views, so the values match the current scroll.
            storeScrollState();

            info.primaryPosition = mListScrollPosition;
            info.secondaryPosition = mGridScrollPosition;
        }
    }

    /**
     * Stores the view settings of this view and initializes the views.
     * 
     * @param viewCofig
     * @param fragmentSection
     * @param multiSelect
     * @param sortByOption
     */
    public void initialize(int viewCofig, int fragmentSection, boolean multiSelect,
            int sortByOption){

        LogAdapter.verbose( "BookShelfView", "BookShelfView initialize : mViewSettingsConfig: "
                + mViewSettingsConfig + ", sortByOption: " + sortByOption );
        LogAdapter.verbose( "BookShelfView", "BookShelfView initialize : mFragmentSection: "
                + fragmentSection + ", multiSelectAvailable: " + multiSelect );
        mSortByOption = sortByOption;
        mViewSettingsConfig = viewCofig;
        mFragmentSection = fragmentSection;
        // Passing multiSelect false blocks long-press selection through mMultiSelectDisabled.
        mMultiSelectDisabled = !multiSelect;
        initializeViews();

    }

    /**
     * Initialize all the views
     */
    public void initializeViews(){

        // Inflates the shelf layout into this view, then styles the three adapter views from their
        // configuration objects; the empty view stays visible until updateUI delivers rows.
        View.inflate( mContext, LayoutIds.BOOKSHELFVIEW, this );

        mBookListView = (ListView) findViewById( ViewIds.BOOK_SHELF_LIST_VIEW );
        int padding = mBookListConfig.getCellSpacing();
        int end = mBookListConfig.getGutterWidth();
        mBookListView.setPadding( padding, 0, end, 0 );
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ) {
            // Overscroll footers exist from API level 9; setting null removes the footer drawable.
            mBookListView.setOverscrollFooter( null );
        }

        mLayoutConfigProvider.onConfigurationChanged();

        mBookGridView = (GridView) findViewById( ViewIds.BOOK_SHELF_GRID_VIEW );
        padding = mBookGridConfig.getGridPadding();
        int top = mBookGridConfig.getCoverHeight();
        mBookGridView.setPadding( padding, top, padding, 0 );
        mBookGridView.setHorizontalSpacing( mBookGridConfig.getGridSpacing() );
        mBookGridView.setVerticalSpacing( mBookGridConfig.getCoverWidth() );
        // The column count is read from the configuration at inflate time.
        mBookGridView.setNumColumns( mBookGridConfig.getColumnCount() );

        mGroupGridView = (GridView) findViewById( ViewIds.BOOK_SHELF_GROUP_GRID_VIEW );
        padding = mGroupGridConfig.getEdgePadding();
        top = mGroupGridConfig.getTopMargin();
        mGroupGridView.setPadding( padding, top, padding, 0 );
        mGroupGridView.setHorizontalSpacing( mGroupGridConfig.getGridSpacing() );
        mGroupGridView.setVerticalSpacing( mGroupGridConfig.getTitleHeight() );
        mGroupGridView.setNumColumns( mGroupGridConfig.getGridColumnCount() );

        mEmptyView = (LinearLayout) findViewById( ViewIds.BOOK_SHELF_EMPTY_VIEW );
        mEmptyText = (TextView) findViewById( ViewIds.BOOK_SHELF_EMPTY_TEXT );
        mEmptyText.setTypeface( null, Typeface.NORMAL );
        mBookListView.setVisibility( View.GONE );
        mEmptyView.setVisibility( View.VISIBLE );
        mBookGridView.setVisibility( View.GONE );
        mGroupGridView.setVisibility( View.GONE );

    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v){

        int id = v.getId();
        LogAdapter.verbose( "BookShelfView", "onClick" );
        // Only the title and cover ids react, each with a toast.
        if( id == ViewIds.BOOK_SHELF_GRID_BOOK_TITLE ) {
            Toast.makeText( this.mContext, "Info Btn Pressed", Toast.LENGTH_LONG ).show();
        }

        if( id == ViewIds.BOOK_SHELF_GRID_BOOK_COVER_ICON ) {
            Toast.makeText( this.mContext, "Book Image Pressed", Toast.LENGTH_LONG ).show();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onConfigurationChanged(android.content.res.
     * Configuration)
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig){

        super.onConfigurationChanged( newConfig );

        // The provider recomputes its layout values; views already configured are not resized
        // here.
        mLayoutConfigProvider.onConfigurationChanged();
    }

    /**
     * Handles the click on the item in multiSelect Mode.
     * 
     * @param view
     * @param position
     * @param book
     * @return
     */
    public boolean onItemClickMultiSelectHandler(View view, int position, Book book){

        // In multi-select mode with list or grid, toggles the book's key. A selected key is
        // removed from all three sets and the row gets the plain background. An unselected book is
        // added unless it is in downloading progress. Returns true in those modes even when
        // nothing changed, so the caller still reports the state.
        boolean ret = false;
        if( mMultiSelectMode ) {

            if( (this.mViewSettingsConfig == 1)
                    || (this.mViewSettingsConfig == 0) ) {

                LogAdapter.verbose( "BookShelfView", "onItemClickMultiSelectHandler for position: "
                        + position );

                View viewToHighlight = null;
                if( view != null ) {
                    viewToHighlight = view;
                }

                int key = book.getPrimaryKey();
                // Keys are boxed ints, matching those added by the long-press and select-all
                // paths.
                if( mSelectedKeys.contains( key ) ) {

                    view.setSelected( false );
                    if( viewToHighlight != null ) {
                        viewToHighlight.setBackgroundResource( DrawableIds.BOOK_6_GRID_BG );
                    }

                    mSelectedKeys.remove( key );

                    if( isDownloadState( book ) ) {
                        mDownloadingKeys.remove( key );
                    }
                    if( book.isNonSonyHelper() ) {
                        mSideLoadedKeys.remove( key );
                    }
                }
                else {
                    if( isNotDownloadingProgress( book ) ) {
                        view.setSelected( true );

                        if( viewToHighlight != null ) {
                            viewToHighlight.setBackgroundResource( DrawableIds.BOOK_6_GRID_SELECTED_BG );
                        }

                        mSelectedKeys.add( key );

                        if( isDownloadState( book ) ) {
                            mDownloadingKeys.add( key );
                        }
                        if( book.isNonSonyHelper() ) {
                            mSideLoadedKeys.add( key );
                        }

                        TextView tv = (TextView) view.findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_TITLE );
                        if( tv != null ) {
                            tv.setSelected( false );
                        }

                    }
                }

                LogAdapter.verbose( "BookShelfView", mSelectedKeys.size() + " Selected" );
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Selects all items of the current cursor on a background thread.
     */
    public void onMultiSelectAll(){

        // Shows a progress dialog and walks every cursor row on a new thread, reloading each book
        // and adding the selectable ones to the key sets. The worker dismisses the dialog and
        // posts message 19, whose handler redraws and reports on the handler's thread. Without a
        // cursor nothing happens.
        try {
            if( mCursor != null ) {
                LogAdapter.debug( "BookShelfView", "onMultiSelectAll: number of items: "
                        + mCursor.getCount() );

                ProgressDialog progressDialog = null;
                Resources res = mContext.getResources();
                if( res != null ) {
                    String selectMoreTitle = res.getString( StringIds.POPUP_SELECTING_HEADING );
                    String selectMoreMsg = res.getString( StringIds.POPUP_SELECT_MORE_TEXT );
                    // The dialog is indeterminate and stays until the worker dismisses it.
                    progressDialog = ProgressDialog.show( mContext, selectMoreTitle, selectMoreMsg,
                            true );
                }

                final ProgressDialog shownDialog = progressDialog;
                new Thread( new Runnable() {

                    @Override
                    public void run(){

                        BookShelfView view = BookShelfView.this;
                        Cursor c = view.mCursor;
                        // The worker moves mCursor itself, starting from the first row.
                        c.moveToFirst();
                        while( !c.isAfterLast() ) {

                            int pk = c.getInt( c.getColumnIndex( "_id" ) );
                            BookDbOperation bookDb = BookDbOperation.getInstance();
                            Book book = bookDb.getBookByPrimaryKey( String.valueOf( pk ) );
                            // Rows in downloading progress are skipped, as in single selection.
                            if( isNotDownloadingProgress( book ) ) {
                                view.mSelectedKeys.add( book.getPrimaryKey() );
                                if( isDownloadState( book ) ) {
                                    view.mDownloadingKeys.add( book.getPrimaryKey() );
                                }
                                if( book.isNonSonyHelper() ) {
                                    view.mSideLoadedKeys.add( book.getPrimaryKey() );
                                }
                            }
                            c.moveToNext();
                        }
                        if( (shownDialog != null) ) {
                            shownDialog.dismiss();
                        }

                        if( mHandler != null ) {
                            // Redrawing and reporting are posted through the handler rather than
                            // done on the worker thread.
                            mHandler.sendEmptyMessage( 19 );
                        }
                    }
                } ).start();
            }

        }
        catch( Exception e ) {
            LogAdapter.errorWithException( "BookShelfView", "onMultiSelectAll", e );
        }

    }

    /**
     * Empties the key sets, redraws the rows and reports selection type 0 with reason 2; without a
     * cursor nothing is cleared.
     */
    public void onMultiSelectDeselectAll(){

        try {

            if( mCursor != null ) {
                LogAdapter.verbose(
                        "BookShelfView",
                        "onMultiSelectDeselectAll: number of items : " + mCursor.getCount()
                                + ", number of items Selected(to be deselected): "
                                + mSelectedKeys.size() );
                mSelectedKeys.clear();
                mDownloadingKeys.clear();
                mSideLoadedKeys.clear();

                if( mCursorAdapter != null ) {
                    mCursorAdapter.notifyDataSetChanged();
                }

                updateMultiSelectState( 0 );
                mViewItemTouchListener.onViewItemTouched( 2, mMultiSelectItem );
            }

        }
        catch( Exception e ) {
            LogAdapter.errorWithException( "BookShelfView", "onMultiSelectDeselectAll", e );
        }

    }

    /**
     * enable or disable the multi select mode
     * 
     * @param isEnabled
     */
    public void setMultiSelectMode(boolean isEnabled){
        // Only the flag changes; selections and backgrounds stay until a deselect or a redraw.
        mMultiSelectMode = isEnabled;

    }

    /**
     * @param multiSelectItem
     */
    public void setMultiSelectedItemsData(MultiSelectItem multiSelectItem){
        LogAdapter.verbose( "BookShelfView", "setMultiSelectedItemsData: number selected: "
                + multiSelectItem.getSelectedItemsPrimaryKeys() );

        // Replaces the selected keys with the item's set; the downloading and side-loaded sets are
        // not rebuilt.
        mSelectedKeys = multiSelectItem.getSelectedItemsPrimaryKeys();

    }

    /**
     * @param positions
     */
    public void setScrollPositions(BookShelfView$BookshelfViewScrollPosition positions){
        if( positions != null ) {
            mListScrollPosition = positions.primaryPosition;
            mGridScrollPosition = positions.secondaryPosition;
            // All three restores run, and each skips a view whose saved position is 0 or out of
            // range.
            restoreGridScroll();
            restoreListScroll();
            restoreSecondGridScroll();
        }
    }

    /**
     * Set the interface used to interact with the activity
     * 
     * @param viewItemTouchListener
     * 
     */
    public void setViewItemTouchListener(BookShelfView$OnViewItemTouchListener viewItemTouchListener){
        this.mViewItemTouchListener = viewItemTouchListener;

    }

    /**
     * Saves the first fully visible position of the active view. The list and book grid share
     * mListScrollPosition, the group grid uses mGridScrollPosition, and the other value is set to
     * zero.
     */
    public void storeScrollState(){

        int position = 0;
        switch( mViewSettingsConfig ) {

            case 0:
              position =  getFirstFullyVisiblePosition(this.mBookListView);
              mListScrollPosition = position;
              mGridScrollPosition = 0;
              break;

            case 1:
               position =  getFirstFullyVisiblePosition(this.mBookGridView);
               mListScrollPosition = position;
               mGridScrollPosition = 0;
               break;

            case 2:
            case 3:
            case 4:
            case 5:
             position =  getFirstFullyVisiblePosition(this.mGroupGridView);
              mGridScrollPosition = position;
              mListScrollPosition = 0;
            break;
            default:
                LogAdapter.warning( "BookShelfView",
                        "storeScrollState() Default: Unhandled Switch Case." );
        }

    }

    /**
     * @param config
     * @param sortBy
     */
    public void updateSettings(int config, int sortBy){
        // Only stores the values; the display changes on the next updateUI.
        mSortByOption = sortBy;
        mViewSettingsConfig = config;
    }

    /**
     * This method is responsible for updating the appropriate backing data and
     * layer for whatever bookshelf view mode the user has selected
     */
    public void updateUI(Object inCursor){

        // Status 1 means a single-book update applied in place. Any other status installs
        // bOb.cursor, and a null or empty cursor shows the empty state.
        BooksUpdateUIData bOb = (BooksUpdateUIData) inCursor;
        mCursorSource = bOb.status;
        LogAdapter.verbose( "BookShelfView", "updateUI() : mUpdateCursorSource = " + mCursorSource );

        if( mCursorSource == 1 ) {

            UpdateOneBook( bOb );

        }
        else {

            mCursor = bOb.cursor;
            mCursorSource = bOb.status;
            updateCursorDisplay( this.mCursor );
            if( this.mCursor == null || this.mCursor.getCount() == 0 ) {
                showEmptyState();
            }
            else {
                mEmptyView.setVisibility( View.GONE );
            }
        }

    }

    /**
     * @param viewholder
     *            View Holder
     * @param addBook
     *            Binds book item data
     * @param isSelected
     */
    public void updateView(BookShelfView$ViewHolder viewholder, Book addBook, boolean isSelected){

        // Refreshes a visible holder on the calling thread. Opcode 4 changes only the progress
        // indicator. Other updates redraw the badges and cover, loading the thumbnail
        // synchronously, and set the download indicator for list and grid.
        LogAdapter.verbose( "BookShelfView", "updateView state: " + addBook.getBook_state()
                + "Author: " + addBook.getAuthor() + " book: " + addBook.getTitle() + " Publisher: "
                + addBook.getPublisher() );
        if( viewholder != null ) {
            if( addBook.getOpcode() == 4 ) {
                if( mFragmentSection != 14 ){
                    if( (mViewSettingsConfig == 0)
                            || (mViewSettingsConfig == 1) ) {
                        // Progress is shown as state 2, with the payload's status as the
                        // percentage.
                        viewholder.coverView.setDownloadVisibilty( 2, addBook.status );
                        LogAdapter.verbose(
                                "BookShelfView",
                                "updateView(): opCode: BOOK_OP_UPDATE_DL_PERCENTAGE: really updating dl % to : "
                                        + addBook.status + "%" );
                    }
                }
            }
            else {

                // Section 14 never shows the new badge.
                boolean isNew = (mFragmentSection == 14) ? false
                        : "new".equals( addBook.getBook_state() );

                applyEnhancedIndicators( viewholder.mIconView, isNew, viewholder.mEnhancedIcon,
                        addBook.getEnhancedContent(),
                        mViewSettingsConfig == 0 );
                if( viewholder.coverView != null ) {

                    Drawable d = getBookThumbnailDrawable( addBook );

                    if( d == null ){
                        viewholder.mCoverKey = -1;
                        // Without a thumbnail the default cover is shown and mCoverKey is set to
                        // -1.
                        d = ThumbnailUtil.getCoverImageDrawable();
                    }
                    else {
                        viewholder.mCoverKey = addBook.getPrimaryKey();
                    }
                    viewholder.coverView.setIconMatrix( getImageMatrixDrawable( d,
                            viewholder.coverView.iconImage ) );
                    viewholder.coverView.setImageDrawable( d );
                    // Recommendations hide the download indicator; group modes leave it untouched.
                    if( mFragmentSection == 14 ) {
                        viewholder.coverView.setDownloadVisibilty( 0, 0 );
                    }
                    else {
                        if( (mViewSettingsConfig == 0)
                                || (mViewSettingsConfig == 1) ) {
                            int stateCode = getDownloadStateCode( addBook );
                            int percentage = 0; 
                            if( stateCode == 2 ) {
                                percentage = ContentStatus.getStatus( addBook.getPrimaryKey() );
                            }
                            viewholder.coverView.setDownloadVisibilty( stateCode, percentage );
                        }
                    }
                }
            }
        }
    }

    /**
     * @param vh
     * @param object
     * @param selected
     */
    public void updateViewAsync(BookShelfView$ViewHolder vh, Object object, boolean selected){

        // Each call queues a request, which cancels older ones for the same holder, and starts a
        // task for it; a null holder is ignored.
        if( vh != null ) {

            BookShelfView$BookViewBitmapAsyncObject bvbo = queueBitmapAsyncObject( vh, object, selected );
            BookShelfView$UpdateViewAsyncTask asycn = new BookShelfView$UpdateViewAsyncTask( this );
            // Each request gets a new task, and each background load still waits for mLock.
            asycn.execute( new BookShelfView$BookViewBitmapAsyncObject[] { bvbo } );
        }
    }

}
