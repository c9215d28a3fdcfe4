/*
 * Starts the download of one book, choosing the path by DRM type, and both paths first mark the
 * book "downloadingprogress" in the database. The Marlin path schedules an ExternalTask whose
 * SyncState has count 1, so BookDownloader resolves the URL from the book's entitlement. Other DRM
 * types request service 3 directly with the content URL. Either way the owner's entitlement list
 * for downloadKey loses the book.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.util.HashMap;

final class BookDownloadRequest {
	/**
	 * Handler whose entitlement list is trimmed after dispatch. downloadKey selects the list, and
	 * an empty key skips the trimming.
	 */
	final EntitlementHandler owner;
	final String downloadKey;

	BookDownloadRequest(final EntitlementHandler entitlementhandler, String downloadKey) {
		owner = entitlementhandler;
		this.downloadKey = downloadKey;
	}

	public final boolean downloadBook(String contentUrl, String boookId, Book book) {
		// Only the non-Marlin path with an empty contentUrl returns false. The Marlin path returns
		// true even when contentUrl is empty.
		boolean bSuccess = true;

		LogAdapter.debug("HandleEntitlement", "BookDownload.downloadBook: id: " + boookId + ", url: " + contentUrl);

		if (DrmManager.getInstance().getDrmType() == DrmType.MARLIN) {
			book.setBook_state("downloadingprogress");
			BookDbOperation.getInstance().update(book, true);

			// Remove the book from the entitlement list,
			// using both the given book id and the book's own id
			if (!TextUtils.isEmpty(downloadKey)) {
				owner.removeFromEntitlementList(this.downloadKey, boookId);
				owner.removeFromEntitlementList(this.downloadKey, book.getBookid());
			}

			final ExternalTask task = new ExternalTask(13);
			SyncState state = new SyncState();
			state.count = 1;
			state.text = contentUrl;
			state.book = book;
			task.setPayload(state);
			ExternalTaskScheduler.getInstance().addTask(task);
		} else {
			if (!TextUtils.isEmpty(contentUrl)) {
				book.setBook_state("downloadingprogress");
				BookDbOperation.getInstance().update(book, true);

				HashMap parameters = new HashMap();
				parameters.put("downloadBookUrl", contentUrl);
				parameters.put("downloadBookPrimaryKey", book.getPrimaryKey());
				parameters.put("downloadBookName", book.getTitle());
				parameters.put("downloadBookFileSize", book.getFile_size());
				parameters.put("isSonyContent", "true");
				// Entitlement and store ids are sent only when the store reports that it needs
				// entitlement info.
				if (ReaderAppInfo.getReaderStoreInfo().needsEntitlementInfo()) {
					parameters.put("entitlementID", book.getEntitlement_book_id());
					parameters.put("storeID", book.getStoreId());
				}

				ReaderServiceBinding.getInstance().requestService(3, parameters);

				// Remove the book from the entitlement list
				if (!TextUtils.isEmpty(downloadKey)) {
					owner.removeFromEntitlementList(this.downloadKey, boookId);
				}
			} else {
				bSuccess = false;
			}
		}

		return bSuccess;
	}
}
