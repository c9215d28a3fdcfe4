/*
 * Background loader for one queued holder. doInBackground rereads the item from the database and
 * fetches its cover while holding the shelf's mLock. onPostExecute then writes titles, dates,
 * covers and backgrounds into the holder. Each task handles the single
 * BookShelfView$BookViewBitmapAsyncObject that updateViewAsync gives it. A cancelled request, an
 * item missing from the database, or an exception yields null, and a null result or null drawable
 * leaves the holder unchanged.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.SerialAsyncTask;
import com.draratro.drbd.mobile.reader.librarycode.util.ThumbnailUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.TimeUtils;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Loads the item data and cover drawables off the UI thread and applies them
 * to the view holders.
 */

public class BookShelfView$UpdateViewAsyncTask extends SerialAsyncTask {

    /**
     * Shelf whose modes, lock, pending list and drawable helpers both stages use.
     */
    final BookShelfView mShelfView;

    protected BookShelfView$UpdateViewAsyncTask(BookShelfView bookListView) {
        super();
        mShelfView = bookListView;
    }

    /**
     * Loads the data and the drawable of the queued object on the background
     * thread.
     * 
     * @param bitmapObjects
     * @return the loaded object, or null when it was cancelled or not found
     */

    private BookShelfView$BookViewBitmapAsyncObject loadBookData(BookShelfView$BookViewBitmapAsyncObject... bitmapObjects){
        // Runs inside mLock, so loads started for this shelf run one at a time. A request leaves
        // mPendingAsyncObjects once its drawable is set, or at once when it was cancelled.
        BookShelfView$BookViewBitmapAsyncObject result = null;
        synchronized( mShelfView.mLock ) {
            BookShelfView$BookViewBitmapAsyncObject objectInProgress = null;
            try {
                objectInProgress = bitmapObjects[0];
                // A newer request for the same holder replaced this one, so no work is done and
                // the holder is left alone.
                if( objectInProgress.cancelled ) {
                    synchronized( mShelfView.mPendingAsyncObjects ) {
                        mShelfView.mPendingAsyncObjects.remove( objectInProgress );
                    }
                    return result;
                }
                // Branches on the shelf's current mode, which can differ from the request's
                // selectionType if the mode changed after queueing.
                if( mShelfView.mFragmentSection == 14 ) {
                    switch( mShelfView.mViewSettingsConfig ) {

                        case 0:
                        case 1:

                            // The recommendation is reread by its key; its thumbnail falls back to
                            // ThumbnailUtil's default cover.
                            objectInProgress.recommendation = RecommendationDbOperation.getInstance().getRecommendationByKey(
                                    ""+objectInProgress.recommendation.getDbKey());
                            if( objectInProgress.recommendation == null ){
                                return result;
                            }
                            objectInProgress.drawable = mShelfView
                                    .getRecommedationThumbNailDrawable( objectInProgress.recommendation );
                            synchronized( mShelfView.mPendingAsyncObjects ) {
                                mShelfView.mPendingAsyncObjects.remove( objectInProgress );
                            }
                        break;
                        default:
                    }
                }
                else {
                    switch( mShelfView.mViewSettingsConfig ) {

                        case 0:
                        case 1:

                            // The book is reread by primary key, so state, badges and cover
                            // reflect the database rather than the cursor row.
                            objectInProgress.book = BookDbOperation.getInstance()
                                    .getBookByPrimaryKey( ""+objectInProgress.book.getPrimaryKey());
                            if( objectInProgress.book == null ){
                                return result;
                            }

                            // isNew and enhancedContent are taken from the fresh book for
                            // updateViewHolder's badges.
                            objectInProgress.isNew = "new"
                                    .equals( objectInProgress.book.getBook_state() );
                            objectInProgress.enhancedContent = objectInProgress.book.getEnhancedContent();
                            Drawable d = mShelfView.getBookThumbnailDrawable( objectInProgress.book );
                            // Without a real cover the default is shown and the key stays -1, so
                            // the holder's mCoverKey marks the cover as generic.
                            if( d == null ){
                                objectInProgress.bookDrawableKey = -1;
                                d = ThumbnailUtil.getCoverImageDrawable();
                            }
                            else {
                                objectInProgress.bookDrawableKey = objectInProgress.book.getPrimaryKey();
                            }

                            objectInProgress.drawable = d;
                            synchronized( mShelfView.mPendingAsyncObjects ) {
                                mShelfView.mPendingAsyncObjects.remove( objectInProgress );
                            }

                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // For a group, the book whose key is the group's icon id is loaded and
                            // its cover is used. A null drawable keeps groupDrawableKey at -1, and
                            // updateViewHolder then leaves the cell alone.
                            objectInProgress.book = BookDbOperation.getInstance()
                            .getBookByPrimaryKey( ""+objectInProgress.group.getGroupIconId());
                            if( objectInProgress.book == null ){
                                return result;
                            }
                            Drawable d2 = mShelfView.getGroupThumbNailDrawable( objectInProgress.book );
                            if( d2 == null ){
                                objectInProgress.groupDrawableKey = -1;
                            }
                            else {
                                objectInProgress.groupDrawableKey = objectInProgress.book.getPrimaryKey();
                            }
                            objectInProgress.drawable = d2;
                            synchronized( mShelfView.mPendingAsyncObjects ) {
                                mShelfView.mPendingAsyncObjects.remove( objectInProgress );
                            }
                        break;
                        default:
                    }
                }
                result = objectInProgress;
            }
            catch( Exception e ) {
                // Exceptions are logged and produce a null result.
                LogAdapter
                        .errorWithException(
                                "BookShelfView",
                                "Exception in oInBackground(BookViewBitmapAsyncObject... bookHelperObjects):",
                                e );
            }
        }

        return result;
    }

    /**
     * Returns an empty string for a timestamp that Book.isTimestampUnmodified accepts, and
     * TimeUtils' text for any other.
     */
    private String formatTimestamp(Timestamp timestamp){

        String creationDateString = "";
        if( !Book.isTimestampUnmodified( timestamp ) ) {
            creationDateString = TimeUtils.dateToString( mShelfView.mContext, timestamp );
        }
        return creationDateString;
    }

    /**
     * @param book
     */
    private static void setSelectedBackground(BookShelfView$BookViewBitmapAsyncObject book){

        // The view is reached through the holder's weak reference; if the reference is unset or
        // already collected, nothing changes. Selected rows get the selected grid background and
        // the others get the plain one.
        if( book.holder.mViewRef != null ) {
            View view = (View) book.holder.mViewRef.get();
            if( view != null ) {
                if( book.selected ) {
                    view.setBackgroundResource( DrawableIds.BOOK_6_GRID_SELECTED_BG );
                }
                else {
                    view.setBackgroundResource( DrawableIds.BOOK_6_GRID_BG );
                }
            }
        }
    }

    @Override
    protected final Object doInBackground(Object[] params){

        // updateViewAsync passes an array holding one request.
        return loadBookData( (BookShelfView$BookViewBitmapAsyncObject[]) params );
    }

    /**
     * Called from onPostExecute with the loaded request. Nothing is written unless the request,
     * its holder and its drawable all exist.
     */
    protected void updateViewHolder(BookShelfView$BookViewBitmapAsyncObject holderObject){

        if( holderObject != null ) {
            if( holderObject.holder != null ) {
                if( holderObject.drawable != null ) {

                    // Recommendations: the grid sets its title, both layouts set the second title,
                    // author and cover, and the download indicator is hidden. bookDrawableKey is
                    // still -1 on this path, so mCoverKey records a generic cover.
                    if( mShelfView.mFragmentSection == 14 ) {
                        switch( mShelfView.mViewSettingsConfig ) {

                            case 0:
                            break;

                            case 1:
                                // Grid recommendations use the first title view; case 0 adds
                                // nothing before the shared steps, and other modes return.
                                holderObject.holder.mTitleView.setText( holderObject.recommendation.getEntry_title());
                            break;

                            default:
                                return;
                        }

                        if( holderObject.holder.mTitleView2 != null )

                            holderObject.holder.mTitleView2.setText( holderObject.recommendation
                                    .getEntry_title());

                        if( holderObject.holder.coverView != null ) {

                            holderObject.holder.coverView.setIconMatrix( mShelfView
                                    .getImageMatrixDrawable( holderObject.drawable,
                                            holderObject.holder.coverView.iconImage ) );
                            holderObject.holder.coverView.setImageDrawable( holderObject.drawable );

                            holderObject.holder.mCoverKey = holderObject.bookDrawableKey;

                            holderObject.holder.coverView.setDownloadVisibilty( 0, 0 );
                        }

                        if( holderObject.holder.mAuthorView != null ) {
                            holderObject.holder.mAuthorView.setText( holderObject.recommendation
                                    .getCreator_name() );
                        }

                    }
                    else {
                        // Outside section 14 the branch follows the mode captured at queue time,
                        // not the current one.
                        mShelfView.applyEnhancedIndicators( holderObject.holder.mIconView,
                                holderObject.isNew, holderObject.holder.mEnhancedIcon,
                                holderObject.enhancedContent,
                                holderObject.selectionType == 0 );
                        switch( holderObject.selectionType ) {

                            case 0:
                                // List rows: title, author or publisher for magazines, the details
                                // line, the cover and the selection background.
                                holderObject.holder.mTitleView2.setText( holderObject.book.getTitle() );
                                holderObject.holder.mTitleView2.setSelected( true );
                                String publisher = "magazine".equals( holderObject.book.getBookType() ) ? holderObject.book
                                        .getPublisher() : holderObject.book.getAuthor();
                                holderObject.holder.mAuthorView.setText( publisher );
                                if( holderObject.holder.mDetailsView != null ){
                                    // The details line shows the modified date for sort option 3
                                    // or the created date for 4; other options keep the empty text
                                    // that bindView set.
                                    switch( mShelfView.mSortByOption ) {
                                        case 3:
                                            holderObject.holder.mDetailsView
                                                    .setText( formatTimestamp( holderObject.book
                                                            .getModifieddate() ) );
                                        break;
                                        case 4:
                                            holderObject.holder.mDetailsView
                                                    .setText( formatTimestamp( holderObject.book
                                                            .getCreateddate() ) );
                                        break;
                                        default:
                                    }

                                    // Sections 15 and 16 then overwrite that line: 15 with the
                                    // modified date, 16 with the purchase time parsed as UTC in a
                                    // fixed pattern with milliseconds. A missing purchase time or
                                    // a parse failure is only logged and leaves the sort-based
                                    // text.
                                    switch( mShelfView.mFragmentSection ){
                                        case 15:
                                            holderObject.holder.mDetailsView
                                                    .setText( TimeUtils.dateToString(
                                                            mShelfView.mContext,
                                                            holderObject.book.getModifieddate() ) );
                                        break;

                                        case 16:
                                            try {
                                                String dateString = "";
                                                if( !TextUtils.isEmpty( holderObject.book.getPurchase_time() ) ) {
                                                    dateString = holderObject.book.getPurchase_time();
                                                    String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
                                                    SimpleDateFormat format = new SimpleDateFormat(
                                                            pattern, Locale.US );
                                                    format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
                                                    Date purchasedDate = format.parse( dateString );
                                                    holderObject.holder.mDetailsView
                                                            .setText( TimeUtils
                                                                    .dateToString(
                                                                            mShelfView.mContext,
                                                                            purchasedDate ) );
                                                }
                                                else {
                                                    LogAdapter.warning( "BookShelfView",
                                                            "Purchased date is missing" );
                                                }
                                            }
                                            catch( Exception e ) {
                                                LogAdapter
                                                        .errorWithException(
                                                                "BookShelfView",
                                                                "AsyncTask -- postExecute -- Error converting purchased date",
                                                                e );
                                            }
                                    }
                                }

                                if( holderObject.holder.coverView != null ) {
                                    holderObject.holder.coverView.setIconMatrix( mShelfView
                                            .getImageMatrixDrawable( holderObject.drawable,
                                                    holderObject.holder.coverView.iconImage ) );
                                    holderObject.holder.coverView.setImageDrawable( holderObject.drawable );
                                    holderObject.holder.mCoverKey = holderObject.bookDrawableKey;
                                }
                                // The background follows the selection flag captured at bind time.
                                setSelectedBackground( holderObject );
                            break;

                            case 1:

                                holderObject.holder.mTitleView.setText( holderObject.book.getTitle() );

                                if( holderObject.holder.coverView != null ) {
                                    // The grid fits the cover with the one-argument matrix, sized
                                    // from the grid configuration rather than from the image view.
                                    holderObject.holder.coverView.setIconMatrix( mShelfView
                                            .getImageMatrixDrawable( holderObject.drawable ) );

                                    holderObject.holder.coverView.setImageDrawable( holderObject.drawable );

                                    holderObject.holder.mCoverKey = holderObject.bookDrawableKey;
                                }

                                setSelectedBackground( holderObject );

                            break;

                            case 2:
                            case 3:
                            case 4:
                            case 5:

                                // Group cells get the display name, size and icon cover.
                                // mGroupIconKey gets the icon book's key, which bindView compares
                                // to skip reloading the same cover.
                                holderObject.holder.mTitleView2.setText( holderObject.group
                                        .getDisplayName() );
                                holderObject.holder.mGroupSizeView.setText( ""
                                        + holderObject.group.getGroupSize());

                                if( holderObject.holder.mGroupCover != null ) {
                                    holderObject.holder.mGroupCover.setImageMatrix( mShelfView
                                            .getImageMatrixDrawable( holderObject.drawable ) );
                                    holderObject.holder.mGroupCover.setImageDrawable( holderObject.drawable );
                                    holderObject.holder.mGroupIconKey = holderObject.groupDrawableKey;
                                }

                            break;

                            default:

                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Object result){

        // A null result passes through, and updateViewHolder ignores it.
        BookShelfView$BookViewBitmapAsyncObject holderObject = (BookShelfView$BookViewBitmapAsyncObject) result;
        updateViewHolder( holderObject );
    }
}
