/*
 * Receives the results that network tasks post, with the task type in what and a result map in
 * obj. It updates the download notifications through the service's notification manager and relays
 * each result to the registered clients through ReaderService.sendBackResult. Deactivation results
 * can also stop the ticket system, and they always clear the deactivating flag. Download
 * completions become finished, canceled or error notifications, and progress results redraw the
 * progress bar. Message type 8 updates the platform status and is relayed to clients as type 11.
 */
package com.draratro.drbd.reader.service;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draratro.drbd.java.util.StringUtils2;
import com.draratro.drbd.reader.StringResourceIds;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Built with the no-argument constructor, so it processes messages on the looper of the thread
 * that constructs the service.
 */
class ReaderService$2 extends Handler {

  final ReaderService service;

  ReaderService$2(ReaderService service) {
    super();
    this.service = service;
  }

  @Override
  public void handleMessage(Message msg) {
    // Most cases forward msg.what unchanged as the result type seen by clients.
    int type = msg.what;
    HashMap result = null;
    switch (type) {
      case 1:
      case 2:
      {
        // Activation and deactivation results are relayed first, so clients see them even if the
        // follow-up work below fails.
        ReaderService.sendBackResult(service, type, (Map) msg.obj);

        if (type == 2)
        {// After deactivation: stop the ticket system and clear the download notifications.
          try
          {
            result = (HashMap) msg.obj;
            // A missing or non-boolean Result throws here and is logged; in that case neither the
            // ticket system nor the notifications are touched.
            boolean success = (Boolean) result.get("Result");
            if (success)
            {
              service.stopTicket();
              service.notificationMgr.cleanupDownloadNotifications();
            }
            
          }
          catch (Exception excep)
          {
            LogAdapter.errorWithException(ReaderService.logTag,
              "handleMessage: Caught Exception: stopTicket exception: " + excep.toString(),
              excep);
          }
          finally
          {
            // The flag is cleared on every outcome, so a failed deactivation does not leave
            // OPEN_BOOK blocked.
            ReaderService.setDeactivating(service, false);
          }
        }
        break;
      }
      // Relayed as type 11, not 8. The platform then gets the Error, ErrorCode and Result values;
      // a null or non-boolean Result makes the call throw, and the error is only logged.
      case 8:
      {
        ReaderService.sendBackResult(service, 11, (Map) msg.obj);

        Map data = (Map) msg.obj;
        if (data != null)
        {
          try
          {
            LogAdapter.verbose(ReaderService.logTag, " ServiceTask.UPDATE_STATUS ");
            service.platformInterface.updateStatus(
                StringUtils2.getValueOrEmpty("Error", data),
                StringUtils2.getValueOrEmpty("ErrorCode", data),
                (Boolean) data.get("Result"));
          }
          catch (Exception excep)
          {
            LogAdapter.verbose(ReaderService.logTag, " updateChange ServiceTask.SERVICE_NEXT_STEP exception: "
              + excep.toString());
          }
        }
        break;
      }
      case 12:
      {
        ReaderService.sendBackResult(service, type, (Map) msg.obj);
        break;
      }

      case 14:
      {
        ReaderService.sendBackResult(service, type, (Map) msg.obj);
        break;
      }
      
      // Types 13 and 22, like 4, 12 and 14, need no local work and are only relayed.
      case 22:
      case 13:
      {
        ReaderService.sendBackResult(service, type, (Map) msg.obj);
        break;
      }
      // Turns a finished download into its final notification. Success shows the completion text
      // and stores the file path, so a click opens the book; failure maps the ErrorString prefix
      // to a message. The result is relayed only when the map is non-null.
      case 3:
      {
        result = (HashMap) msg.obj;
        
        if (result != null)
        {
          String book_filepath = StringUtils2.getValueOrEmpty("downloadBookFileLoc", result);
          String book_name = StringUtils2.getValueOrEmpty("downloadBookName", result);

          // The id stays -1 when NotificationID is missing or not an Integer. Ids handed out by
          // the manager start at 1, so completion then finds no entry and changes nothing.
          int notification_id = -1;
          try
          {
            Integer id = (Integer) result.get("NotificationID");
            notification_id = id;
          }
          catch (Exception exception)
          {
            LogAdapter.errorWithException(ReaderService.logTag,
              "handleMessage: Caught Exception: " + exception.toString(), exception);
          }

          String accrual_method = null;
          try
          {
            accrual_method = StringUtils2.getValueOrEmpty("downloadBookAccrualMethod", result);
          }
          catch (Exception exception)
          {
          }

          // A missing or non-boolean Result counts as failure.
          boolean success = Boolean.FALSE;
          try
          {
            success = (Boolean) result.get("Result");
          }
          catch (Exception exception)
          {
          }

          if ( success == Boolean.TRUE )
          {
            String display_book_name = book_name;
            if ("sample".equals(accrual_method))
            {
              display_book_name = ReaderService.samplePrefix(service) + book_name;
            }
            
            service.notificationMgr.completeCustomProgressNotification(
              notification_id, service.notificationIcon, display_book_name,
              "" + service.getText(StringResourceIds.downloadComplete), book_filepath);
          }
          else
          {
            String error_string = StringUtils2.getValueOrEmpty("ErrorString", result);
            StringUtils2.getValueOrEmpty("isSonyContent", result);
            // A canceled download keeps its notification with the canceled text and no file path,
            // so it has no book to open.
            if (error_string.startsWith("E_CANCELED"))
            {
              String display_book_name = book_name;
              if ("sample".equals(accrual_method))
              {
                display_book_name = ReaderService.samplePrefix(service) + book_name;
              }
              
              service.notificationMgr.completeCustomProgressNotification(
                notification_id, service.notificationIcon, display_book_name,
                  "" + service.getText(StringResourceIds.downloadCanceled), null);
            }
            else if (error_string.startsWith("E_INCOMPATIBLE_ACTIVATION"))
            {
              // An incompatible activation removes the notification outright instead of showing a
              // final message.
              service.notificationMgr.removeDownloadNotification(notification_id);
            }
            else
            {
              String message;
              // An empty ErrorString gives the generic failure text, with the ErrorCode value
              // appended after a tab.
              if (TextUtils.isEmpty(error_string))
              {
                message = service.getText(StringResourceIds.downloadFailed)
                  + "\tError Code: " + StringUtils2.getValueOrEmpty("ErrorCode", result);
              }
              else if (error_string.startsWith("E_FILE_IO"))
              {
                message = (String) service.getText(StringResourceIds.storageError);
              }
              else if (error_string.startsWith("E_SERVER_RESPONSE"))
              {
                // An empty or non-numeric ErrorCode leaves 0, which drops the code from the text;
                // ErrorCode "404" gives the server error text plus " Error Code: 404".
                int err_code = 0;
                try
                {
                  err_code = Integer.parseInt(StringUtils2.getValueOrEmpty("ErrorCode", result));
                }
                catch (NumberFormatException exception)
                {
                  LogAdapter.errorWithException(ReaderService.logTag, "CaughtException: " + exception.toString(), exception);
                }
                
                if (err_code == 0)
                {
                  message = (String) service.getText(StringResourceIds.serverError);
                }                  
                else
                {
                   message = (String) service.getText(StringResourceIds.serverError) + " Error Code: " + err_code;                  
                }
                
                // A content length above the platform's download limit is reported as a storage error.
                boolean content_length_exceeded = false;
                {
                  final String content_length_header = "[content_length=";
                  // Looks for a marker such as "[content_length=5000000]" inside ErrorString and
                  // parses the digits between the marker and the next ']'. With a platform limit
                  // of 1000000 bytes, 5000000 exceeds it and the message becomes the storage
                  // error.
                  int content_length_header_begin_pos = error_string.indexOf(content_length_header);
                  if (content_length_header_begin_pos != -1)
                  {
                    int content_length_header_end_pos = error_string.indexOf("]",
                      content_length_header_begin_pos + content_length_header.length());
                    if (content_length_header_end_pos != -1)
                    {
                      // An unparsable length leaves 0, and 0 is what gets compared with the limit.
                      long content_length = 0L;
                      try
                      {
                        content_length = Long.parseLong(error_string.substring(
                          content_length_header_begin_pos + content_length_header.length(),
                          content_length_header_end_pos));
                      }
                      catch (Exception exception)
                      {
                        LogAdapter.errorWithException(ReaderService.logTag,
                          "handleMessage: Caught Exception: " + exception.toString(), exception);
                      }
                      LogAdapter.verbose(ReaderService.logTag,
                        "handleMessage: content_length=" + content_length);
                      if (content_length > service.platformInterface.getContentDownloadLimitSizeBytes())
                      {
                        content_length_exceeded = true;
                      }
                    }
                  }
                }
                if (content_length_exceeded)
                {
                  message = (String) service.getText(StringResourceIds.storageError);
                }
              }
              else if (error_string.startsWith("E_INVALID_REQUEST")
                       || error_string.startsWith("E_BAD_STREAM"))
              {
                int err_code = 0;
                try
                {
                  err_code = Integer.parseInt(StringUtils2.getValueOrEmpty("ErrorCode", result));
                }
                catch (NumberFormatException exception)
                {
                  LogAdapter.errorWithException(ReaderService.logTag, "Caught Exception: " + exception.toString(), exception);
                }
                if (err_code == 0)
                {
                  message = (String) service.getText(StringResourceIds.serverError);
                }                  
                else
                {
                   message = (String) service.getText(StringResourceIds.serverError) + " Error Code: " + err_code;                  
                }
              }
              else if (error_string.startsWith("E_INTERNAL_ERROR"))
              {
                String error_code = StringUtils2.getValueOrEmpty("ErrorCode", result);
                // Two internal codes get their own texts: -1076 shows the send error with the
                // code, and -1112 shows the invalid host text. Any other code shows the generic
                // failure text with the code.
                if ("-1076".equals(error_code))
                {
                  message = service.getText(StringResourceIds.sendError)
                    + " Error Code: " + error_code;
                }
                else if ("-1112".equals(error_code))
                {
                  message = (String) service.getText(StringResourceIds.invalidHost);
                }
                else
                {
                  message = service.getText(StringResourceIds.downloadFailed)
                    + " Error Code: " + error_code;
                }
              }
              else if(error_string.startsWith("E_IO_OUT_OF_DISK_SPACE") || error_string.startsWith("E_FILESIZE_EXCEEDED")) {
                // Out-of-disk-space and file-size errors both show the storage error text.
                LogAdapter.verbose(ReaderService.logTag, "handleMessage: error_string: " + error_string);
                message = (String) service.getText(StringResourceIds.storageError);
              }                
              else
              {
                // Unrecognized prefixes fall back to the generic failure text and code,
                // tab-separated as in the empty case.
                message = service.getText(StringResourceIds.downloadFailed)
                  + "\tError Code: " + StringUtils2.getValueOrEmpty("ErrorCode", result);
              }
                              
              String display_book_name = book_name;
              if ("sample".equals(accrual_method))
              {
                display_book_name = ReaderService.samplePrefix(service) + book_name;
              }
              
              service.notificationMgr.completeCustomProgressNotification(
                notification_id, service.notificationIcon, display_book_name, message, null);
            }
          }

          // Relayed for every outcome, including the incompatible-activation case whose
          // notification was removed.
          ReaderService.sendBackResult(service, type, (Map) msg.obj);
        }
        break;
      }
      case 4:
      {
        ReaderService.sendBackResult(service, type, (Map) msg.obj);
        break;
      }
      // A progress update needs a non-empty downloadBookUrl and numeric NotificationID, Progress
      // and LastUpdateTime values. If any parse fails, the update is dropped and nothing is
      // relayed.
      case 17:
      {
        LogAdapter.verbose("ServiceTask.DOWNLOAD_PROGRESS", "");
        
        result = (HashMap) msg.obj;
        if (result != null) {
          LogAdapter.verbose("ServiceTask.DOWNLOAD_PROGRESS:  ", "data: " + result);
          
          String downloadBookUrl = StringUtils2.getValueOrEmpty("downloadBookUrl", result);
          if (TextUtils.isEmpty(downloadBookUrl) == false)
          {
            String book_name = null;
            try
            {
              book_name = StringUtils2.getValueOrEmpty("downloadBookName", result);
            }
            catch (Exception exception)
            {
            }
            
            String accrual_method = null;
            try
            {
              accrual_method = StringUtils2.getValueOrEmpty("downloadBookAccrualMethod", result);
            }
            catch (Exception exception)
            {
            }

            int notification_id = -1;
            int progress = -1;
            try
            {
              notification_id = Integer.parseInt(StringUtils2.getValueOrEmpty("NotificationID", result));
              progress = Integer.parseInt(StringUtils2.getValueOrEmpty("Progress", result));
              // Values above 100 are only logged; the bar's maximum stays 100.
              if (progress > 100)
              {
                LogAdapter.verbose("ServiceTask.DOWNLOAD_PROGRESS:",
                  "WARNING: Progress value was " + progress + "%.");
              }
              // The parsed LastUpdateTime is discarded; the call only makes a non-numeric value
              // abort the update.
              Long.parseLong(StringUtils2.getValueOrEmpty("LastUpdateTime", result));
            }
            catch (Exception exception)
            {
              LogAdapter.verbose("ServiceTask.DOWNLOAD_PROGRESS:",
                "Caught exception: " + exception.toString());
              // This break leaves the switch, which skips both the notification update and the
              // relay.
              break;
            }

            String display_book_name = book_name;
            if ("sample".equals(accrual_method))
            {
              display_book_name = ReaderService.samplePrefix(service) + book_name;
            }
            
            // With progress 42 the message reads as the downloading text followed by " 42%", and
            // the bar is drawn at 42.
            service.notificationMgr.updateCustomProgressNotification(notification_id,
              display_book_name, service.getString(StringResourceIds.downloading) + " " + progress + "%", progress);

            ReaderService.sendBackResult(service, type, (Map) msg.obj);
          }
        }
        break;
      }
      default:
        // Other types fall through to Handler's default handleMessage, which does nothing.
        super.handleMessage(msg);
    }
  }
} // end class ReaderService$2
