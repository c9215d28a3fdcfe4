/*
 * Downloads the books named by one ExternalTask, doing all the work synchronously inside the
 * constructor. The count of the SyncState payload picks the source: 0 means text holds a download
 * URL, percent-encoded or not, while 1 or 2 mean a Book whose URL is resolved from its entitlement
 * and saved. downloadBooks2 authenticates against that URL, reads the SOAP ReplyDownload reply and
 * requests service 3 for each Product. handleHttpError maps error replies to an ActivationStatus
 * for ErrorActionHandler. A Book that fails goes back to the "download" state, and the session is
 * cleared before each return.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.drbd.android.app.NotificationBuilder;
import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.Ssx.Xml;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.UrlDecoder;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.activation.ProxyResponse;
import com.draratro.drbd.reader.activation.StoreOpsFactory;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookDownloader {
	private final static String logTag = BookDownloader.class.getSimpleName();

	/**
	 * Set only for counts 1 and 2, and stays null for count 0, which downloadBooks2 relies on when
	 * it falls through to the shared per-product request.
	 */
	private Book book = null;
	private SyncState request = null;

	public BookDownloader(ExternalTask task) {
		ActivationService svc = StoreOpsFactory.create();

		String url = null;
		request = (SyncState) task.getPayload();

		if (request.count == 0) {
			url = request.text;
			LogAdapter.debug(logTag, logTag + ": url: " + url);
			if (url.startsWith("http%3A%2F%2F") || url.startsWith("https%3A%2F%2F")) {
				url = UrlDecoder.decode(url);
				LogAdapter.debug(logTag, logTag + ": url decoded: " + url);
			}
		} else if (request.count == 1 || request.count == 2) {
			book = request.book;
			LogAdapter.debug(logTag, logTag + ": url: " + book.getContent_url() + "\tbookid: " + book.getEntitlement_book_id());

			// An empty result means the entitlement lookup failed, and svc then holds the status
			// code.
			url = EntitlementHandler.getUrlForEntitlement(svc, book);

			if (TextUtils.isEmpty(url)) {
				int statusCode = svc.getErrorCount();
				LogAdapter.debug(logTag, logTag + ": book: entitlement bookid=" + book.getEntitlement_book_id()
						+ ", statusCode=" + statusCode);

				// The log and handleHttpError both treat code -40803 as an expired book, so the
				// record is deleted rather than reset for a retry.
				if (statusCode == -40803) {
					LogAdapter.debug(logTag, logTag + ": book expired: entitlement bookid=" + book.getEntitlement_book_id()
							+ ", statusCode=" + statusCode + ", deleting book");
					BookDbOperation.getInstance().delete(book, true);
				} else {
					book.setBook_state("download");
					BookDbOperation.getInstance().update(book, true);
				}

				svc.clearSession();
				return;
			}

			// Save the Url to database
			LogAdapter.debug(logTag, logTag + ": book: entitlement bookid=" + book.getEntitlement_book_id() + ", url=\""
					+ url + "\"");
			book.setContent_url(url);
			// The resolved URL is persisted before the download starts, so the book keeps it even
			// if the download fails.
			BookDbOperation.getInstance().update(book, false);
		}

		if (TextUtils.isEmpty(url) && book != null) {
			new ErrorActionHandler().reportAction(svc.getErrorCount(), svc.getLastStatus(), svc
					.getErrorType(), svc.getStoreId());

			book.setBook_state("download");
			BookDbOperation.getInstance().update(book, true);

			svc.clearSession();

			return;
		}

		try {
			boolean isSuccess = this.downloadBooks2(svc, url);
			// Only URL-driven downloads (count 0) schedule the follow-up ExternalTask 7 with
			// isDownloadReq set and remove the URL from the download_google_books list.
			if (isSuccess && request.count == 0) {
				ExternalTask task1 = new ExternalTask(7);
				Bundle data = new Bundle();
				data.putBoolean("isDownloadReq", true);
				task1.setPayload(data);
				ExternalTaskScheduler.getInstance().addTask(task1);

				// update the "download_google_books" preference
				String googlebooks = ConfigPreferences.getInstance().getStringValue(
						"download_google_books");
				if (!TextUtils.isEmpty(googlebooks)) {
					try {
						// remove the processed url from the list
						googlebooks = googlebooks.replace(url, "").replace(",,", ",");
						if (googlebooks.startsWith(",")) {
							googlebooks = googlebooks.substring(1);
						}
						if (googlebooks.endsWith(",")) {
							googlebooks = googlebooks.substring(0, googlebooks.length() - 1);
						}

						ConfigPreferences.getInstance().setStringValue(
								"download_google_books", googlebooks);
					} catch (Exception e) {
						// ignore
					}
				}
			}

			if (!isSuccess && book != null) {
				// download failed, put book back into download
				book.setBook_state("download");
				BookDbOperation.getInstance().update(book, true);
			}
		} catch (Exception e) {
			LogAdapter.errorWithException(logTag, "Caught exception: " + e.toString(), e);
			if (book != null) {
				book.setBook_state("download");
				BookDbOperation.getInstance().update(book, true);
			}
		}

		svc.clearSession();

		return;
	}

	/**
	 * Sends service request 3. The authToken argument goes out as actionTokenUrl and userId as
	 * downloadBookUrl, and callers pass the product's ATURL and CURL values there. Without a book,
	 * only the DRM type, service id and those two values are sent.
	 */
	private static void requestDownloadService(Book book, String storeId, String authToken, String userId) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DRM", DrmManager.getInstance().getDrmType().toString());

		parameters.put("serviceID", storeId);
		parameters.put("actionTokenUrl", authToken);
		parameters.put("downloadBookUrl", userId);

		if (book != null) {
			parameters.put("downloadBookPrimaryKey", "" + book.getPrimaryKey());
			parameters.put("downloadBookName", book.getTitle());
			parameters.put("downloadBookAuthor", book.getAuthor());
			parameters.put("downloadBookAccrualMethod", book.getAccrual_method());
			parameters.put("isSonyContent", "true");
		}
		ReaderServiceBinding.getInstance().requestService(3, parameters);
	}

	/**
	 * Reports only responses whose HTTP code is 400 to 599, so a 200 passed in produces no report.
	 * The error code comes from the XML attribute cor:error@code, or, when parsing fails, from
	 * known codes found in the raw text, and is then mapped to a status. For example, an
	 * unparsable 503 containing "-20011" ends as NeedAuthToken with code -20011, while a 503 with
	 * no known code stays StoreDown with errCode 503.
	 */
	private static void handleHttpError(final ProxyResponse response) {

		ActivationStatus activationResponse = ActivationStatus.AllGood;
		AdobeErrorType errorType = AdobeErrorType.NothingToSeeMoveAlong;

		if (response.code >= 400 && response.code <= 599) {
			// The message is technically an error...

			String message = null;
			int errCode = response.code;
			ActivationStatus status = ActivationStatus.AllGood;

			if (response.code == 503) {
				status = ActivationStatus.StoreDown;
			}

			try {
				// The body is read as the first retryCount bytes of content, the same span the XML
				// parser gets below.
				message = new String(response.content, 0, response.retryCount);
			} catch (Exception e) {
				// ignore, the message is then not used for the mapping
			}

			Ssx ssx = SsxFactory.createSsx();
			try {
				Ssx.Xml doc = ssx.parse(response.content, 0, response.retryCount, "");
				errCode = doc.getInt("cor:error@code");

			} catch (Exception e) {
				// no error code in the response, look for known codes in the raw message

				if (!TextUtils.isEmpty(message)) {
					if (message.contains("-20004") || message.contains("-20003")) {
						status = ActivationStatus.ClockError;
						errCode = -20004;
					} else if (message.contains("-20011")) {
						status = ActivationStatus.NeedAuthToken;
						errCode = -20011;
					} else if (message.contains("40803")) {
						status = ActivationStatus.BookExpired;
						errCode = -40803;
					}
				}

			}

			// map the errcode if it was found
			switch (errCode) {
			case -20004:
			case -20003:
				status = ActivationStatus.ClockError;
				break;

			case -20011:
				status = ActivationStatus.NeedAuthToken;
				break;

			case -40803:
				status = ActivationStatus.BookExpired;
				break;

			}

			// errorType is always NothingToSeeMoveAlong and the store id is empty in this report.
			activationResponse = status;
			new ErrorActionHandler().reportAction(errCode, activationResponse, errorType, "");
		}
	}

	/**
	 * Returns true only when authentication gives HTTP 200, the reply parses, ResultCode is 0 and
	 * every product is handled without an exception. A null authentication result is reported from
	 * svc's own error state instead of through handleHttpError.
	 */
	private boolean downloadBooks2(final ActivationService svc, final String url) {

		// Authenticate with the download url
		ProxyResponse authenticationResult = svc.authenticate("GET", url, NetworkPreferences.getInstance()
				.getUserAgent());
		if (authenticationResult == null) {
			new ErrorActionHandler().reportAction(
					svc.getErrorCount(), svc.getLastStatus(), svc.getErrorType(), svc.getStoreId());
			return false;
		}

		try {

			int httpResponse = authenticationResult.code;
			if (httpResponse != 200) {
				LogAdapter.error(logTag, "downloadBooks() fail : httpStatusCode=" + httpResponse);
				handleHttpError(authenticationResult);
				return false;
			}

			Ssx documentProtocol = SsxFactory.createSsx();
			Ssx.Xml doc = documentProtocol.parse(authenticationResult.content, 0,
					authenticationResult.retryCount, "");
			String xml = doc.toXml();
			LogAdapter.debug(logTag, "downloadBooks: Download mbbs xml : " + xml);

			String sSvcUid = doc.get("soap:Body/ReplyDownload/SVCUID");
			String sStoreId = doc.get("soap:Body/ReplyDownload/StoreID");
			String sResultCode = doc.get("soap:Body/ReplyDownload/ResultCode");
			// A missing or non-numeric ResultCode throws here and ends in the catch below, which
			// returns false.
			int resultCode = Integer.parseInt(sResultCode);
			LogAdapter.debug(logTag, "downloadBooks: SVCUID : " + sSvcUid + ", StoreID : " + sStoreId
					+ ", ResultCode : " + sResultCode);

			if (resultCode != 0) {
				LogAdapter.error(logTag, "downloadBooks() fail : " + sResultCode);
				handleHttpError(authenticationResult);
				return false;
			}

			// Iterate products in the Download MBBS xml
			ArrayList<AuthInfo> downloadMbbsXmlList = new ArrayList<AuthInfo>();
			Ssx.Xml product = doc.getNode("soap:Body/ReplyDownload/Product_List/Product");

			while (product != null) {

				String sUserId = product.get("CURL"); // Contents URL
				String sResourceId = product.get("ATURL"); // action token URL
				String sBookId = product.get("PID");
				LogAdapter.debug(logTag, "downloadBooks: pid : " + sBookId);

				if (request.count == 0) {
					// Add book to the download info list
					LogAdapter.debug(logTag, "downloadBooks: add book to DownloadMarlinBookInfo: " + sBookId);

					// The AuthInfo fields are reused: authToken holds ATURL, userId CURL, deviceId
					// the PID and storeUrl the StoreID.
					AuthInfo downloadBookInfo = new AuthInfo();
					downloadBookInfo.authToken = sResourceId;
					downloadBookInfo.userId = sUserId;
					downloadBookInfo.deviceId = sBookId;
					downloadBookInfo.storeUrl = sStoreId;
					downloadMbbsXmlList.add(downloadBookInfo);

					if (!TextUtils.isEmpty(sBookId)) {
						Book book = BookDbOperation.getInstance().getBookByID(sBookId);
						// A PID with no local book is only appended to the download_entitlements
						// preference, so "a,b" plus "c" gives "a,b,c", and no download is
						// requested for it.
						if (book == null) {
							String sBookIds = ConfigPreferences.getInstance().getStringValue(
									"download_entitlements");
							if (!TextUtils.isEmpty(sBookIds)) {
								sBookId = sBookIds + "," + sBookId;
							}

							ConfigPreferences.getInstance().setStringValue(
									"download_entitlements", sBookId);
						} else {
							LogAdapter.debug(logTag, "downloadBooks: book: " + sBookId + ", State: "
									+ book.getBook_state());
							// Only books already in the "download" state are started, and any
							// other state raises the download-failed notification instead.
							if (book.getBook_state().equals("download")) {
								LogAdapter.debug(logTag, "downloadBooks: downloading book: " + sBookId
										+ "as the state is archive or download in library");

								book.setBook_state("downloadingprogress");
								BookDbOperation.getInstance().update(book, true);

								try {
									// The cache is initialized with the products seen so far so
									// that setBookAsDownloaded can find this PID. The full list is
									// stored again after the loop.
									MbbsDataManager.initialize(downloadMbbsXmlList);
									MbbsDataManager.setBookAsDownloaded(sBookId);
								} catch (Exception e) {
									LogAdapter.errorWithException(logTag, "downloadBooks: MarlinMbbsDataCache.setBookAsDownloaded: exception: "+ e.toString(), e);
								}

								requestDownloadService(book, sStoreId, sResourceId, sUserId);
							} else {
								// Not in download state: notify that the download failed
								LogAdapter.debug(logTag, "showDownloadFailedNotification: " + book.getTitle() + "\t" + book.getBookid());
								try {
									String sSampleStr;
									if ("sample".equals(book.getAccrual_method())) {
										sSampleStr = "["+ SessionManager.getAppContext().getResources().getString(StringIds.sample_label) + "]";
									} else {
										sSampleStr = "";
									}

									// title will be the combination of sample string and book title.
									String sTitle = sSampleStr + book.getTitle();

									// text will be a static string
									String sText = SessionManager.getAppContext().getResources().getString(StringIds.download_failed);


									Intent intent;
									String filePath = book.getStorage_path();
									// Without a storage path the notification opens an empty
									// Intent; otherwise it views the stored file.
									if (TextUtils.isEmpty(filePath)) {
										intent = new Intent();
									} else {
										intent = new Intent(Intent.ACTION_VIEW, Uri.parse(filePath));
									}

									PendingIntent notificationIntent = PendingIntent.getActivity(SessionManager.getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
									// Posted under the fixed id 10002, so each new download-failed
									// notification replaces the one before.
									Notification notif = NotificationBuilder.createStandardNotification(SessionManager.getAppContext(),
											android.R.drawable.stat_sys_warning, sText, sTitle, notificationIntent);
									

									((NotificationManager) SessionManager.getAppContext()
											.getSystemService(Context.NOTIFICATION_SERVICE))
											.notify(10002, notif);

								} catch (Exception e) {
									LogAdapter.errorWithException(logTag, "Caught exception: " + e.toString(), e);
								}
							}
						}
						// Count-0 products with a PID skip the shared request below, since they
						// were handled or recorded above.
						product = product.nextSameName();
						continue;
					}

				}
				// Reached for counts 1 and 2, and for count-0 products without a PID. The content
				// URL of the field book is overwritten with the product's CURL before the request.
				if (book != null) {
					book.setContent_url(sUserId);
					BookDbOperation.getInstance().update(book, false);
				}
				requestDownloadService(book, sStoreId, sResourceId, sUserId);
				product = product.nextSameName();
			}

			// store the download info list
			MbbsDataManager.initialize(downloadMbbsXmlList);

			return true;
		} catch (final Exception e) {
			handleHttpError(authenticationResult);
		}

		return false;
	}
}
