/*
 * Holds one library book's metadata and moves it between three forms: EPUB metadata read from a
 * file (the metadata constructor), a database row (the Cursor constructor, getBookForListGrid,
 * getListFromCursor) and ContentValues written by serializeValues, which uses the same column
 * names the Cursor constructor reads. Most string getters turn null into "", so callers and
 * serializeValues get empty text rather than null for those fields. makeSyncId derives the
 * synchronization id from the store configuration and the book's ids, and the metadata constructor
 * stores its result. Annotation and cover work goes to AnnotationDbOperation, ThumbnailDbOperation
 * and ThumbnailProcessor, keyed by this book or its storage path.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;
import com.draratro.drbd.mobile.reader.librarycode.util.FileUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.ImageUtils;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.epub.EpubProperties;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reading2.android.ThumbMeta$Metadata;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 *  the Content class for books to be displayed in library grid
 */
public class Book {
	/**
	 * Zero-millisecond timestamp used as the "never modified" marker: isTimestampUnmodified treats
	 * it like null, and serializeValues writes its time, 0, when modifiedDate is null.
	 */
	static public final Timestamp epoch = new Timestamp(0L);
	/**
	 * Set to "" by the no-argument, metadata and path constructors. getAccrual_method returns it
	 * without a null check, so a value read from a row may be null.
	 */
	private String		accrualMethod;
	/**
	 * Cover image bytes held in memory. getDrawable prefers them and queries ThumbnailDbOperation
	 * only when they are null or empty. serializeValues does not write them.
	 */
	private byte[]      frontcover;
	private String      title, author;
	private String      bookid;
	/**
	 * Reading position as raw bytes. The metadata constructor fills it from the text of the
	 * usr:readingPosition element, encoded with the platform default charset.
	 */
	private byte[] 		current_pos;
	private int         read_level;
	private String      book_state;
	private String      short_desc;
	private String      web_detail;
	private String      content_url;
	private String     thumbnail_url;
	private String      storage_path;
	private String      storeId;
	private byte[]      network_pos;
	/**
	 * Null until set or read from a row. serializeValues writes 0 for null.
	 */
	private Timestamp  modifiedDate;
	private Timestamp  createdDate;
	private String      entitlement_book_id;
	private String      purchase_time;
	private long        reading_time;
	private boolean     is_favourite;
	private String      markup_Synctime;
	private boolean     is_purchased;
	private String      file_size;
	/**
	 * Value of the user_prefs column. It starts from BookUtils.getDefaults("book") and
	 * setNewUserPrefs replaces it with the result of BookUtils.setUserSettings.
	 */
	private int  userPrefs;
	private String       content_owner;
	private String       sortTitle;
	private String       sortAuthor;
	private String       epub_version;
	private String       syncBookId;
	private String		 sonyPublicationNameId;
	private String       prismPublicationName;
	private String		 publisher;
	private String		 sonyEpisodeSortKey;
	private String       titleSorter;		//file-as sort helper
	private String       authorSorter;		//file-as sort helper
	private String       publicationNameSorter;	//file-as sort helper

	private String 		bookFormat;

	/**
	 * Public, and set to 0 by every constructor.
	 */
	public int	status;
	/**
	 * Only stored and returned here. opcode starts at 0 in every constructor, and index keeps
	 * Java's default 0 until setIndex.
	 */
	private	int 	index, opcode;

	/**
	 * The no-argument, metadata and path constructors set -1 for a book that is not yet stored.
	 * serializeValues omits the _id column while the key is negative.
	 */
	private int primaryKey;

	private String	genre;	// dc:subject
	private String	genreSorter;
	private String	language;		// dc:language
	private String	enhancedContent;

	/**
	 * all authors  allAuthors  dc:creator  (plural), separated by "\n"
	 */
	private String allAuthors;

	/**
	 * all authors  allAuthorsSorter  dc:creator file-as (plural), separated by "\n"
	 */
	private String allAuthorsSorter;
	
	//**************************************************************************************
	//   Constructors
	//**************************************************************************************
	public Book() { // default constructor
		userPrefs =  BookUtils.getDefaults("book");
		// Creation time is taken when the object is built, in milliseconds. serializeValues stores
		// createdDate.getTime().
		createdDate  = new Timestamp(System.currentTimeMillis());
		content_owner = "content_owner_preload";
		accrualMethod = "";
		status = opcode = 0;
		// Stays -1 until the book is read from a row or setPrimaryKey is called.
		primaryKey = -1;
	}

	/**
	 * Builds an external book from the EPUB metadata.
	 * @param metadata	the parsed EPUB metadata, may be null
	 * @param mimeType	mime type of the book file
	 * @param filePath	path of the book file, used to read its EPUB properties
	 */
	public Book(ThumbMeta$Metadata metadata, String mimeType, String filePath) {
		content_owner = "content_owner_preload";
		status = opcode = 0;
		primaryKey = -1;
		// Fields are cleared explicitly, so with null metadata the book keeps only these defaults:
		// the external owner, type "book", userPrefs 0 and empty ids. createdDate is never set
		// here, so serializeValues writes 0 for it unless setCreateddate is called.
		title = null;
		author = null;
		bookid = null;
		current_pos = null;
		read_level = 0;
		book_state = null;
		content_url = null;
		thumbnail_url = null;
		web_detail = null;
		network_pos = null;
		storage_path = null;
		entitlement_book_id = null;
		storeId = null;
		syncBookId = null;
		bookFormat = null;
		purchase_time = null;
		reading_time = 0L;
		is_favourite = false;
		markup_Synctime = null;
		is_purchased = false;
		// Stays 0 when metadata is null. Only the metadata branch below loads the defaults.
		userPrefs = 0;
		bookType = "book";
		// Marks the book as coming from an outside file. isNonSonyHelper returns true for this
		// owner value.
		content_owner = "content_owner_external";
		accrualMethod = "";
		if (metadata != null) {
			LogAdapter.verbose("Book ", "meta: " + metadata.toString());
			// Only the first dc:title is used. Its file-as attribute becomes titleSorter only when
			// the title is non-empty, so an untitled book keeps a null sorter and getTitleSorter
			// returns "".
			title = metadata.getElementAtIndex("dc:title", 0);
			if (!TextUtils.isEmpty(title)) {
				titleSorter = metadata.getElementAttributeAtIndex("dc:title", 0, "file-as");
			}
			// The LinkedHashSet keeps creators in document order and drops repeats. authorSorters
			// is a list kept parallel to it, with one entry per distinct author.
			LinkedHashSet<String> authors = new LinkedHashSet<String>();
			ArrayList<String> authorSorters = new ArrayList<String>();
			int creatorCount = metadata.getElementCount("dc:creator");
			// With no dc:creator elements, both collections get one empty entry. The
			// iterator().next() and get(0) calls below therefore always find an element, and
			// author becomes "".
			if (creatorCount <= 0) {
				authors.add("");
				authorSorters.add("");
			} else {
				for (int i = 0; i < creatorCount; i++) {
					String creator = metadata.getElementAtIndex("dc:creator", i);
					String creatorFileAs = metadata.getElementAttributeAtIndex("dc:creator", i, "file-as");
					// A missing creator counts as "", so several missing creators collapse into
					// one entry.
					if (creator == null) {
						creator = "";
					}
					// a sorter is kept only for the first occurrence of each author
					if (authors.add(creator)) {
						// A null file-as becomes "", so the joined sorter string keeps one line
						// per distinct author.
						authorSorters.add(creatorFileAs == null ? "" : creatorFileAs);
					}
				}
			}
			// The first distinct creator becomes the primary author, and its file-as becomes the
			// primary sorter.
			author = authors.iterator().next();
			authorSorter = authorSorters.get(0);
			// Example: creators A, B, A with file-as "a", null, "x" give authors [A, B] and
			// sorters ["a", ""]. That yields allAuthors "A\nB" and allAuthorsSorter "a\n"; the
			// later "x" is dropped with its duplicate author.
			allAuthors = TextUtils.join("\n", authors);
			allAuthorsSorter = TextUtils.join("\n", authorSorters);
			bookFormat = metadata.getElementAtIndex("dc:format", 0);
			LogAdapter.debug("Book.java", "Book format " + bookFormat);
			String readingPosition = metadata.getElementAtIndex("usr:readingPosition", 0);
			if (readingPosition != null) {
				// getBytes uses the platform default charset. With no readingPosition element,
				// current_pos stays null.
				current_pos = readingPosition.getBytes();
			}
			// Defaults are loaded only when metadata exists. With null metadata, userPrefs keeps
			// the 0 set above.
			userPrefs = BookUtils.getDefaults("book");
			epub_version = metadata.getElementAtIndex("epub:version", 0);
			// A missing or empty epub:version is stored as "2.0".
			if (TextUtils.isEmpty(epub_version)) {
				epub_version = "2.0";
			}
			LogAdapter.debug("Book.java", " this.epub_version : " + epub_version);
			// The data type is looked up under two spellings of the key, lower-case first, and
			// matched ignoring case. Any other value leaves bookType as "book"; for example,
			// "MANGA" gives "manga".
			String dataType = metadata.getElementAtIndex("sony:datatype", 0);
			if (dataType == null) {
				dataType = metadata.getElementAtIndex("sony:dataType", 0);
			}
			if (dataType != null) {
				if ("magazine".equalsIgnoreCase(dataType)) {
					bookType = "magazine";
				} else if ("comic".equalsIgnoreCase(dataType)) {
					bookType = "comic";
				} else if ("manga".equalsIgnoreCase(dataType)) {
					bookType = "manga";
				} else if ("jbook".equalsIgnoreCase(dataType)) {
					bookType = "jbook";
				}
			}
			short_desc = metadata.getElementAtIndex("dc:description", 0);
			LogAdapter.debug("Book.java", " this.short_desc : " + short_desc);
			sonyPublicationNameId = metadata.getElementAtIndex("sony:publicationNameID", 0);
			LogAdapter.debug("Book.java", " this.sonyPublicationNameId : " + sonyPublicationNameId);
			prismPublicationName = metadata.getElementAtIndex("prism:publicationName", 0);
			if (!TextUtils.isEmpty(prismPublicationName)) {
				publicationNameSorter = metadata.getElementAttributeAtIndex("prism:publicationName", 0, "file-as");
			}
			LogAdapter.debug("Book.java", " this.prismPublicationName : " + prismPublicationName);
			publisher = metadata.getElementAtIndex("dc:publisher", 0);
			// An empty or missing dc:publisher is stored as "..." rather than left empty.
			if (TextUtils.isEmpty(publisher)) {
				publisher = "...";
			}
			LogAdapter.debug("Book.java", " this.publisher : " + publisher);
			sonyEpisodeSortKey = metadata.getElementAtIndex("sony:episodeSortKey", 0);
			LogAdapter.debug("Book.java", " this.sonyEpisodeSortKey : " + sonyEpisodeSortKey);
			language = metadata.getElementAtIndex("dc:language", 0);
			LogAdapter.debug("Book.java", " this.language : " + language);
			genre = metadata.getElementAtIndex("dc:subject", 0);
			LogAdapter.debug("Book.java", " this.genre: " + genre);
			String sonyBookId = metadata.getElementAtIndex("sony:ebookID", 0);
			LogAdapter.info("Book.java", "new: sonyBookId: " + sonyBookId);
			// The entitlement and store ids come from the file's EPUB properties, read from
			// filePath. Without properties both stay null, and their getters return "".
			EpubProperties epubProperties = BookUtils.getEpubProperties(filePath);
			String entitlementId;
			String storeIdValue;
			if (epubProperties != null) {
				LogAdapter.info("Book.java", "new: file has EpubProperties: " + epubProperties);
				entitlementId = epubProperties.getEntitlementId();
				storeIdValue = epubProperties.getStoreId();
			} else {
				storeIdValue = null;
				entitlementId = null;
			}
			setEntitlement_book_id(entitlementId);
			setStoreId(storeIdValue);
			// bookid takes the sony:ebookID value only when the configured store is not an
			// entitlement store and that value is non-empty. Otherwise it takes the entitlement
			// id, which may be null; getBookid then turns it into "".
			if (!ReaderAppInfo.getReaderStoreInfo().isEntitlementStore() && !TextUtils.isEmpty(sonyBookId)) {
				setBookid(sonyBookId);
			} else {
				setBookid(entitlementId);
			}
			// The ids are passed through the getters, so null entitlement or store ids reach
			// makeSyncId as "". No fallback id is given, so outside entitlement stores a book
			// without sony:ebookID falls through to the entitlement branch.
			String syncId = makeSyncId(mimeType, sonyBookId, null, getEntitlement_book_id(), getStoreId());
			LogAdapter.info("Book.java",
					"new: ReaderStore: " + ReaderAppInfo.getReaderStoreInfo() + ", mimeType: " + mimeType + ", sonyBookId: "
					+ sonyBookId + ", syncId: " + syncId);
			setSyncBookId(syncId);
		}
	}

	public Book(String filepath) {
		
		primaryKey = -1;
		// The storage path is the key that annotation queries use, and its emptiness is what
		// isEntitlementHelper tests.
		storage_path = filepath;
		bookType = "book";
		userPrefs = 149;
		userPrefs = BookUtils.getDefaults("book");
		createdDate  = new Timestamp(System.currentTimeMillis());
		content_owner = "content_owner_preload";
		accrualMethod = "";
		status = opcode = 0;
	}

	//**************************************************************************************
	// The following constructor is used to get a new book constructed from a Cursor object.
	// The Cursor object will have all the columns for the given row.
	//**************************************************************************************
	public Book(Cursor cur) {

		// Defaults are set before the try so they survive a failure part-way through the reads.
		content_owner = "content_owner_preload";
		status = opcode = 0;

		// Every column is looked up by name. If any read throws, for example equals on a null
		// favourite or purchasedcontent value, the exception is only logged and the fields from
		// that column onward keep their defaults. primaryKey stays 0, not -1, if its own read
		// fails.
		try {
			primaryKey = cur.getInt(cur.getColumnIndex("_id")); 
			title = cur.getString(cur.getColumnIndex("title"));
			author = cur.getString(cur.getColumnIndex("author"));
			createdDate  = new Timestamp(cur.getLong(cur.getColumnIndex("created")));
			modifiedDate = new Timestamp(cur.getLong(cur.getColumnIndex("modified")));
			bookid = cur.getString(cur.getColumnIndex("bookid"));
			current_pos = cur.getBlob(cur.getColumnIndex("currentpos"));
			read_level = cur.getInt(cur.getColumnIndex("readlevel"));
			short_desc = cur.getString(cur.getColumnIndex("shortdesc"));
			book_state = cur.getString(cur.getColumnIndex("bookstate"));
			content_url = cur.getString(cur.getColumnIndex("contenturl"));
			thumbnail_url = cur.getString(cur.getColumnIndex("thumbnailurl"));
			web_detail = cur.getString(cur.getColumnIndex("webdetail"));
			network_pos = cur.getBlob(cur.getColumnIndex("networkpos"));
			storage_path = cur.getString(cur.getColumnIndex("extstorage"));
			entitlement_book_id = cur.getString(cur.getColumnIndex("entitlementbookid"));
			storeId = cur.getString(cur.getColumnIndex("store_id"));
			purchase_time = cur.getString(cur.getColumnIndex("purchasetime"));
			reading_time = cur.getLong(cur.getColumnIndex("readingtime"));
			// Favourite is true only for the exact string "1".
			is_favourite = cur.getString(cur.getColumnIndex("favourite")).equals("1");
			markup_Synctime = cur.getString(cur.getColumnIndex("markup_synctime"));
			// Purchased is true for any value other than "0".
			is_purchased = !cur.getString(cur.getColumnIndex("purchasedcontent")).equals("0");
			file_size = cur.getString(cur.getColumnIndex("filesize"));
			userPrefs = cur.getInt(cur.getColumnIndex("user_prefs"));
			bookType = cur.getString(cur.getColumnIndex("book_type"));
			content_owner = cur.getString(cur.getColumnIndex("content_owner"));
			sortTitle = cur.getString(cur.getColumnIndex("sort_title"));
			sortAuthor = cur.getString(cur.getColumnIndex("sort_author"));
			epub_version = cur.getString(cur.getColumnIndex("epubversion"));
			syncBookId = cur.getString(cur.getColumnIndex("sync_id"));
			bookFormat = cur.getString(cur.getColumnIndex("format"));
			sonyPublicationNameId = cur.getString(cur.getColumnIndex("sonypublicationNameID"));
			prismPublicationName = cur.getString(cur.getColumnIndex("prismpublicationName"));
			publisher = cur.getString(cur.getColumnIndex("publisher"));
			sonyEpisodeSortKey = cur.getString(cur.getColumnIndex("sony_episodeSortKey"));
			titleSorter = cur.getString(cur.getColumnIndex("title_sorter"));
			authorSorter = cur.getString(cur.getColumnIndex("author_sorter"));
			publicationNameSorter = cur.getString(cur.getColumnIndex("publication_sorter"));	//file-as sort helper
			language = cur.getString(cur.getColumnIndex("language"));
			genre = cur.getString(cur.getColumnIndex("genre"));
			genreSorter = cur.getString(cur.getColumnIndex("genre_sorter"));
			accrualMethod = cur.getString(cur.getColumnIndex("accrual_method"));
			enhancedContent = cur.getString(cur.getColumnIndex("enhanced_content"));
			allAuthors = cur.getString(cur.getColumnIndex("authors_all"));
			allAuthorsSorter = cur.getString(cur.getColumnIndex("authors_all_sorter"));
		} catch (Exception e) {
			LogAdapter.errorWithException("Book.java", "Book object constructor!", e);
		}
	}
	
	/**
	 * This is used to construct partial tem representation 
	 * (that is, just the fields that will be needed to show in the list/grid view) 
	 * of the BOOK objects to enable better performance.
	 * To be used only to fill data for display in the list or grid view !
	 * important: storage_path field will have to be filled separately since it is used
	 * to check for files etc. 
	 * @param cursor
	 * @return Book
	 */	
	public static Book getBookForListGrid(Cursor cursor) {
	    // The no-argument constructor supplies the fields outside the reduced column list,
	    // including userPrefs, createdDate and an empty accrual method. bookType stays null until
	    // read.
	    Book book = new Book();
	    try {
	        // Any failed read drops to the catch, where only _id is tried again. Fields read
	        // before the failure are kept.
	        book.primaryKey = cursor.getInt(cursor.getColumnIndex("_id"));
	        book.title = cursor.getString(cursor.getColumnIndex("title"));
	        book.author = cursor.getString(cursor.getColumnIndex("author"));
	        book.publisher = cursor.getString(cursor.getColumnIndex("publisher"));
	        book.bookType = cursor.getString(cursor.getColumnIndex("book_type"));
	        book.book_state = cursor.getString(cursor.getColumnIndex("bookstate"));
	        book.accrualMethod = cursor.getString(cursor.getColumnIndex("accrual_method"));
	        book.enhancedContent = cursor.getString(cursor.getColumnIndex("enhanced_content"));
	    } catch (Exception e) {
			LogAdapter.errorWithException("Book.java", "getBookForListGrid", e);
			// primaryKey is required/necessary at least
			try {
				book.primaryKey = cursor.getInt(cursor.getColumnIndex("_id"));
			} catch (Exception ex) {
				LogAdapter.errorWithException("Book.java", "getBookForListGrid -- book cursor without _ID?!", e);
				// When even _id cannot be read, null is returned, so callers must handle a null
				// book.
				book = null;
			}
	    }
	    return book;
	  }
	
	/**
	 * Builds a full Book for each row, starting from the first row whatever the cursor's current
	 * position. A null or empty cursor gives an empty list. The cursor is left past the last row
	 * and is not closed here.
	 */
	public static ArrayList getListFromCursor(Cursor cursor) {
		ArrayList rv = new ArrayList();
		if(cursor != null) {
			if (cursor.moveToFirst()) { 
				do {
					Book book = new Book(cursor);
					rv.add(book);
		        } while (cursor.moveToNext());
			}
		}
		return rv;
	}

	/**
	 * Constructs a book holding only its primary key.
	 * 
	 * @param cursor
	 * @return Book
	 */	
	public static Book getBookWithPrimaryKey(Cursor cursor) {
	    // The result is null only if the no-argument constructor throws. A failed _id read still
	    // returns a book whose key stays -1.
	    Book book = null;
	    try {
	    	book = new Book();
	        book.primaryKey = cursor.getInt(cursor.getColumnIndex("_id"));
	    } catch (Exception e) {
			LogAdapter.errorWithException("Book.java", "getBookWithId", e);
	    }
	    return book;
	}

	/**
	 * Kept here for quick reference.
	 * Used when constructing a partial view of the table (for better performance), 
	 * to populate the List/Grid view.  See getBookForListGrid.
	 * If any new columns are added there, need to make corresponding changes over here.
	 */
	final public static String getColumnsForListGridDisplay() {
		// These column names are exactly the ones getBookForListGrid reads.
		String ReturnValue =
			" _id, title, author, publisher, book_type, accrual_method, enhanced_content, bookstate ";
		return ReturnValue;
	}
	/**
	 * Set to "book" by the metadata and path constructors and read from book_type for rows. The
	 * no-argument constructor leaves it null, so getBookType can return null.
	 */
	private String bookType;
	
	public static boolean isTimestampUnmodified(final Timestamp tstamp) {
		// A modified date written as 0 by serializeValues is read back as Timestamp(0). That
		// equals epoch, so it counts as unmodified.
		return (tstamp == null) || tstamp.equals(epoch);
	}

	/**
	 * Builds the id used to synchronize the book.
	 * @return "format:idtype:1:id" for Sony book ids, "entitlementId[:storeId]" otherwise, or "" if there is no id
	 */
	public static String makeSyncId(String mimeType, String sonyBookId, String fallbackId, String entitlementId, String storeId) {
		String syncId;
		// Example: in a non-entitlement store, sonyBookId "123" with mime type
		// "application/vnd.sony.mnb" gives "mnh:sonybookid:1:123". Only fallbackId "f" with any
		// other mime type gives "epub:none:1:f".
		if (!ReaderAppInfo.getReaderStoreInfo().isEntitlementStore() && (!TextUtils.isEmpty(sonyBookId) || !TextUtils.isEmpty(fallbackId))) {
			String format = "epub";
			if ("application/vnd.sony.mnb".equals(mimeType)) {
				format = "mnh";
			}
			String idType = "none";
			// A non-empty sonyBookId always wins, by overwriting fallbackId.
			if (!TextUtils.isEmpty(sonyBookId)) {
				idType = "sonybookid";
				fallbackId = sonyBookId;
			}
			syncId = format + ":" + idType + ":1:" + fallbackId;
		} else if (TextUtils.isEmpty(entitlementId)) {
			syncId = "";
		} else {
			// The default store id applies only when none was given and the store configuration
			// asks for it. For example, entitlementId "e1" then gives "e1:10000001", and the log
			// below reports the substituted value.
			if (TextUtils.isEmpty(storeId) && ReaderAppInfo.getReaderStoreInfo().usesDefaultStoreId()) {
				storeId = "10000001";
			}
			if (TextUtils.isEmpty(storeId)) {
				syncId = entitlementId;
			} else {
				syncId = entitlementId + ":" + storeId;
			}
		}
		LogAdapter.debug("Book.java",
				"makeSyncId: ReaderStore: " + ReaderAppInfo.getReaderStoreInfo() + ", mimeType: " + mimeType + ", sonyBookId: "
				+ sonyBookId + ", entitlementId: " + entitlementId + ", storeId: " + storeId + ", returning: " + syncId);
		return syncId;
	}

	public void addMarkup( Annotation anno, boolean isMultiBookmark) {
		if( anno != null) {
			try {
				// Stamps the annotation with this book's storage path before adding it, so later
				// bookpath queries find it. Failures are logged, not thrown.
				anno.setBookpath( storage_path);
				AnnotationDbOperation.getInstance().add( anno, isMultiBookmark, this);
			} catch (Exception e) {
				LogAdapter.errorWithException("Book.javaaddMarkup", " exception : " + e.toString(), e);
			}
		}
	}
	
	public void deleteMarkup( Annotation anno, boolean isMultiBookmark) {
		if(anno!=null) {
			LogAdapter.verbose("Book.javadeleteMarkup" , " anno: " + anno.getBookmark_id() + " anno.getPrimaryKey(): " + anno.getPrimaryKey());
			// Unlike addMarkup, exceptions from the delete are not caught here.
			AnnotationDbOperation.getInstance().delete(anno, isMultiBookmark, this); 
		}
	}
	
	public String getAccrual_method() {
		return accrualMethod;
	}

	/**
	 * @return all authors, where authors are separated by "\n"
	 */
	public String getAllAuthors() {
		// Falls back to the single author, which is never null, when no joined list was stored.
		// Rows without authors_all therefore still yield one author.
		return TextUtils.isEmpty(allAuthors) ? getAuthor() : allAuthors;
	}
	/**
	 * @param separator not nessessarily a single character string
	 * @return all authors, where authors are separated by the separator
	 */
	public String getAllAuthors(final String separator) {
		String rv = getAllAuthors();
		// A null separator keeps the newline-separated form. Example: "A\nB" with " & " gives "A &
		// B".
		if( separator != null) {
			rv = rv.replace("\n", separator); 
		}
		return rv;
	}
	/**
	 * @return all authors
	 */
	public String[] getAllAuthorsInArray() {
		// An empty list yields one empty string, since "".split("\n") returns [""].
		return getAllAuthors().split( "\n");
	}
	/**
	 * @return all authors on a single line, separated by ", "
	 */
	public String getAllAuthorsInSingleLine() {
		return getAllAuthors(", ");
	}
	public String getAllAuthorsSorter() {
		// Falls back to the primary author's sorter when no joined sorter list was stored.
		return TextUtils.isEmpty(allAuthorsSorter) ? getAuthorSorter() : allAuthorsSorter;
	}
	public String[] getAllAuthorsSorterInArray() {
		// split drops trailing empty strings, so "a\n" gives ["a"]. This array can therefore be
		// shorter than getAllAuthorsInArray.
		return getAllAuthorsSorter().split( "\n");
	}

	public ArrayList getAllMarkupVector() {
		// sqlEscapeString quotes the path and doubles any embedded quotes. All annotation types
		// for this book are returned.
		String selectionStr = 
				  "SELECT * FROM annotations WHERE "
				+ "bookpath == " + DatabaseUtils.sqlEscapeString(this.getStorage_path()) + " ";
		return AnnotationDbOperation.getInstance().getAnnList( selectionStr, null); 
	}

	public ArrayList getAllMarkupVector(boolean isMultiBookmark ) {
		// The boolean is concatenated as the text 'true' or 'false' and compared with
		// to_be_posted.
		String selectionStr = 
				  "SELECT * FROM annotations WHERE "
				+ "bookpath == " + DatabaseUtils.sqlEscapeString(this.getStorage_path()) + " AND "
				+ "to_be_posted == '" + isMultiBookmark + "' ";
		return AnnotationDbOperation.getInstance().getAnnList( selectionStr, null); 
	}

	public String getAuthor() {
		return author == null ? "" : author;
	}
	
	public String getAuthorSorter() {
		return authorSorter == null ? "" : authorSorter;
	}
	
	public String getBookFormat() {
		return bookFormat == null ? "" : bookFormat;
	}

	/**
	 * @return the bookType normally "book".. For EPUB metadata it is deduced from the 'sony:datatype' value
	 */
	public String getBookType() {
		return bookType;
	}
	
	public String getBook_state() {
		return book_state;
	}
	
	public String getBookid() {
		// Unlike the other getters, this one writes the "" replacement back into the field, so
		// later reads and serializeValues see the same value.
		if( bookid == null) {
			bookid = "";
		}
		return bookid;
	}
	
	public String getContent_owner() {
		return content_owner;
	}
	
	public String getContent_url() {
		return content_url == null ? "" : content_url;
	}
	
	public Timestamp getCreateddate() {
		return createdDate;
	}
	
	public byte[] getCurrent_pos() {
		return current_pos;
	}
	
	/**
	 * Return a string like:
	 * 1 | ENTITLEMENT | SnyID:12345678 | title:Sample Title | author:Sample Author | R:Books/Sample Title.epub
	 * 
	 * @return a string representing a row in the DB table
	 */
	public String getDBRowRepresentation() {
		// Books with no storage path print as ENTITLEMENT. replace shortens every occurrence of
		// "Reader" in the path to "R".
		return 	  getPrimaryKey() + " | "
				+ (this.isEntitlementHelper() ? "ENTITLEMENT" : "BOOK       ") 
				+ " | SnyID:" + getBookid() + " | title:" + getTitle() + " | author:" + getAuthor() 
				+ " | " + this.getStorage_path().replace("Reader", "R"); 
	}

	public Drawable getDrawable(int width, int height) {
		// Uses the application context's resources for the drawable.
		return getDrawable(ReaderApp.getInstance().getApplicationContext(), width, height); 
	}
	/**
	 * Get Drawable object from the underlying byte array
	 * @param c
	 * @param width
	 * @param height
	 * 
	 * @return Drawable object only in case of success, else return null always.
	 */
	public Drawable getDrawable(Context c, int width, int height) {
		Drawable returnDrawable = null;
        // Checks the in-memory cover first, then the thumbnail table.
        byte[] thumbnail = frontcover;
        if( thumbnail == null || thumbnail.length == 0) {
        	thumbnail = ThumbnailDbOperation.getInstance().getThumbnail( this);
        }
        // Only a null from the table queues a fetch. An empty array from the table goes on to
        // decoding instead.
        if( thumbnail == null ) {
			LogAdapter.verbose("Book.java", "Book cover not in DB. Fetch request sent..." + this.getLogString());
			// enqueue a ThumbnailRequest
			String url = getThumbnail_url();
			// No fetch is queued without a thumbnail URL. In either case this call returns null.
			if( !TextUtils.isEmpty(url)) {
				ThumbnailProcessor.getInstance().process(url, new Thumbnail( this));
			}
        } else {
			try {
				// Decodes through ImageUtils.getSampledBitmap with the requested size and RGB_565,
				// which uses two bytes per pixel. A null bitmap or an exception leaves the result
				// null.
				Bitmap building = ImageUtils.getSampledBitmap( thumbnail, width, height, Bitmap.Config.RGB_565);
				if( building != null) {
					returnDrawable = new BitmapDrawable( c.getResources(), building);
				}
			} catch (java.lang.Exception e) {
				LogAdapter.errorWithException("Book.java", "Error converting byte array received from Thumbnail class to Drawable.", e);
			}
        }
        
        return returnDrawable;
	}
	
	public String getEnhancedContent() {
		return enhancedContent == null ? "" : enhancedContent;
	}

	public String getEntitlement_book_id() {
		return entitlement_book_id == null ? "" : entitlement_book_id;
	}
	
	public String getEpub_version() {
		return epub_version;
	}
	
	public String getFile_size() {
		return file_size == null ? "" : file_size;
	}

	public byte[] getFrontcover() {
		return frontcover;
	}
	
	public String getGenre() {
		return genre == null ? "" : genre;
	}
	
	public String getGenreSorter() {
		return genreSorter == null ? "" : genreSorter;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getLanguage() {
		return language == null ? "" : language;
	}

	public String getLogString() {
		StringBuilder s = new StringBuilder().append("(BOOK: ID = ");
		s.append(this.getPrimaryKey()).append(", Title = ").append(getTitle()).append(", Author = ").append(getAuthor());
		s.append(", ").append(this.toString()).append(")");
		return s.toString();
	}

	public ArrayList getMarkupVector(int markup_type) {

		LogAdapter.verbose("Book.java", "getMarkupVector   markup_type = " + markup_type);
		// String.valueOf turns a null path into the text "null", not the "" that
		// getAllMarkupVector uses. Results are ordered by page_number.
		String sqlstr = new StringBuilder().append("SELECT * FROM annotations WHERE ")
		.append("bookpath = " + DatabaseUtils.sqlEscapeString(String.valueOf(this.storage_path)) + " AND ")
		.append("anno_type = " + markup_type + " ")
		.append("ORDER BY page_number").toString();
		LogAdapter.verbose("Book.java", "getMarkupVector   sqlstr = " + sqlstr);
		return AnnotationDbOperation.getInstance().getAnnList(sqlstr, null);
	}
	
	public String getMarkup_Synctime() {
		return markup_Synctime == null ? "" : markup_Synctime;
	}
	
	public Timestamp getModifieddate() {
		return modifiedDate;
	}
	
	/**
	 * @return the absolute path of this book, converted from its reader relative storage path
	 */
	public String getMountPath() {
		// Converts the stored reader-relative path. A null path is passed on as "".
		return FileUtil.convertReaderRelativeToAbsolute( getStorage_path());
	}

	public byte[] getNetwork_pos() {
		return network_pos;
	}
	
	public int getOpcode() {
		return opcode;
	}
	
	public int getPrimaryKey() {
		return primaryKey;
	}

	public String getPrismPublicationName() {
		return prismPublicationName == null ? "" : prismPublicationName;
	}

	public String getPublicationNameSorter() {
		return publicationNameSorter == null ? "" : publicationNameSorter;
	}

	public String getPublisher() {
		return publisher == null ? "" : publisher;
	}

	public String getPurchase_time() {
		return purchase_time == null ? "" : purchase_time;
	}

	public int getRead_level() {
		return read_level;
	}

	public long getReading_time() {
		return reading_time;
	}

	public String getShort_desc() {
		return short_desc == null ? "" : short_desc;
	}

	public String getSonyEpisodeSortKey() {
		return sonyEpisodeSortKey == null ? "" : sonyEpisodeSortKey;
	}

	public String getSonyPublicationNameId() {
		return sonyPublicationNameId == null ? "" : sonyPublicationNameId;
	}
	
	public String getSortAuthor() {
		return sortAuthor;
	}
	
	public String getSortTitle() {
		return sortTitle;
	}

	/**
	 * @return 	the reader relative storage path, or "" if there is none
	 */
	public String getStorage_path() {
		return storage_path == null ? "" : storage_path;
	}

	public String getStoreId() {
		return storeId == null ? "" : storeId;
	}

	public String getSyncBookId() {
		return syncBookId == null ? "" : syncBookId;
	}
	
	public String getThumbnail_url() {
		return thumbnail_url == null ? "" : thumbnail_url;
	}
	
	public String getTitle() {
		return title == null ? "" : title;
	}
	
	public String getTitleSorter() {
		return titleSorter == null ? "" : titleSorter;
	}
	
	/**
	 * @return the user_prefs column value
	 */
	public int getUserPrefs() {
		return userPrefs;
	}

	public String getWeb_detail() {
		return web_detail == null ? "" : web_detail;
	}

	public boolean isEnrichedContent() {
		// Returns true for every book, whatever enhancedContent holds.
		return true;
	}
	
	/**
	 * @return true if the book has no storage path, i.e. it is only an entitlement
	 */
	public boolean isEntitlementHelper(){
		// True for both a null and an empty storage path.
		return TextUtils.isEmpty(getStorage_path());
	}

	public boolean isIs_favourite() {
		return is_favourite;
	}

	public boolean isIs_purchased() {
		return is_purchased;
	}
	
	/**
	 * @return true if the content owner is not the entitlement owner
	 */
	public boolean isNonSonyHelper(){
		// False only for exactly "content_owner_entitlement". The owner must be non-null here,
		// since equals is called on it directly.
		return !getContent_owner().equals( "content_owner_entitlement");
	}
	
	public void serializeValues(ContentValues cv)
    {
		// A negative key means the book is not yet stored, so no _id is put.
		if( primaryKey >= 0) {
			cv.put( "_id", primaryKey);
		}
		// Most values go through the null-to-"" getters, so those columns get empty strings rather
		// than NULL. bookstate, book_type, content_owner, sort_title, sort_author, epubversion,
		// accrual_method, currentpos and networkpos are written raw and may be NULL.
		cv.put( "title" , getTitle());
		cv.put( "author" , getAuthor());
		// A null created date is written as 0. A null modified date is written as the epoch's
		// time, also 0, which isTimestampUnmodified reads back as unmodified.
		cv.put( "created" , this.createdDate == null ? 0L : createdDate.getTime());//millisec
		cv.put( "modified", this.modifiedDate == null ? epoch.getTime() : modifiedDate.getTime());//millisec
		cv.put( "bookid", getBookid());
		cv.put( "currentpos", getCurrent_pos());
		cv.put( "readlevel", getRead_level());
		cv.put( "shortdesc", getShort_desc());
		cv.put( "bookstate", getBook_state());
		cv.put( "contenturl", getContent_url());
		cv.put( "thumbnailurl", getThumbnail_url());
		cv.put( "webdetail", getWeb_detail());
		cv.put( "networkpos", getNetwork_pos());
		cv.put( "extstorage", getStorage_path());
		cv.put( "entitlementbookid", getEntitlement_book_id());
		cv.put( "store_id", getStoreId());
		cv.put( "purchasetime", getPurchase_time());
		cv.put( "readingtime", getReading_time());
		// Booleans are put as Boolean objects. The Cursor constructor reads favourite back as a
		// string and compares it with "1", and purchasedcontent with "0".
		cv.put( "favourite", isIs_favourite());
		cv.put( "markup_synctime", getMarkup_Synctime());
		cv.put( "purchasedcontent", isIs_purchased());
		cv.put( "filesize", getFile_size());
		cv.put( "user_prefs", getUserPrefs());
		cv.put( "book_type", getBookType());
		cv.put( "content_owner", getContent_owner());
		cv.put( "sort_title", getSortTitle());
		cv.put( "sort_author", getSortAuthor());
		cv.put( "sync_id", getSyncBookId());
		cv.put( "epubversion", getEpub_version());
		cv.put( "format", getBookFormat());
		cv.put( "sonypublicationNameID", getSonyPublicationNameId());
		cv.put( "prismpublicationName", getPrismPublicationName());
		cv.put( "publisher", getPublisher());
		cv.put( "sony_episodeSortKey", getSonyEpisodeSortKey());
		cv.put( "title_sorter", getTitleSorter());
		cv.put( "author_sorter", getAuthorSorter());		
		cv.put( "publication_sorter", getPublicationNameSorter());	//file-as sort helper
		cv.put( "language", getLanguage());
		cv.put( "genre", getGenre());
		cv.put( "genre_sorter", getGenreSorter());
		cv.put( "accrual_method", getAccrual_method());
		cv.put( "enhanced_content", getEnhancedContent());
		// The fallback getters write the single author and sorter when no joined list exists, so
		// these columns are filled on the next save.
		cv.put( "authors_all", getAllAuthors());
		cv.put( "authors_all_sorter", getAllAuthorsSorter());
    }
    
	public void setAccrual_method(String accrual_method) {
		this.accrualMethod = accrual_method;
	}

	public void setAllAuthors(String allAuthors) {
		this.allAuthors = allAuthors;
	}

	public void setAllAuthorsSorter(String value) {
		this.allAuthorsSorter = value;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setAuthorSorter(String value) {
		this.authorSorter = value;
	}

	public void setBookFormat(String bookFormat) {
		this.bookFormat = bookFormat;
	}

	/**
	 * @param bookType the bookType to set
	 */
	public void setBookType(String bookType) {
		this.bookType = bookType;
	}

	public void setBook_state(String book_state) {
		LogAdapter.verbose("Book.java", "setBook_state book_state: " + book_state);
		this.book_state = book_state;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}
	
	public void setContent_owner(String content_owner) {
		this.content_owner = content_owner;
	}

	public void setContent_url(String content_url) {
		this.content_url = content_url;
	}
	
	public void setCreateddate(Timestamp created) {
		this.createdDate = created;
	}

	public void setCurrent_pos(byte[] current_pos) {
		this.current_pos = current_pos;
	}

	public void setEnhancedContent(String enhancedContent) {
		this.enhancedContent = enhancedContent;
	}

	public void setEntitlement_book_id(String entitlement_book_id) {
		this.entitlement_book_id = entitlement_book_id;
	}

	public void setEpub_version(String epub_version_value) {
		this.epub_version = epub_version_value;
	}

	public void setFile_size(String file_size) {
		this.file_size = file_size;
	}

	public void setFrontcover(byte[] frontcover) {
		this.frontcover = frontcover;
	}
	
	public void setGenre(String genre) {
		this.genre = genre;
	}
	
	public void setGenreSorter(String value) {
		this.genreSorter = value;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setIs_favourite(boolean is_favourite) {
		this.is_favourite = is_favourite;
	}
	
	public void setIs_purchased(boolean is_purchased) {
		this.is_purchased = is_purchased;
	}
	
	public void setLanguage(String value) {
		this.language = value;
	}
	
	public void setMarkup_Synctime(String markup_Synctime) {
		this.markup_Synctime = markup_Synctime;
	}
	
	public void setModifieddate(Timestamp modified) {
		this.modifiedDate = modified;
	}

	public void setNetwork_pos(byte[] network_pos) {
		this.network_pos = network_pos;
	}

	public void setNewUserPrefs(int newEntry) {
		// Replaces the whole value with what BookUtils.setUserSettings returns for newEntry and
		// this book. setUserPrefs, by contrast, stores its argument as is.
		userPrefs = BookUtils.setUserSettings ( newEntry , this);
	}			

	public void setOpcode(int opcode) {
		this.opcode = opcode;
	}

	public void setPrimaryKey(int primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setPrismPublicationName(String prismPublicationName) {
		this.prismPublicationName = prismPublicationName;
	}

	public void setPublicationNameSorter(String value) {
		this.publicationNameSorter = value;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setPurchase_time(String purchase_time) {
		this.purchase_time = purchase_time;
	}

	public void setRead_level(int read_level) {
		this.read_level = read_level;
	}
	public void setReading_time(long reading_time) {
		this.reading_time = reading_time;
	}

	public void setShort_desc(String short_desc) {
		this.short_desc = short_desc;
	}

	public void setSonyEpisodeSortKey(String value) {
		this.sonyEpisodeSortKey = value;
	}

	public void setSonyPublicationNameId(String sonyPublicationNameId) {
		this.sonyPublicationNameId = sonyPublicationNameId;
	}

	public void setSortAuthor(String sortAuthor) {
		this.sortAuthor = sortAuthor;
	}

	public void setSortTitle(String sortTitle) {
		this.sortTitle = sortTitle;
	}

	public void setStorage_path(String storageLoc) {
		// Existing annotations are not updated here, and they are queried by bookpath, so they
		// stay under the old path.
		this.storage_path = storageLoc;
	}

	/**
	 * @param storeId the storeId to set
	 */
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public void setSyncBookId(String syncBookId) {
		this.syncBookId = syncBookId;
	}

	public void setThumbnail_url(String thumbnail_url) {
		this.thumbnail_url = thumbnail_url;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleSorter(String value) {
		this.titleSorter = value;
	}

	public void setUserPrefs(int field) {
		userPrefs = field ; 
	}

	public void setWeb_detail(String web_detail) {
		this.web_detail = web_detail;
	}
	
	public void updateMarkup( Annotation anno, boolean isMultiBookmark) {
		if( anno != null) {
			// Unlike addMarkup, this does not restamp the annotation's bookpath and does not catch
			// exceptions.
			AnnotationDbOperation.getInstance().update( anno, isMultiBookmark, this);
		}
	}
	
}
