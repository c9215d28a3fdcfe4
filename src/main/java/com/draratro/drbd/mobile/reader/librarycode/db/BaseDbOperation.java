package com.draratro.drbd.mobile.reader.librarycode.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base Db Operation class
 * 
 */
public class BaseDbOperation
{
	/**
	 * Shared by every instance method; it stays null unless a subclass assigns it.
	 */
	protected SQLiteDatabase database = null;

    /**
     * Constructor
     */
    public BaseDbOperation()
    {
    }

    /**
     * Always throws, so an instance can never be duplicated through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	// Do not support clone
    	throw new CloneNotSupportedException();
    }

	/**
	 * Set the Journaling mode
	 * 
	 * If journalInDeleteMode == true then journaling is done in delete mode.
	 * otherwise Journaling is switched off.
	 * 
	 * A SQLiteDiskIOException is passed on to the caller, other exceptions are logged.
	 * 
	 * @param tag
	 *            the log tag
	 * @param journalInDeleteMode
	 *            a boolean flag indicating when journaling is to be done, in
	 *            "DELETE" mode or in "OFF" mode.
	 */
	public void setJournalingMode(String tag, boolean journalInDeleteMode)
	{
		LogAdapter.verbose(tag,"setJournalingMode: " + journalInDeleteMode);
		try
		{
			LogAdapter.verbose(tag, "inTransaction() = " + database.inTransaction());

			if (journalInDeleteMode)
			{
				//
				// Set the journaling mode to DELETE
				// Check the actual mode returned - just for debug
				// 
				String pragmaStr = "PRAGMA journal_mode=DELETE;";
				// moveToFirst places the cursor on the single result row, which getString below
				// needs.
				Cursor c = database.rawQuery(pragmaStr, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex("journal_mode");
				String str = c.getString(columnIndex);
				LogAdapter.verbose(tag, "new journal mode is: = " + str);
				c.close();
			} 
			else
			{
				// switch off the Journalling completely
				// Check the actual mode returned - just for debug
				// 
				String pragmaStr = "PRAGMA journal_mode=OFF;";
				Cursor c = database.rawQuery(pragmaStr, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex("journal_mode");
				String str = c.getString(columnIndex);
				LogAdapter.verbose(tag, "new journal mode is: = " + str);
				c.close();
			}
		} 
		catch (SQLiteDiskIOException e)
		{
			// Disk I/O failures are rethrown so the caller learns that storage is failing.
			throw e;				
		} 
		catch (Exception e)
		{
			// Any other failure, including a problem reading the cursor, is only logged, and the
			// journal mode is left as SQLite set it.
			LogAdapter.errorWithException(tag, "Exception: setJournalingMode: " +  journalInDeleteMode, e);
		}
	}
	
    /**
     * Upgrade database. This will rename the old table, create new table, and copy data as much as possible.
     * 
     * @param tableName
     *            the table name.
     * @param createTableDefinition
     *            the definition for creating new table.
     */
    public void upgradeTable(String tableName, String createTableDefinition)
    {
    	upgradeTable(database, tableName, createTableDefinition);
    }

    /**
     * Gets all rows of a table.
     * 
     * @param tableName
     *            the table name.
     * @param columns
     *            the selected columns.
     * @return the cursor for reading data.
     */
    public Cursor getAll(String tableName, List<String> columns)
    {
        return getAll(database, tableName, columns);
    }

    /**
     * Get a list of column names of a table.
     * 
     * @param tableName
     *            the table name.
     * @return the column name list.
     */
    public List<String> getColumnNames(String tableName)
    {
        return getColumnNames(database, tableName);
    }

    /**
     * Get a list of table names.
     * 
     * @return the table name list.
     */
    public List<String> getTableNames()
    {
        return getTableNames(database);
    }

    /**
     * Check the columns, if there is difference between DB and table schema, log them.
     * 
     * @param tag
     *            the log tag
     * @param tableName
     *            the table name
     * @param tableSchemeColumns
     *            the columns from schema
     * @return true if consistent
     */
    public boolean checkColumns(String tag, String tableName, String[] tableSchemeColumns)
    {
        return checkColumns(database, tag, tableName, tableSchemeColumns);
    }

    // ------------ database API ----------------

    /**
     * Upgrade table. Steps are 1 create new table 1.1 Copy data (for columns which exists in both old table and new table) to a temp
     * table 1.2 Drop old table 1.3 Create new table 1.4 Insert data which exist in temp table 1.5 Drop temp table
     * 
     * @param database
     *            the database.
     * @param tableName
     *            the table name.
     * @param createTableDefinition
     *            the table creation clause.
     */
    public static void upgradeTable(SQLiteDatabase database, String tableName, String createTableDefinition)
    {
        // Step 1.1. Copy to a new table, but not drop the old table.
        String tempTable = "temp_" + tableName;
        // Removes a temp table left behind by an earlier run that stopped midway; otherwise the
        // rename below would fail because the name is taken.
        database.execSQL("DROP TABLE IF EXISTS " + tempTable);
        List<String> oldColumns = getColumnNames(database, tableName);

        // Step 1.2. Drop the old table
        database.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tempTable);
        // Makes sure the original name is free before createTableDefinition runs.
        database.execSQL("DROP TABLE IF EXISTS " + tableName);

        // Step 1.3. Create a new table
        database.execSQL(createTableDefinition);

        // Step 1.4. Insert old data to new table.
        if (oldColumns != null && oldColumns.size() > 0)
        {
            // retainAll keeps the old columns in their old order, but only those the new table
            // also has.
            List<String> newColumns = getColumnNames(database, tableName);
            oldColumns.retainAll(newColumns);
            String columnString = TextUtils.join(",", oldColumns);
            // Worked example: old columns (a,b,c) and new columns (a,c,d) give INSERT INTO t (a,c)
            // SELECT a,c FROM temp_t. Column b is dropped, and d takes its default or NULL.
            String insertString = "INSERT INTO " + tableName + " (" + columnString + ") SELECT " + columnString + " FROM " + tempTable;
            database.execSQL(insertString);
        }

        // Step 1.5. Drop temp table
        database.execSQL("DROP TABLE IF EXISTS " + tempTable);
    }

    /**
     * Gets all rows of a table.
     * 
     * @param database
     * 			the database.
     * @param tableName
     *            the table name.
     * @param columns
     *            the selected columns.
     * @return the cursor for reading data.
     */
    public static Cursor getAll(SQLiteDatabase database, String tableName, List<String> columns)
    {
        // A null list selects "*", a non-empty list is joined with commas, and an empty list
        // throws. For example, ["title","author"] on books gives SELECT title,author FROM books.
        // The caller owns the returned cursor and must close it.
        String columnsStr = "";
        if(columns == null)
        {
            columnsStr = "*";
        }
        else if(!columns.isEmpty())
        {
            columnsStr = TextUtils.join(",", columns);
        }
        else
        {
            throw new IllegalArgumentException("BaseDbOperation.getAll: no columns specified");
        }
        String queryStr = "SELECT " + columnsStr + " FROM " + tableName;
        Cursor cursor = database.rawQuery(queryStr, null);
        return cursor;
    }


    /**
     * Get a list of column names of a table.
     * 
     * @param database
     * 			the database.
     * @param tableName
     *            the table name.
     * @return the column name list.
     */
    public static List<String> getColumnNames(SQLiteDatabase database, String tableName)
    {
        // Must be ordered by ordinal.
        List<String> columnNames = new ArrayList<String>();
        String queryString = String.format("PRAGMA table_info(%s)", tableName);
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor.moveToFirst())
        {
            do
            {
                columnNames.add(cursor.getString(1));
            } while (cursor.moveToNext());
            cursor.close();
        }
        
        return columnNames;
    }


    /**
     * Check the columns, if there is difference between DB and table schema, log them.
     * 
     * @param database
     * 			the database.
     * @param tag
     *            the log tag
     * @param tableName
     *            the table name
     * @param tableSchemeColumns
     *            the columns from schema
     * @return true if consistent
     */
    public static boolean checkColumns(SQLiteDatabase database, String tag, String tableName, String[] tableSchemeColumns)
    {
    	// Builds the two set differences. For example, a database with {_id,title,extra} against a
    	// schema of {_id,title,author} logs extra as an extra column and author as a missing one,
    	// and returns false. Column order and duplicate names are ignored because sets are
    	// compared.
    	HashSet<String> tableSchemeColumnsSet = new HashSet<String>(Arrays.asList(tableSchemeColumns));
    	HashSet<String> actualDBColumnsSet = new HashSet<String>(getColumnNames(database,tableName));
    	
        // Each difference works on a clone, so both original sets stay intact for the second
        // comparison.
        Set<String> columnExceedSchema = (HashSet<String>) actualDBColumnsSet.clone();
        columnExceedSchema.removeAll(tableSchemeColumnsSet);
    	if(!columnExceedSchema.isEmpty())
        {
            // only warn about this.
            LogAdapter.warning(tag, "checkColumns: extra columns in " + tableName + " table: " + columnExceedSchema);
        }

        Set<String> columnsLessThanSchema = (HashSet<String>) tableSchemeColumnsSet.clone();
        columnsLessThanSchema.removeAll(actualDBColumnsSet);
        if(!columnsLessThanSchema.isEmpty())
        {
            // only warn about this.
        	LogAdapter.warning(tag, "checkColumns: missing columns in " + tableName + " table: " + columnsLessThanSchema);
        }
        
        return columnExceedSchema.isEmpty()&&columnsLessThanSchema.isEmpty();
    }

    /**
     * Get a list of table names.
     * 
     * @param database
     * 			the database.
     * @return the table name list.
     */
    public static List<String> getTableNames(SQLiteDatabase database)
    {
        List<String> tables = new ArrayList<String>();
        // Rows of sqlite_master with type "table" hold the table name at index 1. SQLite's
        // internal tables, such as sqlite_sequence created for AUTOINCREMENT keys, are listed too.
        String queryString = "SELECT * FROM sqlite_master WHERE type=?";
        String[] queryArgs = new String[] { "table" };
        Cursor cursor = database.rawQuery(queryString, queryArgs);
        if (cursor.moveToFirst())
        {
            do
            {
                tables.add(cursor.getString(1));
            }
            while (cursor.moveToNext());
            cursor.close();
        }

        return tables;
    }

}
