package com.draratro.drbd.android.database.sqlite;

import com.draratro.drbd.java.lang.QuarantinedRuntimeException;

/**
 * SQLiteDatabaseLockedException in Android 3.0 or higher version.
 */
public class SQLiteDBLockedException extends QuarantinedRuntimeException {
    /**
     * Default Constructor
     */
    public SQLiteDBLockedException() {
    }

    /**
     * Constructor
     * @param detailMessage Message to store the detail message for this exception
     */
    public SQLiteDBLockedException(String detailMessage) {
        // Carries a message only, with no cause.
        super(detailMessage);
    }

    /**
     * Constructor
     * @param detailMessage Message to store the detail message for this exception
     * @param throwable Throwable to store the throwable cause for this exception
     */
    public SQLiteDBLockedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructor
     * @param throwable Throwable to store the throwable cause for this exception
     */
    public SQLiteDBLockedException(Throwable throwable) {
        // Used to wrap the platform's locked-database exception as the cause.
        super(throwable);
    }

}
