/*
 * Opens books.db at schema version 21 through SQLiteOpenHelper. On first use it creates the books
 * and duplicates tables and the books indexes. On upgrade it re-encrypts a fixed list of secured
 * NetworkPreferences values under new key suffixes, then records the pending upgrade in
 * SessionManager. A static IBookDBCreationDoneCB, registered through setDBCreationDone, is told
 * the outcome from the constructor and again from onCreate, so it must be registered before the
 * helper is built to receive both calls.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.activation.DeviceKeys;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;
import com.draratro.drbd.reader.java.store.ServerConfig;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.preferences.NetworkPreferences;

import java.util.ArrayList;
import java.util.List;

public class BookDatabaseHelper extends SQLiteOpenHelper
{

    public static class DBVersions
    {
    }

    /**
     * Static, so it is shared by every helper instance, and a later registration replaces an
     * earlier one.
     */
    private static IBookDBCreationDoneCB creationDoneCallback = null;
    
    /**
     * Set to true in the constructor before any create attempt; afterwards only onCreate changes
     * it.
     */
    boolean dbCreated = false;

    /**
     * Constructor
     * 
     * @param context
     *            the context.
     */
    public BookDatabaseHelper(Context context)
    {
        // database name and current database version
        super(context, "books.db", null, 21);
        // The super constructor does not open the database, so this first notification always
        // reports true, whatever onCreate does later.
        dbCreated = true;
        LogAdapter.verbose("BookDatabaseHelper", "BookDatabaseHelper: ");
        notifyCreationDone();
    }

    /**
     * Re-encrypt the secured preference values stored with the old key suffix
     * using the new key suffix
     * @param oldSuffix     suffix for old keys
     * @param newSuffix     suffix for new keys
     */
    private static void reEncryptReaderAppEncryptedData(String oldSuffix, String newSuffix)
    {
    	// For each of four keys, reads the value stored under key+oldSuffix and writes it under
    	// key+newSuffix. For example, "accessToken" moves from "accessToken"+oldSuffix to
    	// "accessToken"+newSuffix. The old entry is not removed here. Any exception ends the loop,
    	// and keys handled before it stay migrated.
    	String key;
    	List<String> l;
    	
    	LogAdapter.verbose("BookDatabaseHelper", "reEncryptReaderAppEncryptedData: re-encrypting with new key suffix");
    	
        try
        {
        	NetworkPreferences networkPreferences = NetworkPreferences.getInstance();
        	
    		// create the list of values which should be re-encrypted with the new consumer secret...
    		l = new ArrayList<String>();
    		l.add("accessToken");
    		l.add("accessSecret");
    		l.add(DeviceKeys.tokenKey);
    		l.add("extraval");
    		
        	for (int i=0; i < l.size(); i++)
        	{
        		key = l.get(i);
        		
        		// read the value with decryption using the old key salt
        		String k = key + oldSuffix;
        		// With a null default, a missing or unreadable entry comes back as null and is
        		// skipped.
        		String val = networkPreferences.getSecuredStringValue(k, key, null);
        		
        		if (val != null)
        		{
                    // re-encrypt the value with the new key salt when the old value was successfully returned
                    k = key + newSuffix;
                    networkPreferences.setSecuredStringValue(k, key, val);
                    
                    // read the new encrypted value back from the secured preferences file to confirm it was encrypted with the new key salt
                    if (LogAdapter.loggingEnabled)
                    {
                    	String r = networkPreferences.getSecuredStringValue(k, key, null);
                    	LogAdapter.verbose("BookDatabaseHelper", "reEncryptReaderAppEncryptedData: Key=\"" + key + "\"  Original Decrypted Value: [hidden]");
                    	LogAdapter.verbose("BookDatabaseHelper", "reEncryptReaderAppEncryptedData: Key=\"" + key + "\" Check New Decrypted Value matches: " + val.equals(r));
                    }
        		}
        		else
            		LogAdapter.verbose("BookDatabaseHelper", "reEncryptReaderAppEncryptedData: No decrypted value returned for Key=\"" + key + "\"");
        	}
        }
        catch (Exception e)
        {
            LogAdapter.errorWithException("BookDatabaseHelper", "reEncryptReaderAppEncryptedData: Exception: " + e.toString(), e);
        }
    }

    /**
     * Set Database Creation Done Call back interface
     * 
     * @param bookDBCreationDoneCallback
     *            - Call back interface object
     */
    static public void setDBCreationDone(IBookDBCreationDoneCB bookDBCreationDoneCallback)
    {
        creationDoneCallback = bookDBCreationDoneCallback;
    }

    /**
     * call the call backs method
     */
    final void notifyCreationDone()
    {
        // With no callback registered, the notification is silently skipped.
        if (creationDoneCallback != null)
        {
            creationDoneCallback.isBookDBCreationDone(dbCreated);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            // The columns match BookColumns.columnNames by name. The order differs, though:
            // sync_id and format come before sonypublicationNameID here. checkColumns compares
            // sets, so the order does not matter there.
            String script = "CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT COLLATE LOCALIZED NOT NULL,sort_title TEXT COLLATE LOCALIZED,author TEXT,sort_author TEXT COLLATE LOCALIZED,created INTEGER,modified INTEGER,bookid TEXT COLLATE NOCASE,currentpos BLOB,readlevel INTEGER,shortdesc TEXT,bookstate TEXT,contenturl TEXT,thumbnailurl TEXT,webdetail TEXT,networkpos BLOB,extstorage TEXT,entitlementbookid TEXT,store_id TEXT,purchasetime TEXT,readingtime INTEGER,favourite TEXT,markup_synctime TEXT,purchasedcontent TEXT,filesize TEXT,user_prefs INTEGER,book_type TEXT,content_owner TEXT,epubversion TEXT,sync_id TEXT,format TEXT,sonypublicationNameID TEXT,prismpublicationName TEXT,publisher TEXT DEFAULT '...',sony_episodeSortKey TEXT COLLATE LOCALIZED,title_sorter TEXT,author_sorter TEXT,publication_sorter TEXT,language TEXT,genre TEXT DEFAULT '',genre_sorter TEXT,accrual_method TEXT DEFAULT '',enhanced_content TEXT DEFAULT '',authors_all TEXT,authors_all_sorter TEXT);";
            LogAdapter.verbose("BookDatabaseHelper", "sql create script (books.db): " + script);
            db.execSQL(script);
            db.execSQL("CREATE TABLE IF NOT EXISTS duplicates (sonyid TEXT COLLATE NOCASE,path TEXT);");
            // The index statements lack IF NOT EXISTS. A SQLiteException from any statement,
            // including an index that already exists, skips the remaining ones and reports false.
            db.execSQL("CREATE INDEX books_sort_title_idx ON books(sort_title)");
            db.execSQL("CREATE INDEX books_sort_author_idx ON books(sort_author)");
            db.execSQL("CREATE INDEX books_created_date_idx ON books(created)");
            db.execSQL("CREATE INDEX books_modified_date_idx ON books(modified)");
            db.execSQL("CREATE INDEX books_storage_path_idx ON books(extstorage)");
            LogAdapter.verbose("BookDatabaseHelperonCreate", " : DBs got created");
            dbCreated = true;
        } catch (SQLiteException e)
        {
            dbCreated = false;
        }
        // Runs whether creation succeeded or failed, passing on the outcome in dbCreated.
        notifyCreationDone();
    }

    /**
     * Runs up to three steps depending on oldVersion. An upgrade from 3 to 21, for example, runs
     * the version 3 key move, then the below-20 re-encryption, then marks SessionManager active
     * with position 3. The version 3 block must run first, because it writes values under the
     * secretFallback suffix, which the re-encryption step then reads.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	// upgrade from a Misano2 version
        if (oldVersion == 3)
        {
        	// flag the upgrade from a Misano2 version
        	ConfigPreferences.getInstance().setBoolValue("IsUpgradeFromM2", true);
        	
            try
            {
            	String defaultVal = null;
            	String key;
            	List<String> l;
            	
            	NetworkPreferences networkPreferences = NetworkPreferences.getInstance();
            	
        		// create the list of values which should be migrated...
        		l = new ArrayList<String>();
        		l.add("accessToken");
        		l.add("accessSecret");
        		l.add(DeviceKeys.tokenKey);
        		l.add("extraval");
        		
            	for (int i=0; i < l.size(); i++)
            	{
            		key = l.get(i);
            		
            		// read the value with decryption using the old key salt
            		String k = key + ServerConfig.secretFallback;
            		// Reads from the key with "&" appended and writes back to the same key without
            		// it; an exception skips the remaining keys.
            		String val = networkPreferences.getSecuredStringValue(k + "&", key, defaultVal);
            		
            		if (val != null)
            		{
                        // re-encrypt the value with the new key salt when the old value was successfully returned
                        networkPreferences.setSecuredStringValue(k, key, val);
                        
                        // read the new encrypted value back from the secured preferences file to confirm it was encrypted with the new key salt
                        if (LogAdapter.loggingEnabled)
                        {
                        	String r = networkPreferences.getSecuredStringValue(k, key, defaultVal);
                        	LogAdapter.verbose("BookDatabaseHelper", "upgradeMisano2LegacyEncryptedData: Key=\"" + key + "\"  Original Decrypted Value: [hidden]");
                        	LogAdapter.verbose("BookDatabaseHelper", "upgradeMisano2LegacyEncryptedData: Key=\"" + key + "\" Check New Decrypted Value matches: " + val.equals(r));
                        }
            		}
            		else
                		LogAdapter.verbose("BookDatabaseHelper", "upgradeMisano2LegacyEncryptedData: No decrypted value returned for Key=\"" + key + "\"");
            	}
            }
            catch (Exception e)
            {
                LogAdapter.errorWithException("BookDatabaseHelper", "upgradeMisano2LegacyEncryptedData: Exception: " + e.toString(), e);
            }
        }
        
        //migrate the secured preference values after a Misano app upgrade
        if (oldVersion < 20)
        {
            LogAdapter.verbose("BookDatabaseHelper", "reEncryptMisanoReaderAppEncryptedData");
  
            // re-encrypt the values using the new key salt if the old key salt is still the active one
            if (ServerConfig.secretFallback.equals(ServerConfig.activeSecret))
            {
            	LogAdapter.verbose("BookDatabaseHelper", "reEncryptMisanoReaderAppEncryptedData: calling reEncryptReaderAppEncryptedData with MisanoConsumerSecret");
            	reEncryptReaderAppEncryptedData(ServerConfig.secretFallback, ReaderAppKeys.secretCipher);
            }
        }
        
        
    	// The books table is not rebuilt here. SessionManager is marked active and given
    	// oldVersion as its position, for example 19 for an upgrade from 19.
    	if (oldVersion < newVersion)
    	{
    	    // flag the pending upgrade and store the old version in the session manager
    		LogAdapter.debug("BookDatabaseHelper", "onUpgrade: old/new versions: " + oldVersion + "/" + newVersion);
    		SessionManager.getInstance().setActive(true);
    		SessionManager.getInstance().setPosition(oldVersion);
    	}
    	else
    	{
            // Dropping books also drops its indexes, so the CREATE INDEX statements in onCreate
            // can succeed again. The duplicates table survives, because it is created with IF NOT
            // EXISTS, but all book rows are lost.
            db.execSQL("DROP TABLE IF EXISTS books");
            onCreate(db);
    	}
    }

    /**
     * Database Creation Done Interface
     */
    public interface IBookDBCreationDoneCB
    {
        /**
         * Receives the current dbCreated flag each time notifyCreationDone runs.
         */
        void isBookDBCreationDone(boolean dbCreated);
    }

}
