/*
 * Implements the binder interface that client processes call. registerCallback and
 * unregisterCallback maintain the service's RemoteCallbackList, and requestService dispatches on
 * an integer request type. Most request types read string values from the request map through
 * StringUtils2.getValueOrEmpty and build a bean. They attach the service handler and platform
 * interface to it, then queue it as a ServiceTask in the ServiceTaskScheduler singleton; results
 * reach clients later, when the handler relays them. Device info, region, deactivation-state and
 * downloading-books requests are handled at once on the calling binder thread instead.
 */
package com.draratro.drbd.reader.service;

import android.text.TextUtils;

import com.draratro.drbd.java.crypto.AesCrypto;
import com.draratro.drbd.java.util.StringUtils2;
import com.draratro.drbd.reader.android.hardware.Device;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.StringResourceIds;
import com.draratro.drbd.reader.activation.DeviceKeys;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.java.hardware.DeviceType;
import com.draratro.drbd.reader.java.settings.DeviceSettings;
import com.draratro.drbd.reader.java.store.RegionInfo;
import com.draratro.drbd.reader.network.UserAgent;
import com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback;
import com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf$Stub;
import com.draratro.drbd.reader.servicenwif.Activation;
import com.draratro.drbd.reader.servicenwif.Download;
import com.draratro.drbd.reader.servicenwif.ReturnBook;
import com.draratro.drbd.reader.servicenwif.ServiceTask;
import com.draratro.drbd.reader.servicenwif.ServiceTaskHandler;
import com.draratro.drbd.reader.servicenwif.ServiceTaskScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the owning service so that every binder call reaches its callbacks, handler, notification
 * manager and platform interface.
 */
class ReaderService$1 extends IReaderRemoteServiceIf$Stub {

  final ReaderService service;

  ReaderService$1(ReaderService service) {
    super();
    this.service = service;
  }

  @Override
  public void unregisterCallback(IReaderRemoteServiceCallback cb) {
    // A null callback is ignored rather than handed to the RemoteCallbackList.
    if (cb != null) {
        service.callbacks.unregister(cb);
    }
  }

  /**
   * A registered callback receives every result passed to ReaderService.sendBackResult, including
   * results of requests made by other clients.
   */
  @Override
  public void registerCallback(IReaderRemoteServiceCallback cb) {
    if (cb != null) {
        service.callbacks.register(cb);
    }
  }

  /**
   * Handles binder calls from client processes. Most requests are queued as tasks for the
   * network thread; their results come back through the service handler.
   */
  @Override
  public void requestService(int service_type, Map request_param) {
    LogAdapter.verbose(ReaderService.logTag, "requestService type: " + service_type);
    switch (service_type) {
    
      // Activation queues a task carrying the user name and password, the DRM type, the service
      // ID, and the action token and key distribution URLs; the handler relays message type 1 to
      // clients unchanged.
      case 1: {
        LogAdapter.verbose("ServiceTask.ACTIVATION: ",
          "******* ACTIVATION Message added to queue ******* username: " + StringUtils2.getValueOrEmpty("adobeUserName", request_param));
        ServiceTask st = new ServiceTask(1);
        Activation activation_bean = new Activation();
        activation_bean.setUsername(StringUtils2.getValueOrEmpty("adobeUserName", request_param));
        activation_bean.setPassword(StringUtils2.getValueOrEmpty("adobePassword", request_param));
        activation_bean.setDrmType(StringUtils2.getValueOrEmpty("DRM", request_param));
        activation_bean.setServiceID(StringUtils2.getValueOrEmpty("serviceID", request_param));
        activation_bean.setActionTokenUrl(StringUtils2.getValueOrEmpty("actionTokenUrl", request_param));
        activation_bean.setKeydistUrl(StringUtils2.getValueOrEmpty("keydistUrl",request_param));
        
        // The bean carries the request type as a decimal string, so type 1 becomes "1"; every
        // queued bean in this switch does the same with its own type.
        activation_bean.setData(Integer.valueOf(service_type).toString());
        // The task reports back through the service's handler, ReaderService$2, which forwards
        // results to the registered callbacks.
        activation_bean.setHandler(service.handler);
        
        st.setObj(activation_bean);
        st.setPlatformInterface(service.platformInterface);
        ServiceTaskScheduler.getInstance().addTask(st);
      }
        break;
        
      // Deactivation marks the service as deactivating, cancels the pending downloads and queues a
      // high-priority task; the handler's type 2 case clears the flag again in its finally block.
      case 2: {
        LogAdapter.verbose("ServiceTask.DEACTIVATION: ", "******* DEACTIVATION Message added to queue *******");
        
        // The flag is set before the task is queued, so a notification click that arrives while
        // the task waits is already refused by onHandleCommand.
        ReaderService.setDeactivating(service, true);
        
        ServiceTask st = new ServiceTask(2);
        st.setisHighPriority(true);
        Activation activation_bean = new Activation();
        activation_bean.setDrmType(StringUtils2.getValueOrEmpty("DRM", request_param));
        activation_bean.setServiceID(StringUtils2.getValueOrEmpty("serviceID", request_param));
        activation_bean.setActionTokenUrl(StringUtils2.getValueOrEmpty("actionTokenUrl", request_param));
        activation_bean.setData(Integer.valueOf(service_type).toString());
        activation_bean.setHandler(service.handler);
        st.setObj(activation_bean);
        st.setPlatformInterface(service.platformInterface);
        ServiceTaskScheduler servTaskSch = ServiceTaskScheduler.getInstance();
        // Pending download tasks, type 3, are cancelled before the deactivation task is added to
        // the queue.
        servTaskSch.cancelAllTasksByType(3);
        servTaskSch.addTask(st);
      }
        break;
      
      // Download requests with an empty downloadBookUrl are dropped silently. Otherwise the
      // request reserves a notification id, queues the download task and shows a pending
      // notification at 0%.
      case 3: {
        LogAdapter.verbose("ServiceTask.DOWNLOAD:  ",
          "******* DOWNLOAD Message added to queue ******* data: " + request_param);
        String downloadUrl = StringUtils2.getValueOrEmpty("downloadBookUrl", request_param);

        if (TextUtils.isEmpty(downloadUrl) == false )
        {
          // Name, author and accrual method are optional; any exception while reading them leaves
          // the value null.
          String book_name = null;
          try
          {
            book_name = StringUtils2.getValueOrEmpty("downloadBookName", request_param);
          }
          catch (Exception e)
          {
          }

          String book_author = null;
          try
          {
            book_author = StringUtils2.getValueOrEmpty("downloadBookAuthor", request_param);
          }
          catch (Exception e)
          {
          }

          String accrual_method = null;
          try
          {
            accrual_method = StringUtils2.getValueOrEmpty("downloadBookAccrualMethod", request_param);
          }
          catch (Exception e)
          {
          }

          // The size stays 0 when the value is absent or empty. A non-numeric value such as "12kb"
          // makes parseLong throw; the error is logged and the size also stays 0.
          long content_size_bytes = 0L;
          try
          {
            String content_size_str = StringUtils2.getValueOrEmpty("downloadBookFileSize", request_param);
            if (content_size_str != null && content_size_str.length() > 0)
            {
              content_size_bytes = Long.parseLong(content_size_str);
            }
          }
          catch (Exception excep)
          {
            LogAdapter.errorWithException(ReaderService.logTag, "Caught Exception: " + excep.toString(), excep);
          }

          ServiceTask st = new ServiceTask(3);
          Download downloadBean = new Download();
          
          // The id is reserved before the bean is filled in. The manager keeps a reference to this
          // same bean, so the values set below, such as the book name used in the cancel prompt,
          // are visible through it.
          int notification_id  = service.notificationMgr.createDownloadNotification(downloadBean);

          downloadBean.setUrl(downloadUrl);
          downloadBean.setPrimary_key(StringUtils2.getValueOrEmpty("downloadBookPrimaryKey",request_param));
          downloadBean.setIsSonyContent(StringUtils2.getValueOrEmpty("isSonyContent", request_param));
          downloadBean.setDrmType(StringUtils2.getValueOrEmpty("DRM", request_param));
          downloadBean.setServiceID(StringUtils2.getValueOrEmpty("serviceID", request_param));
          downloadBean.setActionTokenUrl(StringUtils2.getValueOrEmpty("actionTokenUrl", request_param));
          downloadBean.setIsArchive(StringUtils2.getValueOrEmpty("isDownloadArhive",request_param));

          downloadBean.setData(Integer.valueOf(service_type).toString());
          downloadBean.setHandler(service.handler);
          // The id is stored on the bean; the handler's progress and completion cases look the
          // notification up by the NotificationID value in their results.
          downloadBean.setNotification_id(notification_id);
          downloadBean.setBook_name(book_name);
          downloadBean.setAuthor(book_author);
          downloadBean.setAccrualMethod(accrual_method);
          downloadBean.setDownloadFileSizeBytes(content_size_bytes);

          // Entitlement and store IDs are copied only when the current store region is EU;
          // elsewhere they stay unset on the bean.
          if (ReaderAppInfo.getReaderStoreInfo().isEu())
          {// Request EU specific values in downloadBean
            downloadBean.setEntitlementID(StringUtils2.getValueOrEmpty("entitlementID", request_param));
            downloadBean.setStoreID(StringUtils2.getValueOrEmpty("storeID", request_param));
          }

          st.setObj(downloadBean);
          st.setPlatformInterface(service.platformInterface);
          ServiceTaskScheduler.getInstance().addTask(st);

          String display_book_name = book_name;
          // Sample books get the bracketed prefix from samplePrefix with no space; a resource text
          // S gives "[S]Title".
          if ("sample".equals(accrual_method))
          {
            display_book_name = ReaderService.samplePrefix(service) + book_name;
          }

          // The notification is posted only while fewer than the manager's limit are visible, 40
          // by default. Otherwise it waits until its first progress update.
          service.notificationMgr.showCustomProgressNotification(
            notification_id, service.notificationIcon, display_book_name, "" + service.getText(StringResourceIds.downloadPending), 0);
        }
      }
        break;
      // Return requests queue a task with the loan id and the book's primary key; the handler
      // relays message type 4 unchanged.
      case 4: {
        LogAdapter.verbose("ServiceTask.RETURN_BOOK:  ",
          "******* RETURN_BOOK Message added to queue *******");
        ServiceTask st = new ServiceTask(4);
        ReturnBook book = new ReturnBook();
        book.setLoanid(StringUtils2.getValueOrEmpty("loanBookId", request_param));
        book.setBookId(StringUtils2.getValueOrEmpty("downloadBookPrimaryKey", request_param));
        book.setData(Integer.valueOf(service_type).toString());
        book.setHandler(service.handler);
        st.setObj(book);
        st.setPlatformInterface(service.platformInterface);
        ServiceTaskScheduler.getInstance().addTask(st);
      }
        break;
        
      // Recommendation and system configuration tasks, types 5 and 7, carry no bean, handler or
      // platform interface.
      case 5: {
        LogAdapter.verbose("ServiceTask.RECOMMENDATION:  ", "******* RECOMMENDATION Message added to queue *******");
        ServiceTask st = new ServiceTask(5);
        ServiceTaskScheduler.getInstance().addTask(st);
      }
        break;

      case 7: {
        LogAdapter.verbose("ServiceTask.SYSTEM_CONFIGURATION:  ", "******* SYSTEM_CONFIGURATION Message added to queue *******");
        ServiceTask st = new ServiceTask(7);
        ServiceTaskScheduler.getInstance().addTask(st);
      }
        break;

      // Ticket start and stop call into the service directly on the binder thread. startTicket
      // queues a type 8 task only while the ticketsystemstarted preference is false.
      case 9: {
        LogAdapter.verbose("START_TICKET:  ", "******* START_TICKET Message added to queue *******");
        service.startTicket();
      }
        break;
      case 10: {
        LogAdapter.verbose("STOP_TICKET:  ", "******* STOP_TICKET Message added to queue *******");
        service.stopTicket();
      }
        break;

      
      // The service handler itself is the task object; the handler relays message type 12 to
      // clients unchanged, as it does for 14 and 22.
      case 12: {
        LogAdapter.verbose("ServiceTask.GET_GUID:  ", "******* GET_GUID Message added to queue *******");
        ServiceTask st = new ServiceTask(12);                   
        st.setObj(service.handler);
        st.setPlatformInterface(service.platformInterface);
        ServiceTaskScheduler.getInstance().addTask(st);
      }
       break;
        
      // Type 13 passes a map instead of a bean, with the handler under "mHandler" and the service
      // ID, and is marked high priority like deactivation.
      case 13:
      {
        LogAdapter.verbose("IS_REGISTERED:  ", "******* IS_REGISTERED Message added to queue *******");
        ServiceTask st = new ServiceTask(13);
        HashMap parameters = new HashMap();
        parameters.put("mHandler", service.handler);
        parameters.put("serviceID", StringUtils2.getValueOrEmpty("serviceID", request_param));
        
        st.setObj(parameters);
        st.setPlatformInterface(service.platformInterface);
        st.setisHighPriority( true );
        ServiceTaskScheduler.getInstance().addTask(st);
        break;
      }
      
      case 14: {
        LogAdapter.verbose("ServiceTask.GET_USER_ID:  ", "******* GET_USER_ID Message added to queue *******");
        ServiceTask st = new ServiceTask(14);                   
        st.setObj(service.handler);
        st.setPlatformInterface(service.platformInterface);
        ServiceTaskScheduler.getInstance().addTask(st);
      }
       break;
      
      // Each of the four values arrives AES-encrypted under a key built from its own map key
      // joined with ReaderAppKeys.secretCipher. A value that fails to decrypt is logged and "" is
      // passed on, so the UserAgent field is overwritten with an empty string.
      case 15:
      {
        LogAdapter.verbose("ServiceTask.UPDATE_DEVICE_INFO: ",
                           "data::[" + request_param + "]");
        
        UserAgent ua = UserAgent.getInstance();
        
        String deviceID = StringUtils2.getValueOrEmpty(DeviceKeys.deviceIdKey, request_param);
        String decryptDeviceID = "";
        try
        {
          final String ENC_KEY = DeviceKeys.deviceIdKey + ReaderAppKeys.secretCipher;
          decryptDeviceID = AesCrypto.decrypt(ENC_KEY, deviceID);
        }
        catch (Exception e)
        {
          LogAdapter.errorWithException(ReaderService.logTag, "UPDATE_DEVICE_INFO: deviceID: Caught exception", e);
        }
        // Setter failures are swallowed so that one bad field does not stop the others from being
        // applied.
        try {ua.setClientId(decryptDeviceID);} catch (Exception e) {}
        
        String deviceModel = StringUtils2.getValueOrEmpty(DeviceKeys.deviceModelKey, request_param);
        String decryptDeviceModel = "";
        try
        {
          final String ENC_KEY = DeviceKeys.deviceModelKey + ReaderAppKeys.secretCipher;
          decryptDeviceModel = AesCrypto.decrypt(ENC_KEY, deviceModel);
        }
        catch (Exception e)
        {
          LogAdapter.errorWithException(ReaderService.logTag, "UPDATE_DEVICE_INFO: deviceModel: Caught exception", e);
        }
        try {ua.setDeviceName(decryptDeviceModel);} catch (Exception e) {}
        
        String deviceVersion = StringUtils2.getValueOrEmpty(DeviceKeys.deviceVersionKey, request_param);
        String decryptDeviceVersion = "";
        try
        {
          final String ENC_KEY = DeviceKeys.deviceVersionKey + ReaderAppKeys.secretCipher;
          decryptDeviceVersion = AesCrypto.decrypt(ENC_KEY, deviceVersion);
        }
        catch (Exception e)
        {
          LogAdapter.errorWithException(ReaderService.logTag, "UPDATE_DEVICE_INFO: deviceVersion: Caught exception", e);
        }
        try {ua.setVersion(decryptDeviceVersion);} catch (Exception e) {}
        
        String legacyToken = StringUtils2.getValueOrEmpty(DeviceKeys.tokenKey, request_param);
        String decryptLegacyToken = "";
        try
        {
          final String ENC_KEY = DeviceKeys.tokenKey + ReaderAppKeys.secretCipher;
          decryptLegacyToken = AesCrypto.decrypt(ENC_KEY, legacyToken);
        }
        catch (Exception e)
        {
          LogAdapter.errorWithException(ReaderService.logTag, "UPDATE_DEVICE_INFO: legacyToken: Caught exception", e);
        }
        // The value stored under DeviceKeys.tokenKey is the one passed to setRegion.
        try {ua.setRegion(decryptLegacyToken);} catch (Exception e) {}
        
        break;
      }
      // Replies at once, as type 16, with the primary keys of every pending download task plus the
      // one the task thread is running.
      case 16:
      {
        LogAdapter.verbose("ServiceTask.GET_DOWNLOADING_BOOKS: ",
          "");
        
        // Collects the primary keys of all queued downloads and the one in progress.
        ServiceTaskScheduler servTaskSch = ServiceTaskScheduler.getInstance();
        ArrayList tasks = servTaskSch.getAllTasksByType(3);
        
        ArrayList download_ids = new ArrayList();
        // A null result is replaced by an empty list so that the running task can still be added.
        if (tasks == null)
        {
          tasks = new ArrayList();
        }
        if (tasks != null)
        {
          // The running task is appended only when it is a download, so two queued downloads and
          // one running download yield three keys.
          ServiceTask st = ServiceTaskHandler.getCurrentTask();
          if (st != null && st.getTaskType() == 3)
          {
            tasks.add(st);
          }
          for (int ii = 0; ii < tasks.size(); ++ii)
          {
            ServiceTask task = (ServiceTask) tasks.get(ii);
            if (task != null)
            {
              // Type 3 tasks queued by this class carry a Download bean; a task or bean that is
              // null is skipped.
              Download download = (Download) task.getObj();
              if (download != null)
              {
                LogAdapter.verbose("ServiceTask.GET_DOWNLOADING_BOOKS: ",
                  download.getPrimary_key());
                download_ids.add(download.getPrimary_key());
              }
            }
          }
        }
        
        HashMap data = new HashMap();
        // The key is the autoboxed Integer 16, not a string.
        data.put(16, download_ids);
        
        ReaderService.sendBackResult(service, 16, data);
        
        break;
      }
      
      // Types 20 and 21 only set or clear the deactivating flag and echo the type back with an
      // empty map. Between the two calls, OPEN_BOOK clicks are refused.
      case 20:
      {
        LogAdapter.verbose("ServiceTask.DEACTIVATION_STARTED: ",
          "******* DEACTIVATION_STARTED Message added to queue *******");
        ReaderService.setDeactivating(service, true);
        
        ReaderService.sendBackResult(service, 20, new HashMap());

        break;
      }
      case 21:
      {
        LogAdapter.verbose("ServiceTask.DEACTIVATION_COMPLETED: ",
          "******* DEACTIVATION_COMPLETED Message added to queue *******");
        ReaderService.setDeactivating(service, false);
        
        ReaderService.sendBackResult(service, 21, new HashMap());

        break;
      }
      case 22: {
        LogAdapter.verbose("ServiceTask.GET_USER_IDS:  ", "******* GET_USER_ID Message added to queue *******");
        ServiceTask st = new ServiceTask(22);                   
        st.setObj(service.handler);
        st.setPlatformInterface(service.platformInterface);
        ServiceTaskScheduler.getInstance().addTask(st);
      }
       break;
      // Decrypts the region code with a key built from "regionCode" and the secret. It then
      // repeats the region setup that onCreate performs: multi-region processing, ReaderAppInfo
      // re-initialization and device settings for the resulting region.
      case 19:
      {
        LogAdapter.verbose("ServiceTask.UPDATE_REGION_INFO: ",
          "data::[" + request_param + "]");
        
        String other_regionCode = StringUtils2.getValueOrEmpty("regionCode", request_param);
        // If decryption fails, processRegionSettings still receives the empty string.
        String other_regionCodeDecrypted = "";
        try
        {
          final String ENC_KEY = "regionCode" + ReaderAppKeys.secretCipher;
          other_regionCodeDecrypted = AesCrypto.decrypt(ENC_KEY, other_regionCode);
        }
        catch (Exception e)
        {
          LogAdapter.errorWithException(ReaderService.logTag,
            "UPDATE_REGION_INFO: regionCode: Caught exception", e);
        }
        try
        {
          LogAdapter.verbose("ServiceTask.UPDATE_REGION_INFO: ",
            "regionCode: \"" + other_regionCodeDecrypted + "\"");

          service.processRegionSettings(other_regionCodeDecrypted);
          
          String multiRegionRegion = RegionSettings2.getInstance().getRegion();
          
          // Keeps the package name and replaces only the region, so later isEu checks, such as the
          // one in the download case, follow the new region.
          ReaderAppInfo.initialize(ReaderAppInfo.getPackageName(), multiRegionRegion);

          DrmType drm_type = DrmManager.getInstance().getDrmType();
          DeviceType device_type = Device.getDeviceType(service.getApplicationContext());

          LogAdapter.verbose(ReaderService.logTag, "ReaderAppInfo::PackageName=" + ReaderAppInfo.getPackageName()
            + ", Device::DeviceType=" + device_type
            + ", DRMTools::DRMType=" + drm_type
            + ", DRMTools::DRMSubType=" + DrmManager.getInstance().getMarlinMode());
          RegionInfo region = ReaderAppInfo.getReaderStoreInfo();
          LogAdapter.verbose(ReaderService.logTag, "ReaderStore::isUSCA=" + region.isUsca() + ", isEU=" + region.isEu() +
            ", isJapan=" + region.isJapan());
          DeviceSettings.applyDeviceSettings(device_type, region);
        }
        catch (Exception e)
        {
          LogAdapter.errorWithException(ReaderService.logTag,
            "UPDATE_REGION_INFO: regionCode: Caught exception", e);
        }

        break;
      }
      // Unknown types are only logged, and nothing is sent back to the client.
      default:
        LogAdapter.verbose("ServiceTask Unknown type : ", service_type + "");
    }
  }
} // end class ReaderService$1
