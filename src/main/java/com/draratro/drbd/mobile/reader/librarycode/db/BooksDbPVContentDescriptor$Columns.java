/*
 * Fixed lookup table from book column names to their storage kind, filled once when the class
 * loads and read through BooksDbPVContentDescriptor$Util.getType. Entries are added only in the
 * static block, so the table does not change after class initialization.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import java.util.HashMap;
import java.util.Map;

public class BooksDbPVContentDescriptor$Columns
{

    /**
     * Raw-typed map keyed by the exact column name string. Lookups are case-sensitive, so
     * "User_Prefs" finds nothing and getType returns null for it. Values are TYPE constants, which
     * is why getType can cast them to Enum.
     */
    @SuppressWarnings("unchecked")
    static final Map columnTypes = new HashMap();

    /**
     * Each put adds one column, and a second put with the same name would silently replace the
     * earlier type, so names must stay unique. A column that is absent here is reported as null by
     * getType even if the table has it.
     */
    static 
    {
        columnTypes.put("_id", BooksDbPVContentDescriptor$Columns$TYPE.INTEGER);
        columnTypes.put("title", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("sort_title", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("author", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("sort_author", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        // created and modified are integers; useDefaultPageSettings reads modified with getLong
        // and treats only a positive value as set.
        columnTypes.put("created", BooksDbPVContentDescriptor$Columns$TYPE.INTEGER);
        columnTypes.put("modified", BooksDbPVContentDescriptor$Columns$TYPE.INTEGER);
        columnTypes.put("bookid", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        // currentpos and networkpos are the only BLOB columns, so they hold bytes rather than text
        // or numbers.
        columnTypes.put("currentpos", BooksDbPVContentDescriptor$Columns$TYPE.BLOB);
        columnTypes.put("readlevel", BooksDbPVContentDescriptor$Columns$TYPE.INTEGER);
        columnTypes.put("shortdesc", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("bookstate", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("contenturl", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("thumbnailurl", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("webdetail", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("networkpos", BooksDbPVContentDescriptor$Columns$TYPE.BLOB);
        columnTypes.put("extstorage", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("entitlementbookid", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("purchasetime", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("readingtime", BooksDbPVContentDescriptor$Columns$TYPE.INTEGER);
        columnTypes.put("favourite", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("markup_synctime", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("purchasedcontent", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("filesize", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        // user_prefs is an integer because it is the bit field decoded by the page-flow,
        // page-shift and page-view helpers in BooksDbPVContentDescriptor$Util.
        columnTypes.put("user_prefs", BooksDbPVContentDescriptor$Columns$TYPE.INTEGER);
        columnTypes.put("book_type", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("sync_id", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("format", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("content_owner", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("epubversion", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("sonypublicationNameID", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("prismpublicationName", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("publisher", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("sony_episodeSortKey", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("title_sorter", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("author_sorter", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("publication_sorter", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("language", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("genre", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("genre_sorter", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("authors_all", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("authors_all_sorter", BooksDbPVContentDescriptor$Columns$TYPE.TEXT);
    }
}
