/*
 * Android service that runs the reader's network work. onCreate sets up region, app info, logging
 * and device settings, then creates the notification manager, starts the network task thread and
 * installs the platform interface. Binder calls in ReaderService$1 queue ServiceTasks, and the
 * handler in ReaderService$2 relays task results to clients through sendBackResult. Notification
 * clicks arrive through onStartCommand or onStart and are routed by action in onHandleCommand. The
 * deactivating flag, guarded by stateLock, is shared between the binder calls, the handler and
 * intent handling.
 */
package com.draratro.drbd.reader.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import com.draratro.drbd.android.app.AppProcess;
import com.draratro.drbd.android.random.SecureRandomFactory;
import com.draratro.drbd.android.os.power.WakeLock;
import com.draratro.drbd.java.security.SecureRandomHolder;
import com.draratro.drbd.java.util.log.LogManager;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.hardware.Device;
import com.draratro.drbd.reader.CoverResourceIds;
import com.draratro.drbd.reader.StringResourceIds;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.logging.ReaderLogSink;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.java.hardware.DeviceType;
import com.draratro.drbd.reader.java.settings.DeviceSettings;
import com.draratro.drbd.reader.java.store.RegionInfo;
import com.draratro.drbd.reader.platform.HybridPlatform;
import com.draratro.drbd.reader.region.RegionSettingsDataHandler;
import com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback;
import com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf$Stub;
import com.draratro.drbd.reader.servicenwif.Download;
import com.draratro.drbd.reader.servicenwif.DownloadTaskFilter;
import com.draratro.drbd.reader.servicenwif.HandleServiceNextStep;
import com.draratro.drbd.reader.servicenwif.ServiceAlarmManager;
import com.draratro.drbd.reader.servicenwif.ServiceNextStep;
import com.draratro.drbd.reader.servicenwif.ServiceTask;
import com.draratro.drbd.reader.servicenwif.ServiceTaskScheduler;
import com.draratro.drbd.reader.servicenwif.ServiceTaskThread;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;
import com.draratro.drbd.reader.settings.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

/*************************************************************************
 * Background service that handles network-related tasks.
 * <p/>
 * This service is started whenever an application calls Context.startService() on it with the proper Intent.
 */
public class ReaderService extends Service {
  static final String logTag = ReaderService.class.getSimpleName();

  // RemoteCallbackList keeps track of the callbacks registered over IPC
  // and drops those whose process is no longer available.
  final RemoteCallbackList<IReaderRemoteServiceCallback> callbacks = new RemoteCallbackList<IReaderRemoteServiceCallback>();

  /**
   * The elapsedRealtime value of the last accepted OPEN_BOOK, used to drop clicks that come within
   * 3000 ms of it.
   */
  private long lastOpenBookTime = 0;

  // Attempts to prevent opening books while deactivation is in progress
  boolean deactivating = false;
  /**
   * Guards deactivating, which binder threads and the handler write and onHandleCommand reads.
   */
  Object stateLock = new Object();

  /**
   * Runs once when the class loads, before any service instance exists.
   */
  static
  {
    AppProcess.setIsRemoteService(true);
    SecureRandomHolder.setProvider(new SecureRandomFactory());
  }

  /**
   * Created in onCreate; binder calls and notification intents use it afterwards.
   */
  ReaderService$DownloadNotificationMgr notificationMgr = null;

  /**
   * Delegates to RegionSettings2 with this service as context; onCreate passes null, and case 19
   * of the binder passes a decrypted code.
   */
  final void processRegionSettings(String other_region_value)
  {
    LogAdapter.verbose(logTag,
      "processRegionSettings: Calling processMultiregion... regionCode=\""
      + (other_region_value == null ? "null" : other_region_value)
      + "\"");
    RegionSettings2.getInstance().processMultiRegion(this, other_region_value);
    LogAdapter.verbose(logTag,
      "processRegionSettings: Done Calling processMultiregion.");
  }

  private boolean isDeactivating()
  {
    boolean result = false;
    
    synchronized (stateLock)
    {
      result = deactivating;
    }
    
    return result;
  }

  // Passes a result to every registered client callback.
  static void sendBackResult(ReaderService service, int type, Map data)
  {
    // A null map becomes an empty one, so clients always receive a map.
    if (data == null)
    {
      data = new HashMap();
    }
    LogAdapter.verbose(logTag, "******* sendBackResult to Application *******");
    // beginBroadcast must be paired with finishBroadcast, and broadcasts on the same list cannot
    // nest.
    final int N = service.callbacks.beginBroadcast();
    for (int ii = 0; ii < N; ii++)
    {
      try
      {
        // A failing client is logged, and the loop goes on to the remaining ones.
        service.callbacks.getBroadcastItem(ii).updateChange(type, data);
      }
      catch (RemoteException e)
      {
        // The RemoteCallbackList will take care of removing the dead object for us.
        LogAdapter.errorWithException(logTag, "sendBackResult exception: ", e);
      }
    }
    service.callbacks.finishBroadcast();
  }

  static void setDeactivating(ReaderService service, boolean value)
  {
    synchronized (service.stateLock)
    {
      service.deactivating = value;
    }
  }

  // Label put in front of the names of sample books.
  static String samplePrefix(ReaderService service)
  {
    // A resource text S gives "[S]", which callers put directly before the book name with no
    // space.
    return "[" + service.getResources().getString(StringResourceIds.sample) + "]";
  }
  
  /** This is the object that receives interactions from clients. See RemoteCallbackList for details about writing
    * robust code when dealing with interface callbacks. */
  private final IReaderRemoteServiceIf$Stub binder = new ReaderService$1(this);

  @Override
  public IBinder onBind(Intent arg0) {
    // Every client gets the same binder instance.
    return binder;
  }

  /** We create and start the service. */
  @Override
  public void onCreate() {
    LogAdapter.verbose(logTag, "onCreate");

    // The listener is set before the region processing below runs.
    RegionSettings2.setListener(new RegionSettingsDataHandler());
    
    final String undefined_region = null;
	  
    processRegionSettings(undefined_region);
    String multiRegionRegion = RegionSettings2.getInstance().getRegion();
    Context ctx = getApplicationContext();
    // ReaderAppInfo must be initialized before getReaderStoreInfo is read below and before any
    // download request checks isEu.
    ReaderAppInfo.initialize(ctx.getPackageName(), multiRegionRegion);

    int  flags = 0;
    try
    {
      // If the package info lookup fails, flags stay 0 and the service runs as non-debuggable.
      flags = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
        PackageManager.GET_META_DATA).applicationInfo.flags;
    }
    catch (Exception exception)
    {
      LogAdapter.errorWithException(logTag, "onCreate: Exception: ", exception);
    }
    LogAdapter.debug(logTag, "onCreate: Flags: " + flags);
    // A debuggable build turns logging on and routes LogManager to a ReaderLogSink; otherwise
    // logging is off and LogManager gets null sinks.
    final boolean is_debuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    try
    {
      if (is_debuggable)
      {
        LogAdapter.loggingEnabled = true;
        LogAdapter.resetLogFlags();
        
        ReaderLogSink log_sink_writer = new ReaderLogSink();
        LogManager.configure(log_sink_writer, log_sink_writer);
        
        LogAdapter.info(logTag, "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
      }
      else
      {
        LogAdapter.loggingEnabled = false;
        LogAdapter.resetLogFlags();
        
        LogManager.configure(null, null);
        LogAdapter.info(logTag, "------------------------------------------------------------------");
      }
    } // try
    catch (Exception excep)
    {
    }

    DrmType drm_type = DrmManager.getInstance().getDrmType();
    DeviceType device_type = Device.getDeviceType(ctx);

    LogAdapter.verbose(logTag, "ReaderAppInfo::PackageName=" + ReaderAppInfo.getPackageName()
      + ", Device::DeviceType=" + device_type
      + ", DRMTools::DRMType=" + drm_type
      + ", DRMTools::DRMSubType=" + DrmManager.getInstance().getMarlinMode());
    RegionInfo region = ReaderAppInfo.getReaderStoreInfo();
    LogAdapter.verbose(logTag, "ReaderStore::isUSCA=" + region.isUsca() + ", isEU=" + region.isEu() +
      ", isJapan=" + region.isJapan());
    DeviceSettings.applyDeviceSettings(device_type, region);

    if ( Build.VERSION.SDK_INT < 11 ){// Based on the Honeycomb API as the marker value.
      notificationIcon = CoverResourceIds.coverPlaceholderId;
    }
    else{
      notificationIcon = CoverResourceIds.coverFallbackId;
    }
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    
    // The manager keeps its default limit of 40 shown notifications.
    this.notificationMgr = new ReaderService$DownloadNotificationMgr(this, notificationManager);
    
    // now start the network task thread:
    startNwThread();
    
    PreferenceStore.getInstance().setContext(this);
    
    HandleServiceNextStep.setInitialTicket();
    
    // Binder requests read platformInterface when they build their tasks and pass it to them.
    platformInterface = new HybridPlatform();
    if (platformInterface != null) {
      PreferenceStore.getInstance().setPlatform(platformInterface);
    }
  }

  @Override
  public void onDestroy() {
    LogAdapter.verbose(logTag, "onDestroy");

    stopNwThread();
    
    // Unregister all callbacks.
    callbacks.kill();
  }

  public void onHandleCommand(Intent intent)
  {
    LogAdapter.verbose(logTag, "onHandleCommand: intent: " + intent);
    
    if (intent == null) {
      LogAdapter.verbose(logTag, "onHandlCommand: intent is null. return.");
      return;
    }

    String action = intent.getAction();
    
    if (null != action)
    {
      LogAdapter.debug(logTag, "action=\"" + action + "\"");
      
      // from notification.contentIntent and notification.contentView.setOnClickPendingIntent
      Uri contentUri = intent.getData(); 
      String notificationId = null;
      if (contentUri != null)
      {
        String scheme = contentUri.getScheme();
        if (scheme != null && scheme.equals("notificationid")) 
        {
          notificationId = contentUri.getQuery();
          LogAdapter.debug("CUSTOM_PROGRESS_NOTIFICATION", "scheme: ["
            + scheme + "], notificationid: [" + notificationId + "]");
        }
      }

      if (action.equals("CONFIRM_CANCEL_DOWNLOAD")) 
      {
        if (notificationId != null && notificationId.length() > 0)
        {
          LogAdapter.debug("CONFIRM_CANCEL_DOWNLOAD", "notificationid: ["
            + notificationId + "]");
          // A non-numeric id makes parseInt throw out of onHandleCommand.
          int notification_id = Integer.parseInt(notificationId);
          ReaderService$DownloadNotification  down_notification
          = notificationMgr.getDownloadNotification(notification_id);
          if (down_notification != null && down_notification.download != null)
          {
            // The dialog activity receives the prompt together with the package, class,
            // CANCEL_DOWNLOAD action and URL for the same id.
            Intent workingIntent = new Intent(Intent.ACTION_VIEW);
            workingIntent.setClassName(getPackageName(), "com.draratro.drbd.reader.activities.ServiceDialogActivity");
            workingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String msg = getText(StringResourceIds.cancelDownloadPrompt) + " \"" + down_notification.download.getBook_name() + "\"?";
            workingIntent.putExtra("msg", msg);
            workingIntent.putExtra("packageName", getPackageName());
            workingIntent.putExtra("className", "com.draratro.drbd.reader.service.ReaderService");
            workingIntent.putExtra("action", "CANCEL_DOWNLOAD");
            workingIntent.putExtra("url", "notificationid://ReaderService?" + notificationId);
            startActivity(workingIntent); 
          }
        }
        return;
      } 
      else if (action.equals("CANCEL_DOWNLOAD")) 
      {
        if (notificationId != null && notificationId.length() > 0)
        {
          LogAdapter.debug("CANCEL_DOWNLOAD", "notificationid: ["
            + notificationId + "]");
          int notification_id = Integer.parseInt(notificationId);
          ReaderService$DownloadNotification down_notification
          = notificationMgr.getDownloadNotification(notification_id);
          if (down_notification != null && down_notification.download != null)
          {
            Download download = down_notification.download;
            // The bean is cancelled in every case. A last progress of -1 counts as not started:
            // the notification and the queued task are removed, and the platform is told the
            // download ended unsuccessfully with a canceled error.
            download.cancel();
            if (download.getLastProgress() == -1)
            { // download has not begun. Remove task from task queue.
              notificationMgr.removeDownloadNotification(notification_id);
              ServiceTaskScheduler servTaskSch
              = ServiceTaskScheduler.getInstance();
              // DownloadTaskFilter selects the queued task for this bean; the result is null when
              // no queued task matches.
              ServiceTask st = servTaskSch.removeTask(new DownloadTaskFilter(download));
              if (st != null)
              {
                PlatformInterface pif = st.getPlatformInterface();
                if (pif != null)
                {
                  pif.onDownloadComplete(download.getUrl(),
                    download.getFilepath(), false, AdobeErrorType.Canceled,
                    download.getPrimary_key(), download.getIsArchive());
                }                
              }
            }
          }
        }
        return;
      }
      else if (action.equals("CLOSE_DOWNLOAD_NOTIFICATION")) 
      {
        // Received from notification contentView.onClickPendingIntent
        if (notificationId != null && notificationId.length() > 0)
        {
          LogAdapter.debug("CLOSE_DOWNLOAD_NOTIFICATION", "notificationid: ["
            + notificationId + "]");
          int notification_id = Integer.parseInt(notificationId);
          notificationMgr.removeDownloadNotification(notification_id);
        }
      }
      else if (action.equals("OPEN_BOOK")) 
      {
        // Received from notification contentIntent
        
        if (isDeactivating())
        {
          LogAdapter.debug("OPEN_BOOK", "deactivation is in progress, returning.");
          return;
        }
        
        // Clicks at 10000 ms and then 11500 ms are 1500 ms apart, so the second is dropped and
        // lastOpenBookTime stays at 10000.
        long time = SystemClock.elapsedRealtime();
        long elapsed_time = time - lastOpenBookTime;
        
        LogAdapter.debug("OPEN_BOOK", "LastOpenBookTime: [" + lastOpenBookTime
          + "], Now: [" + time + "], ElapsedTime: [" + elapsed_time + "]");

        if (elapsed_time < 3000)
        {
          LogAdapter.debug("OPEN_BOOK", "Dropping double click and ignoring open book call.");
          return;
        }
        
        // The time is recorded before the id and file are checked, so even a click that opens
        // nothing starts a new 3000 ms window.
        lastOpenBookTime = time;
        
        if (notificationId != null && notificationId.length() > 0)
        {
          LogAdapter.debug("OPEN_BOOK", "notificationid: ["
            + notificationId + "]");
          int notification_id = Integer.parseInt(notificationId);
          ReaderService$DownloadNotification down_notification
          = notificationMgr.getDownloadNotification(notification_id);
          String filepath = null;
          if (down_notification != null)
          {
            filepath = down_notification.filepath;
          }
          // Only completed downloads carry a path; a canceled or failed download, or a record
          // evicted from the cache, opens nothing.
          if (filepath == null || filepath.length() <= 0)
          {
            LogAdapter.debug("OPEN_BOOK", "no downloaded file for notificationid: ["
              + notificationId + "]");
            return;
          }
          
          LogAdapter.debug("OPEN_BOOK", "notificationid: ["
            + notificationId + "], filepath=\""
            + filepath + "\"");
          Intent workingIntent = new Intent(Intent.ACTION_VIEW);
          workingIntent.setClassName(getPackageName(),
            "com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity");
          // The path is passed to the router activity as a file: URI. FLAG_ACTIVITY_NEW_TASK is
          // needed because a service has no activity task to start into.
          workingIntent.setData(Uri.parse("file:" + filepath));
          workingIntent.putExtra("packageName", getPackageName());
          workingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(workingIntent);
        }
        return;
      }
      else if (action.equals("DOWNLOAD_BOOK")) 
      {
        if (notificationId != null && notificationId.length() > 0)
        {
          LogAdapter.debug("DOWNLOAD_BOOK", "notificationid: ["+ notificationId + "]");
        }
      }
    } 
    else 
    {
      LogAdapter.debug(logTag, "intent.action=null");
    }

    // When the preference says the ticket system was started but this process has not queued the
    // ticket task yet, a type 8 next-step task is queued once. Because ticketStarted is static,
    // this happens at most once per process.
    if (PreferenceStore.getInstance().loadBoolean("ticketsystemstarted"))
    {
      if (ticketStarted == false)
      {
        ticketStarted = true;
        ServiceTask st = new ServiceTask(8);
        ServiceNextStep ns = new ServiceNextStep();
        ns.setData(Integer.valueOf(8).toString());

        ns.setHandler(handler);
        ns.setContext(getApplicationContext());

        st.setObj(ns);
        st.setPlatformInterface(platformInterface);
        ServiceTaskScheduler servTaskSch = ServiceTaskScheduler.getInstance();
        servTaskSch.addTask(st);        
      }
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onStart(Intent intent, int startId) {
    LogAdapter.verbose(logTag, "onStart: intent: " + intent + ", startId: " + startId);

    onHandleCommand(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    LogAdapter.verbose(logTag, "onStartCommand: intent: " + intent + ", flags: " + flags + ", startId: " + startId);

    onHandleCommand(intent);
    
    // START_STICKY asks the system to recreate the service after it is killed. The restart may
    // deliver a null intent, and onHandleCommand returns on that before reaching the ticket check.
    return Service.START_STICKY;
  }

  // ##################### NW Task Thread Section:

  private Thread nwThread;

  public ServiceTaskThread taskThread=null;

  /**
   * Starts at most one task thread per service instance; the scheduler gets a wake lock built from
   * the power manager before the thread starts.
   */
  public void startNwThread() {
    LogAdapter.verbose("RemoteServicce: ", "startNWThread");
        
    if (taskThread == null) {
      PowerManager pMgr = (PowerManager) getSystemService(POWER_SERVICE);      
      ServiceTaskScheduler servTaskSch = ServiceTaskScheduler.getInstance();
      servTaskSch.setWakeLock(new WakeLock(pMgr));
      taskThread = new ServiceTaskThread();
      nwThread = new Thread( null, taskThread, "ServiceNWTask");
      nwThread.start();
    } else {
      LogAdapter.verbose("RemoteServicce: ", "startNWThread already started");
    }
  }

  static private int counter = 0;
  /**
   * onHandleCommand sets this flag, and nothing in this class clears it; stopTicket does not reset
   * it.
   */
  static public boolean        ticketStarted   = false;

  /**
   * Queues a type 8 next-step task with the stored debug path and version, but only while the
   * ticketsystemstarted preference is false. This method does not set that preference or
   * ticketStarted itself.
   */
  public void startTicket() {
    
    LogAdapter.verbose("RemoteServicce: ", "startTicket");
         
    PreferenceStore pref = PreferenceStore.getInstance();
        
    if (pref.loadBoolean("ticketsystemstarted")==false) {
      ServiceTask st = new ServiceTask(8);
      ServiceNextStep ns = new ServiceNextStep();

      ns.setDebugPath(pref.loadString("ticketSystemDebugPath"));
      
      ns.setVersion(pref.loadString("ticketSystemVersion"));
      
      ns.setHandler(handler);
      
      ns.setContext(getApplicationContext());
      
      st.setObj(ns); 
      
      st.setPlatformInterface(platformInterface);
      
      ServiceTaskScheduler servTaskSch = ServiceTaskScheduler.getInstance();
          
      servTaskSch.addTask(st);  
     
      }
    
  }
  
  /**
   * taskThread is null if startNwThread never ran; the resulting exception is caught and logged.
   */
  public void stopNwThread() {
    try
    {
      ServiceTaskScheduler servTaskSch = ServiceTaskScheduler.getInstance();
      servTaskSch.emptyQueue();
      taskThread.stop_thread();
    }
    catch (Exception e)
    {
      LogAdapter.errorWithException(logTag, "stopNwThread", e);
    }
  }

  // ~~~~~~~~~~~~~~~~~~~~ Platform
  PlatformInterface platformInterface;
  
  /**
   * Called for stop-ticket requests and after a successful deactivation. It acts only while the
   * preference is true, cancelling the one-time alarm, clearing the stored state and removing
   * queued type 8 tasks.
   */
  public void stopTicket() {
    LogAdapter.verbose("RemoteServicce: ", "stopTicket");
    PreferenceStore pref = PreferenceStore.getInstance();
    if (pref.loadBoolean("ticketsystemstarted")) {      
      ServiceAlarmManager.StopOneTimeServiceAlarm(this);
      pref.saveBoolean("ticketsystemstarted",false);
      pref.saveString("serviceticketstate", "");
      ServiceTaskScheduler servTaskSch = ServiceTaskScheduler.getInstance();
      servTaskSch.removeTaskByType(8);
    }       
  }
    
  // ~~~~~~~~~~~~~~~~~~~~ Handler Section:
  final Handler handler = new ReaderService$2(this);
  // ~~~~~~~~~~~~~~~~~~~~ END Handler Section

  // ~~~~~~~~~~~~~~~~~~~~
  int notificationIcon = 0;
} // ReaderService
