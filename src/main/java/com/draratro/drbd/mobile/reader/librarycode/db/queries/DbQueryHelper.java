/*
 * Builds raw SQL against the books table for the library and home views, and returns cursors from
 * BookDbOperation. Small builder methods produce each fragment, and getLibrarySectionQuery or the
 * home helpers join them: filters by section, the content source clause, order clauses and a CASE
 * expression for grouped lists. The home helpers each run a LIMIT 1 query, keep the first row's
 * _id as a section thumbnail and close their cursor. Library queries hand the open cursor to the
 * caller. addHomeViewUserCollections also appends collection names to the shared static
 * LibraryViewConstants.items list.
 */
package com.draratro.drbd.mobile.reader.librarycode.db.queries;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants$ContentSourceEnum;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.LibraryViewConstants;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Collection;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSection;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DbQueryHelper {

    private static final String logTag = DbQueryHelper.class.getSimpleName();
    /**
     * A sort type of zero or less yields an empty string, so no ORDER BY is added. Any positive
     * type other than 1, 3, 4 or 5 falls to the title order.
     */
    private static String buildOrderClause(int sortType, boolean sortAscending) {
        String orderClause = "";
        if (sortType > 0) {
            String ascendingWord = (sortAscending) ? " ASC " : " DESC ";

            // these sort types use the opposite direction
            if ((sortType == 3) || (sortType == 4) || (sortType == 5)) {
                // With sortAscending true, these types emit DESC, so the newest rows come first.
                // For example, buildOrderClause(4, true) gives " ORDER BY created DESC ,
                // purchasetime DESC ".
                ascendingWord = (sortAscending) ? " DESC " : " ASC ";
            }

            switch (sortType) {
                case 3:
                    orderClause = " ORDER BY modified" + ascendingWord + ", created" + ascendingWord;
                    break;
                case 4:
                    orderClause = " ORDER BY created" + ascendingWord + ", purchasetime" + ascendingWord;
                    break;
                case 5:
                    // Only the purchase time follows the flipped direction. Title, episode key and
                    // acquisition rank are always ascending, so ties among purchases keep a fixed
                    // order.
                    orderClause = " ORDER BY purchasetime" + ascendingWord + ", sort_title ASC , " + buildLengthOrderTerm("sony_episodeSortKey", " ASC ")
                            + ",  CASE WHEN accrual_method='purchase' THEN 0  WHEN accrual_method='preorder' THEN 1  WHEN accrual_method='sample' THEN 2  WHEN accrual_method='gift' THEN 3  ELSE 4 END  ASC ";
                    break;
                case 1:
                    // Orders by author, title and episode key, then ranks the acquisition kind:
                    // purchase, preorder, sample, gift, then anything else. Every term uses the
                    // requested direction.
                    orderClause = " ORDER BY " + buildLengthOrderTerm("sort_author", ascendingWord) + ", sort_title" + ascendingWord + ", " + buildLengthOrderTerm("sony_episodeSortKey", ascendingWord)
                            + ",  CASE WHEN accrual_method='purchase' THEN 0  WHEN accrual_method='preorder' THEN 1  WHEN accrual_method='sample' THEN 2  WHEN accrual_method='gift' THEN 3  ELSE 4 END "
                            + ascendingWord;
                    break;
                default:
                    // Same as the author order but without the author term.
                    orderClause = " ORDER BY sort_title" + ascendingWord + ", " + buildLengthOrderTerm("sony_episodeSortKey", ascendingWord)
                            + ",  CASE WHEN accrual_method='purchase' THEN 0  WHEN accrual_method='preorder' THEN 1  WHEN accrual_method='sample' THEN 2  WHEN accrual_method='gift' THEN 3  ELSE 4 END "
                            + ascendingWord;
                    break;
            }
        }
        return orderClause;
    }

    /**
     * Any other enum value, including null, yields an empty string.
     */
    private static String buildContentSourceClause(ActionBarConstants$ContentSourceEnum contentSource) {
        String clause = "";
        if (contentSource == ActionBarConstants$ContentSourceEnum.PURCHASED) {
            clause = "(purchasedcontent = '1' )";
        } else if (contentSource == ActionBarConstants$ContentSourceEnum.DEVICE) {
            clause = "(extstorage != '' )";
        } else if (contentSource == ActionBarConstants$ContentSourceEnum.ALL) {
            clause = "(1=1)";
        }
        return clause;
    }

    /**
     * Section 17 and any unlisted section restrict to book and jbook types only on a
     * color-document device. Otherwise they add no type condition.
     */
    private static String buildFilterClause(int homeViewItem) {
        StringBuilder column = new StringBuilder();
        switch (homeViewItem) {
            case 15:
                column.append("(modified != 0)");
                break;
            case 16:
                // purchased content only, but exclude any purchased samples
                column.append("(purchasedcontent = '1' AND accrual_method != 'sample')");
                break;
            case 17:
                if (SessionManager.isColorDocument()) {
                    column.append("(book_type == 'book'  OR book_type == 'jbook' )");
                }
                break;
            case 18:
                column.append("(book_type == 'magazine' )");
                break;
            case 19:
                column.append("(book_type == 'comic' )");
                break;
            default:
                if (SessionManager.isColorDocument()) {
                    column.append("(book_type == 'book'  OR book_type == 'jbook' )");
                }
                break;
        }
        // With no type condition, an always-true term keeps the following AND valid.
        if (TextUtils.isEmpty(column)) {
            column.append(" (1=1) ");
        }
        // Every result also excludes samples still in the download state. For example, section 18
        // gives "(book_type == 'magazine' ) AND (NOT(accrual_method == 'sample'  AND bookstate ==
        // 'download' ))".
        String filterClause = column + " AND (NOT(accrual_method == 'sample' " +
                " AND bookstate == 'download'" +
                " ))";
        return filterClause;
    }

    /**
     * The length test sorts first. In ascending order false (0) precedes true (1), so non-empty
     * values come before empty ones; in descending order empty values lead.
     */
    private static String buildLengthOrderTerm(String column, String ascendingWord) {
        StringBuilder orderClause = new StringBuilder();
        orderClause.append(" (LENGTH(" + column + ") = 0) " + ascendingWord + ", ");
        orderClause.append(column + " " + ascendingWord + " ");
        return orderClause.toString();
    }

    /**
     * Consumes the iterator, emitting one nested CASE per column. For columns a, b and out "X" it
     * produces (CASE WHEN (a='' OR a='...') THEN (CASE WHEN (b='' OR b='...') THEN 'X' ELSE b END)
     * ELSE a END). That picks the first column that is neither blank nor "...", falling back to
     * the literal.
     */
    private static String buildCaseExpression(String out, Iterator iterator) {
        StringBuilder sb = new StringBuilder();

        if (iterator != null && iterator.hasNext()) {
            String in = (String) iterator.next();
            sb.append(" (CASE WHEN (");
            sb.append(in);
            sb.append("='' OR ");
            sb.append(in);
            sb.append("='...') ");
            sb.append(" THEN ");
            sb.append(buildCaseExpression(out, iterator));
            sb.append(" ELSE ");
            sb.append(in);
            sb.append(" END)");

        } else {
            // A null or exhausted iterator ends the recursion with out as a quoted SQL literal.
            sb.append("'");
            sb.append(out);
            sb.append("'");
        }

        return sb.toString();
    }

    /**
     * Sections are appended in a fixed order: recommendations, recently read, recently purchased,
     * then the type sections. Recommendations and recently purchased are left out when filtering
     * for samples. Each helper returns a section whose thumbnail id is -1 if its query found no
     * row, and the name is set here from resources.
     */
    public static void addHomeViewDefaultCollections(Resources resources, ArrayList homeViewSectionList, boolean isFilteringForSamples) {
        HomeViewSection section;
        if (!isFilteringForSamples) {
            section = getRecommendationSection();
            section.setSection(resources.getString(StringIds.recommendationsSection));
            homeViewSectionList.add(section);
        }
        {
            section = getHomeQueryRecentlyRead();
            section.setSection(resources.getString(StringIds.recentlyReadSection));
            homeViewSectionList.add(section);
        }
        {
            if (!isFilteringForSamples) {
                section = getHomeQueryRecentlyPurchased();
                section.setSection(resources.getString(StringIds.recentlyPurchasedSection));
                homeViewSectionList.add(section);
            }
        }
        // A color-document device gets three sections by book type; other devices get one books
        // section.
        if (SessionManager.isColorDocument()) {
            section = getColorBookSection("book");
            section.setSection(resources.getString(StringIds.booksSection));
            homeViewSectionList.add(section);

            section = getColorBookSection("magazine");
            section.setSection(resources.getString(StringIds.magazinesSection));
            homeViewSectionList.add(section);

            section = getColorBookSection("comic");
            section.setSection(resources.getString(StringIds.comicsSection));
            homeViewSectionList.add(section);
        } else {
            section = getHomeQueryBooksNoColorBook();
            section.setSection(resources.getString(StringIds.booksSection));
            homeViewSectionList.add(section);
        }
    }

    /**
     * Each collection adds a section, whatever it contains. Its thumbnail is the primary key of
     * the first book returned for the home page, or -1 for an empty collection.
     */
    public static boolean addHomeViewUserCollections(Resources resources, ArrayList homeViewSectionList) {
        String collectionName = null;
        int numberOfCollections = 0;
        ArrayList collections = CollectionDbOperation.getInstance().listCollections();
        for (Iterator i = collections.iterator(); i.hasNext(); ) {
            int bookId = -1;
            Collection collection = (Collection) i.next();
            ArrayList books = CollectionDbOperation.getInstance().listBooksInCollectionForHomePage(collection);
            if (books != null && !books.isEmpty()) {
                Book book = (Book) books.get(0);
                bookId = book.getPrimaryKey();
            }
            collectionName = collection.getName();
            HomeViewSection hvs = new HomeViewSection(collectionName, bookId, true);
            // This static list grows on every call, so repeated calls add the same names again.
            LibraryViewConstants.items.add(collectionName);
            homeViewSectionList.add(hvs);
            numberOfCollections++;
        }
        boolean foundAtLeastOneCollection = false;
        // Returns false when there are no collections, or when the only one has the default
        // collection name. For example, a single collection with that name yields false, while
        // that collection plus one other yields true.
        if (numberOfCollections > 0 && !(numberOfCollections == 1 && resources.getString(StringIds.defaultCollectionName)
                .equals(collectionName))) {
            foundAtLeastOneCollection = true;
        }
        return foundAtLeastOneCollection;
    }

    /**
     * Returns null when no item query exists for the collection. listType is used here as the sort
     * type for buildOrderClause.
     */
    public static Cursor getCollectionsQuery(Collection collection, int listType, boolean listByAscending, String contentSourceClause) {
        Cursor cursor = null;
        String query = CollectionDbOperation.getInstance().getCollectionItemsQuery(collection, contentSourceClause);

        if (query != null) {
            // Drops the last character of the collection query and inserts the order clause before
            // re-adding " ;".
            String order_query = query.substring(0, query.length() - 1) + buildOrderClause(listType, listByAscending);
            order_query = order_query + " ;";
            cursor = BookDbOperation.getInstance().getBookListCursor(order_query, null);
        }
        return cursor;
    }

    /**
     * Maps a grouping column to the localized label shown for rows with no value. Any other
     * column, or a missing context or resources, gives an empty string.
     */
    public static String getEmptyGroupName(String groupType) {
        String emptyGroupName = "";
        Context context = ReaderApp.getInstance().getApplicationContext();
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                if (groupType.equals("genre")) {
                    emptyGroupName = resources.getString(StringIds.emptyGenreGroup);
                } else if (groupType.equals("sort_author")) {
                    emptyGroupName = resources.getString(StringIds.emptyAuthorGroup);
                } else if (groupType.equals("publisher")) {
                    emptyGroupName = resources.getString(StringIds.emptyPublisherGroup);
                } else if (groupType.equals("sort_title")) {
                    emptyGroupName = resources.getString(StringIds.emptyTitleGroup);
                }
            }
        }
        return emptyGroupName;
    }

    /**
     * Picks the one book of the given type that matches the current content source. The flipped
     * order of sort type 4 makes that the most recently created book.
     */
    private static HomeViewSection getColorBookSection(String bookType) {
        Cursor cursor = null;
        LogAdapter.verbose(logTag, "getColorBookSectionForBookType: " + bookType);
        HomeViewSection homeViewSection = new HomeViewSection();

        // The ALL clause is always (1=1), so only the current content source actually filters.
        String homeViewColorBookCursorClause = "SELECT * FROM books WHERE book_type = '" + bookType + "' AND " + buildContentSourceClause(ActionBarManager.getCurrentContentSource()) + " AND "
                + buildContentSourceClause(ActionBarConstants$ContentSourceEnum.ALL) + buildOrderClause(4, true) + " LIMIT 1";
        try {
            cursor = BookDbOperation.getInstance().getBookListCursor(homeViewColorBookCursorClause, null);
            if (cursor != null && cursor.moveToFirst()) {
                int indexPrimaryKey = cursor.getColumnIndex("_id");
                int primaryKey = cursor.getInt(indexPrimaryKey);
                homeViewSection.setThumbnailId(primaryKey);
            }
        } catch (Exception e) {
            // Unlike the other home helpers, this one logs query errors and still returns a
            // section with thumbnail id -1.
            LogAdapter.errorWithException(logTag, "getColorBookForSection", e);
        } finally {
            closeCursor(cursor);
        }
        return homeViewSection;
    }

    /**
     * Same shape as the color-book query, but the type restriction comes from the filter for
     * section 17. On a non-color device that filter adds no type condition, so any book qualifies.
     */
    public static HomeViewSection getHomeQueryBooksNoColorBook() {
        Cursor cursor = null;
        HomeViewSection homeViewSection;
        try {
            LogAdapter.verbose(logTag, "getHomeQueryBooksNoColorBook");
            LogAdapter.verbose(logTag, "getLastBookNoColorBookCursor");

            // Exceptions here propagate to the caller, but the finally block still closes the
            // cursor.
            String homeViewBookCursorClause = "SELECT * FROM books WHERE " + buildFilterClause(17) + " AND " + buildContentSourceClause(ActionBarManager.getCurrentContentSource()) + " AND " + buildContentSourceClause(ActionBarConstants$ContentSourceEnum.ALL) + buildOrderClause(4, true) + " LIMIT 1";

            cursor = BookDbOperation.getInstance().getBookListCursor(homeViewBookCursorClause, null);
            homeViewSection = new HomeViewSection();
            if (cursor != null && cursor.moveToFirst()) {
                int indexPrimaryKey = cursor.getColumnIndex("_id");
                int primaryKey = cursor.getInt(indexPrimaryKey);
                homeViewSection.setThumbnailId(primaryKey);
            }
        } finally {
            closeCursor(cursor);
        }
        return homeViewSection;
    }

    /**
     * Thumbnail is the most recent purchase: purchased, non-sample, ordered by purchase time
     * descending.
     */
    public static HomeViewSection getHomeQueryRecentlyPurchased() {
        Cursor cursor = null;
        HomeViewSection homeViewSection;
        try {
            LogAdapter.verbose(logTag, "getHomeQueryRecentlyPurchased");
            LogAdapter.verbose(logTag, "getRecentlyPurchasedBooksCursor");

            String homeViewRecentlyPurchasedCursorClause =
                    "SELECT * FROM books WHERE " + buildFilterClause(16) + " AND " + buildContentSourceClause(ActionBarConstants$ContentSourceEnum.PURCHASED)
                            + buildOrderClause(5, true) + " LIMIT 1";

            cursor = BookDbOperation.getInstance().getBookListCursor(homeViewRecentlyPurchasedCursorClause, null);
            homeViewSection = new HomeViewSection();
            if (cursor != null && cursor.moveToFirst()) {
                int indexPrimaryKey = cursor.getColumnIndex("_id");
                int primaryKey = cursor.getInt(indexPrimaryKey);
                homeViewSection.setThumbnailId(primaryKey);
            }
        } finally {
            closeCursor(cursor);
        }
        return homeViewSection;
    }

    /**
     * Thumbnail is the most recently modified book on device storage; filter 15 drops rows whose
     * modified value is 0.
     */
    public static HomeViewSection getHomeQueryRecentlyRead() {
        Cursor cursor = null;
        HomeViewSection homeViewSection;
        try {
            LogAdapter.verbose(logTag, "getHomeQueryRecentlyRead");

            homeViewSection = new HomeViewSection();

            LogAdapter.verbose(logTag, "getRecentlyReadBooksCursor");

            // Sort type 3 with ascending true orders by modified then created, both descending.
            String homeViewRecentlyReadCursorClause = "SELECT * FROM books WHERE " + buildContentSourceClause(ActionBarConstants$ContentSourceEnum.DEVICE) + " AND " + buildFilterClause(15)
                    + buildOrderClause(3, true) + " LIMIT 1";

            cursor = BookDbOperation.getInstance().getBookListCursor(homeViewRecentlyReadCursorClause, null);
            if (cursor != null && cursor.moveToFirst()) {
                int indexPrimaryKey = cursor.getColumnIndex("_id");
                int primaryKey = cursor.getInt(indexPrimaryKey);
                homeViewSection.setThumbnailId(primaryKey);
            }
        } finally {
            closeCursor(cursor);
        }
        return homeViewSection;
    }

    /**
     * Uses the _id of the first row of the recommendation cursor as the thumbnail, or leaves it at
     * -1 when there is no row.
     */
    private static HomeViewSection getRecommendationSection() {
        HomeViewSection section;
        LogAdapter.verbose(logTag, "getRecommendationHomeViewSection");
        Cursor cursor = null;
        try {
            section = new HomeViewSection();
            cursor = RecommendationDbOperation.getInstance().getRecommendationCursor(1);
            if (cursor != null && cursor.moveToFirst()) {
                int indexId = cursor.getColumnIndex("_id");
                int recommendationId = cursor.getInt(indexId);
                section.setThumbnailId(recommendationId);
            }
        } finally {
            closeCursor(cursor);
        }
        return section;
    }

    /**
     * Default sort type 0 means the non-grouped list gets no ORDER BY.
     */
    public static Cursor getLibrarySectionQuery(int section, int listType, String groupType, String groupId, ActionBarConstants$ContentSourceEnum contentSource) {
        return getLibrarySectionQuery(section, listType, groupType, groupId, 0, false, contentSource);
    }

    public static Cursor getLibrarySectionQuery(int section, int listType, String groupType, String groupId, int sortType, boolean sortAscending, ActionBarConstants$ContentSourceEnum contentSource) {
        return getLibrarySectionQuery(section, listType, groupType, groupId, sortType, sortAscending, contentSource, null, false);
    }

    public static Cursor getLibrarySectionQuery(int section, int listType, String groupType, String groupId, int sortType, boolean sortAscending, ActionBarConstants$ContentSourceEnum contentSource, String filterValue, boolean skipFilterBySectionAndInstallationSource) {
        List out = new ArrayList();
        // The display-name fallback list defaults to the grouping column alone.
        out.add(groupType);
        return getLibrarySectionQuery(section, listType, groupType, groupId, sortType, sortAscending, contentSource, filterValue, skipFilterBySectionAndInstallationSource, out);
    }

    /**
     * Builds and runs one library query, returning an open cursor the caller must close. listType
     * 8 produces one row per group, with a count and the newest book's id. listType 9 lists the
     * books inside one group. Other list types give a plain book list. A non-empty filterValue
     * switches to a substring search over author, title and publisher.
     */
    public static Cursor getLibrarySectionQuery(int section, int listType, String groupType, String groupId, int sortType, boolean sortAscending, ActionBarConstants$ContentSourceEnum contentSource, String filterValue, boolean skipFilterBySectionAndInstallationSource, List out) {
        String line1;
        String line2 = "";
        String query = "";
        String[] selectionArgs = null;
        String orderAndFilter = "";

        if (filterValue != null) {
            // Doubling single quotes keeps the term inside the SQL literal, so "O'Brien" becomes
            // "O''Brien".
            filterValue = filterValue.replaceAll("'", "''");
            // a text search does not use the grouped query
            if (listType == 8) {
                listType = 7;
            }
        }
        // in case of Recently Purchased always order and filter by content source
        // and purchase time
        if (section == 16) {
            // Ascending true with sort type 5 gives purchase time descending, so the newest
            // purchase comes first.
            sortType = 5;
            contentSource = ActionBarConstants$ContentSourceEnum.PURCHASED;
            sortAscending = true;
        }

        // in case of Recently Read always order by modified
        if (section == 15) {
            sortType = 3;
            sortAscending = true;
        }

        // The grouped query opens an outer SELECT on books table1 and starts an INNER JOIN
        // subquery. The text built below, from " FROM books" through the GROUP BY, becomes the
        // body of that subquery. It yields, per group, the display name, a flag marking the empty
        // group, the row count and the latest created time.
        if (listType == 8) {
            String emptyGroupName = getEmptyGroupName(groupType);
            emptyGroupName = getEmptyGroupName(groupType);

            // Blank or "..." values in the group column are relabelled with the localized
            // empty-group name, so they merge into one group.
            line1 = "SELECT "
                    + "table1._id AS _id, subTable1.displayname AS displayname, "
                    + "(CASE WHEN (table1." + groupType + "='' OR table1." + groupType + "='...' ) THEN '" + emptyGroupName + "' ELSE table1." + groupType + " END) AS " + LibraryViewConstants.groupTypeColumn + ", " + "subTable1." + groupType + " AS "
                    + groupType + ", " + "subTable1.groupSizeColumn AS size " + "FROM books table1 " + "INNER JOIN ("
                    + "SELECT"
                    + buildCaseExpression(emptyGroupName, out.iterator()) + " AS displayname, "
                    + "(CASE WHEN (" + groupType + "='' OR " + groupType + "='...' ) THEN '" + emptyGroupName + "' ELSE " + groupType + " END) AS " + groupType + ", "
                    + "(CASE WHEN (" + groupType + "='' OR " + groupType + "='...' )" + "THEN 1 WHEN " + groupType + "='" + emptyGroupName + "' THEN 1 ELSE 0 END) AS tempGroupSortColumn, " + "count(*) AS groupSizeColumn, "
                    + "MAX(created) AS maxCreatedColumn ";
        } else {
            // A non-grouped query selects the columns that Book supplies for list and grid
            // display.
            line1 = "SELECT " + Book.getColumnsForListGridDisplay();
        }

        line2 = line1 + " FROM books ";

        // A search ignores the content source. When skipFilterBySectionAndInstallationSource is
        // false it keeps the section filter; when true it keeps only the exclusion of downloading
        // samples.
        if (!TextUtils.isEmpty(filterValue)) {
            // free text search
            if (!skipFilterBySectionAndInstallationSource) {
                String inTerm = " LIKE '%" + filterValue + "%'";
                orderAndFilter = line2 + " WHERE "
                        + buildFilterClause(section) + " AND ("
                        + "author" + inTerm + " OR "
                        + "title" + inTerm + " OR "
                        + "publisher" + inTerm
                        + ") ";
            } else {
                String inTerm = " LIKE '%" + filterValue + "%'";
                orderAndFilter = line2 + " WHERE"
                        + " (NOT(accrual_method == 'sample' " +
                        " AND bookstate == 'download'" +
                        " ))"
                        + " AND ("
                        + "author" + inTerm + " OR "
                        + "title" + inTerm + " OR "
                        + "publisher" + inTerm
                        + ")";
            }
        } else if (section != 15) {
            // All sections other than recently read combine the section filter with the requested
            // content source.
            orderAndFilter = line2 + " WHERE "
                    + buildFilterClause(section) + " AND "
                    + buildContentSourceClause(contentSource) + " ";
        } else {
            // recently read is filtered by device storage instead of the content source
            orderAndFilter = line2 + " WHERE "
                    + buildFilterClause(section) + " AND "
                    + buildContentSourceClause(ActionBarConstants$ContentSourceEnum.DEVICE) + " ";
        }

        String argsAsString = "";
        if (listType == 9) {
            String emptyGroupName = getEmptyGroupName(groupType);
            // The list group name is not empty. Query filter matched group name, plus some collation for search string
            if (!TextUtils.isEmpty(groupId) && !groupId.equals(emptyGroupName)) {
                // A named group matches its exact value through a bound argument, compared with
                // the UNICODE collation.
                orderAndFilter = orderAndFilter + "AND " + groupType + "=?";
                selectionArgs = new String[]{groupId};
                orderAndFilter = orderAndFilter + " COLLATE UNICODE";
                argsAsString = selectionArgs[0];
            } else {
                // The empty group stands for both raw values '' and '...', bound as two arguments.
                orderAndFilter = orderAndFilter + "AND (" + groupType + "=? OR " + groupType + "=?)";
                selectionArgs = new String[]{"", "..."}; //NON-NLS
                argsAsString = selectionArgs[0] + ", " + selectionArgs[1];
            }
        }

        if (listType == 8) {
            // Closing the subquery here and joining on both the group value and created equal to
            // the group's maximum picks each group's newest book. The outer GROUP BY then keeps
            // one row when several books share that time.
            orderAndFilter = orderAndFilter + " GROUP BY " + groupType + " ";

            line2 = orderAndFilter + ") " + "subTable1 " + "ON " + LibraryViewConstants.groupTypeColumn + " = subTable1." + groupType + " AND " + "table1.created = subTable1.maxCreatedColumn";

            orderAndFilter = line2 + " GROUP BY table1." + groupType;
        }

        if (listType == 8) {
            // The empty-group flag is 1 for blank groups, so they sort after named groups, which
            // are ordered case-insensitively.
            orderAndFilter = orderAndFilter + " ORDER BY subTable1.tempGroupSortColumn ASC, LOWER(table1." + groupType + ")";
        } else {
            orderAndFilter = orderAndFilter + buildOrderClause(sortType, sortAscending);
        }
        // Only recently read and recently purchased are capped, at 25 rows; other sections are
        // unlimited.
        int sectionLimit = 0;
        switch (section) {
            case 15:
                sectionLimit = 25;
                break;
            case 16:
                sectionLimit = 25;
                break;
            default:
                break;
        }
        query = orderAndFilter + ((sectionLimit > 0) ? " LIMIT " + sectionLimit + " " : "") + " ;";
        StringBuilder queryVerificationText = new StringBuilder();
        queryVerificationText.append("getLibrarySectionQuery():: ");
        // The section label appears only in the verbose log, next to the final SQL and its
        // arguments.
        switch (section) {
            case 15:
                queryVerificationText.append("RECENTLY READ");
                break;
            case 16:
                queryVerificationText.append("RECENTLY PURCHASED");
                break;
            case 14:
                queryVerificationText.append("RECOMMENDATIONS");
                break;
            case 17:
                queryVerificationText.append("BOOKS");
                break;
            case 18:
                queryVerificationText.append("MAGAZINES");
                break;
            case 19:
                queryVerificationText.append("COMICS");
                break;
            default:
                queryVerificationText.append("UNKNOWN");
                break;
        }
        queryVerificationText.append(" -> ").append(query).append(", args: ").append(argsAsString);
        LogAdapter.verbose(logTag, queryVerificationText.toString());

        Cursor cursor = BookDbOperation.getInstance().getBookListCursor(query, selectionArgs);

        return cursor;
    }

    /**
     * Ignores a null cursor, and logs any exception from close rather than throwing it, so a
     * finally block never replaces the original error.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                LogAdapter.errorWithException(logTag, "closing cursor: caught exception: " + e.toString(), e);
            }
        }
    }
}
