package com.draratro.drbd.android.database.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

/**
 * Internal Class to support HONEYCOMB and above platform.
 * @see com.draratro.drbd.android.database.sqlite.SQLiteDatabaseFactory#openSQLiteDatabase
 */
class HoneyCombSQLiteDatabaseFactory {
    /**
     * Invoke Google API in Android HONEYCOMB and above.
     * @param path The full path to the database
     * @param factory A factory object that will be used to instantiate a cursor when query is called,
     * or null for default
     * @param flags to open the database with
     * @param waitForLock If it is true, this method waits the locked time db will try to open
     * @param timeOut Wait time in milliseconds (approximately) for waiting the locked database
     * @param waitInterval Wait time in milliseconds for retry to open database
     * @return the database object valid until SQLiteDatabase#close is called.
     */
    public static SQLiteDatabase openSQLiteDatabase(
            String path,
            SQLiteDatabase.CursorFactory factory,
            int flags,
            boolean waitForLock,
            int timeOut,
            int waitInterval) {

        SQLiteDatabase db = null;
        boolean retry = false;

        // The timeout counts from before the first attempt.
        long startTime = System.currentTimeMillis();

        // The loop ends only on success or a thrown exception. Exceptions other than a locked
        // database pass straight through.
        do {
            retry = false;
            try {
                db = SQLiteDatabase.openDatabase(path, factory, flags);
            } catch (SQLiteDatabaseLockedException e) {
                if (!waitForLock) {
                    throw new SQLiteDBLockedException(e);
                }

                long timeKept = System.currentTimeMillis();
                // Checked only after a failed attempt, so the total wait can exceed timeOut by one
                // interval plus one open attempt.
                if (timeKept - startTime > timeOut) {
                    throw new SQLiteDBLockedException(e);
                }

                retry = true;
                try {
                    // An interrupt only cuts this sleep short; the loop still retries until
                    // success or timeout.
                    Thread.sleep(waitInterval);
                } catch (InterruptedException ie) {
                }
            }
        } while (retry);

        return db;
    }
}
