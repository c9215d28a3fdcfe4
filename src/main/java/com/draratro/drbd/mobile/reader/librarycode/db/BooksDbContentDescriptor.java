/*
 * Maps content URIs under the com.draratro.drbd.mobile.reader.librarycode.db authority to codes
 * for a books provider: path "books" gives 0, "bookInsertAfterDownload" gives 1, and any other
 * path gives UriMatcher.NO_MATCH.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Content Descriptor class for Books DB
 *
 */
public class BooksDbContentDescriptor
{
	/**
	 * Base URI
	 */
	public static final Uri contentUri = Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db/books");
	
	/**
	 * UriMatcher instance
	 */
	public static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	

	static
	{
		// 0: book library, 1: book insert after download
		uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db", "books",
				0);
		uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db", "bookInsertAfterDownload",
				1);
	}
}
