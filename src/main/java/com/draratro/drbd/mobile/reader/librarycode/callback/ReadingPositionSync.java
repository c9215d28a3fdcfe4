/*
 * Syncs one book's reading position with the store, all from the constructor. The payload's
 * pageIndex picks pull (0) or push (1). Both paths send through syncReadingPosition on a single
 * activation connection, using GET for a pull and POST with an XML body for a push. A pull parses
 * the response and stores time, position bytes and percent on the book. It saves the book and,
 * when a session context exists, passes the position to the reading activity. Failed requests go
 * to the payload's listener, or to an error handler when no listener is set.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.Ssx.Xml;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReadingActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.activation.ProxyResponse;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.reader.activation.StoreOpsFactory;
import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.java.util.DateUtils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

public class ReadingPositionSync {
  private static final String TAG = ReadingPositionSync.class.getSimpleName();
  // payload cast: ReadPosition
  private ReadPosition positionInput;
  /**
   * Id sent with each request; handleCreate sets it to null before posting, because the id is then
   * carried in the XML body.
   */
  private String contentId = null;
  private ActivationService connection;
  /**
   * Stays null for pulls; only handleCreate sets it.
   */
  private String xmlBody = null;
  private int syncMode;
  private Book book = null;
  private SyncResultListener listener = null;

  public ReadingPositionSync(final ExternalTask task) {
    // Returning here happens before the connection is created, so every field keeps its default.
    if (!SessionManager.isStoreSupported()) {
      return;
    }
    connection = StoreOpsFactory.create();
    positionInput = (ReadPosition) task.getPayload();
    book = positionInput.getBook();
    if (book == null) {
      return;
    }
    listener = positionInput.getListener();
    syncMode = positionInput.pageIndex;
    contentId = book.getSyncBookId();
    // Ids starting with "urn" lose their first nine characters; for example, a 12-character id
    // keeps only its last three.
    if (contentId != null && contentId.startsWith("urn")) {
      // drop the 9-character urn prefix
      try {
        // An id shorter than nine characters throws here and is left unchanged.
        contentId = contentId.substring(9);
      } catch (Exception ex) {
        //ignore
      }
    }
    // Falls back to the book id when the sync id is null or empty, or when stripping leaves
    // nothing.
    if (TextUtils.isEmpty(contentId)) {
      contentId = book.getBookid();
    }
    NetworkPreferences networkPrefs = NetworkPreferences.getInstance();
    LogAdapter.debug("HandleReadingPositions.handleReadingPosReq: ",
        "isNetworkConnected: [" + networkPrefs.isWifiOn() + "], isAirplaneModeOn: ["
            + networkPrefs.isRoamingOn() + "]");
    // While roaming is on, no request is sent; the session is cleared and the constructor ends.
    if (networkPrefs.isRoamingOn()) {
      connection.clearSession();
      return;
    }
    // Any mode other than 0 or 1 sends nothing and only clears the session.
    switch (syncMode) {
    case 0: // pull the stored position
      LogAdapter.debug("HandleReadingPositions handleReadingPosReq SYNC_PULL: ", " ");
      handlePull();
      break;

    case 1: // push the current position
      LogAdapter.debug("HandleReadingPositions handleReadingPosReq SYNC_CREATE: ", " ");
      handleCreate();
      break;
    default:
      break;
    }
    connection.clearSession();
  }

  private void handlePull() {
    // A null response, whether from an exception or from the connection, is reported as a failure
    // instead of being parsed.
    ProxyResponse httpResponse = syncReadingPosition();
    LogAdapter.debug("HandleReadingPositions","handlePull httpResponse: "+httpResponse);
    if (httpResponse != null) {
      processPullResp(httpResponse);
    } else {
      reportFailure();
    }
    connection.clearSession();
  }

  private void handleCreate() {
    StringBuffer xmlStr = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<readingPositions xmlns=\"http://api.readerstore.draratro.com/api/ns/v1/userInfo\"\n"
        + "xmlns:cat=\"http://api.readerstore.draratro.com/api/ns/v1/catalog\">\n" + "\n");
    String readingPos = positionInput.location;
    // An empty or null location only logs an error: no request is sent and no failure is reported.
    if (readingPos != null && readingPos.length() != 0) {
      String zeroPctTrimmed;
      // With encoded positions the percent is rounded to a whole number (42.6 becomes "43").
      // Otherwise it keeps up to nine decimals with no trailing zeros (42.5 becomes "42.5", 42.0
      // becomes "42").
      if (ReaderAppInfo.getReaderStoreInfo().usesEncodedPositions()) {
        zeroPctTrimmed = Long.toString(Math.round(positionInput.percent));
      } else {
        zeroPctTrimmed = new DecimalFormat("###.#########").format(positionInput.percent);
      }
      xmlStr.append("<cat:content id=\"" + contentId + "\">\n")
          .append(
              "<readingPosition position=\"" + positionInput.location + "\" type=\"sony\" "
                  + "percent=\"" + zeroPctTrimmed + "\" clientCreateDt=\"" + positionInput.text
                  + "\" />\n").append("</cat:content>\n").append("</readingPositions>\n");
      xmlBody = xmlStr.toString();
      LogAdapter.debug("HandleReadingPositions handleCreate: ", xmlBody);
      contentId = null;
      ProxyResponse httpResponse = syncReadingPosition();
      // Only a null response counts as a failure; the body of a non-null response is not
      // inspected.
      if (httpResponse == null) {
        reportFailure();
      }
      connection.clearSession();
    } else {
      LogAdapter.error("HandleReadingPositions handleCreate", "readingPos empty");
    }
  }

  private ProxyResponse syncReadingPosition() {
    ProxyResponse httpResponse = null;
    try {
      String httpMethod = null;
      // Mode 0 (pull) uses GET with a null body; every other mode uses POST with the built XML.
      if (syncMode == 0) {
        httpMethod = "GET";
      } else {
        httpMethod = "POST";
      }
      LogAdapter.debug("HandleReadingPositions syncReadingPos http_req: " + httpMethod, " xmlStr: "
          + xmlBody + "\t\tcontentID: " + contentId);
      httpResponse = connection.sendRequest(1, contentId, "", 100,
          1, httpMethod, xmlBody);
    } catch (Exception connException) {
      LogAdapter.debug("HandleReadingPositions syncReadingPos Exception: "
          + connException.toString(), " ");
    }
    return httpResponse;
  }

  private void processPullResp(final ProxyResponse httpResponse) {
    LogAdapter.debug("HandleReadingPositions", "processPullResp httpResponse: " + httpResponse);
    // A null response is reported as a failure only when a connection exists, and returns without
    // parsing.
    if (httpResponse == null) {
      if (connection != null) {
        reportFailure();
      }
      return;
    }
    Ssx ssx = SsxFactory.createSsx();
    Ssx.Xml xmlMain = null;
    Ssx.Xml xmlTmp = null;
    String code = "";
    boolean isSyncCupDel = false;
    try {
      xmlMain = ssx.parse(httpResponse.content, 0, httpResponse.retryCount, "");
      xmlTmp = xmlMain.getNode("cat:content");
      if (xmlTmp != null) {
        code = xmlTmp.get("usr:readingPosition@code", "");
        // A code of "400" under usr:readingPosition skips the book update and only logs the code.
        if (code.equals("400")) {
          isSyncCupDel = true;
        }
        xmlTmp.get("id");
        // The position element is unprefixed for stores using encoded positions and
        // "usr:"-prefixed otherwise.
        if (ReaderAppInfo.getReaderStoreInfo().usesEncodedPositions()) {
          xmlTmp = xmlTmp.getNode("readingPosition");
        } else {
          xmlTmp = xmlTmp.getNode("usr:readingPosition");
        }
        String readingPos = xmlTmp.get("@position");
        String time = xmlTmp.get("@clientCreateDt");
        String percentage = xmlTmp.get("@percent");
        if (isSyncCupDel == false) {
          LogAdapter.debug("Info ClientConfigMgr: updateReadingPos ", " bookid: "
              + book.getBookid() + " time: " + time + " pos: " + readingPos
              + " percent: " + percentage);
          long floatPos;
          // The reading time defaults to now and is replaced by clientCreateDt only when that
          // parses as an ISO 8601 date.
          floatPos = Long.valueOf(DateUtils.currentTimeMillis());
          if (!TextUtils.isEmpty(time)) {
            try {
              Date gmtTime = null;
              try {
                gmtTime = DateUtils.parseIso8601(time);
              } catch (ParseException parseEx) {
                LogAdapter.errorWithException(TAG, "getBytesFromPosString: Unable to parse date: "
                    + time, parseEx);
              }
              if (gmtTime != null) {
                floatPos = gmtTime.getTime();
              }

            } catch (Exception ex) {
              LogAdapter.errorWithException(TAG, "getBytesFromPosString", ex);
            }
          }
          book.setReading_time(floatPos);
          Float percent = 0.0f;
          byte[] posBytes = null;
          try {
            percent = 0.0f;
            // The position string becomes null-terminated UTF-8 bytes; for encoded positions those
            // bytes are then decoded as URL-safe Base64 without wrapping.
            posBytes = toPositionBytes(readingPos);
            if (ReaderAppInfo.getReaderStoreInfo().usesEncodedPositions()) {
              posBytes = Base64.decode(posBytes, Base64.URL_SAFE | Base64.NO_WRAP);
              book.setNetwork_pos(posBytes);
              percent = new Float(percentage);
            } else {
              book.setNetwork_pos(posBytes);
              // Without encoded positions the store's percent is scaled by ten, so "42.5" becomes
              // 425 before intValue.
              percent = new Float(percentage) * 10;
            }
          } catch (Exception ex) {
            LogAdapter.debug("ClientConfigMgr updateReadingPos exception; ", ex.toString());
          }
          // A null posBytes means the position was empty or could not be converted, so nothing is
          // saved or sent.
          if (posBytes != null) {
            LogAdapter.debug("Info ClientConfigMgr: updateReadingPos per ", "" + percent);
            book.setRead_level(percent.intValue());
            BookDbOperation.getInstance().update(book, false);
            // if the book is already open..
            if (SessionManager.getInstance().getContext() != null) {
              Message msg = new Message();
              msg.what = 0;
              msg.obj = new ReadingPosition(posBytes, floatPos);
              ((ReadingActivity) SessionManager.getInstance().getContext()).sendMessage(msg);
            }
          }
        } else {
          LogAdapter.error("HandleReadingPositions processPullResponse", "code:" + code);
        }
      }
    } catch (Exception parseEx) {
      LogAdapter.debug("HandleReadingPositions processPullResp exception: ", parseEx.toString());
    }
  }

  // String2ByteArr used ONLY for HTTP Response
  private static byte[] toPositionBytes(final String readingPos) {
    byte[] posBytes = null;
    if (!TextUtils.isEmpty(readingPos)) {
      try {
        byte[] pos = readingPos.getBytes("UTF-8");
        posBytes = new byte[pos.length + 1];
        for (int i = 0; i < pos.length; ++i) {
          posBytes[i] = pos[i];
        }
        // null-terminated copy
        posBytes[pos.length] = 0;
      } catch (UnsupportedEncodingException e) {
        LogAdapter.debug("ClientConfigMgr getBytesFromPosString Exception: ", e.toString());
        // If UTF-8 is unavailable, this retries the same conversion without the terminator and
        // leaves null if that also fails.
        try {
          posBytes = readingPos.getBytes("UTF-8");
        } catch (Exception ex) {
          LogAdapter.errorWithException(TAG, "getBytesFromPosString", ex);
        }
      }
    }
    return posBytes;
  }

  private void reportFailure() {
    ActivationStatus type = connection.getLastStatus();
    AdobeErrorType errorType = connection.getErrorType();
    // A NoInternet status replaces the connection's error type with the network read-position sync
    // failure type.
    if (type == ActivationStatus.NoInternet) {
      errorType = AdobeErrorType.NetworkReadPosSyncFailed;
    }
    // Failures go to the payload's listener when one is set, and to a new ErrorActionHandler
    // otherwise, never to both.
    if (listener != null) {
      listener.onSyncResult(connection.getErrorCount(), type, errorType,
          connection.getStoreId());
    } else {
      new ErrorActionHandler().reportAction(connection.getErrorCount(),
          type, errorType, connection.getStoreId());
    }

  }
}
