/*
 * Bundles a cursor, an int status and an arbitrary payload into one mutable holder.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.database.Cursor;

public class BooksUpdateUIData {
	public Cursor cursor = null;
	public int status = 0;
	public Object payload = null;
}
