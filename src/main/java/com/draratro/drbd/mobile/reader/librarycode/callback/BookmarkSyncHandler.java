/*
 * Turns one markup request from the task's payload into an Atom feed request: a sync, create,
 * update or delete. It sends the request through a store session and hands any response to
 * BookmarkSync. All the work runs in the constructor. It resolves the content id and stops early
 * when the store is unsupported, the book is missing or roaming is on. It then builds the XML for
 * the opcode into requestXml. sendBookmarkRequest reads opcode, contentId, requestXml and the
 * request's count from the fields to choose the method, query and page. A null response goes to
 * notifyFailure.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.text.TextUtils;
import android.util.Base64;

import com.draratro.drbd.java.net.UrlEncoder;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.activation.ProxyResponse;
import com.draratro.drbd.reader.activation.StoreOpsFactory;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Builds bookmark (markup) sync requests for a book and sends them to the store.
 */
public final class BookmarkSyncHandler {
    /**
     * Store id of the book, sent with every request; the update case appends the bookmark id to
     * it.
     */
    private String contentId = null;
    /**
     * Feed body built by the constructor for create, update and delete; it stays null for sync.
     */
    private String requestXml = null;
    private ActivationService session;
    AnnotationDbOperation dbOperation = null;
    Annotation annotation = null;
    private Book book = null;
    /**
     * Request type as the switch treats it: 0 sync, 1 create, 2 update, 3 delete.
     * sendBookmarkRequest also reads it to choose the HTTP method.
     */
    private int opcode;
    private MarkupRequest request = null;
    /**
     * Receives failure reports when set; when null, notifyFailure falls back to
     * ErrorActionHandler.
     */
    private SyncResultListener listener = null;

    public BookmarkSyncHandler(ExternalTask task)
    {
        // Without store support nothing is set up and session stays null, so no request is made.
        if (!SessionManager.isStoreSupported()) {
            return;
        }

        session = StoreOpsFactory.create();
        request = (MarkupRequest) task.getPayload();
        // A request may carry its own database operation; otherwise the instance from getInstance
        // is used.
        dbOperation = request.dbOperation;
        if (dbOperation == null) {
            dbOperation = AnnotationDbOperation.getInstance();
        }
        annotation = request.annotation;
        book = request.book;
        // Without a book there is no id to address, so the task ends here with nothing sent.
        if (book == null) {
            return;
        }
        listener = request.getListener();

        opcode = request.type;
        contentId = book.getSyncBookId();
        if (contentId != null) {
            // An id starting with "urn" loses its first nine characters. When the id is shorter
            // than nine characters, substring throws, the catch swallows it and the id is kept
            // unchanged; for example "urn:abc" stays as it is.
            if (contentId.startsWith("urn")) {
                try {
                    contentId = contentId.substring(9);
                } catch (Exception e) {
                }
            }
        }

        // Falls back to the book's own id when the sync id is null or empty, which includes a
        // "urn" id of exactly nine characters after the prefix is dropped.
        if (TextUtils.isEmpty(contentId)) {
            contentId = book.getBookid();
        }

        NetworkPreferences prefs = NetworkPreferences.getInstance();
        LogAdapter.verbose("HandleBookmarks", "handleBookmarksReq: isNetworkConnected: [" + prefs.isWifiOn()
                           + "], isAirplaneModeOn: [" + prefs.isRoamingOn() + "]");
        // With roaming on, nothing is sent; the session is cleared before returning.
        if (prefs.isRoamingOn()){
            session.clearSession();
            return;
        }

        ProxyResponse result = null;
        switch(opcode) {

        // Delete sends only the content id and the bookmark id. A response is not passed on to
        // BookmarkSync; only a null result is reported, as a failure.
        case 3: // delete

            // For create, update and delete, a null annotation means no request is built or sent.
            if (annotation != null) {
                // no etag for Delete operations
                StringBuffer sb = new StringBuffer();
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                sb.append("<feed xmlns=\"http://www.w3.org/2005/Atom\"\n");
                sb.append("xmlns:usr=\"http://api.bookstore.example/api/ns/v1/userInfo\"\n");
                sb.append("xmlns:cat=\"http://api.bookstore.example/api/ns/v1/cat\">\n\n");
                sb.append("<id>" + contentId + "</id>\n");
                sb.append("<title>Markups Delete Request</title>\n");
                sb.append("<entry>\n");
                sb.append("<id>" + annotation.getBookmark_id() + "</id>\n");
                sb.append("</entry>\n");
                sb.append("</feed>\n");
                requestXml = sb.toString();
                LogAdapter.verbose("HandleBookmarks", "handleDelete: " + requestXml);

                result = sendBookmarkRequest();

                if (result == null){
                    notifyFailure();
                }
                session.clearSession();
            }
            break;

        case 0: // sync

            // Sync builds no body because sendBookmarkRequest makes a GET query from the book's
            // last markup sync time. Any response goes to BookmarkSync with the annotation as
            // given, which may be null.
            result = sendBookmarkRequest();

            if (result == null){
                notifyFailure();
            }
            else {
                new BookmarkSync(result, opcode, dbOperation, annotation, book, session);
            }
            session.clearSession();
            break;

        case 1: // create

            if (annotation != null) {
                // no etag for Create operations
                StringBuffer sb = new StringBuffer();
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                sb.append("<feed xmlns=\"http://www.w3.org/2005/Atom\"\n");
                sb.append("xmlns:usr=\"http://api.bookstore.example/api/ns/v1/userInfo\"\n");
                sb.append("xmlns:cat=\"http://api.bookstore.example/api/ns/v1/cat\">\n\n");
                sb.append("<id>" + contentId + "</id>\n");
                sb.append("<title>Markups Create Request</title>\n");
                // Timestamps are written in UTC with milliseconds, as formatTimestamp produces
                // them.
                sb.append("<updated>" + formatTimestamp(annotation.getUpdated_time()) + "</updated>\n");
                sb.append("<author>\n");
                sb.append("<name>\n");
                sb.append("https://api.bookstore.example/api/v1/markups");
                sb.append("</name>\n");
                sb.append("</author>\n");
                sb.append("<entry>\n");
                sb.append("<id>" + annotation.getBookmark_id() + "</id>\n");
                sb.append("<updated>" + formatTimestamp(annotation.getUpdated_time()) + "</updated>\n");
                // The title is free text, so it is escaped before going into the element.
                sb.append("<title>" + escapeXml(annotation.getBookmark_title()) + "</title>\n");
                sb.append("<source>\n");
                sb.append("<id>" + annotation.getBookmark_id() + "</id>\n");
                sb.append("</source>\n");
                sb.append("<content type=\"text\"/>\n");
                // annotation type 1 is a bookmark, anything else a highlight
                String type = "bookmark";
                if (annotation.getAnno_type() != 1) {
                    type = "highlight";
                }
                sb.append("<usr:markupType>" + type + "</usr:markupType>\n");
                // Each position goes out as URL-safe Base64 without line breaks when the store
                // uses Base64 positions. Otherwise it is decoded as UTF-8 text with its final byte
                // left off. A null position becomes an empty attribute.
                byte[] start_pos = annotation.getStartPos();
                String start_pos_string = "";
                if (start_pos != null) {
                    try {
                        if (ReaderAppInfo.getReaderStoreInfo().usesBase64Positions()) {
                            start_pos_string = Base64.encodeToString(start_pos, Base64.URL_SAFE | Base64.NO_WRAP);
                        } else {
                            start_pos_string = new String(start_pos, 0, (start_pos.length - 1), "UTF-8");
                        }
                    } catch(UnsupportedEncodingException e) {
                        // not possible to get an exception
                    }
                }
                byte[] end_pos = annotation.getEnd_pos();
                String end_pos_string = "";
                if (end_pos != null) {
                    try {
                        if (ReaderAppInfo.getReaderStoreInfo().usesBase64Positions()) {
                            end_pos_string = Base64.encodeToString(end_pos, Base64.URL_SAFE | Base64.NO_WRAP);
                        } else {
                            end_pos_string = new String(end_pos, 0, (end_pos.length - 1), "UTF-8");
                        }
                    } catch(UnsupportedEncodingException ue) {
                        // not possible to get an exception
                    }
                }
                // Example without Base64: the bytes of "ab" followed by one more byte give
                // start="ab".
                sb.append("<usr:position owner=\"acme\" start=\"" + start_pos_string +
                          "\" end=\"" + end_pos_string + "\" percent=\"" + annotation.getIntrinsicPage() + "\"/>\n");
                sb.append("</entry>\n");
                sb.append("</feed>");
                requestXml = sb.toString();
                LogAdapter.verbose("HandleBookmarks", "handleCreate: " + annotation.toString());

                result = sendBookmarkRequest();

                if (result == null){
                    notifyFailure();
                }
                else {
                    new BookmarkSync(result, opcode, dbOperation, annotation, book, session);
                }
                session.clearSession();
            }
            break;

        case 2: // update

            if (annotation != null) {
                // Update addresses the single markup: a content id X becomes X/ followed by the
                // bookmark id. This is both the feed id and what sendBookmarkRequest sends as the
                // content id.
                contentId += ("/" + annotation.getBookmark_id());
                StringBuffer sb = new StringBuffer();
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                sb.append("<feed xmlns=\"http://www.w3.org/2005/Atom\"\n");
                sb.append("xmlns:usr=\"http://api.bookstore.example/api/ns/v1/userInfo\"\n");
                sb.append("xmlns:cat=\"http://api.bookstore.example/api/ns/v1/cat\">\n\n");
                sb.append("<id>" + contentId + "</id>\n");
                // Unlike create, the feed title and author come from the book, escaped, and no
                // author URL is written.
                sb.append("<title>" + escapeXml(book.getTitle()) + "</title>\n");
                sb.append("<updated>" + formatTimestamp(annotation.getUpdated_time()) + "</updated>\n");
                sb.append("<author>\n");
                sb.append("<name>" + escapeXml(book.getAuthor()) + "</name>\n");
                sb.append("</author>\n");
                sb.append("<entry>\n");
                sb.append("<id>" + annotation.getBookmark_id() + "</id>\n");
                sb.append("<updated>" + formatTimestamp(annotation.getUpdated_time()) + "</updated>\n");
                sb.append("<title>" + escapeXml(annotation.getBookmark_title()) + "</title>\n");
                sb.append("<source>\n");
                sb.append("<id>" + annotation.getBookmark_id() + "</id>\n");
                sb.append("</source>\n");
                sb.append("<content type=\"text\"/>\n");
                // annotation type 1 is a bookmark, anything else a highlight
                String type = "bookmark";
                if (annotation.getAnno_type() != 1) {
                    type = "highlight";
                }
                sb.append("<usr:markupType>" + type + "</usr:markupType>\n");
                // Update sends positions as create does: Base64 when the store uses it, otherwise
                // as text without their last byte.
                byte[] start_pos = annotation.getStartPos();
                String start_pos_string = "";
                if (start_pos != null) {
                    try {
                        if (ReaderAppInfo.getReaderStoreInfo().usesBase64Positions()) {
                            start_pos_string = Base64.encodeToString(start_pos, Base64.URL_SAFE | Base64.NO_WRAP);
                        } else {
                            start_pos_string = new String(start_pos, 0, (start_pos.length - 1), "UTF-8");
                        }
                    } catch(UnsupportedEncodingException e) {
                        // not possible to get an exception
                    }
                }
                byte[] end_pos = annotation.getEnd_pos();
                String end_pos_string = "";
                if (end_pos != null) {
                    try {
                        if (ReaderAppInfo.getReaderStoreInfo().usesBase64Positions()) {
                            end_pos_string = Base64.encodeToString(end_pos, Base64.URL_SAFE | Base64.NO_WRAP);
                        } else {
                            end_pos_string = new String(end_pos, 0, (end_pos.length - 1), "UTF-8");
                        }
                    } catch(UnsupportedEncodingException ue) {
                        // not possible to get an exception
                    }
                }
                sb.append("<usr:position owner=\"acme\" start=\"" + start_pos_string +
                          "\" end=\"" + end_pos_string + "\" percent=\"" + annotation.getIntrinsicPage() + "\"/>\n");
                // Only update sends the comment, which is empty when null, and the stored etag of
                // the markup.
                sb.append("<usr:comment type=\"text/plain\">" + (annotation.getBookmark_comment() == null ? "" : escapeXml(annotation.getBookmark_comment())) + "</usr:comment>\n");
                sb.append("<cat:etag>" + annotation.getBookmark_etag() + "</cat:etag>\n");
                sb.append("</entry>\n");
                sb.append("</feed>\n");
                requestXml = sb.toString();
                LogAdapter.verbose("HandleBookmarks", "handleUpdate: " + requestXml);

                result = sendBookmarkRequest();

                if (result == null){
                    notifyFailure();
                }
                else {
                    new BookmarkSync(result, opcode, dbOperation, annotation, book, session);
                }
                session.clearSession();
            }
            break;

        default:

            break;
        }
        // Runs after every case, including an unknown opcode where nothing was sent and the cases
        // that already cleared the session.
        session.clearSession();
    }

    /**
     * Sends requestXml for contentId through the session and returns the response, or null when
     * anything throws. Opcode 0 becomes a GET whose query is idList=full, with &lm= and the
     * URL-encoded last markup sync time appended when the book has one. Opcode 3 is DELETE, and
     * every other opcode is a POST with an empty query. The page is the request's count when it is
     * above 1, else 1, with up to 100 entries per page; a count of 3 asks for page 3.
     */
    private ProxyResponse sendBookmarkRequest() {
        String query = "";
        String http_req = "POST";
        ProxyResponse result = null;
        try {
            if (opcode == 0) {
                http_req = "GET";
                String last_update_time = book.getMarkup_Synctime();
                LogAdapter.verbose("HandleBookmarks", "syncBookMarks: book's LastSyncTime: "
                           + last_update_time);
                StringBuilder sb = new StringBuilder();
                sb.append("idList=full");
                if (!TextUtils.isEmpty(last_update_time)){
                    // The length check always passes here because idList=full was just appended,
                    // so the separator is always added.
                    if(sb.length() > 0){
                        sb.append("&");
                    }
                    sb.append("lm=");
                    sb.append(UrlEncoder.encode(last_update_time));
                }
                query = sb.toString();
            }
            else if (opcode == 3) {
                http_req = "DELETE";
            }
            int current_index_page = 1;
            if(request != null && request.count > 1) {
                current_index_page = request.count;
            }
            LogAdapter.verbose("HandleBookmarks", "syncBookMarks: http_req: " + http_req
                       + ", opcode : " + opcode
                       + ", query: " + query
                       + ", xmlStr: " + requestXml
                       + ", contentID: " + contentId
                       + ", current_index_page: " + current_index_page);

            // up to 100 entries per page
            result = session.sendRequest(0,
                                                     contentId, query,
                                                     100, current_index_page,
                                                     http_req, requestXml);
        } catch (Exception e) {
            LogAdapter.verbose("HandleBookmarks", "syncBookMarks: exception: "
                       + e.toString());
            // Any failure reaches the caller as null, which the constructor passes to
            // notifyFailure.
            result = null;
        }
        return result;
    }

    /**
     * Formats a timestamp as UTC text in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; a moment 1500
     * ms after the epoch ends in :01.500Z. SimpleDateFormat is not thread-safe, so a new one is
     * made for each call and no state is shared.
     */
    private static String formatTimestamp(Timestamp time_stamp) {
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcFormat.format(new Date(time_stamp.getTime()));
    }

    /**
     * Reads the same UTC pattern that formatTimestamp writes. Text that does not parse is logged
     * and replaced by the current time, so a parse failure still yields a timestamp.
     */
    public static Timestamp parseTimestamp(String time_str) {
        Timestamp time_stamp;
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            time_stamp = new Timestamp(utcFormat.parse(time_str).getTime());
        } catch(ParseException e) {
            LogAdapter.error("HandleBookmarks", "parseTimeStamp: cannot parse: " + time_str);
            time_stamp = new Timestamp((System.currentTimeMillis()));
        }
        return time_stamp;
    }

    // escapes text for use inside XML; null stays null
    private static String escapeXml(String text) {
        // htmlEncode replaces markup characters such as <, >, & and quotes with entities.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Reports the session's last failure with its error count, status and store id. A NoInternet
     * status is reported with NetworkMarkupSyncFailed in place of the session's own error type.
     * The report goes to the request's listener when there is one; otherwise it goes to a new
     * ErrorActionHandler.
     */
    private void notifyFailure() {
        ActivationStatus status = session.getLastStatus();
        AdobeErrorType error_type = session.getErrorType();
        if (status == ActivationStatus.NoInternet) {
            error_type = AdobeErrorType.NetworkMarkupSyncFailed;
        }

        if (listener != null) {
            listener.onSyncResult(session.getErrorCount(), status, error_type, session.getStoreId());
        } else {
            ErrorActionHandler errorHandler = new ErrorActionHandler();
		    errorHandler.reportAction(session.getErrorCount(), status, error_type, session.getStoreId());
        }
    }
}
