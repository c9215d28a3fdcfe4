/*
 * Migrates the reader's book database on a background thread while a modal dialog shows progress
 * from 0 to 100, and rebuilds the database from a copy if the migration throws. onCreate builds
 * the dialog and then calls tryUpgrade, whose worker thread posts progress through a Handler so
 * the dialog is touched on the UI thread. The migration runs only when the session is active. It
 * recreates the external database and moves annotations, runs SQL chosen by the stored version,
 * and rebuilds the books table by copying the columns common to old and new. It then fixes paths
 * in each database and refills the external database from the internal one. On failure, recovery
 * copies books.db to recovery.db, recreates it, re-adds books by file name, restores their fields
 * through getRecoveryBooks and recoverData, and syncs again; both paths end by marking the session
 * inactive and finishing with RESULT_OK.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ResourceIdConstants;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookColumns;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecoveryBook;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;
import com.draratro.drbd.mobile.reader.librarycode.util.FileUtil;
import com.draratro.drbd.mobile.reader.librarycode.views.CustomProgressDialog;
import com.draratro.drbd.reader.activation.DeviceKeys;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.epub.EpubProperties;
import com.draratro.drbd.reader.java.epub.EpubPropertiesFile;
import com.draratro.drbd.reader.preferences.NetworkPreferences;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Upgrade Activity. Performs the database upgrade while showing its progress,
 * and falls back to a database recovery if the upgrade fails.
 */
public class UpgradeActivity extends SonyActivity {

	/**
	 * Built when the activity is constructed on the main thread, so it binds to the main looper
	 * and every posted Runnable runs on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by initProgressBar before tryUpgrade starts the worker, because the worker and the
	 * fixBookPaths and moveThumbNails helpers all receive or use it.
	 */
	ProgressDialog progressDialog;

	/**
	 * Safe to call from the worker thread. The value is a percentage against the maximum of 100
	 * set in initProgressBar, and a null message keeps whatever text is showing.
	 */
	final void updateProgressBar(final int value, final String message) {
		// progress and message are set on the UI thread
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.setProgress(value);
				if (message != null)
					progressDialog.setMessage(message);
			}
		});
	}

	/**
	 * Try to upgrade database. If upgrade succeeds, show message and exit.
	 * Else, go into forced database recovery mode
	 */
	private void tryUpgrade() {

		final UpgradeActivity activity = this;

		// The body has two phases: the upgrade in the first try, then recovery, which runs only
		// when upgradeFailed has been set.
		Thread doInBackgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Set only by the two catch blocks; it decides whether the finally block finishes
				// the activity and whether recovery runs.
				boolean upgradeFailed = false;
				try {
					updateProgressBar(0, null);
					// Whatever happens below, the outer finally turns journaling back on,
					// including when an exception sends the flow to recovery.
					BookDbOperation dbHelper = BookDbOperation.getInstance();

					// journaling stays off until the upgrade is done
					BookDbOperation.getInstance().setJournalingMode(
							"UpgradeActivity", false);

					// When the session is not active, every migration step is skipped and the flow
					// goes straight to the 100% message and finishes normally.
					if (SessionManager.getInstance().isActive()) {
						// This value acts as the stored schema version. Later steps test it
						// against <15, 15 to 17, <18, >=20 and ==20.
						int oldVersion = SessionManager.getInstance()
								.getPosition();
						// a version 15 database that still has the old schema
						// gets the full upgrade
						List<String> colNames = BookDbOperation.getInstance()
								.getColumnNames("books");
						// Example: a stored version 15 whose books table still has a frontcover
						// column is treated as 13, so it takes every <15 step, including the
						// transaction cleanup and the favourites import.
						if (oldVersion == 15
								&& colNames.contains("frontcover")) {
							LogAdapter
									.debug("UpgradeActivity",
											"Found corrupt/unupgraded C3.0 db with C2.x schema. Doing full upgrade, setting oldVersion to 13");
							oldVersion = 13;
						}
						LogAdapter.debug(
								"UpgradeActivity",
								"Performing upgrade, old/new versions: "
										+ oldVersion
										+ "/21");

						updateProgressBar(1, getString(StringIds.upgradingMessage));
						// The watcher stays stopped while the external database is closed, deleted
						// and recreated and the annotation files are handled; it restarts only
						// after both are done.
						ReaderApp.getInstance().stopFolderWatcher();
						// close the external to move
						ExternalBookDbOperation dbExtBookHelper = ExternalBookDbOperation
								.getInstance();
						// The external database is recreated empty here and refilled only by
						// syncExternalDB near the end of the upgrade.
						dbExtBookHelper.closeExternalBookDB();
						FileUtil.deleteFile(new File(StorageUtils
								.getReaderDir(), "books.db").getAbsolutePath());
						ExternalBookDbOperation.getInstance().initExternalBookDB(activity);

						SessionManager.getInstance().setLoadingFlag(false);
						SessionManager.getInstance().setSavingFlag(false);

						File sdAnnos = new File(StorageUtils.getReaderDir(),
								"annotations.db");
						File intAnnos = activity.getDatabasePath("annos.db");
						// From version 20 on, the internal annos.db is just deleted and the
						// annotation database is not reopened. Older versions move it to external
						// annotations.db and reopen the annotation database.
						if (oldVersion >= 20) {
							FileUtil.deleteFile(intAnnos.getAbsolutePath());
						} else {
							// move annotations now from internal/annos.db to
							// external/annotations.db
							// ensure the annotationsdb is closed
							AnnotationDbOperation dbAnnotationOp = AnnotationDbOperation
									.getInstance();
							dbAnnotationOp.closeAnnotationDB();
							// With no internal file nothing is copied and any existing external
							// annotations.db is kept. Otherwise the external file is replaced, not
							// merged.
							if (intAnnos.exists()) {
								if (sdAnnos.exists())
									FileUtil.deleteFile(sdAnnos
											.getAbsolutePath());

								LogAdapter
										.debug("UpgradeActivity",
												"Copying annotations.db from internal to external");
								FileUtil.copyFile(intAnnos, sdAnnos);
								FileUtil.deleteFile(intAnnos.getAbsolutePath());

							}
							dbAnnotationOp.initAnnotationDB(activity);
						}
						ReaderApp.getInstance().startFolderWatcher();

						// delete the layout cache dir before starting
						cleanLayoutCache();

						// whatever the SQ version is, try to drop tempdb
						dbHelper.runExecSql("DROP TABLE IF EXISTS tempdb");

						// Versions below 15 get thumbnail extraction, a vacuum and a cleanup
						// transaction. Version 15 and above only get the entitlement duplicate
						// removal.
						if (oldVersion < 15) {
							String strSql;
							updateProgressBar(3, getString(StringIds.upgradingMessage));

							// Thumbnail failures are logged and swallowed, so the upgrade goes on
							// even if the frontcover column was never cleared.
							try {
								// fetch the thumbnail (Large and Small)
								dbHelper.moveThumbNails(activity,
										progressDialog,
										getString(StringIds.upgradingMessage) + " ( %d )");

								updateProgressBar(20, getString(StringIds.upgradingMessage));

								// clear the thumbnail column
								strSql = String.format("UPDATE %s SET frontcover='' ;",
										"books");
								dbHelper.runExecSql(strSql);
							} catch (Exception e) {
								LogAdapter.errorWithException("UpgradeActivity",
										"Thumbnail Import failed, continuing "
												+ e.getMessage(), e);
							}

							updateProgressBar(25, getString(StringIds.upgradingMessage));

							// VACUUM runs outside the transaction that follows, since SQLite
							// refuses VACUUM inside an open transaction; it reclaims the space
							// freed by clearing frontcover.
							dbHelper.runExecSql("VACUUM;");

							updateProgressBar(30, getString(StringIds.upgradingMessage));

							// now start the complex upgrades and wait for
							// transactionend
							try {
								// The cleanup statements commit together only if
								// setTransactionSuccessfull is reached. Any failure rolls back in
								// endTransaction and rethrows a plain Exception, which sends the
								// outer catch into recovery.
								dbHelper.startTransaction();
								// reset modified where it equals created
								strSql = String.format(
										"UPDATE %s SET modified=%d where created=modified",
										"books",
										Long.valueOf(0));

								dbHelper.runExecSql(strSql);
								updateProgressBar(35, null);

								// set for archived fileds , to be in
								// download state
								strSql = String
										.format("UPDATE %s SET bookstate='%s' , extstorage='' where bookstate='archived'",
												"books",
												"download");

								dbHelper.runExecSql(strSql);
								updateProgressBar(40, null);

								// set readable form the downloadin inprogress
								strSql = String
										.format("UPDATE %s SET bookstate='%s' where bookstate='downloadingprogress'",
												"books",
												"download");

								dbHelper.runExecSql(strSql);
								updateProgressBar(45, null);

								// set the purchase content to 1 for the
								// entitlement items
								strSql = "UPDATE books set purchasedcontent='1' , content_owner='content_owner_entitlement'"
										+ " where bookid in (select distinct bookid from books where content_owner='content_owner_entitlement')";

								// Every row sharing a bookid with any entitlement row is
								// relabelled as entitlement, so copies stored under other owners
								// are caught by the duplicate delete that follows.
								dbHelper.runExecSql(strSql);
								updateProgressBar(50, null);

								// remove duplicate books, matching based on
								// bookID and content_owner
								strSql = "DELETE FROM books WHERE _id IN ( SELECT _id FROM books LEFT OUTER JOIN "
										+ "( SELECT MIN(_id) AS newid FROM books WHERE content_owner = 'content_owner_entitlement' GROUP BY bookid )"
										+ " AS keeprows ON books._id = keeprows.newid "
										+ "WHERE keeprows.newid IS NULL AND books.content_owner = 'content_owner_entitlement' )";

								// For each entitlement bookid only the row with the smallest _id
								// survives. Example: rows with _id 4, 9 and 12 for one bookid
								// leave only 4; rows with other owners are untouched.
								dbHelper.runExecSql(strSql);
								updateProgressBar(60, null);

								// clean the bookid for external items

								strSql = String.format("UPDATE %s SET bookid='' where content_owner='%s'",
										"books",
										"content_owner_external");

								dbHelper.runExecSql(strSql);
								updateProgressBar(65, null);

								// update the author value to empty (when it is
								// null)
								String[] updateColsTo = new String[] {
										"author",
										"publisher",
										"sort_title" };

								// Progress advances by one per column, giving 66, 67 and 68, so it
								// stays below the 75 set after the branch.
								int curProgress = 65;
								for (int i = 0; i < updateColsTo.length; i++) {
									strSql = String.format("UPDATE %s SET %s='' where %s IS NULL",
											"books",
											updateColsTo[i], updateColsTo[i]);
									dbHelper.runExecSql(strSql);
									curProgress++;
									updateProgressBar(curProgress, null);
								}
								dbHelper.setTransactionSuccessfull();
							} catch (Exception e) {
								LogAdapter.errorWithException(
										"UpgradeActivity",
										"DB C1 migrate failed: rolling back"
												+ e.getMessage(), e);

								throw (new Exception("DB C1 Migration failed"));
							} finally {
								// ends the transaction whether it succeeded or
								// not
								dbHelper.endTransaction();
							}
						} else {

							// Here a failed delete is only logged, whereas the same failure inside
							// the <15 transaction triggers recovery.
							try {
								// remove any duplicates, matching based on
								// bookID and content_owner
								String strSql = "DELETE FROM books WHERE _id IN ( SELECT _id FROM books LEFT OUTER JOIN "
										+ "( SELECT MIN(_id) AS newid FROM books WHERE content_owner = 'content_owner_entitlement' GROUP BY bookid )"
										+ " AS keeprows ON books._id = keeprows.newid "
										+ "WHERE keeprows.newid IS NULL AND books.content_owner = 'content_owner_entitlement' )";

								dbHelper.runExecSql(strSql);

							} catch (Exception e) {
								LogAdapter.errorWithException(
										"UpgradeActivity",
										"removing duplicates failed: Exception",
										e);
							}
						}

						// Only stored versions 15, 16 and 17 take this step.
						if (15 <= oldVersion
								&& (oldVersion < 18)) {

							LogAdapter
									.verbose("UpgradeActivity",
											"calling moveThumbnailsToDisk: 15 <= "
													+ oldVersion
													+ " < 18");

							ThumbnailDbOperation.getInstance()
									.moveThumbnailsToDisk();

						}
						updateProgressBar(75, getString(StringIds.upgradingMessage));

						// remember the columns of the old table
						List<String> tmpCols = BookDbOperation.getInstance()
								.getColumnNames("books");
						// The old column list is read before the rename. If it is null or empty,
						// no rows are copied and the rebuilt books table starts empty.
						LogAdapter.error("UpgradeActivity", "UPGRADE cols -> "
								+ ((tmpCols != null) ? tmpCols.size()
										: ("cols is null")));

						// rename to tempdb now
						dbHelper.runExecSql("ALTER TABLE books RENAME TO tempdb");

						// After the rename no books table exists, so the DROP only guards before
						// the CREATE builds the current schema.
						updateProgressBar(77, null);

						dbHelper.runExecSql("DROP TABLE IF EXISTS books");

						// Every name in BookColumns.columnNames that also exists in the old table
						// must appear here, or the INSERT ... SELECT below fails. Old columns
						// missing from that list are dropped.
						dbHelper.runExecSql("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT COLLATE LOCALIZED NOT NULL,sort_title TEXT COLLATE LOCALIZED,author TEXT,sort_author TEXT COLLATE LOCALIZED,created INTEGER,modified INTEGER,bookid TEXT COLLATE NOCASE,currentpos BLOB,readlevel INTEGER,shortdesc TEXT,bookstate TEXT,contenturl TEXT,thumbnailurl TEXT,webdetail TEXT,networkpos BLOB,extstorage TEXT,entitlementbookid TEXT,store_id TEXT,purchasetime TEXT,readingtime INTEGER,favourite TEXT,markup_synctime TEXT,purchasedcontent TEXT,filesize TEXT,user_prefs INTEGER,book_type TEXT,content_owner TEXT,epubversion TEXT,sync_id TEXT,format TEXT,sonypublicationNameID TEXT,prismpublicationName TEXT,publisher TEXT DEFAULT '...',sony_episodeSortKey TEXT COLLATE LOCALIZED,title_sorter TEXT,author_sorter TEXT,publication_sorter TEXT,language TEXT,genre TEXT DEFAULT '',genre_sorter TEXT,accrual_method TEXT DEFAULT '',enhanced_content TEXT DEFAULT '',authors_all TEXT,authors_all_sorter TEXT);");
						dbHelper.runExecSql("CREATE TABLE IF NOT EXISTS duplicates (sonyid TEXT COLLATE NOCASE,path TEXT);");

						updateProgressBar(80, null);

						// copy the columns that both tables have from tempdb
						List<String> newCols = Arrays
								.asList(BookColumns.columnNames);
						LogAdapter.error("UpgradeActivity", "UPGRADE newCols -> "
								+ newCols.size());
						if ((tmpCols != null) && (!tmpCols.isEmpty())) {
							LogAdapter
									.error("UpgradeActivity",
											"UPGRADE: old columns: "
													+ tmpCols.size()
													+ ", new columns: "
													+ newCols.size());
							// retainAll keeps the old table's order, and the one joined string is
							// used for both the INSERT list and the SELECT list, so positions line
							// up. Example: old [_id, title, frontcover] gives "_id,title".
							tmpCols.retainAll(newCols); // only retain columns
														// common to both
							String cols = TextUtils.join(",", tmpCols);

							dbHelper.runExecSql(String.format(
									"INSERT INTO %s (" + "%s" + ") SELECT "
											+ "%s from tempdb",
											"books",
											cols, cols));
						}
						// The same DROP also runs before the version steps, so a tempdb left by an
						// earlier failed run cannot block the rename.
						dbHelper.runExecSql("DROP TABLE IF EXISTS tempdb");

						// Fix any remaining book path problems
						dbHelper.fixBookPaths(activity, progressDialog,
								getString(StringIds.upgradingMessage) + " ( %d )");
						// Each database fixes its paths in turn, sharing the dialog and a message
						// with a %d placeholder for the count.
						AnnotationDbOperation.getInstance().fixBookPaths(
								activity, progressDialog,
								getString(StringIds.upgradingMessage) + " ( %d )");
						CollectionDbOperation.getInstance().fixBookPaths(
								activity, progressDialog,
								getString(StringIds.upgradingMessage) + " ( %d )");
						ThumbnailDbOperation.getInstance().fixBookPaths(
								activity, progressDialog,
								getString(StringIds.upgradingMessage) + " ( %d )");

						// Fix position format of annotations
						if (oldVersion < 18) {
							AnnotationDbOperation.getInstance()
									.fixPositionFormat(activity, progressDialog,
											getString(StringIds.upgradingMessage) + " ( %d )");
						}

						// Fix EPUB Properties if shared install
						if (ReaderAppInfo.getReaderStoreInfo().isSharedInstall()) {
							// EPUB properties are repaired only for shared installs upgrading from
							// exactly version 20.
							if (oldVersion == 20) {
								activity.fixEpubProperties();
							}
						}

						// Erase Sony content when required
						if (SessionManager
								.needsVendorContentDeletionsOnUpgrade2()) {
							// Annotations are deleted before the deauthorisation, and only when
							// the session asks for vendor content deletion.
							AnnotationDbOperation.getInstance()
									.deleteForSonyBooks();
							LogAdapter.info("UpgradeActivity",
									"Deleting Sony Books from DB and file system");
							BookUtils.doDeauth(true);
						}

						// Refills the external database, which was recreated empty earlier, from
						// every book now in the internal database.
						activity.syncExternalDB();

						if (oldVersion < 15) {
							updateProgressBar(90, getString(StringIds.upgradingMessage));
							CollectionDbOperation.getInstance()
									.importFavoritesIntoCollection();
						}
					}
					// Also reached when the session was not active and no migration ran.
					updateProgressBar(100, getString(StringIds.upgradeDoneMessage));

					// sleep 2 secs
					try {
						// The two-second pause keeps the completion message on screen before the
						// dialog is dismissed.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (SQLiteDiskIOException e) {
					// Disk I/O errors such as full storage get their own log message but lead to
					// the same recovery path as any other exception.
					LogAdapter.errorWithException("UpgradeActivity",
							"Not enough space error " + e.getMessage(), e);
					upgradeFailed = true;
				} catch (Exception e) {
					LogAdapter.errorWithException("UpgradeActivity",
							"Exception: " + e.getMessage(), e);
					upgradeFailed = true;
				} finally {
					BookDbOperation.getInstance().setJournalingMode(
							"UpgradeActivity", true);
					// On success the session is marked inactive and the activity finishes from
					// this worker thread. On failure the dialog stays up for recovery.
					if (!upgradeFailed) {
						SessionManager.getInstance().setActive(false);
						activity.setResult(RESULT_OK);
						progressDialog.dismiss();
						activity.finish();
					}
				}
				// Only a failed upgrade reaches the recovery routine below.
				if (!upgradeFailed) {
					return;
				}

				LogAdapter.error("UpgradeActivity", "UPGRADE RECOVERY STARTED");
				// force recovery mode

				SessionManager.getInstance().setLoadingFlag(false);
				SessionManager.getInstance().setSavingFlag(false);

				updateProgressBar(5, "Upgrade Failed, Recovering...");

				// Upgrade Failed: copy the database to recovery.db, delete
				// the database, and rebuild it
				File recoveryDB = new File(StorageUtils.getReaderDir(),
						"recovery.db");
				// Recovery works on the app-internal books.db, not the external books.db recreated
				// during the upgrade.
				File activeDB = activity.getDatabasePath("books.db");
				String strSql;
				boolean recoveryFailed = false;
				try {

					// BEGIN RECOVERY ROUTINE
					// Step 1: Sanitize thumbnails, vacuum database, make a
					// copy.
					BookDbOperation dbHelper = BookDbOperation
							.getInstance();
					// Clearing frontcover and vacuuming shrink the file before it is copied. Both
					// are best-effort: a failure is logged and the copy is still made.
					strSql = String.format("UPDATE %s SET frontcover='' ;",
							"books");
					try {
						dbHelper.runExecSql(strSql);
						dbHelper.runExecSql("VACUUM;");
					} catch (Exception err) {
						LogAdapter.error("UpgradeActivity", "Exception: " + err.getMessage());
					}
					updateProgressBar(10, "Upgrade Failed, Recovering");
					// The copy is made before the database is deleted, so if any later step
					// throws, the books can still be read from recovery.db.
					FileUtil.copyFile(activeDB, recoveryDB);
					updateProgressBar(15, "Upgrade Failed, Recovering");
					// Step 2: Delete and recreate new database
					SessionManager.getAppContext().deleteDatabase(
							"books.db");
					updateProgressBar(20, "Upgrade Failed, Recovering");
					// initBookDB creates a fresh, empty books database for the re-added books.
					BookDbOperation.getInstance().initBookDB(activity);
					updateProgressBar(25, "Upgrade Failed, Recovering");
					// Step 3: Retrieve book list from the recovery file and
					// add entries to the
					// new database
					ArrayList<RecoveryBook> recBooks = activity
							.getRecoveryBooks();
					updateProgressBar(30,
							"Upgrade Failed, Recovering [Scanning...]");
					// The last path segment becomes the file name. Example: "books/a/b.epub" gives
					// "b.epub", and a path with no "/" is used whole.
					for (RecoveryBook recBook : recBooks) {
						String path = recBook.extStorage;
						int index = path.lastIndexOf("/");
						String fileName = index < 0 ? path : path
								.substring(index + 1);
						BookUtils.addBookFromFileName(SessionManager
								.getAppContext(), fileName, path, false,
								null);
					}
					// Books added from files are matched back to their old rows by storage path in
					// recoverData, then the external database is refilled.
					updateProgressBar(70, "Upgrade Failed, Recovering");
					// Step 4: Copy data to the books in the database.
					activity.recoverData(recBooks);
					// Step 5: Copy data to books in the external database.
					activity.syncExternalDB();
					// Complete
					updateProgressBar(100, "Recovery Complete");
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
					// END RECOVERY ROUTINE
				} catch (Exception ee) {
					LogAdapter.error("UpgradeActivity",
							"Exception: Recovery Failed" + ee.getMessage());
					recoveryFailed = true;
				} finally {
					// the recovery copy is kept when the recovery failed
					if (!recoveryFailed) {
						FileUtil.deleteFile(recoveryDB.getAbsolutePath());
					}

					// This finally ends the activity whatever the recovery outcome, so the app is
					// not left on this screen.
					SessionManager.getInstance().setActive(false);
					activity.setResult(RESULT_OK);
					progressDialog.dismiss();
					activity.finish();
				}
				// This runs after the finally block, so on the recovery path these four calls run
				// a second time.
				SessionManager.getInstance().setActive(false);
				activity.setResult(RESULT_OK);
				progressDialog.dismiss();
				activity.finish();
			}
		});

		doInBackgroundThread.start();
	}

	// Removes the layout cache directory
	final void cleanLayoutCache() {
		try {
			// The cache directory itself is removed along with its contents, not just emptied.
			// Errors are logged, so a failure does not stop the upgrade.
			String cPath = StorageUtils.getCacheDir() + "/";

			LogAdapter.debug("UpgradeActivity", "cleanLayoutCache : cPath = "
					+ cPath);

			File parentDirectory = new File(cPath);

			removeFile(parentDirectory); // start recursive deletion !
		} catch (Exception e) {
			LogAdapter.error("UpgradeActivity", e.getMessage());
		}

	}

	/**
	 * Must run on the UI thread before tryUpgrade. The maximum of 100 matches the percentages the
	 * worker passes to updateProgressBar.
	 */
	private void initProgressBar() {
		// put up progress bar dialog and wait for done return
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(getString(StringIds.upgradeTitle));
		progressDialog.setMessage(getString(StringIds.upgradingMessage));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
	}

	/**
	 * Reads the books stored in the recovery database.
	 * 
	 * @return list of recovery books
	 */
	final ArrayList getRecoveryBooks() {
		// Returns an empty list when recovery.db is missing. If the query fails partway, the rows
		// read before the failure are kept.
		Cursor c = null;
		ArrayList<RecoveryBook> recBooks = new ArrayList<RecoveryBook>();
		File recoveryDB = new File(StorageUtils.getReaderDir(), "recovery.db");
		if (recoveryDB.exists()) {
			SQLiteDatabase oldDb = SQLiteDatabase.openOrCreateDatabase(recoveryDB, null);
			try {
				// Each row becomes a RecoveryBook built from the cursor's current position.
				c = oldDb.rawQuery("select * from books;", null);
				if (c.moveToFirst()) {
					do {
						recBooks.add(new RecoveryBook(c));
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				LogAdapter.error("UpgradeActivity", "Error in getRecoveryBooks() " + e.getMessage());
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return recBooks;
	}

	/**
	 * Recover data from external database, copy it to books in internal
	 * database
	 * 
	 * @param recBooks
	 */
	final void recoverData(ArrayList<RecoveryBook> recBooks) {
		// Copy the data to existing books
		ArrayList<Book> books = BookDbOperation.getInstance().getAll();
		// Books with no recovery entry at the same storage path keep the values
		// addBookFromFileName gave them.
		for (Book book : books) {
			// Find corresponding recovery book from the list
			RecoveryBook recovBook = RecoveryBook.findByPath(recBooks,
					book.getStorage_path());
			if (recovBook != null) {
				// Fill the book fields with recovered data.
				RecoveryBook.recoverToBook(book, recovBook);
			}

		}
	}

	/**
	 * Recursively delete a file or directory
	 * 
	 * @param parentDirectory
	 */
	private void removeFile(File parentDirectory) {
		try {
			// Children are deleted first, since File.delete removes a directory only when it is
			// empty.
			if (parentDirectory.isDirectory()) {
				File[] files = parentDirectory.listFiles();

				for (File file : files) {
					removeFile(file);
				}
			}

			// A false result is only logged. Each recursive call catches its own exceptions, so
			// one failure does not stop its siblings from being deleted.
			boolean ret = parentDirectory.delete();

			LogAdapter.debug("UpgradeActivity",
					"removeFile : delete [" + parentDirectory + "] > "
							+ ret);
		} catch (Exception e) {
			LogAdapter.error("UpgradeActivity", e.getMessage());
		}

	}

	/**
	 * Sync the books in the external database with the books in the internal
	 * database.
	 */
	final void syncExternalDB() {
		// Each internal book is updated or added in the external database; books found only in the
		// external database are left as they are.
		ArrayList<Book> books = BookDbOperation.getInstance().getAll();
		for (Book book : books) {
			ExternalBookDbOperation.getInstance().updateOrAdd(book);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogAdapter.debug("UpgradeActivity", "onCreate");
		// The theme and the window feature are set before super.onCreate and setContentView,
		// because requestFeature must be called before any content is added.
		setTheme(ResourceIdConstants.upgradeTheme);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.upgradeLayout);

		// The stored device model key is removed before the upgrade starts.
		NetworkPreferences.getInstance().removeKey(DeviceKeys.deviceModelKey);

		// the upgrade runs in a background thread
		initProgressBar();
		tryUpgrade();
	}

	/**
	 * Selects books that have entitlement, store and storage values but an empty sync_id, and
	 * restores their ids into the EPUB properties file.
	 */
	public static void fixEpubProperties() {
		String sql = "SELECT * FROM books WHERE sync_id = '' AND entitlementbookid != '' AND store_id != '' AND extstorage != ''";
		List<Book> allBooks = BookDbOperation.getInstance().getBookList(sql, null);
		LogAdapter.verbose("UpgradeActivity",
				"fixEpubProperties: found: " + allBooks.size()
						+ " books to fix");
		// This first pass only logs each candidate; the properties file is read again in the
		// second pass.
		for (Book book : allBooks) {
			LogAdapter.verbose(
					"UpgradeActivity",
					"fixEpubProperties: found: "
							+ book.getStorage_path()
							+ ", "
							+ EpubPropertiesFile.readProperties(FileUtil
									.convertReaderRelativeToAbsolute(book
											.getStorage_path())) + ", "
							+ book.getLogString());
		}
		for (Book book : allBooks) {
			String filePath = book.getStorage_path();
			if (!TextUtils.isEmpty(filePath)) {
				String absPath = FileUtil.convertReaderRelativeToAbsolute(filePath);
				EpubProperties props = EpubPropertiesFile.readProperties(absPath);
				// Properties are rewritten only when the file yields properties and both ids in it
				// are empty. The sync id is then built from the book's entitlement and store ids
				// and saved to the database.
				if (props != null && props.getEntitlementId().isEmpty()
						&& props.getStoreId().isEmpty()) {
					// write new properties and syncbookid for book
					props.setEntitlementId(book.getEntitlement_book_id());
					props.setStoreId(book.getStoreId());
					EpubPropertiesFile.writeProperties(absPath, props);
					book.setSyncBookId(Book.makeSyncId(null, null, null,
							book.getEntitlement_book_id(), book.getStoreId()));
					BookDbOperation.getInstance().update(book, false);
					LogAdapter.debug("UpgradeActivity",
							"fixEpubProperties: restored EpubProperties in file "
									+ filePath + ", " + book.getSyncBookId());
					ArrayList<Annotation> annos = book.getAllMarkupVector(false);
					for (Annotation anno : annos) {
						try {
							// The pattern matches the format of Date.toString. Non-lenient parsing
							// throws ParseException for any other bookmark id, and those ids are
							// skipped silently.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"EEE MMM dd HH:mm:ss zzz yyyy");
							sdf.setLenient(false);
							Date date = sdf.parse(anno.getBookmark_id());
							// only annotations whose id parses as a date
							// are marked
							if (date != null) {
								anno.setTo_be_posted(String.valueOf(true));
								AnnotationDbOperation.getInstance().update(
										anno, false, book);
								LogAdapter
										.debug("UpgradeActivity",
												"fixEpubProperties: set to_be_posted to true for annotation: "
														+ anno.getBookmark_id());
							}
						} catch (ParseException e) {

						}
					}
				} else {
					LogAdapter.verbose("UpgradeActivity",
							"fixEpubProperties: " + props);
				}
			} else {
				LogAdapter.verbose("UpgradeActivity",
						"fixEpubProperties: no path");
			}
		}
	}
}
