/*
 * Fulfils the book held in a task's payload, all from the constructor. It resets the book's
 * status, asks a fresh activation connection for a fulfilment URL through the entitlement lookup,
 * and branches on the result. With no URL it either deletes the book record or resets the book to
 * the "download" state. With a URL it saves the URL on the book and sends a download request
 * carrying the book's details to the reader service. The session is cleared at the end of each
 * branch, except when the DRM type is Marlin, which throws first.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.activation.StoreOpsFactory;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.util.HashMap;

public final class FulfillmentHandler {

  /**
   * Resolves the download url of the task's book and requests its download.
   * 
   * @param task
   *          task whose payload holds the book to fulfil.
   */
  public FulfillmentHandler(final ExternalTask task) {
    payload = (BookPayload) task.getPayload();
    Book book = payload.book;
    LogAdapter.debug("HandleFullfilment", "Calling DownloadProgressCache...");
    ContentStatus.updateStatus(book.getPrimaryKey(), 0);
    LogAdapter.debug(
        "HandleFullfilment HandleFullfilment ",
        "url: " + book.getContent_url() + "\t" + "bookid: " + book.getBookid());
    ActivationService connection = StoreOpsFactory.create();
    // A null or empty URL sends control to the failure branch, where the connection's error count
    // is read as the status code.
    String fulfillUrl = EntitlementHandler.getUrlForEntitlement(connection,
        book);
    if (TextUtils.isEmpty(fulfillUrl)) {
      int errorCount = connection.getErrorCount();
      LogAdapter.debug("HandleFullfilment HandleFulfillment",
          "book: entitlement bookid=" + book.getEntitlement_book_id()
              + ", statusCode=" + errorCount);
      // Only this status code removes the book record; any other failure keeps the book and sets
      // its state back to "download".
      if (errorCount == -40803) { // EXPIRED
        LogAdapter.debug("HandleFullfilment HandleFullfilment",
            "book expired: entitlement bookid="
                + book.getEntitlement_book_id() + ", statusCode=" + errorCount
                + ", deleting book");
        BookDbOperation.getInstance().delete(book, true);
      } else {
        book.setBook_state("download");
        BookDbOperation.getInstance().update(book, true);
      }
      connection.clearSession();
    } else {
      // The resolved URL is stored on the book and saved before the download is requested, so the
      // stored record names the URL being fetched.
      book.setContent_url(fulfillUrl);
      BookDbOperation.getInstance().update(book, false);
      if (TextUtils.isEmpty(fulfillUrl)) {
        new ErrorActionHandler().reportAction(connection.getErrorCount(),
            connection.getLastStatus(), connection.getErrorType(),
            connection.getStoreId());
      }
      // A Marlin DRM type ends fulfilment with an exception, which skips the session clear at the
      // end of this branch.
      if (DrmManager.getInstance().getDrmType() == DrmType.MARLIN) {
        throw new UnsupportedOperationException(
            "Marlin DRM download not supported by this class: "
                + "downloadBooks failed url: " + fulfillUrl);
      } else {
        // Entitlement and store ids go into the request only when the store info supports
        // entitlements; URL, primary key, title, content flag and file size are added in every
        // case.
        HashMap params = new HashMap<>();
        params.put("downloadBookUrl", fulfillUrl);
        params.put("downloadBookPrimaryKey", book.getPrimaryKey());
        params.put("downloadBookName", book.getTitle());
        params.put("isSonyContent", "true");
        if (ReaderAppInfo.getReaderStoreInfo().supportsEntitlements()) {
          params.put("entitlementID", book.getEntitlement_book_id());
          params.put("storeID", book.getStoreId());
        }
        params.put("downloadBookFileSize", book.getFile_size());
        // 3: download request
        ReaderServiceBinding.getInstance().requestService(3, params);
      }
      connection.clearSession();
    }
  }

  // payload cast: BookPayload
  private BookPayload payload;
}
