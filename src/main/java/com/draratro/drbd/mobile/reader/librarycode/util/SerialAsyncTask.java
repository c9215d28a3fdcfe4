package com.draratro.drbd.mobile.reader.librarycode.util;

import android.os.AsyncTask;

/**
 * An AsyncTask whose execute() runs the tasks one after the other. AsyncTask.execute() uses the
 * serial executor, so subclasses only fix the parameter types.
 */
public abstract class SerialAsyncTask extends AsyncTask<Object, Object, Object> {
}
