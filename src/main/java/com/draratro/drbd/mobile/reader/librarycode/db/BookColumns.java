package com.draratro.drbd.mobile.reader.librarycode.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Book Columns
 * 
 */
public class BookColumns implements BaseColumns
{
    /**
     * Local discovery URI
     */
    public static final Uri contentUri = Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db.books/books");

    /**
     * Search URI
     */
    
    public static final Uri searchUri = Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db.books/search");
    /**
     * Columns in the books DB
     */
    public static final String[] columnNames = { 
    		_ID,
    		"title",
            "sort_title",
            "author",
            "sort_author",
            "created",
            "modified",
            "bookid",
            "currentpos",
            "readlevel",
            "shortdesc",
            "bookstate",
            "contenturl",
            "thumbnailurl",
            "webdetail",
            "networkpos",
            "extstorage",
            "entitlementbookid",
            "store_id",
            "purchasetime",
            "readingtime",
            "favourite",
            "markup_synctime",
            "purchasedcontent",
            "filesize",
            "user_prefs",
            "book_type",
            "content_owner",
            "epubversion",
            "sonypublicationNameID",
            "prismpublicationName",
            "sync_id",
            "format",
            "publisher",
            "sony_episodeSortKey",
            "title_sorter",
            "author_sorter",
            "publication_sorter",
            "language",
            "genre",
            "genre_sorter",
            "accrual_method",
            "enhanced_content",
            "authors_all",
            "authors_all_sorter"
            };
    /**
     * Columns Types
     */
    public static final String[] columnTypes = {
   		"INTEGER PRIMARY KEY AUTOINCREMENT",                    // _ID
   		"TEXT COLLATE LOCALIZED NOT NULL", //String // title
        "TEXT COLLATE LOCALIZED",          //String // sort_title
        "TEXT",                      //String // author
        "TEXT COLLATE LOCALIZED",          //String // sort_author
        "INTEGER",                         //long // created
        "INTEGER",                         //long // modified
        "TEXT COLLATE NOCASE",             //String// bookid
        "BLOB",                            //String // currentpos
        "INTEGER",                         //int // readlevel
        "TEXT",                      //String // shortdesc
        "TEXT",                      //String // bookstate
        "TEXT",                      //String // contenturl
        "TEXT",                      //String // thumbnailurl
        "TEXT",                      //String // webdetail
        "BLOB",                            //String // networkpos
        "TEXT",                      //String // extstorage
        "TEXT", 					 // String // entitlementbookid
        "TEXT", 					 // String // store_id
        "TEXT", 					 // String // purchasetime
        "INTEGER",                         //long // readingtime
        "TEXT",                      //String // favourite
        "TEXT",                      //String // markup_synctime
        "TEXT",                      //String // purchasedcontent
        "TEXT",                      //String // filesize
        "INTEGER",                         //int // user_prefs
        "TEXT", 					 // String // book_type
        "TEXT", 					 // String // content_owner
        "TEXT", 					 // String // epubversion
        "TEXT", 					 // String // sonypublicationNameID
        "TEXT", 					 // String // prismpublicationName
        "TEXT", 					 // String // sync_id
        "TEXT",                      //String // format
        "TEXT DEFAULT '...'", 		 // String // publisher
        "TEXT COLLATE LOCALIZED", 	 // String // sony_episodeSortKey
        "TEXT", 					 // String // title_sorter
        "TEXT", 					 // String // author_sorter
        "TEXT", 					 // String // publication_sorter
        "TEXT", 					 // String // language
        "TEXT DEFAULT ''", 			 // String // genre
        "TEXT", 					 // String // genre_sorter
        "TEXT DEFAULT ''", 			 // String // accrual_method
        "TEXT DEFAULT ''", 			 // String // enhanced_content
        "TEXT",                      // String // authors_all
        "TEXT"                       // String // authors_all_sorter
        };
    
}
