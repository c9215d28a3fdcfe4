/*
 * Decides how a book file is opened: in the built-in ReadingActivity or in a separate pictorial
 * viewer package, which must be installed and new enough. The launch path runs resolveStoragePath,
 * then requiresAlternativeViewer with a preference override, then region, metadata and package
 * checks, then builds the Intent and starts it with request code 2 or 30, which
 * onReadingActivityResult later dispatches on. Static state is shared across calls: a re-entrancy
 * flag, the time of the last launch for a 3-second throttle, and the last add-book result that
 * resolveStoragePath leaves for its caller to read and reset. When a dialog is shown the launch
 * ends with DialogShownException, and the dialog buttons clear the flag and may finish the
 * activity.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.ArrayRes;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReadingActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.models.DuplicateBook;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils.AddBookResultEnum;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reading2.android.ThumbMeta$Metadata;
import com.draratro.drbd.reading2.android.document.epub3.EpubFile;
import com.draratro.drbd.reading2.android.document.epub3.model.EpubPackage;
import com.draratro.drbd.reading2.android.document.epub3.model.ManifestItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zennevex.core.utility.file_mode;

/**
 * ReadingActivityLauncher class.
 */
public class ReadingActivityLauncher {

	/** inLBRFunction. */
	static boolean inLaunchBookReadingFunction = false;

	/** lastlaunchtime. */
	private static long lastLaunchTimeMillis = 0;

	/** lastAddBookResult. */
	private static AddBookResultEnum lastAddBookResult =
			AddBookResultEnum.SUCCESS;

	/**
	 * resolveStoragePath.
	 * 
	 * @param filePath filePath
	 * @return String
	 */
	private static String resolveStoragePath(String filePath) {
		// Resolves a path to the book's stored path in stages: a direct database lookup by path,
		// then a case-insensitive match in the duplicate table, then a blocking add of the file
		// followed by both lookups again. Returns null only when every stage fails.
		Book appBook = BookDbOperation.getInstance().getBookByPath(filePath);

		if (null == appBook) {
			// A path not in the main table may be registered as a duplicate; the duplicate row
			// refers to the main book, whose storage path is returned instead.
			List<DuplicateBook> duplicateBooks =
					BookDbOperation.getInstance().getDuplicateBooksByPath(filePath);
			Iterator<DuplicateBook> databaseResult = duplicateBooks.iterator();

			DuplicateBook duplicateBook = null;

			while (databaseResult.hasNext()) {
				duplicateBook = (DuplicateBook) databaseResult.next();

				if (duplicateBook.getPath().equalsIgnoreCase(filePath)) {
					return BookDbOperation.getInstance().getBookByID(duplicateBook.getSonyid())
							.getStorage_path();
				}
			}

			// The add call needs the bare file name: "books/a/b.epub" gives "b.epub", and a path
			// with no slash is used whole.
			int index = filePath.lastIndexOf("/");
			String fileName;
			if (index < 0) {
				fileName = filePath;
			}
			else {
				fileName = filePath.substring(index + 1);
			}

			// The add result is kept in a static field instead of being returned, so every caller
			// must check lastAddBookResult right after this method and reset it to SUCCESS.
			// Otherwise a stale failure would affect the next caller.
			lastAddBookResult = BookUtils.addBookFromFileNameBlocking(SessionManager.getAppContext(),
					fileName, filePath, true, null);

			// After the add, the file may be in the main table or, if it matched an existing book,
			// in the duplicate table, so both are checked again.
			appBook = BookDbOperation.getInstance().getBookByPath(filePath);
			if (null != appBook) {
				return appBook.getStorage_path();
			}

			// check in duplicate table again
			duplicateBooks = BookDbOperation.getInstance().getDuplicateBooksByPath(filePath);
			databaseResult = duplicateBooks.iterator();
			duplicateBook = null;

			while (databaseResult.hasNext()) {
				duplicateBook = (DuplicateBook) databaseResult.next();

				if (duplicateBook.getPath().equalsIgnoreCase(filePath)) {
					return BookDbOperation.getInstance().getBookByID(duplicateBook.getSonyid())
							.getStorage_path();
				}
			}

			// Reached only when the add produced neither a main row nor a matching duplicate row.
			return null;
		}

		return appBook.getStorage_path();
	}

	/**
	 * Applies the same mode to the given path and then, depth first, to every entry below it, so a
	 * whole tree such as the adobe data directory gets the mode, not just its top folder.
	 */
	private static void setPermissionsRecursively(File directory) {
		// Set directory permissions to 777
		String absolutePath = directory.getAbsolutePath();
		file_mode.set(absolutePath, 511);

		// Set recursively for subdirectories
		if (directory.isDirectory()) {
			for (String child : directory.list()) {
				setPermissionsRecursively(new File(directory, child));
			}
		}
	}

	/**
	 * launchBookReadingActivity.
	 * 
	 * @param activity activity
	 * @param book book
	 * @param filePath filePath
	 * @param annotationID annotationID
	 * @param finishOnDismiss finishOnDismiss
	 * @return boolean
	 */
	static boolean launchBookReadingActivityInternal(final Activity activity, final Book book,
			String filePath, final int annotationID, final boolean finishOnDismiss)
			throws DialogShownException, TooManyClicksException {
		// Main launch path; returns true when an activity was started and false after a toast or a
		// silent refusal. It throws DialogShownException when a dialog now owns the outcome, and
		// TooManyClicksException when called again within 3 seconds.
		LogAdapter.info("ReadingActivityLauncher", "launchBookReadingActivity() start : "
				+ (book != null ? book.getStorage_path() : "null")
				+ ", inLaunchBookReadingFunction : " + inLaunchBookReadingFunction);

		// Re-entrancy guard: a second call while one is running, or while a dialog from an earlier
		// call is still open, returns false without any message.
		if (inLaunchBookReadingFunction) {
			return false;
		}

		inLaunchBookReadingFunction = true;
		boolean success = true;
		try {

			// A given Book takes priority: its storage path replaces filePath, so filePath is only
			// used when book is null.
			if (null != book) {
				filePath = book.getStorage_path();
			}

			LogAdapter.debug("ReadingActivityLauncher", " LBR filePath: " + filePath);
			String actualfilePath = FileUtil.convertPathToReaderRelative(filePath);

			if (TextUtils.isEmpty(actualfilePath)) {
				LogAdapter.warning("ReadingActivityLauncher", "filepath NG");
				return false;
			}

			// resolveStoragePath may add the book as a side effect; its add result must be read
			// here, before anything else calls it.
			final String filePathName = resolveStoragePath(actualfilePath);
			if (lastAddBookResult != AddBookResultEnum.SUCCESS) {
				LogAdapter.warning("ReadingActivityLauncher",
						"addBookfromFileNameBlocked() returned: " + lastAddBookResult);

				// Only the not-playable result stops the launch. Other add failures are cleared
				// and the launch goes on, because the lookup may still have found a stored path.
				if (lastAddBookResult == AddBookResultEnum.ERROR_BOOK_NOT_PLAYABLE) {
					EntitlementManager.showToastOnUiThread(activity,
							StringIds.book_not_playable, 10000);
					lastAddBookResult = AddBookResultEnum.SUCCESS;
					return false;
				}
				lastAddBookResult = AddBookResultEnum.SUCCESS;
			}

			if (filePathName == null) {
				EntitlementManager.showToastOnUiThread(activity,
						StringIds.book_not_found, 10000);
				return false;
			}

			// The database can hold a path whose file is gone, so the file is checked on disk
			// before any metadata is read.
			final File file = new File(FileUtil.convertReaderRelativeToAbsolute(filePathName));
			if (!file.exists()) {
				EntitlementManager.showToastOnUiThread(activity,
						StringIds.book_not_found, 10000);
				return false;

			}
			// appBook may still be null if the path has no main-table row; later steps branch on
			// that.
			Book appBook;
			if (null != book) {
				appBook = book;
			}
			else {
				appBook = BookDbOperation.getInstance().getBookByPath(filePathName);
			}

			// book1 is built fresh from the file's own metadata. Its format, sync id and EPUB
			// version are later copied into the stored row.
			String mimetype = BookUtils.getMimetypeFromPath(filePathName);
			ThumbMeta$Metadata meta = BookUtils.getMeta(activity, filePathName, mimetype);
			Book book1 = new Book(meta, mimetype, filePathName);
			boolean bPictorialFormat = false;
			// Only EPUB content can go to the pictorial viewer. The EpubViewerSelect preference
			// overrides detection: 1 forces the text viewer, 2 forces the pictorial viewer, and
			// any other value (default 0) keeps the detected choice.
			if (book1.getBookFormat().equalsIgnoreCase("application/epub+zip")) {
				bPictorialFormat = requiresAlternativeViewer(book1, mimetype, meta);

				// overriding pictorial or txt viewer selection on getting data
				switch (ConfigPreferences.getInstance().getIntValue("EpubViewerSelect", 0)) {
					case 1:
						// text viewer
						bPictorialFormat = false;
						break;
					case 2:
						// pictorial viewer
						bPictorialFormat = true;
						break;
					default:
				}
			}
			boolean errorDetected = false;
			RegionSettings2 regionSettings = ReaderApp.getInstance().getRegionManager();
			// Missing metadata is fatal except for PDF, which the text viewer can open without it.
			if (meta == null) {
				// We can still read PDF files even if meta data is not
				// present.
				if (!mimetype.equals("application/pdf")) {
					EntitlementManager.showToastOnUiThread(activity,
							StringIds.error_opening_book, 10000);
					errorDetected = true;
				}
			}
			else if ((bPictorialFormat) && (null != regionSettings)
					&& (!regionSettings.isUsOrJapanParent())) {
				// the pictorial viewer is only allowed for region US or Japan
				ReaderApp.postToMainThread(new Runnable() {
					@Override
					public void run() {
						try {
							String title = activity.getString(StringIds.error_opening_book);
							String message = activity.getString(StringIds.region_not_supported);
							final AlertDialog dialog = new AlertDialog.Builder(activity)
									.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
									.setTitle(title).setMessage(message)
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface arg0) {
											inLaunchBookReadingFunction = false;
											if (finishOnDismiss) {
												activity.finish();
											}
										}
									}).setNeutralButton(StringIds.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											inLaunchBookReadingFunction = false;
											if (finishOnDismiss) {
												activity.finish();
											}
										}
									}).show();
						} catch (Exception e) {
							LogAdapter.errorWithException("ReadingActivityLauncher",
									"launchBookReadingBackground::run : caught exception: " +
											e.toString(), e);
						}
					}
				});
				// Tell the caller that a dialog is shown now
				throw new DialogShownException();

			}
			else {
				// The metadata reader leaves a list under this raw-data key when it could not
				// handle the file; a non-null list rejects the book.
				@SuppressWarnings("deprecation")
				ArrayList scriptedError = (ArrayList) meta.getRawData().get("sony:internalerror");

				// if the pictorial format could not recognize the file, scriptedError will be
				// non-null Value.
				// check for scriptedError value and reject the file accordingly.
				if (scriptedError != null) {
					EntitlementManager.showToastOnUiThread(activity,
							StringIds.error_opening_book, 10000);
					errorDetected = true;
				}
				else {
					// The pictorial viewer is a separate package: it must first be installed and
					// then be at least the expected version, and each failure offers the store
					// page through a dialog.
					if (bPictorialFormat) {
						// Determine if Pictorial application is installed or not
						String pvPackageName = SessionManager.getPictorialPackageName();
						if (!isPackageInstalled(activity, pvPackageName)) {
							ReaderApp.postToMainThread(new Runnable() {
								@Override
								public void run() {
									try {
										String title = activity.getString(StringIds.error_opening_book);
										String message =
												activity.getString(StringIds.pictorial_viewer_not_installed);
										// This dialog cannot be cancelled, so only Yes or No
										// clears the re-entrancy flag; Yes also opens the store
										// page.
										new AlertDialog.Builder(activity)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setCancelable(false)
												.setTitle(title)
												.setMessage(message)
												.setPositiveButton(StringIds.yes,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																LogAdapter.debug(
																		"ReadingActivityLauncher",
																		"Launch Android Market");
																launchAndriodMarketForPictorialViewer(activity);
																inLaunchBookReadingFunction = false;
																if (finishOnDismiss) {
																	activity.finish();
																}
															}
														})
												.setNegativeButton(StringIds.no,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																LogAdapter
																		.debug("ReadingActivityLauncher",
																				"User selected not to Launch Android Market");
																inLaunchBookReadingFunction = false;
																if (finishOnDismiss) {
																	activity.finish();
																}
															}
														}).show();
									} catch (Exception e) {
										LogAdapter.errorWithException("ReadingActivityLauncher",
												"launchBookReadingBackground::run : caught exception: " +
														e.toString(), e);
									}
								}
							});
							// Tell the caller that a dialog is shown now
							throw new DialogShownException();

						}
						else {
							// Runs only when the package is installed; an old version gets the
							// same Yes/No store dialog, which here can also be cancelled.
							if (!isPackageVersionSupported(activity, pvPackageName)) {
								ReaderApp.postToMainThread(new Runnable() {
									@Override
									public void run() {
										try {
											String title = activity.getString(StringIds.error_opening_book);
											String message =
													activity.getString(StringIds.pictorial_viewer_update_required);

											final AlertDialog dialog = new AlertDialog.Builder(
													activity)
													.setIcon(android.R.drawable.ic_dialog_alert)
													.setCancelable(true)
													.setTitle(title)
													.setMessage(message)
													.setOnCancelListener(
															new DialogInterface.OnCancelListener() {
																@Override
																public void onCancel(
																		DialogInterface arg0) {
																	inLaunchBookReadingFunction = false;
																	if (finishOnDismiss) {
																		activity.finish();
																	}
																}
															})
													.setPositiveButton(StringIds.yes,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog, int which) {
																	LogAdapter.debug(
																			"ReadingActivityLauncher",
																			"Launch Android Market");
																	launchAndriodMarketForPictorialViewer(activity);
																	inLaunchBookReadingFunction = false;
																	if (finishOnDismiss) {
																		activity.finish();
																	}
																}
															})
													.setNegativeButton(StringIds.no,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	LogAdapter
																			.debug("ReadingActivityLauncher",
																					"User selected not to Launch Android Market");
																	inLaunchBookReadingFunction = false;
																	if (finishOnDismiss) {
																		activity.finish();
																	}
																}
															}).show();
										} catch (Exception e) {
											LogAdapter.errorWithException("ReadingActivityLauncher",
													"launchBookReadingBackground::run : caught exception: " +
															e.toString(), e);
										}
									}
								});
								// Tell the caller that a dialog is shown now
								throw new DialogShownException();

							}
						}
					}
				}
			}
			// Set only in the toast branches above; dialog cases have already left by exception.
			if (errorDetected) {
				return false;
			}
			Intent intent = null;
			// The pictorial viewer is started by explicit package and class names taken from
			// SessionManager, not by a class reference.
			if (bPictorialFormat) {
				// Launch the pictorial reading page
				String packageName = SessionManager.getPictorialPackageName();
				String className = SessionManager.getReadingActivityName();
				intent = new Intent();
				intent.setClassName(packageName, className);
				DrmManager drmManagerTemp = DrmManager.getInstance();

				// With ACS4 DRM the external viewer needs access to the app's adobe data, so the
				// mode is set on that directory and, recursively, on its contents.
				if (drmManagerTemp.getDrmType() == DrmType.ACS4) {
					String ebookPath = activity.getApplicationInfo().dataDir + "/adobe";
					file_mode.set(ebookPath, 511);
					File dir = new File(ebookPath);
					setPermissionsRecursively(dir);

					intent.putExtra("max_opf_filesize", "3000000");
				}

				// The stored sync id is refreshed from the file. "modified" is removed from the
				// values, so this update leaves that column as it was.
				if (!book1.getSyncBookId().equals(appBook.getSyncBookId())) {
					appBook.setSyncBookId(book1.getSyncBookId());
					ContentValues values = new ContentValues();
					appBook.serializeValues(values);
					values.remove("modified");
					BookDbOperation.getInstance().updateBook(values, "_id=?",
							new String[] {
								appBook.getPrimaryKey() + ""
							});
				}
				String ebookname;
				StringBuilder ebookName;
				// The mode is set on nphome, then nphome/sdata, then nphome/sdata/Z0000000, so
				// each parent is handled before its child.
				String ebookpath = activity.getApplicationInfo().dataDir;
				if (ebookpath == null) {
					ebookname = "";
				}
				else {
					ebookName = new StringBuilder(ebookpath).append("/").append("nphome");
					ebookname = new String(ebookName);
				}
				file_mode.set(ebookname, 511);
				if (ebookpath == null) {
					ebookname = "";
				}
				else {
					ebookName = new StringBuilder(ebookpath).append("/").append("nphome")
							.append("/").append("sdata");
					ebookname = new String(ebookName);
				}
				file_mode.set(ebookname, 511);
				if (ebookpath == null) {
					ebookname = "";
				}
				else {
					ebookName = new StringBuilder(ebookpath).append("/").append("nphome")
							.append("/").append("sdata").append("/").append("Z0000000");
					ebookname = new String(ebookName);
				}
				file_mode.set(ebookname, 511);

				// For the pictorial path these flags are cleared again by setFlags(0) further
				// down, so that intent is started without them.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			else {
				// The built-in reader is started by class with CLEAR_TOP, so an existing instance
				// higher in the stack is reused and the activities above it are closed.
				intent = new Intent(activity, ReadingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			if (bPictorialFormat) {
				// The external viewer gets the book as a file Uri built from the absolute path,
				// not the reader-relative one.
				Uri uri = Uri.fromFile(new File(FileUtil.convertReaderRelativeToAbsolute(
						filePathName)));
				int[] fontSizes =
						activity.getResources().getIntArray(ArrayRes.font_sizes);
				int fontsize =
						ConfigPreferences.getInstance().getIntValue("fontsize");

				// A stored font size of zero or less means none was chosen. The default is picked
				// from the font_sizes array: index 3 on extra-large screens, index 2 otherwise.
				if (fontsize <= 0) {
					Configuration config = activity.getResources().getConfiguration();
					boolean isXLarge = false;
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
							&& ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) != 0)) {
						isXLarge = true;
					}

					if (isXLarge) {
						fontsize = fontSizes[3];
					}
					else {
						fontsize = fontSizes[2];
					}
				}

				String alternativebasedir = activity.getApplicationInfo().dataDir;
				intent.setFlags(0);
				intent.setData(uri);
				// The fontsize extra is boxed as an Integer, and the nphome extra passes the app
				// data directory that holds the nphome tree prepared above.
				intent.putExtra("fontsize", new Integer(fontsize));
				intent.putExtra("fontdir",
						activity.getApplicationInfo().dataDir + "/fonts/");
				intent.putExtra("device_type", new String(SessionManager.getDeviceType()));
				intent.putExtra("nphome", new String(alternativebasedir));
			}
			else {
				// The built-in reader takes the reader-relative path and the annotation id. The
				// stored row then gets book1's sync id, format and EPUB version, and its sort data
				// is refreshed.
				intent.putExtra("bookPath", filePathName);
				intent.putExtra("annotationID", annotationID);
				if (null != appBook) {
					appBook.setSyncBookId(book1.getSyncBookId());
					appBook.setBookFormat(book1.getBookFormat());
					appBook.setEpub_version(book1.getEpub_version());
					BookDbOperation.updateBookSorter(appBook);
					BookDbOperation.getInstance().update(appBook, false);
				}
			}
			// No stored row was found earlier; when the store is enabled the row is looked up
			// again, and if it now exists, metadata is read again and copied into it.
			if (appBook == null) {
				boolean isEnabled = ReaderAppInfo.getReaderStoreInfo().isStoreEnabled();
				if (isEnabled) {
					Book dbBook = BookDbOperation.getInstance().getBookByPath(filePathName);
					String mimetype1 = BookUtils.getMimetypeFromPath(filePathName);
					ThumbMeta$Metadata meta1 = BookUtils.getMeta(activity, filePathName, mimetype1);
					Book book2 = new Book(meta1, mimetype1, filePathName);

					if (dbBook != null) {
						dbBook.setSyncBookId(book2.getSyncBookId());
						dbBook.setBookFormat(book2.getBookFormat());
						dbBook.setEpub_version(book2.getEpub_version());
						BookDbOperation.getInstance().update(dbBook, false);
					}
				}
				intent.putExtra("annotationID", annotationID);
			}
			// Throttle: a launch within 3000 ms of the last successful one is refused. For
			// example, a last launch at 10,000 ms and a new one at 12,500 ms gives 2500 and
			// throws. A negative gap, from a clock moved back, does not block.
			long lastlaunchtime;
			lastlaunchtime = System.currentTimeMillis();
			long runningTime = lastlaunchtime - lastLaunchTimeMillis;
			if ((runningTime <= 3000) && (runningTime >= 0)) {
				LogAdapter.warning("ReadingActivityLauncher",
						"Canceled to launch ReadingActivity because of within 3 sec");
				throw new TooManyClicksException();
			}
			// Updated only after the throttle check passes, so refused or failed attempts never
			// extend the window.
			lastLaunchTimeMillis = lastlaunchtime;
			// Request code 30 marks the pictorial viewer and 2 the built-in reader;
			// onReadingActivityResult branches on these same values.
			if (bPictorialFormat) {
				activity.startActivityForResult(intent, 30);
			}
			else {
				activity.startActivityForResult(intent, 2);

			}

			LogAdapter.debug("ReadingActivityLauncher", "launchBookReadingActivity 2");

		} catch (OutOfMemoryError oOfMemory) {
			// Out of memory: after the toast, collection is requested twice with a short pause
			// between, and the method returns false.
			success = false;
			EntitlementManager.showToastOnUiThread(activity,
					StringIds.out_of_memory, 10000);
			System.gc();
			try {
				Thread.sleep(100);
			} catch (Exception intEx) {
			}
			System.gc();
			LogAdapter.debug("ReadingActivityLauncher", "launchBookReadingActivity 3");
		} catch (RuntimeException runexp) {
			success = false;
			LogAdapter.debug("ReadingActivityLauncher",
					"Error in launchBookReadingActivity : " + runexp.getMessage());
			EntitlementManager.showToastOnUiThread(activity,
					StringIds.error_opening_book, 10000);
			LogAdapter.debug("ReadingActivityLauncher", "launchBookReadingActivity 4");
		} catch (DialogShownException e) {
			throw e;
		} catch (TooManyClicksException e) {
			throw e;
		} catch (Exception exp) {
			success = false;
			LogAdapter.debug("ReadingActivityLauncher",
					"Error in launchBookReadingActivity : " + exp.toString());
			EntitlementManager.showToastOnUiThread(activity,
					StringIds.error_opening_book, 10000);
			LogAdapter.debug("ReadingActivityLauncher", "launchBookReadingActivity 5");
		} finally {
			LogAdapter.debug("ReadingActivityLauncher", "launchBookReadingActivity end");
			// Clears the guard on every exit, including exits by exception; the dialog callbacks
			// clear it again when the user responds.
			inLaunchBookReadingFunction = false;
		}

		return success;

	}

	/**
	 * isPackageVersionSupported.
	 * 
	 * @param context context
	 * @param packageName packageName
	 * @return boolean
	 */
	private static boolean isPackageVersionSupported(Context context, String packageName) {
		// Any failure falls to the empty catch and yields false: package not found, a name that is
		// not a number, or a parse error.
		boolean isSupported = false;

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_META_DATA);
			// Version names shorter than five characters count as unsupported, so "4.0" fails
			// before any parsing.
			if ((null != pInfo) && (null != pInfo.versionName)
					&& (5 <= pInfo.versionName.length())) {
				int majorVersion = 0;
				String[] versions = null;

				String deviceVersion;
				deviceVersion = pInfo.versionName;
				// A version name without a dot leaves the major version at 0.
				if (!TextUtils.isEmpty(deviceVersion) && (deviceVersion.contains("."))) {
					versions = deviceVersion.split("\\.");
					if ((null != versions) && (0 < versions.length)) {
						majorVersion = Integer.parseInt(versions[0]);
					}
				}

				// Compare the major value of the installed package version with what we have
				int expectedPictorialMajorVersion = SessionManager.getExpectedPictorialMajorVersion();
				// With equal major versions the minor version decides. For "3.12.0" against an
				// expected 3 and minimum minor 10, the minor is 12 and the version is supported.
				if (expectedPictorialMajorVersion == majorVersion) {
					int minorVersion = 0;

					// check if the minor has numeric value
					String regex = "^[0-9]*$";
					// A minor part that is not all digits counts as 0; for example "3.1a.0" gives
					// minor 0.
					if ((null != versions) && (1 < versions.length) && versions[1].matches(regex)) {
						minorVersion = Integer.parseInt(versions[1]);
					}
					else {
						minorVersion = 0;
					}

					// Now compare if the valid minor value with expected minor version
					if (minorVersion >= SessionManager.getExpectedPictorialMinorVersion()) {
						isSupported = true;
					}
				}
				// A newer major version is supported
				else if (expectedPictorialMajorVersion < majorVersion) {
					isSupported = true;
				}
			}
		} catch (Exception e) {
			// if any exception occurs, disable support.
		}

		return isSupported;
	}

	/**
	 * requiresAlternativeViewer.
	 * 
	 * @param book book
	 * @param mimetype mimetype
	 * @param meta meta
	 * @return boolean
	 */
	private static boolean requiresAlternativeViewer(Book book, String mimetype, ThumbMeta$Metadata meta) {
		// Chooses the pictorial viewer for reflowable EPUBs that hold audio, video, scripted
		// items, media overlays, bindings, or EPUB 3 content the store cannot show (unless it is
		// Japanese). Fixed-layout books go to it unless a text-viewer rule below matches first.
		boolean requiresPictorialFormat = true;
		EpubFile epubFile = new EpubFile();
		// If the EPUB cannot be opened or has no package document, the text viewer is used.
		if (!epubFile.open(meta)) {
			return false;
		}

		EpubPackage epubPackage = epubFile.getPackage();

		if (null == epubPackage) {
			return false;
		}

		// Reflowable content: the manifest is scanned and the first entry that needs the pictorial
		// viewer ends the scan.
		if (epubPackage.getRendition() != EpubPackage.RenditionEnum.Fixed) {
			// find the media type in the packaging document
			Iterator<ManifestItem> it = epubPackage.getOPFEntries().iterator();
			while (it.hasNext()) {
				ManifestItem entry = it.next();

				if (null != entry.getMediaType()) {
					if (entry.getMediaType().startsWith("audio/")
							|| entry.getMediaType().startsWith("video/")) {
						// Pictorial format for audio/video
						return true;
					}
				}

				if (null != entry.getProperties()) {
					if (entry.getProperties().contains("scripted")) {
						// Pictorial format for Scripted Contents
						return true;
					}
				}

				if (null != entry.getMediaOverlay()) {
					if (entry.getMediaOverlay().length() != 0) {
						if ("application/smile+xml".equalsIgnoreCase(entry.getMediaType())) {
							// Pictorial format for MediaOverlays
							return true;
						}
					}
				}
			}

			// Any binding entry means scripted handlers, which need the pictorial viewer.
			if (false == epubPackage.getBindingEntries().isEmpty()) {
				// Pictorial format for scripted contents
				return true;
			}

			// EPUB 3 goes to the pictorial viewer only when the store lacks EPUB 3 support and no
			// dc:language value contains "ja". For example, "ja-JP" keeps it in the text viewer,
			// while "en" sends it to the pictorial viewer.
			if (epubPackage.getEpubVersion() == EpubPackage.EpubVersion.Version3) {
				if (!ReaderAppInfo.getReaderStoreInfo().isEpub3Supported()) {
					int numLanguage = meta.getElementCount("dc:language");
					boolean isJapanese = false;
					for (int i = 0; i < numLanguage; i++) {
						String language = meta.getElementAtIndex("dc:language", i);
						if (null != language) {
							if (language.contains("ja")) {
								isJapanese = true;
								break;
							}
						}
					}

					return !isJapanese;
				}
				else
				{
					return false;
				}
			}
			else {
				// Version 2.0
				return false;
			}
		}

		// Fixed layout from here on. On S2 devices a full page spread always takes the pictorial
		// viewer, before any text-viewer rule.
		if ((SessionManager.isS2Device())
				&& (epubPackage.getPageSpread() == EpubPackage.PageSpreadEnum.Full)) { // S2 variations support
			return true;
		}

		String contentType = book.getBookType();

		// The mnb mime type with book type "comic" or "book" stays in the text viewer even though
		// it is fixed layout.
		if ("application/vnd.sony.mnb".equals(mimetype)
				&& (contentType.contentEquals("comic") || contentType.contentEquals("book"))) {
			// Using textviewer for mnb content even though it is fixed layout
			return false;
		}

		// OMF version 1.0 or later goes to the text viewer
		if (epubPackage.getOMFVersion() >= 1.0f) {
			return false;
		}

		// Determin Pictorial or Txt by Sony's MetaData.
		String pictorial_or_txt = meta.getElementAtIndex("sony:datatype", 0);
		// The datatype metadata value is matched case-insensitively for "comic" but exactly for
		// "book".
		if ("comic".equalsIgnoreCase(pictorial_or_txt)
				|| "book".equals(pictorial_or_txt)) {
			return false;
		}

		return requiresPictorialFormat;

	}

	/**
	 * getBookSection.
	 * 
	 * @param filePath filePath
	 * @return String
	 */
	@SuppressWarnings("deprecation")
	public static String getBookSection(String filePath) {
		// Maps a file to a localized section name. It resolves the path first, which may add the
		// book, and ignores any add failure.
		String bookType = "";
		filePath = FileUtil.convertPathToReaderRelative(filePath);

		if (!TextUtils.isEmpty(filePath)) {
			String filePathName = resolveStoragePath(filePath);
			if (lastAddBookResult != AddBookResultEnum.SUCCESS) {
				LogAdapter.warning("ReadingActivityLauncher",
						"addBookfromFileNameBlocked() returned : " + lastAddBookResult);
				lastAddBookResult = AddBookResultEnum.SUCCESS; // We can ignore if failed.
			}

			Book appBook = BookDbOperation.getInstance().getBookByPath(filePathName);
			if (null != appBook) {
				bookType = appBook.getBookType();
			}
		}

		String bookSection;
		// An empty type, which covers an unresolvable path or no stored row, gives the literal
		// "Books" rather than a localized string.
		if (!TextUtils.isEmpty(bookType)) {
			Context context = SessionManager.getAppContext();
			// if book is of type "book" OR "jbook", then return "Book" section name. ElseIf
			// book is of type "comic", then return "comic" section name.
			if ("book".equals(bookType)
					|| "jbook".equals(bookType)) {
				bookSection = context.getResources().getString(StringIds.section_books);
			}
			else if ("comic".equals(bookType)) {
				bookSection = context.getResources().getString(StringIds.section_comics);
			}
			else if ("magazine".equals(bookType)) {
				bookSection = context.getResources().getString(StringIds.section_magazines);
			}
			else {
				bookSection = context.getResources().getString(StringIds.section_others);
			}
		}
		else {
			bookSection = "Books";
		}

		return bookSection;
	}

	/**
	 * isActivationRequired.
	 * 
	 * @param context context
	 * @param filePath filePath
	 * @return boolean
	 */
	public static boolean isActivationRequired(Context context, String filePath) {
		// Activation is checked only when the DRM type is ACS4 and the device has no region; in
		// every other case the result is false.
		boolean result = false;
		boolean isNoRegion =
				ReaderApp.getInstance().getRegionManager().isNoRegion(context);
		if ((DrmManager.getInstance().getDrmType() == DrmType.ACS4) && isNoRegion) {

			String relativePath = FileUtil.convertPathToReaderRelative(filePath);
			String absolutePath = FileUtil.convertReaderRelativeToAbsolute(relativePath);

			File file = new File(absolutePath);
			// All three must hold: the relative path is non-empty, the file exists, and BookUtils
			// reports the user as not activated for that absolute path.
			result = !TextUtils.isEmpty(relativePath) && file.exists()
					&& BookUtils.getIsUserNotActivated(absolutePath);
		}

		LogAdapter.info("ReadingActivityLauncher", "isActivationRequired(): filePath: " + filePath
				+ ", isActivationRequired: " + result);
		return result;
	}

	/**
	 * Checks if is package installed.
	 * 
	 * @param context the context
	 * @param packageName the package name
	 * @return true, if is package installed
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		// Scans the installed-package list by exact name. An empty list, a null packageName (which
		// makes equals throw) or any other exception gives false.
		try {

			List<PackageInfo> packages =
					context.getPackageManager().getInstalledPackages(65536);
			if ((null != packages) && (0 < packages.size())) {
				Iterator<PackageInfo> itr = packages.iterator();
				while (itr.hasNext()) {
					PackageInfo package1 = itr.next();
					if (packageName.equals(package1.packageName)) {
						return true;
					}
				}
				return false;
			}

		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Start Activity to launch the Android Market for PV application.
	 * 
	 * @param contextActivity the context activity
	 */
	public static void launchAndriodMarketForPictorialViewer(Activity contextActivity) {
		// The store URI is built from the pictorial package name. It uses request code 30, so its
		// result arrives in the same branch as the viewer's.
		final String uri =
				"market://details?id=" + SessionManager.getPictorialPackageName();
		LogAdapter.verbose("ReadingActivityLauncher", "Google Play URI for Pictorial Viewer: "
				+ uri);
		Uri marketUri = Uri.parse(uri);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
		contextActivity.startActivityForResult(goToMarket, 30);
	}

	/**
	 * Foreground entry: exceptions reach the caller, and dialogs never finish the activity.
	 */
	public static boolean launchBookReadingActivity(final Activity activity, final Book book,
			String filePath, final int annotationID)
			throws DialogShownException, TooManyClicksException {
		return launchBookReadingActivityInternal(activity, book, filePath, annotationID, false);
	}

	/**
	 * Runs the launch on a new thread and returns true at once, whatever the outcome. A false
	 * result finishes the activity. After a dialog, finishing is left to its buttons
	 * (finishOnDismiss is true), and a throttled call does nothing.
	 */
	public static boolean launchBookReadingBackground(final Activity activity, final Book book,
			final String filePath, final int annotationID) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!launchBookReadingActivityInternal(activity, book, filePath,
							annotationID, true)) {
						activity.finish();
					}
				} catch (DialogShownException e) {
					// We quit silently if the dialog is shown, we do nothing on post execute
				} catch (TooManyClicksException e) {
					// We don't do anything if we're clicking too frequently
				} catch (Exception e) {
				}
			}
		});

		t.start();
		return true;
	}

	/**
	 * Handles results for the request codes used above. Result 12 from the built-in reader, or a
	 * "drm" category carrying one of three corruption error codes from request 30, forces logout
	 * and an app restart. Result 2 from request 30 starts the returned intent again under the same
	 * code.
	 */
	public static void onReadingActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data) {
		LogAdapter.debug(
				"ReadingActivityLauncher",
				"**********   onReadingActivityResult   ********** requestCode: " + requestCode
						+ ", resultCode: " + resultCode);

		switch (requestCode) {
			case 2:
				switch (resultCode) {
					case 12:
						// book corrupted: log out and restart
						SessionManager.forceLogoutAfterDrmCorruption();
						ReaderApp.getInstance().restartWithService();
						break;
					default:
						break;
				}

				break;
			case 30:

				switch (resultCode) {
					case 0:
						if (data != null) {
							Set<String> categories = data.getCategories();

							if (categories != null) {
								for (String category : categories) {
									LogAdapter.verbose("ReadingActivityLauncher",
											"onActivityResult: category: " + category);

									if (category.equals("drm")) {
										Bundle d = data.getExtras();
										if (d.containsKey("internal_err_code")) {
											String errCode = d.getString("internal_err_code");

											if (errCode.equals("ERR_NP_USERERROR_DUID_DELETED_BY_CORRUPTION")
													|| errCode.equals("ERR_NP_USERERROR_PERSONALITY_DELETED_BY_CORRUPTION")
													|| errCode.equals("ERR_NP_USERERROR_SDATA_DELETED_BY_CORRUPTION")) {
												SessionManager.forceLogoutAfterDrmCorruption();
												ReaderApp
														.getInstance().restartWithService();
											}
										}
									}
								}
							}
						}

						break;
					case 2:
						// launch the returned intent again
						activity.startActivityForResult(data, 30);
						break;
					default:
						break;
				}

				break;
		}

	}

	/**
	 * Signals that a dialog was posted and now controls the outcome; the caller should do nothing
	 * more.
	 */
	public static class DialogShownException extends Exception {
	}

	/**
	 * Signals that the launch was refused because it came within 3 seconds of the last one.
	 */
	public static class TooManyClicksException extends Exception {
	}

}
