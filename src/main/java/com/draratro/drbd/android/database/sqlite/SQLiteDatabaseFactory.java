package com.draratro.drbd.android.database.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

/**
 * Monkey Patch Class for thrown SQLiteDatabaseLockedException in Android HONEYCOMB and above.
 */
@SuppressWarnings("javadoc")
public class SQLiteDatabaseFactory {

    /**
     * Open the database according to the flags {@link SQLiteDatabase#OPEN_READWRITE} {@link SQLiteDatabase#OPEN_READONLY} 
     *<p>Sets the locale of the database to the  the system's current locale.
     *Call {@link SQLiteDatabase#setLocale} if you would like something else.</p>
     * <p>Does not wait for a locked database.</p>
     * @param path The full path to the database
     * @param factory A factory object used to instantiate a cursor when query is called, or null for default
     * @param flags to open the database with
     * @return the database object valid until {@link SQLiteDatabase#close} is called.
     */
    public static SQLiteDatabase openSQLiteDatabase(
            String path,
            SQLiteDatabase.CursorFactory factory,
            int flags) {

        // waitForLock is false, so a locked database throws at once and the timeout and interval
        // values are not used.
        return openSQLiteDatabase(path, factory, flags, false, 300000, 1);
    }

    /**
     * Open the database according to the flags {@link SQLiteDatabase#OPEN_READWRITE} {@link SQLiteDatabase#OPEN_READONLY}
     * <p>Sets the locale of the database to the  the system's current locale.
     *call {@link SQLiteDatabase#setLocale} if you would like something else.</p>
     * <p>Waits up to 300000 milliseconds, retrying every millisecond.</p>
     *
     * @param path The full path to the database
     * @param factory A factory object used to instantiate a cursor when query is called, or null for default
     * @param flags to open the database with
     * @param waitForLock If it is true, this method waits the locked time db will try to open.
     * @return the database object valid until {@link SQLiteDatabase#close} is called.
     */
    public static SQLiteDatabase openSQLiteDatabase(
            String path,
            SQLiteDatabase.CursorFactory factory,
            int flags,
            boolean waitForLock) {
        // 300000 ms is five minutes, with a retry every 1 ms.
        return openSQLiteDatabase(path, factory, flags, waitForLock, 300000, 1);
    }

    /**
     * Open the database according to the flags {@link SQLiteDatabase#OPEN_READWRITE} {@link SQLiteDatabase#OPEN_READONLY}
     * <p>Sets the locale of the database to the  the system's current locale.
     * call {@link SQLiteDatabase#setLocale} if you would like something else.</p>
     * <p>Retries every millisecond.</p>
     *
     * @param path The full path to the database
     * @param factory A factory object used to instantiate a cursor when query is called, or null for default
     * @param flags to open the database with
     * @param waitForLock If it is true, this method waits the locked time db will try to open.
     * @param timeOut Wait time in milliseconds (approximately) for waiting the locked database.
     * @return the database object valid until {@link SQLiteDatabase#close} is called.
     */
    public static SQLiteDatabase openSQLiteDatabase(
            String path,
            SQLiteDatabase.CursorFactory factory,
            int flags,
            boolean waitForLock,
            int timeOut) {
        // A 1 ms interval means up to about timeOut attempts, e.g. 5000 for timeOut 5000.
        return openSQLiteDatabase(path, factory, flags, waitForLock, timeOut, 1);
    }

    /**
     * Open the database according to the flags {@link SQLiteDatabase#OPEN_READWRITE} {@link SQLiteDatabase#OPEN_READONLY}
     * <p> Sets the locale of the database to the  the system's current locale.
     *call {@link SQLiteDatabase#setLocale} if you would like something else.</p>
     *
     * @param path The full path to the database
     * @param factory A factory object used to instantiate a cursor when query is called, or null for default
     * @param flags to open the database with
     * @param waitForLock If it is true, this method waits the locked time db will try to open.
     * @param timeOut Wait time in milliseconds (approximately) for waiting the locked database.
     * @param waitInterval Wait time in milliseconds for retry to open database
     * @return the database object valid until {@link SQLiteDatabase#close} is called.
     */
    @SuppressWarnings("deprecation")
    public static SQLiteDatabase openSQLiteDatabase(
            String path,
            SQLiteDatabase.CursorFactory factory,
            int flags,
            boolean waitForLock,
            int timeOut,
            int waitInterval) {
        // Below HONEYCOMB, waitForLock, timeOut and waitInterval are ignored and there is no
        // retry. SQLiteDatabaseLockedException exists only from API level 11, and it is referenced
        // only in HoneyCombSQLiteDatabaseFactory, not in this class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return SQLiteDatabase.openDatabase(
                    path,
                    factory,
                    flags);
        } else {
            return HoneyCombSQLiteDatabaseFactory.openSQLiteDatabase(
                    path, factory, flags, waitForLock, timeOut, waitInterval);
        }
    }
}
