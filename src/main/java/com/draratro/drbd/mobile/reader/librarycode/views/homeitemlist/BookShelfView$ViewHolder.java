/*
 * Per-view cache of child views, touch listeners, the bound item and cover keys for one cell built
 * by the cursor adapter. The constructor adds a weak reference to the holder in the shelf's
 * mViewHolders, so BookShelfView.cleanupViews can reach every holder still alive and call cleanup.
 * cleanup detaches the holder from its view and releases images and child views.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.common.RotateAnimationView;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.Group;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;

import java.lang.ref.WeakReference;

class BookShelfView$ViewHolder {

    /**
     * Text views filled by bindView and updateViewHolder; which ones are set depends on the layout
     * newView inflated, and the rest stay null.
     */
    TextView mAuthorView, mGroupSizeView, mDetailsView, mTitleView, mTitleView2, mLabelView;
    
    /**
     * Listeners for the book list's details badge and container, created only for that layout.
     */
    public BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener mBookTouchListener;

    public BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener mListTouchListener;

    RotateAnimationView coverView;

    View mItemView;

    public ViewGroup mContainer;

    /**
     * Listeners for the book grid's cover and info area, created only for that layout.
     */
    BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener mCoverTouchListener;

    public BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener mSelectTouchListener;

    /**
     * Listener for the whole item, used by recommendation cells and group cells.
     */
    public BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener mItemTouchListener;

    /**
     * Item last bound; UpdateOneBook matches rows by this book's key.
     */
    Book book;

    Group group;

    Recommendation recommendation;

    public ImageView mBadgeView, mEnhancedIcon;

    ImageView mIconView;

    ImageView mGroupCover;

    /**
     * Key of the book whose cover is shown, or -1 for the default. updateViewHolder and updateView
     * set these keys, and queueBitmapAsyncObject resets them before each load.
     */
    int mGroupIconKey, mCoverKey;

    final BookShelfView mShelfView;

    public LinearLayout mInfoLayout;

    /**
     * Weak reference to the cell view, set in newView and used for the selection background, so
     * the holder does not keep the view alive.
     */
    WeakReference mViewRef;

    public BookShelfView$ViewHolder(BookShelfView shelf) {

        mShelfView = shelf;
        mGroupCover = null;
        mGroupIconKey = -1;
        mCoverKey = -1;
        mIconView = null;
        mViewRef = null;

        // mViewHolders is shared with cleanupViews, so each addition takes its lock.
        synchronized( mShelfView.mViewHolders ) {
            mShelfView.mViewHolders.add( new WeakReference( this ) );
        }
    }

    /**
     * Undoes the holder's ties to its views: the view's tag is cleared, images are dropped,
     * containers are emptied and both keys are reset to -1.
     */
    public void cleanup(){

        if( mViewRef != null ) {
            View view = (View) mViewRef.get();
            if( view != null ) {
                // With the tag cleared, later lookups through the view find no holder.
                view.setTag( null );
            }
            mViewRef = null;
        }

        if( coverView != null ) {
            coverView.destroy();
        }
        coverView = null;

        if( mGroupCover != null ){
            mGroupCover.setImageDrawable( null );
            mGroupCover.destroyDrawingCache();
        }
        mGroupCover = null;

        if( mIconView != null ) {
            mIconView.setImageDrawable( null );
            mIconView.destroyDrawingCache();
        }

        mIconView = null;

        if( mEnhancedIcon != null ) {
            mEnhancedIcon.setImageDrawable( null );
            mEnhancedIcon.destroyDrawingCache();
        }
        mEnhancedIcon = null;

        if( mBadgeView != null ) {
            mBadgeView.setImageDrawable( null );
            mBadgeView.destroyDrawingCache();
        }
        mBadgeView = null;

        if( mContainer != null ) {
            mContainer.removeAllViews();
            mContainer.destroyDrawingCache();
        }
        mContainer = null;

        mGroupIconKey = -1;
        mCoverKey = -1;

        if( mInfoLayout != null ) {
            mInfoLayout.removeAllViews();
            mInfoLayout.destroyDrawingCache();
        }
        mInfoLayout = null;

        book = null;

    }

}
