package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Set;

/**
 * This is the interface to the database's 'recommendations' table
 */
public class RecommendationDbOperation extends BaseDbOperation {
	private static RecommendationDbOperation instance = null;
	
    /**
     * Null until initRecommendationDB runs and again after closeRecommendationDB. It is checked by
     * isDbReady and also serves as the lock for database access.
     */
    private RecommendationDbHelper dbHelper = null;

	/**
	 * Singleton: use getInstance()
	 */
	private RecommendationDbOperation () {
	}
	
	/**
	 * Close the provided cursor. Attempt exception handling.
	 */
	private static void closeCursor (Cursor theCursor) {
		if (theCursor != null) {
			try {
				theCursor.close();
			}	catch (Exception ex) {
				LogAdapter.errorWithException("RecommendationDbOperation", "closing cursor: caught exception: " + ex.toString(), ex);
			}
		}
	}
	
	/**
	 * Return true if DB is ready for an operation
	 * @return boolean
	 */
	private boolean isDbReady() {
		if (dbHelper == null) {
			LogAdapter.verbose("RecommendationDbOperation", "bHelper is null, DBOperation failed, doing nothing.");
			return false;
		}
		return true;
	}
	
	/**
	 * Synchronized so that threads calling this for the first time share one object. After
	 * closeRecommendationDB clears instance, the next call builds a fresh object whose dbHelper
	 * stays null until initRecommendationDB runs again.
	 */
	public static synchronized RecommendationDbOperation getInstance () {
		if (instance == null)	{
			instance = new RecommendationDbOperation();
		}
		return instance;
	}
	
	/**
	 * Insert a recommendation object into the database
	 * @param theRecommendation
	 * @return true on success
	 */
	public boolean add(Recommendation theRecommendation) {
		boolean result = false;
		// theRecommendation must not be null: getEntry_title is called before any check. The
		// message is reused in the error log below.
		final String message = "update(): recommendation: " + theRecommendation.getEntry_title();
		LogAdapter.verbose("RecommendationDbOperation", message);
		
		if (isDbReady() == false) return result;

		synchronized(dbHelper) {
			try {
				ContentValues theKeyValuePairs = new ContentValues();
				theRecommendation.serializeValues(theKeyValuePairs);
				// insertOrThrow throws on a constraint violation, which is caught, so the method
				// returns false. The new row id is narrowed to int and stored as the object's key,
				// which delete and the by-key lookups use later.
				long rowId = database.insertOrThrow("recommendations", null, theKeyValuePairs);
				theRecommendation.setDbKey((int) rowId);
				result = true;
			} catch (Exception ex) {
				LogAdapter.error("RecommendationDbOperation", "SQLException: " + message + " \n" + ex.toString());
			}
		}
		if (result == true) {
			LogAdapter.verbose("RecommendationDBOperation add", " issuccess: " + result);
		}
		return result;
	}

    /**
     * Close recommendation tables
     */
    public void closeRecommendationDB(){
    	try {
    		// A second call finds dbHelper null. The exception this raises is swallowed by the
    		// outer catch, so repeated closing does nothing more.
    		synchronized(dbHelper) {
    			try {
    				if( database != null )
    					database.close();
    			}	catch (Exception ex)	{
    				LogAdapter.errorWithException("RecommendationDbOperation", "closing database: caught exception: " + ex.toString(), ex);
    			}
    			dbHelper.close();
    			// Clearing both fields makes isDbReady fail on this object and makes getInstance
    			// create a new one.
    			dbHelper = null;
    		}
    		
    		instance = null;
    	}
    	catch (Exception ex) 	{
    	}
    }

	/**
	 * Deletes a recommendation
	 * @param theRecommendation
	 * @return true on success
	 */
	public boolean delete(Recommendation theRecommendation) {
		boolean result = false;
		
		final String message = "delete() recommendation: " + theRecommendation.getEntry_title(); 
		LogAdapter.verbose("RecommendationDbOperation", message);
		if (isDbReady() == false) return result;

		synchronized(dbHelper) {
			try {
				String[] args = new String[1];
				// Matches on _id only. It returns true even when no row had that key, because the
				// number of deleted rows is not checked.
				args[0] = Integer.toString(theRecommendation.getDbKey());
				database.delete("recommendations", RecommendationColumns._ID + "=?", args);
				result = true;
			} catch (Exception ex) {
				LogAdapter.error("RecommendationDbOperation", "SQLException: " + message + " \n" + ex.toString());
			}
		}
		return result;
	}
	
	/**
	 * Deletes the recommendations table
	 */
	public void deleteTable() {
		LogAdapter.verbose("RecommendationDbOperation", "deleteTable()");
		if (isDbReady() == false) return;
		try {
			// Leaves an empty table with the current schema by reusing the helper's onCreate.
			// Unlike onUpgrade, it does not clear the stored hash.
			database.execSQL("DROP TABLE IF EXISTS recommendations");
			dbHelper.onCreate(database);
		} catch (Exception ex) {
			LogAdapter.error("RecommendationDbOperation", "SQLException: deleteTable() \n" + ex.toString());
		}
	}

	public void fireDBListener() {
		LogAdapter.verbose("RecommendationDbOperation", "fireDbListener");
		
		// Notifies update listeners with a throwaway Recommendation that is never stored.
		Recommendation theRecommendation = new Recommendation("");
		theRecommendation.setEntry_title("fireDBListener Recommendation Object");
		
		DbListener.getInstance().callUpdateListener(theRecommendation, 0);
	}

	/**
	 * Get the full recommendation matching the provided sqlStr query
	 * @param sqlStr  String query string
	 * @param index_id String the _id of the target row
	 * @return Recommendation object
	 */
	public Recommendation getRecommendation(String sqlStr, String index_id) {
		LogAdapter.verbose("RecommendationDbOperation", "getRecommendation() query");
		if (isDbReady() == false) return null;
		Recommendation theRecommendation = null;
		
		synchronized(dbHelper) {
			Cursor mCursor = null;
			try {
				String[] sqlStrParm = new String[1];
				sqlStrParm[0] = index_id;
				// sqlStr must contain exactly one ? placeholder, bound to index_id. Any exception
				// leaves the result null. The cursor is closed in every case.
				mCursor = database.rawQuery(sqlStr, sqlStrParm);
				theRecommendation = new Recommendation(mCursor);
			}	catch (Exception ex) {
				LogAdapter.error("RecommendationDbOperation", "SQLException: getRecommendation() query \n" + ex.toString());
			}	finally {
				closeCursor(mCursor);
			}
		}
		return theRecommendation;
	}
	
	/**
	 * Get the recommendation by its db key (convert the Recommendation into a Book object)
	 * @param index_id
	 * @return A Book object
	 */
	public Book getRecommendationAsABookByPrimaryKey(String index_id) {
		// TextUtils.isEmpty also covers null. Null, empty and "-1" keys return null without
		// querying.
		if (TextUtils.isEmpty(index_id) || index_id.equals("-1"))
			return null;
		LogAdapter.verbose("RecommendationDbOperation", "getRecommendationAsABookByPrimaryKey()");
		
		if (isDbReady() == false) return null;
		
		Book theBook = null;
		Recommendation theRecommendation = null;
		
		synchronized(dbHelper) {
			Cursor mCursor = null;
			try {
				String sqlStr = "SELECT * FROM recommendations WHERE _id=?";
				String[] sqlStrParm = new String[1];
				sqlStrParm[0] = index_id;
				
				mCursor = database.rawQuery(sqlStr, sqlStrParm);
				if ((mCursor != null) && (mCursor.getCount() > 0)) {
					mCursor.moveToFirst();
					theRecommendation = new Recommendation(mCursor);
				}
			}	catch (Exception ex) 	{
				LogAdapter.error("RecommendationDbOperation", "SQLException: getRecommendationAsABookByPrimaryKey() \n" + ex.toString());
			}	finally 	{
				closeCursor(mCursor);
			}
		}
		// Once the query has run, a Book is always returned. When no row matched or the read
		// failed, it only has the defaults of new Book(). Null comes back only for a rejected key
		// or an unready database.
		theBook = new Book();
		if (null != theRecommendation) {
			theBook.setFrontcover(theRecommendation.getFrontcover());
			theBook.setTitle(theRecommendation.getEntry_title());
			theBook.setAuthor(theRecommendation.getCreator_name());
			theBook.setAllAuthors(theRecommendation.getAllCreators_name());
			theBook.setShort_desc(theRecommendation.getBook_short_description());
			theBook.setWeb_detail(theRecommendation.getLink_href());
			theBook.setPublisher(theRecommendation.getPublisher());
			theBook.setBookType(theRecommendation.getBook_type());
			theBook.setEnhancedContent(theRecommendation.getEnhancedContent());
			theBook.setFile_size(theRecommendation.getBook_file_size());
		}
		
		return theBook;
	}
	
	/**
	 * Get the full recommendation matching the provided _id
	 * @param index_id String the _id of the target row
	 * @return Recommendation object
	 */
	public Recommendation getRecommendationByKey(String index_id) {
		if (TextUtils.isEmpty(index_id) || index_id.equals("-1"))
			return null;
		LogAdapter.verbose("RecommendationDbOperation", "getRecommendationByKey()");
		
		if (isDbReady() == false) return null;
		
		Recommendation theRecommendation = null;
		synchronized(dbHelper) {
			Cursor mCursor = null;
			try {
				String sqlStr = "SELECT * FROM recommendations WHERE _id=?";
				String[] sqlStrParm = new String[1];
				sqlStrParm[0] = index_id;
				
				mCursor = database.rawQuery(sqlStr, sqlStrParm);
				// Null when no row matches or the query throws.
				if ((mCursor != null) && (mCursor.getCount() > 0)) {
					mCursor.moveToFirst();
					theRecommendation = new Recommendation(mCursor);
				}
			}	catch (Exception ex) 	{
				LogAdapter.error("RecommendationDbOperation", "SQLException: getRecommendationByKey() \n" + ex.toString());
			}	finally 	{
				closeCursor(mCursor);
			}
		}
		return theRecommendation;
	}
	
	/**
	 * Get recommendations as a cursor (so as not to create a large array), ordered by title descending
	 * @param limit_num number of recommendations to load
	 * @return Cursor object with the matched Recommendations
	 */
	public Cursor getRecommendationCursor(int limit_num) {
		// limit_num is concatenated into the SQL; for example, 20 gives "... LIMIT 20". In SQLite
		// a negative limit means no limit.
		String rawSqlStr = "SELECT * FROM recommendations  ORDER BY entry_title DESC LIMIT " + limit_num;
		LogAdapter.verbose("RecommendationDbOperation","getAllRecommendationList : sqlstr = " + rawSqlStr);
		return getRecommendationCursor(rawSqlStr, null);
	}
	
	/**
	 * Returns a cursor for the provided SQL string
	 * @param rawSqlStr  String containing the SQL query
	 * @param sqlArgs    arguments to insert into the SQL
	 * @return A Cursor object for the row(s) matching the query
	 */
	public Cursor getRecommendationCursor(String rawSqlStr, String[] sqlArgs)
	{
		LogAdapter.verbose("RecommendationDbOperation", "getRecommendationList()");
		if (isDbReady() == false) return null;
		
		Cursor mCursor = null;
		synchronized(dbHelper) {
			try {
				// The caller owns the returned cursor and must close it. It is null when the
				// database is not ready or the query throws.
				mCursor = database.rawQuery(rawSqlStr, sqlArgs);
			}	catch (Exception ex) 	{
				LogAdapter.error("RecommendationDbOperation", "SQLException: getRecommendationList() \n" + ex.toString());
			}
		}
		return mCursor;
	}

	/**
	 * Get a cursor over the recommendation columns shown in the library view
	 * @param num_to_load number of recommendations to load
	 * @return Cursor 
	 */
	public Cursor getRecommendationCursorForLibrayView(int num_to_load) {
		
		// Selects only these four columns, so the cursor is lighter than a full-row query.
		String rawSqlStr = "SELECT _id, creator_name, entry_title, enhanced_content FROM recommendations ORDER BY entry_title DESC  LIMIT " + num_to_load;
		
		LogAdapter.verbose("RecommendationDbOperation","getRecommendationCursorForLibrayView : sqlstr = " + rawSqlStr);
		return getRecommendationCursor(rawSqlStr, null);
	}

	
	/**
	 * Must run before any other operation. getWritableDatabase creates or upgrades the file
	 * through RecommendationDbHelper before the columns are checked against COLUMN_NAMES.
	 */
	public void initRecommendationDB(Context c) {
		dbHelper = new RecommendationDbHelper(c);
		database = dbHelper.getWritableDatabase();
		checkColumns(database, "RecommendationDbOperation", "recommendations", RecommendationColumns.COLUMN_NAMES);
	}
	
	
	/**
	 * Input a recommendation object and update the database with its parameters
	 * @param theRecommendation
	 * @return true on success
	 */
	public boolean update(Recommendation theRecommendation) {
		
		boolean result = false;
		final String message = "update(): recommendation: " + theRecommendation.getEntry_title();
		LogAdapter.verbose("RecommendationDbOperation", message);
		
		if (isDbReady() == false) return result;

		synchronized(dbHelper) {
			try {
				ContentValues theKeyValuePairs = new ContentValues();
				theRecommendation.serializeValues(theKeyValuePairs);
				// replaceOrThrow deletes any row that conflicts on a unique column and inserts the
				// new one. It therefore also inserts when no row existed. The returned id becomes
				// the object's key.
				long rowId = database.replaceOrThrow("recommendations", null, theKeyValuePairs);
				
				theRecommendation.setDbKey((int) rowId);
				result = true;
			} catch (Exception ex) {
				LogAdapter.error("RecommendationDbOperation", "SQLException: " + message + " \n" + ex.toString());
			}
			
			LogAdapter.verbose("RecommendationDBOperation Update issuccess: ", result + " " +theRecommendation.getDbKey());
		}
		return result;
	}
	
	/**
	 * Replace all stored recommendations with the provided set
	 * @param theSetOfRecommendations Set of Recommendation objects
	 * @return true on success
	 */
	public boolean updateNewRecommendationSet(Set theSetOfRecommendations) {
		LogAdapter.verbose("RecommendationDbOperation", "updateRecommendations()");
		if (isDbReady() == false) return false;
		try {
			// All or nothing: if any insert throws, endTransaction runs without
			// setTransactionSuccessful, so the delete is rolled back and the old rows remain. An
			// empty set leaves the table empty. Every element must be a Recommendation, or the
			// cast fails and the change is rolled back.
			database.beginTransaction();
			database.delete("recommendations", null, null);
			
			for (Object u : theSetOfRecommendations) {
				Recommendation recommendation = (Recommendation)u;
				ContentValues theKeyValuePairs = new ContentValues();
				recommendation.serializeValues(theKeyValuePairs);
				long rowId = database.insertOrThrow("recommendations", null, theKeyValuePairs);
				recommendation.setDbKey((int) rowId);
			}
			database.setTransactionSuccessful();
			// Returning here still runs the finally block, which commits the transaction.
			return true;
		} catch (Exception ex) {
			LogAdapter.errorWithException("RecommendationDbOperation","Error updating recommendation list", ex);
			return false;
		} finally {
			database.endTransaction();
		}
	}
}
