/*
 * Holds one book's saved reading state read from a cursor row: positions, favourite flag, user
 * preferences and state. findByPath picks an entry from a list by storage path, and recoverToBook
 * copies that entry's state onto a Book and saves it through BookDbOperation. The constructor
 * catches every exception, so a bad row gives a partly filled object rather than an error.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.database.Cursor;

import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;

public class RecoveryBook {
	public String bookId;
	public byte[] currentPos;
	public byte[] networkPos;
	public String extStorage;
	public boolean favourite;
	public int userPrefs;
	public String bookState;

	public RecoveryBook(Cursor theCursor)	{
		try	{
			// Fields are read in order, so if one read throws, the fields before it stay set and
			// the rest keep their defaults of null, false or 0.
			bookId = theCursor.getString(theCursor.getColumnIndex("bookid"));
			currentPos = theCursor.getBlob(theCursor.getColumnIndex("currentpos"));
			networkPos = theCursor.getBlob(theCursor.getColumnIndex("networkpos"));
			extStorage = theCursor.getString(theCursor.getColumnIndex("extstorage"));
			// Only the exact text "1" counts as a favourite. A null value throws here, which is
			// caught below and leaves userPrefs and bookState unset.
			favourite = theCursor.getString(theCursor.getColumnIndex("favourite")).equals("1") ? true : false;
			userPrefs = theCursor.getInt(theCursor.getColumnIndex("user_prefs"));
			bookState = theCursor.getString(theCursor.getColumnIndex("bookstate"));
		}
		catch (Exception ex)	{
			LogAdapter.errorWithException("RecoveryBook", "Book object constructor!", ex);
		}
	}

	/**
	 * @return RecoveryBook object or null
	 */
	public static RecoveryBook findByPath(ArrayList<RecoveryBook> theRecoveryList, String thePath)	{
		for (RecoveryBook theBook : theRecoveryList) {
			// Matching is by suffix: an extStorage of "/sdcard/books/a.epub" matches both "a.epub"
			// and "books/a.epub", and the first match in list order wins.
			if (theBook.extStorage.endsWith(thePath)) {
				return theBook;
			}
		}
		return null;
	}
	
	/**
	 * Overwrites the book's position, favourite, preference and state fields with the recovered
	 * ones, then writes the book through BookDbOperation.
	 */
	public static void recoverToBook(Book theBook, RecoveryBook theRecoveryBook)	{
		theBook.setCurrent_pos(theRecoveryBook.currentPos);
		theBook.setNetwork_pos(theRecoveryBook.networkPos);
		theBook.setIs_favourite(theRecoveryBook.favourite);
		theBook.setUserPrefs(theRecoveryBook.userPrefs);
		theBook.setBook_state(theRecoveryBook.bookState);
		BookDbOperation.getInstance().update(theBook, false);
	}
}
