/*
 * Record that the notification manager keeps for one download. It ties the Download bean to the
 * Notification built for it and, once the download finishes, to the file path; the manager and the
 * service's intent handling read and change its public fields directly.
 */
package com.draratro.drbd.reader.service;

import android.app.Notification;

import com.draratro.drbd.reader.servicenwif.Download;

class ReaderService$DownloadNotification
{
  public Download download = null;
  /**
   * Null until showCustomProgressNotification builds it; updates and completion skip a record
   * while it is null.
   */
  public Notification notification = null;
  // File of the finished download, opened when the notification is clicked.
  public String filepath = null;
  // 0: shown or waiting, 1: progress updated, 2: finished
  public int state = 0;
  
  final ReaderService  service;
  /**
   * notification_id is not stored here; the manager keys its maps by it instead.
   */
  public ReaderService$DownloadNotification(ReaderService service, int notification_id,
                                            Download download, Notification notification)
  {
    super();
    this.service = service;
    this.download = download;
    this.notification = notification;
  }
} // end class ReaderService$DownloadNotification
