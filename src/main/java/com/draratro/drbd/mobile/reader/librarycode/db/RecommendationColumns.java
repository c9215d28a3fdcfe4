/*
 * Holds the content URIs for recommendations and describes the table's columns as two parallel
 * arrays. Index i of COLUMN_NAMES and index i of COLUMN_TYPES describe the same column, and the
 * fifteen pairs match the CREATE TABLE statement in RecommendationDbHelper.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class RecommendationColumns implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db.recommendations/recommendations");
    /**
     * RecommendationDbOperation.initRecommendationDB passes these names to checkColumns, so a new
     * column needs an entry here, a type at the same index and a matching CREATE TABLE change.
     */
    public static final String[] COLUMN_NAMES = new String[]{"_id", "link_href", "entry_title", "enhanced_content", "category_term", "productID", "productType", "creator_name", "media_url", "frontcover", "book_file_size", "publisher", "book_type", "book_short_description", "all_creators_name"};
    public static final String[] COLUMN_TYPES = new String[]{"INTEGER PRIMARY KEY", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "BLOB", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"};
    public static final Uri SEARCH_URI = Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db.recommendations/search");
}
