/*
 * Tracks download notifications in two stages. createDownloadNotification hands out increasing ids
 * and parks a record in downloadNotifications. showCustomProgressNotification builds the
 * Notification and, while fewer than max_notifications are cached, moves the record into the cache
 * and posts it; otherwise it only attaches the Notification to the parked record.
 * updateCustomProgressNotification promotes a parked record on first use and redraws it, and
 * completeCustomProgressNotification switches it to its final look and click action. The cache
 * calls onRemoveEldestEntryEvent after each put to evict and cancel the oldest shown notification
 * once the limit is passed.
 */
package com.draratro.drbd.reader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.draratro.drbd.reader.LayoutResourceIds;
import com.draratro.drbd.reader.NotificationResourceIds;
import com.draratro.drbd.reader.StringResourceIds;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.servicenwif.Download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

// Keeps the download progress notifications: shown ones live in the cache,
// the rest wait in downloadNotifications until there is room.
class ReaderService$DownloadNotificationMgr
implements ReaderService$RemoveEldestEntryListener
{
  final ReaderService  service;
  private ReaderService$DownloadNotificationCache cache = null;
  private HashMap downloadNotifications = new HashMap();
  private NotificationManager notificationManager = null;
  /**
   * Incremented before use, so the first id handed out is 1.
   */
  private int next_notification_id = 0;
  /**
   * The default limit used by the two-argument constructor, which is the one onCreate calls.
   */
  private int max_notifications = 40;
 
  /**
   * Guards next_notification_id and every move of a record between the two maps.
   */
  private Object lock = new Object();

  public ReaderService$DownloadNotificationMgr(ReaderService service, NotificationManager notification_manager)
  {
    this.service = service;
    notificationManager = notification_manager;
    synchronized (lock)
    {
      cache = new ReaderService$DownloadNotificationCache(service, this, max_notifications);
    }
  }

  public ReaderService$DownloadNotificationMgr(ReaderService service, NotificationManager notification_manager, int num_notifications)
  {
    this.service = service;
    notificationManager = notification_manager;
    max_notifications = num_notifications;
    synchronized (lock)
    {
      cache = new ReaderService$DownloadNotificationCache(service, this, max_notifications);
    }
  }

  /**
   * Removes and returns the parked record for an id, or null if none is parked; both callers hold
   * the lock.
   */
  private ReaderService$DownloadNotification takeDownloadNotification(int notification_id)
  {
    Integer key = new Integer(notification_id);
    return (ReaderService$DownloadNotification) downloadNotifications.remove(key);
  }
  
  public void cleanupDownloadNotifications()
  {
    // Copies the keys first because removeDownloadNotification removes cache entries during the
    // loop. Only shown notifications are cancelled; parked records stay in downloadNotifications.
    Integer[] notification_ids = new ArrayList<Integer>(this.cache
      .keySet()).toArray(new Integer[]{});
    for (Integer notification_id : notification_ids)
    {
      removeDownloadNotification(notification_id);
    }
  }

  public void completeCustomProgressNotification(int notification_id, int notification_icon_res_id, String text,
    String message, String filePath)
  {
    // Only a shown record that has a Notification is completed; parked or unknown ids are ignored.
    ReaderService$DownloadNotification down_notification = getDownloadNotification(notification_id);
    if (down_notification != null && down_notification.notification != null)
    {
      down_notification.state = 2;
      // The path is kept on the record so that OPEN_BOOK can open the file later; null means there
      // is nothing to open.
      down_notification.filepath = filePath;
      Notification notification = down_notification.notification;
      Intent workingIntent = new Intent("CLOSE_DOWNLOAD_NOTIFICATION");
      workingIntent.setClass(service.getApplicationContext(), ReaderService.class);
      workingIntent.setData(Uri.parse("notificationid://ReaderService?" + notification_id));

      // Without a file there is no book to open. Below API 11 a body click sends
      // CLOSE_DOWNLOAD_NOTIFICATION to the service; from API 11 the body gets a PendingIntent for
      // an empty activity Intent.
      if (TextUtils.isEmpty(filePath))
      {
        if (Build.VERSION.SDK_INT < 11)
          notification.contentIntent = PendingIntent.getService(service, 0, workingIntent, 0);
        else
        {
          Intent emptyIntent = new Intent();
          notification.contentIntent = PendingIntent.getActivity(service, 0, emptyIntent, PendingIntent.FLAG_IMMUTABLE);
        }
      }
      else
      {
        // A body click sends OPEN_BOOK with the path to the service. The id in the data URI lets
        // onHandleCommand find the record, and distinct URIs keep the PendingIntents of different
        // ids apart.
        Intent openBookIntent = new Intent("OPEN_BOOK");
        openBookIntent.setClass(service.getApplicationContext(), ReaderService.class);
        openBookIntent.setData(Uri.parse("notificationid://ReaderService?" + notification_id));
        openBookIntent.putExtra("filepath", filePath);

        notification.contentIntent = PendingIntent.getService(service, 0, openBookIntent, 0);
      }
      if (Build.VERSION.SDK_INT < 11)
      {
        // The finished notification is no longer ongoing and goes away when clicked.
        notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentView.setTextViewText(NotificationResourceIds.hint, "");
      }
      else
      {
        // From API 11 the action button switches to a clear icon, and its click, set below, closes
        // the notification.
        notification.contentView.setImageViewResource(NotificationResourceIds.actionButton,
          android.R.drawable.ic_notification_clear_all);
        // The ongoing flag is dropped only above API 13; on API 11 to 13 it stays set.
        if(Build.VERSION.SDK_INT > 13)
        {
          notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
        }
      }
              
      notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

      notification.contentView.setImageViewResource(NotificationResourceIds.icon, notification_icon_res_id);
      if (text == null || text.length() <= 0)
      {
        text = " ";
      }
      notification.contentView.setTextViewText(NotificationResourceIds.title, text);
      notification.contentView.setTextViewText(NotificationResourceIds.message, message);

      PendingIntent contentIntent = PendingIntent.getService(service, 0, workingIntent, 0);
      notification.contentView.setOnClickPendingIntent(NotificationResourceIds.actionButton, contentIntent);

      notification.icon = notification_icon_res_id;
      notification.tickerText = text + " " + message;
      // Posting under the same id replaces the progress notification in place.
      notificationManager.notify(notification_id, notification);
    }
  }

  public int createDownloadNotification(Download download)
  {
    synchronized (lock)
    {
      // The increment and read happen under the lock so that concurrent binder calls always get
      // distinct ids.
      next_notification_id++;
      int current_notification_id = next_notification_id;

      Integer key = new Integer(current_notification_id);
      
      // down_notification is created with a null Notification object:
      ReaderService$DownloadNotification  down_notification
      = new ReaderService$DownloadNotification(service, current_notification_id, download, null);
      
      // add the new notification to the inflight or downloading list:
      downloadNotifications.put(key, down_notification);
      return next_notification_id;
    }
  }
  
  /**
   * Looks only in the cache of shown notifications, so a parked id returns null.
   */
  public ReaderService$DownloadNotification getDownloadNotification(int notification_id)
  {
    synchronized (lock)
    {
      Integer key = new Integer(notification_id);
      return (ReaderService$DownloadNotification) cache.get(key);
    }
  }
  
  /**
   * Called by the cache after every put, it evicts only when the size exceeds max_notifications.
   * With a limit of 40, a put that makes 41 entries evicts the oldest inserted id. The evicted id
   * is also cancelled with the system, so it leaves the status bar as well.
   */
  @Override
  public boolean onRemoveEldestEntryEvent(LinkedHashMap  map,
    Map.Entry  eldest_entry)
  {
    LogAdapter.verbose(ReaderService.logTag,
      "onRemoveEldestEntryEvent called. max_notifications=" + max_notifications+ ", map.size()=" + map.size());
    boolean  remove_eldest_entry = (map.size()  > max_notifications);
    if (remove_eldest_entry)
    {
      Object key = eldest_entry.getKey();
      if (key instanceof Integer)
      {
        int notification_id = ((Integer) key);
        LogAdapter.verbose(ReaderService.logTag,
          "onRemoveEldestEntryEvent removing_canceling notification_id=\""+ notification_id + "\"");
        notificationManager.cancel(notification_id);
      }
    }
    LogAdapter.verbose(ReaderService.logTag, "onRemoveEldestEntryEvent return=" + remove_eldest_entry);
    return  remove_eldest_entry;
  }
  
  /**
   * Removes the record from the cache and cancels the id with the system even when nothing was
   * cached; a parked record in downloadNotifications is left where it is.
   */
  public void removeDownloadNotification(int notification_id)
  {
    ReaderService$DownloadNotification down_notification;
    synchronized (lock)
    {
      Integer key = new Integer(notification_id);
      down_notification = (ReaderService$DownloadNotification) cache.remove(key);
    }
    if (down_notification == null)
    {
      LogAdapter.verbose(ReaderService.logTag, "download object returned from m_visibleNotifMap is NULL!");
    }
    notificationManager.cancel(notification_id);
  }

  /**
   * Builds a fresh ongoing, alert-once notification with a progress bar from 0 to 100; its action
   * button sends CANCEL_DOWNLOAD for this id to the service.
   */
  public void showCustomProgressNotification(int notification_id, int notification_icon_res_id,
    String text, String message, int progress)
  {
    final Notification notification = new Notification();
    notification.icon = notification_icon_res_id;
    notification.tickerText = text + " " + message;
    notification.when = System.currentTimeMillis();
    notification.flags |= Notification.FLAG_ONGOING_EVENT; // Can't be deleted by user
    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                                                           
    // Below API 11 the layout shows a hint text; from API 11 an alternate layout shows a delete
    // icon as the cancel button.
    if (Build.VERSION.SDK_INT < 11)
    {
      notification.contentView = new RemoteViews(service.getPackageName(), LayoutResourceIds.tileLayoutId);
      notification.contentView.setTextViewText(NotificationResourceIds.hint,
        service.getText(StringResourceIds.progressHint));
    }
    else
    { // Set the cancel button
      notification.contentView = new RemoteViews(service.getPackageName(), LayoutResourceIds.tileLayoutAltId);
      notification.contentView.setImageViewResource(NotificationResourceIds.actionButton, android.R.drawable.ic_delete);
    }

    notification.contentView.setImageViewResource(NotificationResourceIds.icon, notification_icon_res_id);
    if (text == null || text.length() <= 0)
    {
      text = " ";
    }
    notification.contentView.setTextViewText(NotificationResourceIds.title, text);
    notification.contentView.setTextViewText(NotificationResourceIds.message, message);
    notification.contentView.setProgressBar(NotificationResourceIds.progressBar, 100, progress, false);

    Intent intent = new Intent("CANCEL_DOWNLOAD");
    intent.setClass(service.getApplicationContext(), ReaderService.class);
    intent.setData(Uri.parse("notificationid://ReaderService?" + notification_id)); 

    PendingIntent contentIntent = PendingIntent.getService(service, 0, intent, 0);
   
    notification.contentView.setOnClickPendingIntent(NotificationResourceIds.actionButton, contentIntent);

    if (Build.VERSION.SDK_INT < 11)
    {
      notification.contentIntent = PendingIntent.getService(service, 0, intent, 0);
    }
    else
    {
      notification.contentIntent = PendingIntent.getActivity(service, 0, intent, 0);
    }
    
    boolean notify_now = false;
    synchronized (lock)
    {
      // notify_now is set even when no parked record is found; in that case the notification is
      // posted without an entry in the cache.
      if (cache.size() < max_notifications)
      {
        ReaderService$DownloadNotification  down_notification
        = this.takeDownloadNotification(notification_id);
        if (down_notification != null)
        {
          cache.put(notification_id, down_notification);
          down_notification.state = 0;
          down_notification.notification = notification;
        }
        notify_now = true;
      }
      else
      {
        // The cache is full: keep the notification waiting and don't show it yet.
        ReaderService$DownloadNotification  down_notification
        = (ReaderService$DownloadNotification) this.downloadNotifications.get(notification_id);
        if (down_notification != null)
        {
          // The Notification is attached now so the first progress update can promote the record
          // and post it.
          down_notification.notification = notification;
        }
      }
    }
    
    if (notify_now)
    {
      notificationManager.notify(notification_id, notification);
    }
  }

  /**
   * An id that is not shown yet has its parked record moved into the cache here without a limit
   * check, so the put can evict the oldest shown notification. A record without a Notification is
   * then skipped.
   */
  public void updateCustomProgressNotification (int notification_id, String text, String message, int progress)
  {
    ReaderService$DownloadNotification  down_notification
    = this.getDownloadNotification(notification_id);
    if (down_notification == null)
    {
      synchronized (lock)
      {
        down_notification = this.takeDownloadNotification(notification_id);
        if (down_notification != null)
        {
          cache.put(notification_id, down_notification);
          down_notification.state = 0;
        }
      }
    }
    if (down_notification != null && down_notification.notification != null)
    {
      down_notification.state = 1;
      Notification notification = down_notification.notification;
      if (text == null || text.length() <= 0)
      {
        text = " ";
      }
      notification.contentView.setTextViewText(NotificationResourceIds.title, text);
      notification.contentView.setTextViewText(NotificationResourceIds.message, message);
      notification.contentView.setProgressBar(NotificationResourceIds.progressBar, 100, progress, false);
      notificationManager.notify(notification_id, notification);
    }
  }
} // end class ReaderService$DownloadNotificationMgr
