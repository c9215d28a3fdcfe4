/*
 * Copies a content Uri's data into a file under the "Reader" folder on external storage. parseUri
 * queries the provider and fills the shared fileData, fileName and fileSize fields.
 * saveContentData then opens the stream, and saveStreamToFile uses those fields to decide whether
 * to write and where. A name must therefore be set, by parseUri or setFileName, before saving can
 * produce a file. Failures show a short save-error Toast and return null instead of throwing.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentSchemeHandler {

	private static final String logTag = ContentSchemeHandler.class
			.getSimpleName();
	private String fileName = null;
	/**
	 * -1 means the size is unknown, and saveStreamToFile then falls back to the stream's
	 * available() count.
	 */
	private int fileSize = -1;
	private Uri fileData = null;
	private Context context;

	public ContentSchemeHandler(Context mContext) {
		context = mContext;
	}

	/**
	 * Returns null when the provider cannot open the Uri, after logging and showing the save-error
	 * Toast, so callers must check for null.
	 */
	private InputStream openContentStream(Uri uri) {
		InputStream inputStream = null;
		ContentResolver contentResolver = context.getContentResolver();
		try {
			inputStream = contentResolver.openInputStream(uri);
		} catch (FileNotFoundException e) {
			LogAdapter.error(logTag, "FileNotFoundException from openInputStream(). Quitting!!");
			Toast.makeText(context, context.getString(StringIds.contentSaveError), 0).show();
		}
		return inputStream;
	}

	private String saveStreamToFile(InputStream inputStream) {
		String path = null;

		try {

			// A size taken from parseUri is kept as is; only the -1 value is replaced by
			// available(), which counts bytes readable without blocking and can be 0.
			if (fileSize == -1) {
				fileSize = inputStream.available();
			}

			LogAdapter.debug(logTag, "Content Size: " + fileSize);
			LogAdapter.debug(logTag, "Content Name: " + fileName);

			// For example, a SIZE column of 0 leaves fileSize at 0, so nothing is written and null
			// is returned even if the stream holds data.
			if (fileSize > 0 && fileName != null) {

				String baseDirPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/Reader/";
				String filePath = baseDirPath
						+ fileName;
				// Rejects a name such as "../x.epub" whose canonical form leaves the base
				// directory; the IOException is handled by the catch below and yields null.
				if (!isInsideDirectory(new File(baseDirPath), new File(filePath))) {
					throw new IOException("Content name resolves outside the Reader directory");
				}
				FileOutputStream fileOutputStream = new FileOutputStream(filePath);
				byte[] buffer = new byte[8192];

				int bytesRead;
				// Each read asks for at most the buffer length; the loop ends when
				// read returns 0 or -1.
				while ((bytesRead = inputStream.read(buffer, 0,
						buffer.length)) > 0) {
					fileOutputStream.write(buffer, 0, bytesRead);
				}

				fileOutputStream.close();
				// The path is only returned once the file was written completely.
				path = filePath;

			} else {
				LogAdapter.warning(logTag, "File size is less than 0 or Filename is null. Quitting!!");
				Toast.makeText(context, context.getString(StringIds.contentSaveError), 0)
						.show();
			}

		} catch (IOException e) {
			// Any failure while checking, reading or writing leaves path null, so a partly written
			// file is never reported as saved.
			Toast.makeText(context, context.getString(StringIds.contentSaveError), 0).show();

		}
		return path;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		// Appending the separator keeps a sibling such as "/sdcard/ReaderOld" from matching the
		// prefix "/sdcard/Reader".
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	public Uri getFileData() {
		return fileData;
	}

	public String getFileName() {
		return fileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Prefers the DATA column. Only when DATA is absent or null does it fall back to DISPLAY_NAME,
	 * then TITLE, together with SIZE. A missing column is logged and leaves the earlier field
	 * value unchanged.
	 */
	public void parseUri(Uri uri) {

		String[] columns = new String[] { MediaStore.Audio.Media.DATA,
				OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
				MediaStore.Audio.Media.TITLE };

		Cursor cursor = context.getContentResolver().query(uri, columns, null,
				null, null);

		if (cursor != null) {
			try {
				// Only the first row is read, and an empty result changes no fields.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					int dataColumnIndex = cursor
							.getColumnIndex(MediaStore.Audio.Media.DATA);

					if (dataColumnIndex != -1) {
						String val = cursor.getString(dataColumnIndex);

						if (val != null) {
							// A non-null DATA value skips the name and size lookup below entirely.
							setFileData(Uri.parse(val));
							LogAdapter.debug(logTag, "DATA found in cursor:File DATA -> " + fileData);
						} else {
							LogAdapter.warning(logTag, "DATA found but value is null in cursor!!");
						}
					}

					if (getFileData() == null) {
						LogAdapter.warning(logTag, "Uri not found from DATA. Will try with DISPLAY_NAME/TITLE and SIZE!!");
						int nameColumnIndex = cursor
								.getColumnIndex(OpenableColumns.DISPLAY_NAME);

						if (nameColumnIndex == -1) {
							LogAdapter.warning(logTag, "DISPLAY_NAME not found, trying with TITLE");
							nameColumnIndex = cursor
									.getColumnIndex(MediaStore.Audio.Media.TITLE);

							if (nameColumnIndex == -1) {
								LogAdapter.warning(logTag, "TITLE also not found in cursor!!!");
							} else {
								setFileName(cursor.getString(nameColumnIndex));
							}
						} else {
							setFileName(cursor.getString(nameColumnIndex));
						}

						int sizeColumnIndex = cursor
								.getColumnIndex(OpenableColumns.SIZE);
						if (sizeColumnIndex == -1) {
							LogAdapter.warning(logTag, "SIZE not found in cursor!!");
						} else {
							setFileSize(cursor.getInt(sizeColumnIndex));
						}

					}
				}

			} finally {
				// The finally block closes the cursor even when a column read throws.
				cursor.close();
			}
		}
	}

	/**
	 * Returns the written path or null. The stream is closed here whether or not saving succeeded,
	 * and only a non-null path is passed to MTPScanUtil.addFileP.
	 */
	public String saveContentData(Uri uri) {
		String path = null;
		InputStream inputStream = openContentStream(uri);

		if (inputStream != null) {
			// When FileUtil.hasStorage(true) is false, nothing is written and path stays null.
			if (FileUtil.hasStorage(true)) {

				path = saveStreamToFile(inputStream);

			} else {
				LogAdapter.warning(logTag, "External Storage not available to save file. Quitting!!");
				Toast.makeText(context, context.getString(StringIds.contentSaveError), 0).show();
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogAdapter.error(logTag, "IOException from inputStream close(). Quitting!!");
				}
			}
		}
		if (path != null) {
			MTPScanUtil.addFileP(context, path);
		}
		return path;
	}

	public void setFileData(Uri fileData) {
		this.fileData = fileData;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
}
