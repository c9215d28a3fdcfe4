package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draratro.drbd.android.net.NetworkUtils;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.views.ContentDLDialog;

public class ContentDLUtil {

	/**
	 * In case of a large file on a non Wi-Fi connection, displays a confirmation dialog.
	 * 
	 * @param context
	 * @param listener
	 * @param book instance checked for file size
	 * @return 0:no error, 1:in downloading, 2:file size check dialog displayed, 3:Internet error, 4:Context, listener and Book instance cannot be <code>null</code>
	 */
	public static int contentSizecheckAndDL(Context context, FilesizeCheckDialogListener listener, Book book) {
		
		// preinitialize as error
		int retValue = 4;
		
		if(context != null && listener != null && book != null) {
			// preinitialize as no error for valid result
			retValue = 0;

			// When Wi-Fi is connected, every other check is skipped and 0 is returned, even for
			// large files or books already downloading.
			ConnectivityManager conmanager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNet = conmanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean wifiConnected = (wifiNet != null && wifiNet.getState() == NetworkInfo.State.CONNECTED);
			
			if(wifiConnected) {
				retValue = 0;
			} else {
				if(NetworkUtils.isNetworkConnected(context)) {
					// none Wi-fi look into filesize and stuff
					
					if("downloadingprogress".equals(book.getBook_state())) {
						// already downloading
						retValue = 1;
					} else {
						String bookFileSize = book.getFile_size();
						// The file size is a decimal string; 50000000 or more asks the user first.
						// A non-numeric string makes parseLong throw NumberFormatException.
						if(bookFileSize != null && bookFileSize.length() > 0 && 50000000L <= Long.parseLong(bookFileSize)) {
							// Large file - ask the user via dialog
							ContentDLDialog dialog = new ContentDLDialog(context);
							dialog.initialize(listener);
							// show() does not block. A return of 2 means the user's choice arrives
							// later through the listener.
							dialog.show();
							
							// Note: We must wait for user selection at this moment.
							
							retValue = 2;
						}
					}
				} else {
					// No connection
					retValue = 3;
				}
			}
			
		}

		return retValue;
	}

	public interface FilesizeCheckDialogListener {
		public void onButtonClickContinue();
		public void onButtonClickSettings();
		public void onButtonClickCancel();
	}
}
