/*
 * Describes one section of the home view: a display name, a thumbnail id and whether the section
 * is a user collection. DbQueryHelper fills these in from the books, recommendation and collection
 * queries. getThumbnailDrawable then turns the id into an image. A recommendations section
 * resolves the id against recommendation records, and any other section resolves it against book
 * records. An id of -1 means no thumbnail was found.
 */
package com.draratro.drbd.mobile.reader.librarycode.db.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class HomeViewSection {
    private static final String logTag = HomeViewSection.class.getSimpleName();
    private String section = null;
    private boolean collection = false;
    private int thumbnailId = -1;

    public HomeViewSection() {
    }

    /**
     * Only the section name and thumbnail id come from the row; the collection flag keeps its
     * default of false.
     */
    public HomeViewSection(Cursor cursor) {
        int indexSection = cursor.getColumnIndex("section");
        section = cursor.getString(indexSection);

        int indexThumbnailId = cursor.getColumnIndex("thumbnail_id");
        thumbnailId = cursor.getInt(indexThumbnailId);
    }

    public HomeViewSection(String section, int thumbnailId, boolean isCollection) {
        this.section = section;
        this.thumbnailId = thumbnailId;
        this.collection = isCollection;
    }

    public String getSection() {
        return section;
    }

    /**
     * Returns null when the id is negative or when any lookup or decoding step throws. Such an
     * exception is logged rather than passed on. The section name is compared with the localized
     * recommendations title, so setSection must use that exact string for recommendation
     * thumbnails to load.
     */
    public Drawable getThumbnailDrawable() {
        LogAdapter.verbose(logTag, "ThumbnailId: " + thumbnailId);
        Drawable drawable = null;
        String thumbnailIdKeyString = ""; /* turns the id into a string key */
        if (thumbnailId >= 0) {
            Context context = SessionManager.getAppContext();
            String recommendationSectionString = "";
            if (context != null) {
                recommendationSectionString = context.getResources().getString(StringIds.recommendationsSection);
            }
            try {
                if (recommendationSectionString.equals(section)) {
                    // The id is passed as a string key built from the integer.
                    drawable = RecommendationDbOperation.getInstance().getRecommendationByKey(thumbnailIdKeyString + thumbnailId).getDrawable(context);
                } else { /* Assume the section is a collection if it isn't a recommendation section */
                    // Book covers are requested at 480 by 640.
                    drawable = BookDbOperation.getInstance().getBookByPrimaryKey(thumbnailIdKeyString + thumbnailId).getDrawable(context, 480, 640);
                }
            } catch (Exception e) {
                LogAdapter.errorWithException(logTag, "getThumbnail", e);
            }
        }
        return drawable;
    }

    public int getThumbnailId() {
        return thumbnailId;
    }

    public boolean isCollection() {
        return collection;
    }

    public void setIsCollection(boolean newCollection) {
        collection = newCollection;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setThumbnailId(int thumbnailId) {
        this.thumbnailId = thumbnailId;
    }
}
