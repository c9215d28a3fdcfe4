package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.drbd.reader.java.drm.DrmType;

/**
 * Data holder for ServiceTaskManager for downloading.
 *
 */
public class Download {

    /**
     * whether the download has been canceled
     */
    private boolean                    canceled = false;
    
    /**
     * lock for the download object
     */
    private Object                     lock = new Object();
    
    /**
     * url of the download
     */
    private String                    url;
    
    /**
     * primary key of the download
     */
    private String                    primary_key;
    
    /**
     * bookname
     */
    private String                    book_name;    
    
    /**
     * the author of the book
     */
    private String                    author = "";
    
    /**
     * the accrual method used for tracking content usages
     */
    private String                    accrualMethod = "";
    
    /**
     * notification id
     */
    private int                       notification_id;
    
    /**
     * Handler to send download results to
     */
    private Handler                   handler;
    
    /**
     * Service id of the acs server
     */
    private String                    serviceID;
    
    /**
     * File path on the os
     */
    private String                    filepath;
    
    /**
     * data the DRM layer will handle, as inputs.
     */
    private String                    data;

    /**
     * True if content needs archive for redownload
     */
    private String                    isArchive = "";

    /**
     * Flag to indicate if the content is first-party content or not
     */
    private String                    isSonyContent = "true";
    
    /**
     * Android Context
     */
    private Context                 context;

    /**
     * EntitelementID for the server
     */
    private String                  entitlementID;

    /**
     * DRM type
     */
    private String                 drmType;
    
    /**
     * Key for storeID
     */
    private String                    storeID;

    /**
     * action token url
     */
    private String actionTokenUrl;
    
    /**
     * ACSM file downloaded
     */
    private String acsmData;
    
    /**
     * restriction limit size for downloading via mobile network
     */
    private long                    mobileNetworkDownloadLimitSizeBytes;
    
    /**
     * total file size that will be downloaded.
     */
    private long                    downloadFileSizeBytes = 0L;    
    
    /**
     * flag indicating whether the content download is started or not.
     */
    private boolean                    contentDownloadStarted = false;
    
    /**
     * last received progress of the current downloading
     */
    private int                        lastProgress = -1;
    
    /**
     * last progress update time 
     */
    private long                       lastProgressUpdateTime = 0;
    
    /**
     * Cancel the download, can be handled asynced
     */
    public void cancel() {
        // Guarded by the same lock as isCanceled, so a cancel from another thread is visible to
        // the download thread. No other field of this class uses the lock.
        synchronized(lock) {
            canceled = true;
        }
    }
    
    /**
     * get the accrual method used for tracking
     *
     * @return the accrual method
     */
    public String getAccrualMethod() {
        // Defaults to "" rather than null. setAccrualMethod can still store null.
        return accrualMethod;
    }
    
    /**
     * get ACSM data
     *
     * @return ACSM data
     */
    public String getAcsmData() {
        return acsmData;
    }

    /**
     * get the action token url
     *
     * @return the action token url
     */
    public String getActionTokenUrl() {
        return actionTokenUrl;
    }

    /**
     * get the author for the book
     *
     * @return the author for the book
     */
    public String getAuthor() {
        // Defaults to "" rather than null. setAuthor can still store null.
        return author;
    }

    /**
     * get bookname
     *
     * @return book name
     */

    public String getBook_name() {
        return book_name;
    }

    /**
     * Flag to indicate whether download has started
     *
     * @return download started flag
     */
    public boolean getContentDownloadStarted() {
        // Not guarded by the lock, unlike the canceled flag.
        return contentDownloadStarted;
    }

    /**
     * get the Android context
     *
     * @return the Android context
     */
    public Context getContext() {
        return context;
    }


    /**
     * Get the data used by the DRM layer
     *
     * @return the data used by the DRM layer
     */
    public String getData() {
        return data;
    }

    /**
     * get the downloading file size
     *
     * @return the downloading file size
     */
    public long getDownloadFileSizeBytes() {
        // 0 until setDownloadFileSizeBytes is called.
        return downloadFileSizeBytes;
    }

    /**
     * get the drm type, ACS4 if none was set
     *
     * @return the drm type
     */
    public String getDrmType() {
        // A null or empty type is replaced by ACS4 and stored back, so this never returns null or
        // empty.
        if(TextUtils.isEmpty(drmType)) {
            drmType = DrmType.ACS4.toString();
        }
        return drmType;
    }

    /**
     * get the entitlementID
     *
     * @return the entitlementID
     */
    public String getEntitlementID() {
        return entitlementID;
    }

    /**
     * Get the file path on OS
     *
     * @return file path
     */
    public String getFilepath() {
        return this.filepath;
    }
    
    /**
     * Get the handler to send download results to.
     *
     * @return the handler to be called
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * should we archive for redownload
     *
     * @return isArchive
     */
    public String getIsArchive() {
        // A string flag that defaults to "", not a boolean.
        return isArchive;
    }

    /**
     * A string flag that defaults to "true". Callers compare text, not a boolean.
     */
    public String getIsSonyContent() {
        return isSonyContent;
    }

    /**
     * get the last progress
     *
     * @return the last progress
     */
    public int getLastProgress()
    {
        // -1 until the first setLastProgress call, so -1 means no progress has been recorded yet.
        return lastProgress;
    }

    /**
     * get the last progress update time
     *
     * @return the last progress update time
     */
    public long getLastProgressUpdateTime()
    {
        // 0 until setLastProgressUpdateTime is called.
        return lastProgressUpdateTime;
    }


    /**
     * get the restriction size for downloading via mobile network
     *
     * @return the restriction size for downloading via mobile network
     */
    public long getMobileNetworkDownloadLimitSizeBytes() {
        // 0 until set, because the field has no initializer.
        return mobileNetworkDownloadLimitSizeBytes;
    }    
    
    /**
     * Get the notification id
     *
     * @return notification id
     */
    public int getNotification_id() {
        // 0 until set, because the field has no initializer.
        return notification_id;
    }
    
    /**
     * Get the primary key
     *
     * @return primary key
     */
    public String getPrimary_key() {
        // DownloadTaskFilter matches queued tasks by this key. Two downloads with null keys count
        // as equal.
        return primary_key;
    }
    
    /**
     * Get the service id of the acs server
     *
     * @return the service id of the acs server
     */
    public String getServiceID() {
        return serviceID;
    }
    
    /**
     * get the storeID
     *
     * @return the storeID
     */
    public String getStoreID() {
        return storeID;
    }
    
    /**
     * get url of download
     *
     * @return url of download
     */
    public String getUrl() {
        return url;
    }
    
    /**
     * Check to see if we already canceled the download.
     *
     * @return true if the download has been canceled
     */
    public boolean isCanceled() {
        boolean ret = false;
        // Read under the lock that cancel() writes under, so a cancel from another thread is seen.
        synchronized(lock) {
            ret = canceled;
        }
        return ret;
    }
    
    /**
     * the accrual method,used for tracking
     *
     * @param accrualMethod the accrual method to set to
     */
    public void setAccrualMethod(String accrualMethod) {
        this.accrualMethod = accrualMethod;
    }

    /**
     * set ACSM data
     *
     * @param acsmData ACSM data to set to
     */
    public void setAcsmData(String acsmData) {
        this.acsmData = acsmData;
    }

    /**
     * set the action token url
     *
     * @param url the action token url
     */
    public void setActionTokenUrl(String url) {
        this.actionTokenUrl = url;
    }

    /**
     * the author for the book
     *
     * @param author the author for the book
     */
    public void setAuthor(String author) {
        this.author = author;
    }
    
    /**
     * set bookname
     *
     * @param book_name the bookname to set to
     */
    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }
    /**
     * Flag to indicate whether download has started
     *
     * @param contentDownloadStarted to set to
     */
    public void setContentDownloadStarted(boolean contentDownloadStarted) {
        this.contentDownloadStarted = contentDownloadStarted;
    }
    
    /**
     * set the Android context
     *
     * @param context the Android context to set to
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Set the data used by the DRM layer
     *
     * @param data the data to set to
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * set the downloading file size
     *
     * @param fsize downloading file size
     */
    public void setDownloadFileSizeBytes(long fsize) {
        this.downloadFileSizeBytes = fsize;
    }

    /**
     * set the drm type
     *
     * @param drmType the drm type to set to
     */
    public void setDrmType(String drmType) {
        this.drmType = drmType;
    }

    /**
     * the entitlementID
     *
     * @param entitlementID the entitlementID to set to
     */
    public void setEntitlementID(String entitlementID) {
        this.entitlementID = entitlementID;
    }

    /**
     * Set the file path on OS
     *
     * @param filepath filepath to set to
     */
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }
    
    /**
     * Set the handler to send download results to.
     *
     * @param handler the handler to set to
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * should we archive for redownload
     *
     * @param isArchive to set to
     */
    public void setIsArchive(String isArchive) {
        this.isArchive = isArchive;
    }

    public void setIsSonyContent(String isSonyContent) {
        this.isSonyContent = isSonyContent;
    }

    /**
     * set the last progress
     *
     * @param progress last progress to set to
     */
    public void setLastProgress(int progress) {
        this.lastProgress = progress;
    }

    /**
     * set the last progress update time
     *
     * @param time last progress update time to set to
     */
    public void setLastProgressUpdateTime(long time) {
        this.lastProgressUpdateTime = time;
    }
    
    /**
     * set the restriction size for downloading via mobile network
     *
     * @param limitSizeBytes to set to
     */
    public void setMobileNetworkDownloadLimitSizeBytes(long limitSizeBytes) {
        this.mobileNetworkDownloadLimitSizeBytes = limitSizeBytes;
    }
    
    /**
     * Set the notification id
     *
     * @param notification_id the notification id to set to
     */
    public void setNotification_id(int notification_id) {
        this.notification_id = notification_id;
    }
    
    /**
     * Set the primary key
     *
     * @param primary_key the primary key to set to
     */
    public void setPrimary_key(String primary_key) {
        this.primary_key = primary_key;
    }

    /**
     * Set the service id of the acs server
     *
     * @param serviceID the service id of the acs server
     */
    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }
    
    /**
     * set the storeID
     *
     * @param storeID the storeID to set to
     */
    public void setStoreID(String storeID) {
        this.storeID = storeID;
    }
    
    /**
     * set url of download
     *
     * @param url the URL to set to
     */
    public void setUrl(String url) {
        this.url = url;
    }
    
    
};
