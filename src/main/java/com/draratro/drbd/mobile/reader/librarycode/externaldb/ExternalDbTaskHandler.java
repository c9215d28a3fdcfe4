/*
 * Executes one external-database task taken from the queue. A lazily created singleton exists, but
 * execute itself is static. Types 0 and 2 both store the task's Book with updateOrAdd, and type 1
 * deletes it by path. Each of these runs only when the task status is 0 and external storage
 * reports "mounted". Exceptions are logged. The last-modified time is then saved, unless storage
 * was not mounted.
 */
package com.draratro.drbd.mobile.reader.librarycode.externaldb;

import android.os.Environment;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class ExternalDbTaskHandler {
	private static ExternalDbTaskHandler instance = null;

	private ExternalDbTaskHandler() {
	}

	public static ExternalDbTaskHandler getInstance() {
		// Locking on the class means that concurrent first calls create only one instance.
		synchronized (ExternalDbTaskHandler.class) {
			if (instance == null)
				instance = new ExternalDbTaskHandler();
		}
		return instance;
	}

	public static void execute(final ExternalDbTask task) {
		final int type = task.getType();
		LogAdapter.verbose("ExternalDBTaskHandler Execute: ", "type: " + type);
		try {
			// When storage is not mounted, the early return also skips the save of the
			// last-modified time below.
			if ("mounted".equals(Environment.getExternalStorageState())) {
				switch (type) {
				case 0: // add
					LogAdapter.verbose("ExternalDBTaskHandler DB_ADD: ", "");
					if (task.getStatus() == 0) {
						// Data that is not a Book throws ClassCastException here. The catch below
						// logs it, and the last-modified time is still saved.
						final Book book = (Book) task.getData();
						ExternalBookDbOperation.getInstance().updateOrAdd(book);

					}
					break;

				case 1: // delete
					LogAdapter.verbose("ExternalDBTaskHandler DB_DELETE: ", "");
					if (task.getStatus() == 0) {
						final Book book = (Book) task.getData();
						ExternalBookDbOperation.getInstance().deleteByPath(book);
					}
					break;

				case 2: // update
					LogAdapter.verbose("ExternalDBTaskHandler DB_UPDATE: ", "");
					if (task.getStatus() == 0) {
						final Book book = (Book) task.getData();
						ExternalBookDbOperation.getInstance().updateOrAdd(book);
					}
					break;

				default:
					break;
				}
			} else {
				LogAdapter.verbose("ExternalDBTaskHandler Execute: ", "Media is not mounted");
				return;
			}
		} catch (final Exception e) {
			LogAdapter.error("ExternalDBTaskHandlerupdate", "SQLException:" + e.toString());
		}
		// The time is saved after every task that ran on mounted storage, even with an unknown
		// type or a status other than 0.
		SessionManager.saveExternalDbLastModifiedTime2();
	}

}
