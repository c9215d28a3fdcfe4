/*
 * Background cursor loader for one library page. The fragment copies its section, state,
 * collection, sort settings, grouping, content source and filter list into the loader when it
 * creates it. A later settings change therefore reaches the query only when the fragment restarts
 * the loader with a new instance. loadInBackground picks one of three queries by section: the
 * collection query, the recommendations query, or the general library-section query.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.content.Context;
import android.database.Cursor;

import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants$ContentSourceEnum;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.BaseCursorLoader;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.List;

public final class LibraryViewFragment$LibraryViewCursorLoader extends BaseCursorLoader {

    private int section;
    private int state;
    private String collectionName;
    private ActionBarManager.SortBySettings sortBySettings;
    private String groupName;
    private String groupType;
    private ActionBarConstants$ContentSourceEnum contentSource;
    private List filterItems;

    public LibraryViewFragment$LibraryViewCursorLoader(Context context, int section, int state, String collectionName,
            ActionBarManager.SortBySettings sortBySettings, String groupName, String groupType,
            ActionBarConstants$ContentSourceEnum contentSource, List filterItems) {
        super(context);
        this.section = section;
        this.state = state;
        this.collectionName = collectionName;
        this.sortBySettings = sortBySettings;
        this.groupName = groupName;
        this.groupType = groupType;
        this.contentSource = contentSource;
        this.filterItems = filterItems;
    }

    @Override
    public final Cursor loadInBackground() {
        LogAdapter.debug(LibraryViewFragment.logTag,"LibraryViewCursorLoader(): loadInBackground");
        // The sort direction is passed negated, so a reverse-order setting of false sends true.
        // This branch needs sortBySettings to be set; the fragment's loadViewSettings assigns it
        // for section 20.
        if (section == 20) { // collections
            return DbQueryHelper.getCollectionsQuery(
                        CollectionDbOperation.getInstance().getCollection(collectionName),
                        sortBySettings.getSortByOption(),
                        !sortBySettings.getIsReverseOrder(),
                        null);
        } else if (section == 14) { // recommendations
            // The sort, state, grouping and filter fields play no part here; only
            // Integer.MAX_VALUE is passed.
            return RecommendationDbOperation.getInstance().getRecommendationCursorForLibrayView(Integer.MAX_VALUE);
        } else {
            // Null when loadViewSettings never assigned sort settings, for example a books page
            // first shown grouped, or the recently read section. Sort option 0 and false are then
            // sent instead.
            if (sortBySettings == null) {
                // No sortby option selected
                return DbQueryHelper.getLibrarySectionQuery(section, state,
                        groupType, groupName, 0/* sort by */, false, contentSource, null, false, filterItems);
            } else {
                return DbQueryHelper.getLibrarySectionQuery(section, state,
                        groupType, groupName, sortBySettings.getSortByOption(),
                        !sortBySettings.getIsReverseOrder(), contentSource, null, false, filterItems);
            }
        }
    }
}
