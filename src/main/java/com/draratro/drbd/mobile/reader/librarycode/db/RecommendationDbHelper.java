/*
 * Opens recommendations.db at schema version 5 through SQLiteOpenHelper. A fresh file gets the
 * table from onCreate, and a file stored at a lower version goes through onUpgrade. The upgrade
 * keeps no data: it removes the stored recommendation hash, drops the table and recreates it
 * empty.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draratro.drbd.reader.preferences.ConfigPreferences;

/**
 * Creates and upgrades the recommendations database. Used by<br>
 * {@link RecommendationDbOperation#initRecommendationDB(Context)}
 */
public class RecommendationDbHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes existing installs run onUpgrade, which discards every stored
	 * recommendation.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "recommendations.db";

	/**
	 * IF NOT EXISTS lets deleteTable call onCreate right after its own DROP without failing, and
	 * on an existing table the statement does nothing.
	 */
	private static final String SQL_LOAD_RECOMMENDATION_DB = "CREATE TABLE IF NOT EXISTS recommendations (_id INTEGER PRIMARY KEY,link_href TEXT,entry_title TEXT,enhanced_content TEXT,category_term TEXT,productID TEXT,productType TEXT,creator_name TEXT,media_url TEXT,frontcover BLOB,book_file_size TEXT,publisher TEXT,book_type TEXT,book_short_description TEXT,all_creators_name TEXT);";

	public RecommendationDbHelper(Context theContext) {
		super(theContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase theDatabase) {
		theDatabase.execSQL(SQL_LOAD_RECOMMENDATION_DB);
	}
	
	// Method is called during an upgrade of the database.
	@Override
	public void onUpgrade(SQLiteDatabase theDatabase, int oldVersion, int newVersion) {
		/* Clear the stored recommendation hash, then recreate the table */
		ConfigPreferences.getInstance().removeKey("RECOMMENDATION_HASH");
		// The hash is removed together with the rows, so no stored hash is left for rows that no
		// longer exist.
		theDatabase.execSQL("DROP TABLE IF EXISTS recommendations");
		theDatabase.execSQL(SQL_LOAD_RECOMMENDATION_DB);
	}
}
