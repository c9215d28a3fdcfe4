/*
 * Touch handler for one shelf item that draws its own pressed background and turns raw touch
 * events into taps, long presses and multi-select toggles. On each bind the adapter gives it the
 * book id, position, optional group and backgrounds it acts on. onTouch then reads the owning
 * BookShelfView's shared state (mode flags, selected-key sets, adapter views) and reports through
 * its mViewItemTouchListener. A press counts as long once more than 500 ms have passed since
 * ACTION_DOWN, checked on ACTION_MOVE and again on ACTION_UP. Events are consumed in every case
 * except search action mode.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Group;
import com.draratro.drbd.reader.android.support.LogAdapter;

class BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener implements View.OnTouchListener{

    /**
     * Primary key of the bound book, set by the adapter on each bind and used to reload the book
     * from the database when the finger lifts.
     */
    private int mBookId;

    /**
     * Time of the last ACTION_DOWN. It starts at Long.MAX_VALUE, so a MOVE or UP with no earlier
     * DOWN gives a negative elapsed time and is not taken as a long press.
     */
    private long mDownTime;

    /**
     * When set, a plain tap reports onBookDetailsClicked with the book id instead of a loaded
     * Book; only enableDetailsClick sets it and nothing here clears it.
     */
    private boolean mDetailsEnabled;

    /**
     * Cleared through disableLongPress, as the adapter does for recommendation items; group items
     * skip long press anyway because mGroup is set.
     */
    private boolean mLongPressEnabled;

    /**
     * Set when ACTION_MOVE fired a long press, so that in multi-select mode the matching ACTION_UP
     * does not also pass the item to the toggle handler.
     */
    private boolean mLongPressTriggered;

    /**
     * Adapter position of the bound item; it is turned into a child index of the visible adapter
     * view whenever the on-screen row is needed.
     */
    private int mPosition;

    /**
     * Non-null only for group cells; a tap then reports the group with reason 0, and long press is
     * off.
     */
    private Group mGroup;

    /**
     * Drawable resource ids for the two states. Left at 0, setBackgroundResource removes the
     * background, which is what listeners without a normal background get on release.
     */
    private int mPressedBackground;

    private int mNormalBackground;

    final BookShelfView$BookShelfViewCursorAdapter mAdapter;

    BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener(BookShelfView$BookShelfViewCursorAdapter adapter) {
        mAdapter = adapter;
        mPressedBackground = 0;
        mNormalBackground = 0;
        mDetailsEnabled = false;
        mLongPressEnabled = true;
        mGroup = null;
        mLongPressTriggered = false;
        mDownTime = Long.MAX_VALUE;
    }
    
    final void disableLongPress(){
        mLongPressEnabled = false;
    }

    final void setPosition(int position){
        mPosition = position;
    }

    final void setGroup(Group group){
        mGroup = group;
    }

    final void enableDetailsClick(){
        mDetailsEnabled = true;
    }

    final void setBookId(int bookId){
        mBookId = bookId;
    }

    final void setPressedBackground(int background){
        mPressedBackground = background;
    }

    final void setNormalBackground(int background){
        mNormalBackground = background;
    }

    /**
     * Starts multi-selection with the pressed item, in list or grid mode only, when multi-select
     * is allowed and not already active. It reloads the row's book from the database and, unless
     * that book is in downloading progress, adds its key to mSelectedKeys, plus mDownloadingKeys
     * or mSideLoadedKeys where they apply. It then highlights the row and reports with reason 1.
     * Returns true only when the key was added.
     */
    private boolean handleLongPress(View longview, int position){

        BookShelfView view = mAdapter.mShelfView;
        View listItem = longview;
        // The touched part may be a sub-view, so the whole row is taken from the adapter view;
        // e.g. position 12 with first visible position 10 gives child 2. getChildAt yields null
        // for an off-screen position, and then nothing is selected.
        if( view.mViewSettingsConfig == 1 )
        {
            listItem = view.mBookGridView.getChildAt( position
                    - view.mBookGridView.getFirstVisiblePosition() );
        }
        else if( view.mViewSettingsConfig == 0 ){
            listItem = view.mBookListView.getChildAt( position
                    - view.mBookListView.getFirstVisiblePosition() );
        }

        LogAdapter.verbose( "BookShelfView", "onItemLongClickMultiSelectHandler for position: "
                + position );
        boolean ret = false;

        if( !view.mMultiSelectDisabled ) {

            if( !view.mMultiSelectMode ) {
                if( (view.mViewSettingsConfig == 1)
                        || (view.mViewSettingsConfig == 0) ) {
                    if( listItem != null ) {
                        listItem.setSelected( true );
                        // The holder was stored as the row's tag by newView.
                        BookShelfView$ViewHolder vh = (BookShelfView$ViewHolder) listItem.getTag();
                        if( vh != null && vh.book != null ){
                            LogAdapter.verbose( "BookShelfView", "vh.book: "
                                    + vh.book.getPrimaryKey() + " : " + vh.book.getTitle() );
                            // reload the book so its state is current
                            BookDbOperation bookDb = BookDbOperation.getInstance();

                            int pk = vh.book.getPrimaryKey();
                            Book book = bookDb.getBookByPrimaryKey( String.valueOf( pk ) );
                            vh.book = book;
                            
                            if( BookShelfView.isNotDownloadingProgress(book) ) {
                                listItem.setBackgroundResource( DrawableIds.BOOK_6_GRID_SELECTED_BG );
                                if( book != null ) {
                                    // The key sets are hash sets, so a repeated long press on the
                                    // same item leaves them unchanged.
                                    view.mSelectedKeys.add( pk );
                                    if( BookShelfView.isDownloadState( book ) ) {
                                        view.mDownloadingKeys.add( pk );
                                    }
                                    if( book.isNonSonyHelper() ) {
                                        view.mSideLoadedKeys.add( pk );
                                    }

                                    if( view.mViewItemTouchListener != null ) {
                                        // The shared MultiSelectItem is refreshed with selection
                                        // type 1 before the listener receives it.
                                        view.updateMultiSelectState( 1 );
                                        view.mViewItemTouchListener.onViewItemTouched( 1,
                                                view.mMultiSelectItem );

                                    }

                                    TextView tv = (TextView) listItem.findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_TITLE );
                                    if( tv != null ){
                                        // setSelected on the row is passed down to its children,
                                        // so the title is set back to unselected.
                                        tv.setSelected( false );
                                    }

                                    ret = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent){

        BookShelfView shelfView = mAdapter.mShelfView;
        boolean isInSearchMode =  
                ActionBarManager.getInstance().isInSearchActionMode();

        // In search action mode the event is left unconsumed so other handlers receive it.
        if( isInSearchMode ){
            return false;
        }
        boolean consume = true;
        switch( motionEvent.getAction() & MotionEvent.ACTION_MASK ) {
            case MotionEvent.ACTION_DOWN:
                mLongPressTriggered = false;
                mDownTime = System.currentTimeMillis();
                if( !shelfView.mMultiSelectMode ){
                    // The pressed background is drawn only outside multi-select mode, where row
                    // backgrounds show the selection instead.
                    view.setBackgroundResource( mPressedBackground );
                }
            break;
            case MotionEvent.ACTION_MOVE:
                // Any move after 500 ms fires the long press, so later moves with the finger still
                // down can fire it again; the hash sets ignore the repeats.
                if( System.currentTimeMillis() - mDownTime > 500 ){
                    if( !shelfView.mMultiSelectMode ){
                        if( mLongPressEnabled && mGroup == null ){
                            view.setBackgroundResource( mNormalBackground );
                            handleLongPress( view, mPosition );
                            mLongPressTriggered = true;
                        }
                    }
                }
            break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture only restores the normal background; nothing is reported.
                view.setBackgroundResource( mNormalBackground );
            break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundResource( mNormalBackground );
                long duration = System.currentTimeMillis() - mDownTime;
                if( !shelfView.mMultiSelectMode ){
                    // A release after more than 500 ms counts as a long press even with no move in
                    // between. If a move already fired it, this call repeats it.
                    if( duration > 500 && mLongPressEnabled && mGroup == null ){
                        handleLongPress( view, mPosition );
                    }
                    else {
                        // Taps report with reason 0: the group for group cells, the book id for
                        // details-enabled parts, or a freshly loaded Book otherwise.
                        if( mGroup != null ){
                            shelfView.mViewItemTouchListener.onViewItemTouched( 0, mGroup );
                        }
                        else {
                            if( mDetailsEnabled ){
                                shelfView.mViewItemTouchListener.onBookDetailsClicked( mBookId);
                            }
                            else {
                                BookDbOperation bookDb = BookDbOperation.getInstance();
                                Book book = bookDb.getBookByPrimaryKey( String.valueOf( mBookId ) );
                                shelfView.mViewItemTouchListener.onViewItemTouched( 0, book );
                            }
                        }
                    }
                }
                else {
                    // This release ends a gesture whose long press was already handled, so only
                    // the flag is reset.
                    if( mLongPressTriggered ){
                        mLongPressTriggered = false;
                    }
                    else {

                        View listItem = view;
                        
                        if( shelfView.mViewSettingsConfig == 1 ){
                            listItem = shelfView.mBookGridView.getChildAt( mPosition
                                    - shelfView.mBookGridView.getFirstVisiblePosition() );
                        }
                        else if( shelfView.mViewSettingsConfig == 0 ){
                            listItem = shelfView.mBookListView.getChildAt( mPosition
                                    - shelfView.mBookListView.getFirstVisiblePosition() );
                        }

                        BookDbOperation bookDb = BookDbOperation.getInstance();
                        Book book = bookDb.getBookByPrimaryKey( String.valueOf( mBookId ) );
                        // The handler toggles the key and returns true in list or grid mode. The
                        // selection type is then taken from the count: with 10 cursor rows, 3
                        // selected gives 1, 10 selected gives 2, and 0 selected gives 0.
                        if( mAdapter.mShelfView.onItemClickMultiSelectHandler( listItem, mPosition,
                                book ) ){

                            int mode = 0;
                            int size = shelfView.mSelectedKeys.size();
            
                            if( size > 0 && size < shelfView.mCursor.getCount() ){
                                mode = 1;
                            }
                            else if( size == shelfView.mCursor.getCount() ){
                                mode = 2;
                            }
            
                            shelfView.updateMultiSelectState( mode );
        
                            // After each toggle the updated summary is reported with reason 2.
                            mAdapter.mShelfView.mViewItemTouchListener.onViewItemTouched( 2,
                                    mAdapter.mShelfView.mMultiSelectItem );
                        }
                    }
                }
            break;
            default:
                break;
        }

        return consume;
    }
}
