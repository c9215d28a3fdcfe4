/*
 * Cursor adapter that builds and fills shelf cells for the layout chosen by
 * mShelfView.mViewSettingsConfig. Modes 0 and 1 inflate a list row or grid cell for one book,
 * modes 2 to 5 a group cell, and section 14 shows recommendations in the list and grid layouts.
 * newView inflates the layout, gathers its child views and touch listeners into a
 * BookShelfView$ViewHolder stored as the view tag, and sizes parts from the shelf's screen
 * configuration objects. bindView reads the cursor row, writes texts and listener targets into
 * that holder, and calls mShelfView.updateViewAsync so the cover loads in a background task.
 * Errors are logged and swallowed, and out-of-memory errors trigger a collection and a retry.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.ContentStatus;
import com.draratro.drbd.mobile.reader.librarycode.common.RotateAnimationView;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.Group;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;
import com.draratro.drbd.mobile.reader.librarycode.util.ThumbnailUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.lang.ref.WeakReference;

/**
 * CursorAdapter for the BookShelf
 * 
 */
class BookShelfView$BookShelfViewCursorAdapter extends CursorAdapter {

    /**
     * Context the adapter was created with.
     */
    protected Context mAdapterContext = null;

    /**
     * Owning shelf; every newView and bindView reads its mode fields, configuration objects and
     * key sets.
     */
    final BookShelfView mShelfView;

    /**
     * True while bindView is retrying after an out-of-memory error, so it retries only once.
     */
    private boolean mBindRetrying = false;

    public BookShelfView$BookShelfViewCursorAdapter(BookShelfView bookShelf, Context context, Cursor c) {
        // Flags 0 register no content observer and turn off auto-requery, so the data changes only
        // through changeCursor or swapCursor.
        super( context, c, 0 );
        mShelfView = bookShelf;
        mAdapterContext = context;
    }

    /**
     * Set the image size of the cover images.
     */
    private static void setCoverSize(View view, int coverSize){
        // Squares three image views inside the cover view to coverSize by coverSize; any of them
        // without layout params keeps its size. A missing cover view throws here, and the try
        // blocks of both callers catch it.
        RotateAnimationView rotateAnimationView = (RotateAnimationView) view
                .findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_COVER_ICON );
        
        ImageView timg = (ImageView) rotateAnimationView.findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_COVER_CONTAINER );
        ViewGroup.LayoutParams param = timg.getLayoutParams();
        if( param != null ) {
            param.height = coverSize;
            param.width = coverSize;
            timg.setLayoutParams( param );
        }
        timg = (ImageView) rotateAnimationView.findViewById( ViewIds.FRAME_LAYOUT_0_CHILD_0 );
        param = timg.getLayoutParams();
        if( param != null ) {
            param.height = coverSize;
            param.width = coverSize;
            timg.setLayoutParams( param );
        }
        timg = (ImageView) rotateAnimationView.findViewById( ViewIds.FRAME_LAYOUT_0_CHILD_1 );
        param = timg.getLayoutParams();
        if( param != null ) {
            param.height = coverSize;
            param.width = coverSize;
            timg.setLayoutParams( param );
        }
    }

    /**
     * Sizes the parts of a freshly inflated grid cell from mShelfView.mBookGridConfig: title text
     * size, info padding, badge and progress parameters of the cover view, the cover images, the
     * cover container and two badges. An exception is logged and the remaining steps are skipped,
     * leaving the cell partly configured.
     */
    private void applyGridConfiguration(View convertView){

        try {
            // mItemPadding is set to twice the cell's top padding; getImageMatrixDrawable
            // subtracts it from the item size when fitting covers.
            if( !this.mShelfView.mPaddingCalculated && (convertView != null) ) {
                this.mShelfView.mItemPadding = convertView.getPaddingTop() * 2;
            }

            TextView tv = (TextView) convertView.findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_TITLE );
            tv.setTextSize( this.mShelfView.mBookGridConfig.getTitleHeight() );

            LinearLayout layout = (LinearLayout) convertView.findViewById( ViewIds.BOOK_INFO_LAYOUT );
            layout.setPadding( this.mShelfView.mBookGridConfig.getTitleWidth(),
                    this.mShelfView.mBookGridConfig.getIconWidth(),
                    this.mShelfView.mBookGridConfig.getTitleMargin(), 0 );

            RotateAnimationView rotateAnimationView = (RotateAnimationView) convertView
                    .findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_COVER_ICON );
            if( rotateAnimationView != null ) {
                rotateAnimationView.setSampleBadgeParameters( this.mShelfView.mBookGridConfig.getShelfHeight(),
                        this.mShelfView.mBookGridConfig.getItemMargin() );
                rotateAnimationView.setProgressBarParameters(
                        this.mShelfView.mBookGridConfig.getProgressWidth(),
                        this.mShelfView.mBookGridConfig.getProgressHeight(),
                        this.mShelfView.mBookGridConfig.getProgressMargin(),
                        this.mShelfView.mBookGridConfig.getBottomBarHeight() );

            }
            setCoverSize( convertView, this.mShelfView.mBookGridConfig.getShelfWidth() );

            int w = this.mShelfView.mBookGridConfig.getItemWidth();
            int h = this.mShelfView.mBookGridConfig.getItemHeight();

            RotateAnimationView rotateView = (RotateAnimationView) convertView
                    .findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_COVER_ICON );
            ViewGroup.LayoutParams params = rotateView.container.getLayoutParams();

            // The cover container fills the item minus the cell's own padding; e.g. a 200 by 300
            // item with 10 px padding on every side gives 180 by 280.
            int cw = w - convertView.getPaddingLeft() - convertView.getPaddingRight();
            int ch = h - convertView.getPaddingBottom() - convertView.getPaddingTop();
            if( params == null ) {
                params = new LinearLayout.LayoutParams( cw, ch );
            }
            else {
                params.width = cw;
                params.height = ch;
            }

            // The same params object goes to both the container and the icon image, so both take
            // the same size.
            rotateView.container.setLayoutParams( params );
            rotateView.iconImage.setLayoutParams( params );

            ImageView badge = (ImageView) convertView.findViewById( ViewIds.GRID_ICON_NEW );

            if( badge != null ) {
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                badgeParams.setMargins( 0, this.mShelfView.mBookGridConfig.getIconMargin(),
                        this.mShelfView.mBookGridConfig.getBadgeMargin(),
                        this.mShelfView.mBookGridConfig.getIconHeight() );

                badgeParams.width = this.mShelfView.mBookGridConfig.getBadgeWidth();
                // The new badge is square, with its height copied from its width.
                badgeParams.height = badgeParams.width;
                badge.setLayoutParams( badgeParams );
                badge.requestLayout();
            }

            badge = (ImageView) convertView.findViewById( ViewIds.BOOK_SHELF_TEXT_BPLUS_FORMAT_VIEW );

            if( badge != null ) {

                // The enhanced-format badge is square as well, sized by getBadgeHeight, with the
                // same margins as the new badge.
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                        this.mShelfView.mBookGridConfig.getBadgeHeight(),
                        this.mShelfView.mBookGridConfig.getBadgeHeight() );
                badgeParams.setMargins( 0, this.mShelfView.mBookGridConfig.getIconMargin(),
                        this.mShelfView.mBookGridConfig.getBadgeMargin(),
                        this.mShelfView.mBookGridConfig.getIconHeight() );
                badge.setLayoutParams( badgeParams );
                badge.requestLayout();
            }
        }
        catch( Exception e ) {
            LogAdapter.errorWithException( "BookShelfView", "applyGridConfiguration error", e );
        }

    }

    /**
     * Applies mShelfView.mBookListConfig to a list row: container padding, the cover view's layout
     * params with its badge and progress parameters, and the cover image size. An exception is
     * logged and the later steps are skipped.
     */
    protected final void applyListConfiguration(View item){

        try {
            ViewGroup container = (ViewGroup) item
                    .findViewById( ViewIds.BOOK_SHELF_LIST_CONTAINER_LAYOUT );
            // Padding is given as left 0, then top, right and bottom from the list configuration.
            container.setPadding( 0, this.mShelfView.mBookListConfig.getStartInset(),
                    this.mShelfView.mBookListConfig.getBottomInset(),
                    this.mShelfView.mBookListConfig.getEndInset() );

            RotateAnimationView timg = (RotateAnimationView) item
                    .findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_COVER_ICON );
            if( timg != null ) {
                ViewGroup.LayoutParams rect = timg.getLayoutParams();
                if( rect != null ) {
                    rect.height = this.mShelfView.mBookListConfig.getBorderWidth();
                    rect.width = this.mShelfView.mBookListConfig.getCornerRadius();
                }
                else {
                    rect = new FrameLayout.LayoutParams( this.mShelfView.mBookListConfig.getBorderWidth(),
                            this.mShelfView.mBookListConfig.getCornerRadius() );
                }

                timg.setSampleBadgeParameters( this.mShelfView.mBookListConfig.getRowCount(),
                        this.mShelfView.mBookListConfig.getMaxItems() );
                timg.setProgressBarParameters( this.mShelfView.mBookListConfig.getHeaderRows(),
                        this.mShelfView.mBookListConfig.getFooterRows(),
                        this.mShelfView.mBookListConfig.getTotalRows(),
                        this.mShelfView.mBookListConfig.getPageSize() );
            }
            setCoverSize( item, this.mShelfView.mBookListConfig.getStrokeWidth() );
        }
        catch( Exception e ) {
            LogAdapter.errorWithException( "BookShelfView", "applyListConfiguration error", e );
        }

    }

    /**
     * Update View.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor){

        try {
            // CursorAdapter moves the cursor to this row before calling bindView, so the cursor
            // position is the adapter position.
            int position = cursor.getPosition();
            BookShelfView$ViewHolder vh = (BookShelfView$ViewHolder) view.getTag();
            // The position doubles as the view id; BookShelfView.UpdateOneBook finds visible rows
            // with findViewById(position).
            view.setId( position );

            // Passed to updateViewAsync so the row background shows the selection once the cover
            // is applied; recommendations keep it false.
            Boolean selected = false;

            // A closed cursor binds nothing, so a recycled view keeps its old content.
            if( !cursor.isClosed() ) {
                int pk = cursor.getInt( cursor.getColumnIndex( "_id" ) );

                // Section 14 rows are recommendations, shown only in the list and grid layouts.
                if( this.mShelfView.mFragmentSection == 14 ) {

                    switch( this.mShelfView.mViewSettingsConfig ) {
                        case 0:
                        case 1:
                        {
                            // The recommendation is built from the current row. A null result is
                            // only logged and leaves the recycled view's content unchanged.
                            Recommendation rec = Recommendation.getRecommendationForListGrid( cursor );

                            if( rec != null ) {
                                if( vh.mTitleView != null ){
                                    vh.mTitleView.setText( rec.getEntry_title());
                                }
                                if( vh.mTitleView2 != null ){
                                    vh.mTitleView2.setText( rec.getEntry_title());
                                }

                                if( vh.mAuthorView != null ) {
                                    vh.mAuthorView.setText( rec.getCreator_name() );
                                }
                                boolean isListView = this.mShelfView.mViewSettingsConfig == 0;
                                String enhanced = rec.getEnhancedContent();

                                // Recommendations never show the new badge; the list flag chooses
                                // GONE or INVISIBLE for a missing enhanced icon.
                                boolean isNew = false;
                                this.mShelfView.applyEnhancedIndicators( vh.mIconView, isNew, vh.mEnhancedIcon, enhanced,
                                        isListView );
                                // A tap on a recommendation reports onBookDetailsClicked with its
                                // key, and long press is turned off, so this listener never starts
                                // multi-select.
                                if( vh.mItemView != null ) {
                                    vh.mItemTouchListener.enableDetailsClick();
                                    vh.mItemTouchListener.setBookId( pk );
                                    vh.mItemTouchListener.setPosition( position );
                                    vh.mItemTouchListener.setPressedBackground( DrawableIds.BOOK_7_GRID_SELECTED_BG );
                                    vh.mItemTouchListener.disableLongPress();
                                    vh.mItemView.setOnTouchListener( vh.mItemTouchListener );
                                }
                                // updateViewAsync receives the same object and the background task
                                // rereads it by key.
                                vh.recommendation = rec;
                                this.mShelfView.updateViewAsync( vh, rec, selected );
                            }
                            else{
                                LogAdapter.warning( "BookShelfView",
                                        "Could get Recommendation for List/Grid" );
                            }
                        }
                        break;

                        default:
                    }
                }

                else {

                    switch( this.mShelfView.mViewSettingsConfig ) {

                        case 0:
                        case 1:
                            // Only grid cells have the info area. A tap there opens details, using
                            // its own pressed and normal backgrounds.
                            if( this.mShelfView.mViewSettingsConfig == 1 && vh != null
                                    && vh.mInfoLayout != null ) {
                                vh.mSelectTouchListener.setBookId( pk );
                                vh.mSelectTouchListener.setPosition( position );
                                vh.mSelectTouchListener.setPressedBackground( DrawableIds.BOOK_INFO_PRESSED_BG );
                                vh.mSelectTouchListener.setNormalBackground( DrawableIds.BOOK_INFO_NORMAL_BG );
                                vh.mSelectTouchListener.enableDetailsClick();
                                vh.mInfoLayout.setOnTouchListener( vh.mSelectTouchListener );
                            }

                            // The book is built from this cursor row; the async task later rereads
                            // it from the database by primary key.
                            Book thisBook = Book.getBookForListGrid( cursor );
                            if( vh != null ) {
                                if( vh.mTitleView != null )
                                    vh.mTitleView.setText( thisBook.getTitle() );
                                if( vh.mTitleView2 != null )
                                    vh.mTitleView2.setText( thisBook.getTitle());
                                if( vh.mAuthorView != null ) {

                                    String bookType = thisBook.getBookType();

                                    // Magazines show the publisher in the author slot; other types
                                    // show the author.
                                    if( "magazine".equals( bookType ) ){

                                        vh.mAuthorView.setText( thisBook.getPublisher());

                                    }
                                    else {
                                        vh.mAuthorView.setText(thisBook.getAuthor());
                                    }
                                }
                                if( vh.mDetailsView != null ){
                                    // The details text is cleared here; UpdateViewAsyncTask fills
                                    // it later from the sort option or section.
                                    vh.mDetailsView.setText( "");
                                }
                                // The new badge follows the book state and the enhanced icon
                                // follows the content type. The async load repeats this with fresh
                                // data.
                                this.mShelfView.applyEnhancedIndicators( vh.mIconView,
                                        "new".equals( thisBook.getBook_state() ),
                                        vh.mEnhancedIcon, thisBook.getEnhancedContent(),
                                        this.mShelfView.mViewSettingsConfig == 0 );
                                if( vh.coverView != null ) {
                                    // State 2 is the downloadingprogress state, the only one whose
                                    // percentage is looked up; all others pass 0.
                                    int stateCode = BookShelfView.getDownloadStateCode( thisBook );
                                    int percentage = 0; 
                                    if( stateCode == 2 ) {
                                        percentage = ContentStatus.getStatus( thisBook.getPrimaryKey() );
                                    }
                                    vh.coverView.setDownloadVisibilty( stateCode, percentage );
                                    // The sample badge shows when the accrual method is "sample".
                                    vh.coverView.setSampleBadgeVisibility("sample".equals( thisBook.getAccrual_method() ));
                                }
                                // Only the list has details link in the bookshelf view.
                                if( vh.mBadgeView != null ) {
                                    vh.mBookTouchListener.setBookId( pk );
                                    vh.mBookTouchListener.setPosition( position );
                                    vh.mBookTouchListener.setPressedBackground( DrawableIds.BOOK_7_GRID_SELECTED_BG );
                                    vh.mBookTouchListener.enableDetailsClick();
                                    vh.mBadgeView.setOnTouchListener( vh.mBookTouchListener );
                                }
                                // UpdateOneBook matches visible rows by this book's key.
                                vh.book = thisBook;

                                // Selection counts only in multi-select mode; the key is looked up
                                // as a boxed int, the same form the selection paths add.
                                if( this.mShelfView.mMultiSelectMode
                                        && this.mShelfView.mSelectedKeys.contains( pk ) ){

                                    selected = true;
                                }

                                // The whole list container opens the book on tap, or starts
                                // multi-select on a long press, since its listener has neither
                                // details nor a group set.
                                if( vh.mContainer != null ) {
                                    vh.mListTouchListener.setBookId( pk );
                                    vh.mListTouchListener.setPosition( position );
                                    vh.mListTouchListener.setPressedBackground( DrawableIds.BOOK_7_GRID_SELECTED_BG );
                                    vh.mContainer.setOnTouchListener( vh.mListTouchListener );
                                }

                                // In the grid the cover is a tap target; its listener opens the
                                // book, or long press starts selection.
                                if( (vh.coverView != null)
                                        && (this.mShelfView.mViewSettingsConfig == 1) ){
                                    vh.mCoverTouchListener.setBookId( pk );
                                    vh.mCoverTouchListener.setPosition( position );
                                    vh.mCoverTouchListener.setPressedBackground( DrawableIds.BOOK_7_GRID_SELECTED_BG );
                                    vh.coverView.container.setOnTouchListener( vh.mCoverTouchListener );
                                }
                                // The selected flag travels with the request and sets the row
                                // background once the cover is applied.
                                this.mShelfView.updateViewAsync( vh, thisBook, selected );
                            }

                        break;

                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Group cells are rebuilt from the cursor on each bind. The column
                            // that holds the group name depends on the grouping, from sort_author
                            // for mode 2 to genre for mode 5.
                            Group group = new Group();
                            group.setGroupIconId( cursor.getInt( cursor
                                    .getColumnIndex( "_id" ) ) );

                            String column = null;
                            switch( this.mShelfView.mViewSettingsConfig ) {
                                case 2:
                                    column = "sort_author";
                                    break;
                                case 3:
                                    column = "publisher";
                                    break;
                                case 4:
                                    column = "sort_title";
                                    break;
                                case 5:
                                    column = "genre";
                                    break;
                                default:
                                    column = "sort_author";
                            }

                            // displayname gives the shown title and size gives the count text; the
                            // group name column is only stored on the Group.
                            String groupName = cursor.getString( cursor.getColumnIndex( column ) );
                            column = "displayname";
                            String title = cursor.getString( cursor.getColumnIndex( column ) );
                            group.setGroupName( groupName );
                            group.setDisplayName( title );
                            group.setGroupSize( cursor.getInt( cursor
                                    .getColumnIndex( "size" ) ) );
                            if( vh.mTitleView2 != null ){
                                vh.mTitleView2.setText( title );
                            }
                            if( vh.mGroupSizeView != null ){
                                vh.mGroupSizeView.setText( "" + group.getGroupSize());
                            }
                            vh.group = group;
                            // Setting mGroup makes the listener report the group on tap and ignore
                            // long press.
                            if( vh.mItemView != null ) {
                                vh.mItemTouchListener.setPressedBackground( DrawableIds.BOOK_7_GRID_SELECTED_BG );
                                vh.mItemTouchListener.setGroup( vh.group );
                                vh.mItemView.setOnTouchListener( vh.mItemTouchListener );
                            }

                            // Skip the async call when the view already shows this group's icon
                            if( vh.mGroupIconKey == group.getGroupIconId() ){
                                LogAdapter.verbose( "BookShelfView",
                                        "Update view async skipped for group: "
                                                + group.getLogString()
                                                + " {BINDVIEW saving a redraw}" );
                                // Returning here keeps the current cover, because
                                // queueBitmapAsyncObject would first reset it to the default tile.
                                // mGroupIconKey holds the icon book's key only after a real
                                // drawable was shown, so a missing cover is retried on each bind.
                                return;
                            }

                            this.mShelfView.updateViewAsync( vh, group, selected );

                        break;
                        default:
                    }
                }
            }
        }
        catch( Exception e ) {
            LogAdapter.errorWithException( "BookShelfView", "Exception in Bindview:", e );
        }
        catch( OutOfMemoryError error ) {
            // Out of memory: the adapter requests collection twice around a 100 ms pause, then
            // binds once more. mBindRetrying stops a nested failure from retrying again, and the
            // finally block clears it so later binds may retry. The error is logged either way.
            System.gc();
            try {
                Thread.sleep( 100 );
            }
            catch( InterruptedException e ) {
                LogAdapter.errorWithException( "BookShelfView", "Thread Sleep Interrupted", e );
            }
            System.gc();
            if( !mBindRetrying ) {
                mBindRetrying = true;
                try {
                    bindView( view, context, cursor );
                }
                finally {
                    mBindRetrying = false;
                }
            }
            LogAdapter.errorWithException( "BookShelfView", "bindView outofmemory", error );
        }

    }

    @Override
    public void changeCursor(Cursor aCursor){
        LogAdapter.verbose( "BookShelfView", "Enter  changeCursor" );
        // A null cursor is ignored, so it never clears the adapter, and the current cursor is not
        // set again. Exceptions are logged and swallowed.
        if( aCursor != null ) {
            try {
                Cursor bookShelfCursor = getCursor();
                if( aCursor != bookShelfCursor ){
                    // CursorAdapter.changeCursor closes the cursor it replaces.
                    super.changeCursor( aCursor );
                    LogAdapter.verbose( "BookShelfView", "changeCursor: Cursor changed." );
                }
                else{
                    LogAdapter.verbose( "BookShelfView",
                            "changeCursor: Not changing cursor as they are the same" );
                }

            }
            catch( Exception e ) {
                LogAdapter.errorWithException( "BookShelfView",
                        "changeCursor failed. Exception swallowed.", e );
            }
        }
    }

    @Override
    public Object getItem(int position){
        return position;
    }

    @Override
    public long getItemId(int position){
        return 1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){
        // Inflates the layout for the current section and mode and records its parts in a new
        // holder, whose constructor also registers it with the shelf for cleanupViews.
        // Recommendation cells use one item-wide listener. The book list uses separate listeners
        // for the details badge and the container, and the book grid uses one for the info area
        // and one for the cover. Group cells use one listener for the whole cell.
        View item = null;
        BookShelfView$ViewHolder vh = null;
        try {

            vh = new BookShelfView$ViewHolder( mShelfView );
            if( mShelfView.mFragmentSection == 14 ) {

                switch( this.mShelfView.mViewSettingsConfig ) {

                    case 0:
                        item = View.inflate( mContext, LayoutIds.RECOMMENDATIONLIST, null );
                        vh.mItemView = item;
                        vh.mItemTouchListener = new BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener( this );

                        vh.mTitleView2 = (TextView) item.findViewById( ViewIds.RECOMMENDATION_LIST_TITLE );
                        vh.mAuthorView = (TextView) item.findViewById( ViewIds.RECOMMENDATION_LIST_AUTHOR );
                        vh.mDetailsView = (TextView) item.findViewById( ViewIds.RECOMMENDATION_LIST_MOD_DATE );
                        vh.mIconView = (ImageView) item.findViewById( ViewIds.LIST_ICON_NEW );
                        vh.mEnhancedIcon = (ImageView) item.findViewById( ViewIds.BOOK_SHELF_TEXT_BPLUS_FORMAT_VIEW );
                        vh.mBadgeView = (ImageView) item.findViewById( ViewIds.BOOK_SHELF_LIST_DETAILS_IMAGE );
                        vh.mContainer = (ViewGroup) item.findViewById( ViewIds.BOOK_SHELF_LIST_CONTAINER_LAYOUT );

                        applyListConfiguration( item );
                    break;

                    case 1:
                        item = View.inflate( mContext, LayoutIds.GRIDLIST, null );

                        vh.mItemView = item;
                        vh.mItemTouchListener = new BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener( this );

                        vh.mTitleView = (TextView) item.findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_TITLE );
                        vh.mIconView = (ImageView) item.findViewById( ViewIds.GRID_ICON_NEW );
                        vh.mEnhancedIcon = (ImageView) item.findViewById( ViewIds.BOOK_SHELF_TEXT_BPLUS_FORMAT_VIEW );
                        vh.mInfoLayout = (LinearLayout) item.findViewById( ViewIds.BOOK_INFO_LAYOUT );

                        this.applyGridConfiguration( item );
                    break;

                    default:
                }
                // Both recommendation layouts get a cover view, tagged with the holder, that
                // starts with the default cover.
                if( item != null ) {
                    vh.coverView = (RotateAnimationView) item
                            .findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_COVER_ICON );
                    vh.coverView.setTag( vh );
                    mShelfView.setCoverDrawable( vh.coverView.iconImage, ThumbnailUtil.getCoverImageDrawable() );
                }
            }
            else {

                switch( this.mShelfView.mViewSettingsConfig ) {

                    case 0:
                        item = View.inflate( mContext, LayoutIds.RECOMMENDATIONLIST, null );

                        vh.mTitleView2 = (TextView) item.findViewById( ViewIds.RECOMMENDATION_LIST_TITLE );
                        vh.mAuthorView = (TextView) item.findViewById( ViewIds.RECOMMENDATION_LIST_AUTHOR );
                        vh.mDetailsView = (TextView) item.findViewById( ViewIds.RECOMMENDATION_LIST_MOD_DATE );
                        vh.mIconView = (ImageView) item.findViewById( ViewIds.LIST_ICON_NEW );
                        vh.mEnhancedIcon = (ImageView) item.findViewById( ViewIds.BOOK_SHELF_TEXT_BPLUS_FORMAT_VIEW );
                        vh.mBadgeView = (ImageView) item.findViewById( ViewIds.BOOK_SHELF_LIST_DETAILS_IMAGE );
                        // The details badge and the container get separate listeners, so each
                        // keeps its own settings; only the badge's listener opens details once
                        // bindView sets it up.
                        vh.mBookTouchListener = new BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener(this);
                        vh.mContainer = (ViewGroup) item.findViewById( ViewIds.BOOK_SHELF_LIST_CONTAINER_LAYOUT );
                        vh.mListTouchListener = new BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener(this);

                        this.applyListConfiguration( item );
                        vh.coverView = (RotateAnimationView) item
                                .findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_COVER_ICON );
                        vh.coverView.setTag( vh );
                        mShelfView.setCoverDrawable( vh.coverView.iconImage, ThumbnailUtil.getCoverImageDrawable() );
                    break;

                    case 1:
                        item = View.inflate( mContext, LayoutIds.GRIDLIST, null );
                        vh.mTitleView = (TextView) item.findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_TITLE );
                        vh.mTitleView.setTag( vh );
                        vh.mIconView = (ImageView) item.findViewById( ViewIds.GRID_ICON_NEW );
                        vh.mEnhancedIcon = (ImageView) item.findViewById( ViewIds.BOOK_SHELF_TEXT_BPLUS_FORMAT_VIEW );
                        vh.mInfoLayout = (LinearLayout) item.findViewById( ViewIds.BOOK_INFO_LAYOUT );
                        // The info area and the cover get separate listeners; bindView gives them
                        // different backgrounds and click behavior.
                        vh.mSelectTouchListener = new BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener(this);

                        this.applyGridConfiguration( item );
                        vh.coverView = (RotateAnimationView) item
                                .findViewById( ViewIds.BOOK_SHELF_GRID_BOOK_COVER_ICON );
                        vh.mCoverTouchListener = new BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener(this);
                        vh.coverView.setTag( vh );

                        mShelfView.setCoverDrawable( vh.coverView.iconImage, ThumbnailUtil.getCoverImageDrawable() );

                    break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        item = View.inflate( mContext, LayoutIds.GROUPGRID, null );
                        vh.mItemView = item;
                        vh.mItemTouchListener = new BookShelfView$BookShelfViewCursorAdapter$PressedStateViewTouchListener(this);
                        vh.mTitleView2 = (TextView) item.findViewById( ViewIds.BOOK_TITLE_TXT1 );
                        vh.mGroupSizeView = (TextView) item.findViewById( ViewIds.BOOK_TITLE_TXT2 );
                        vh.mGroupCover = (ImageView) item.findViewById( ViewIds.DRAG_COVER );
                        // Group cells start with the default tile until UpdateViewAsyncTask
                        // supplies the icon book's cover.
                        mShelfView.setCoverDrawable( vh.mGroupCover, ThumbnailUtil.getDefaultTileCoverImageDrawable() );
                        try {
                            TextView tv = (TextView) item.findViewById( ViewIds.BOOK_TITLE_TXT1 );
                            tv.setTextSize( this.mShelfView.mGroupGridConfig.getInnerPadding() );
                            tv.setPadding( 0, 0, this.mShelfView.mGroupGridConfig.getShadowSize(), 0 );

                            tv = (TextView) item.findViewById( ViewIds.BOOK_TITLE_TXT2 );
                            tv.setTextSize( this.mShelfView.mGroupGridConfig.getInnerPadding() );
                            ViewGroup.LayoutParams params = null;
                            params = item.getLayoutParams();
                            // A view inflated with a null parent has no layout params, so
                            // AbsListView params are created here from the group grid
                            // configuration.
                            if( params == null ) {
                                params = new AbsListView.LayoutParams(
                                        this.mShelfView.mGroupGridConfig.getColumnWidth(),
                                        this.mShelfView.mGroupGridConfig.getThumbnailWidth() );
                            }
                            else {
                                params.height = this.mShelfView.mGroupGridConfig.getThumbnailWidth();
                            }
                            item.setLayoutParams( params );

                            LinearLayout ll = (LinearLayout) item
                                    .findViewById( ViewIds.BOOK_INFO_LAYOUT );

                            // The info layout keeps its own params, with only the height changed
                            // when they exist.
                            params = ll.getLayoutParams();
                            if( params != null ) {
                                params.height = this.mShelfView.mGroupGridConfig.getLabelHeight();
                            }
                            ll.setLayoutParams( params );
                            ll.setPadding( this.mShelfView.mGroupGridConfig.getHorizontalMargin(), 0,
                                    this.mShelfView.mGroupGridConfig.getSecondaryHorizontalMargin(), 0 );
                        }
                        catch( Exception e ) {
                            LogAdapter.errorWithException( "BookShelfView",
                                    "applyGroupConfiguration error", e );
                        }
                    break;

                    default:
                        // An unknown mode produces no view.
                        item = null;
                }
            }
        }

        catch( Exception e ) {
            LogAdapter.errorWithException( "BookShelfView", "Exception in newView", e );
            return item;
        }
        catch( OutOfMemoryError error ) {
            // Out of memory during inflation: collect, wait 100 ms, collect again, and build the
            // view again by calling newView.
            System.gc();
            try {
                Thread.sleep( 100 );
            }
            catch( Exception e ) {
            }
            System.gc();
            item = newView( context, cursor, parent );
            LogAdapter.errorWithException( "BookShelfView", " newView outofmemory", error );
            return item;
        }
        if( (item != null) ) {
            try {
                // bindView reads the holder back from this tag. The weak reference lets the holder
                // reach its view without keeping it alive.
                item.setTag( vh );
                vh.mViewRef = new WeakReference( item );
            }
            catch( Exception e ) {
                LogAdapter.errorWithException( "BookShelfView", "Exception in newView", e );
            }
            catch( OutOfMemoryError error ) {
                System.gc();
                try {
                    Thread.sleep( 100 );
                }
                catch( Exception e ) {
                }
                System.gc();
                item = newView( context, cursor, parent );
                LogAdapter.errorWithException( "BookShelfView", " newView outofmemory", error );
            }
        }
        return item;
    }

}
