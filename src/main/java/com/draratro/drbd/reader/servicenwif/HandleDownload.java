/*
 * Runs one book download through ReaderServiceBridge and passes its progress and outcome to the
 * Download's handler. download() checks free space and the content size limit, normalises the URL,
 * and calls nativeDownload unless the URL is already known. onStart, onProgress and onError each
 * answer C_CONTINUE or C_CANCEL from the cancellation flags, and onProgress also forwards
 * throttled progress messages. The current ServiceTask and Download are held in static fields, so
 * only one download is tracked at a time, and each call to download() replaces them. sendResult
 * records the outcome in the book database, posts a completion message and clears the Download.
 */
package com.draratro.drbd.reader.servicenwif;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draratro.drbd.android.hardware.sdcard.SDCard;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.java.epub.EpubProperties;
import com.draratro.drbd.reader.java.epub.EpubPropertiesFile;
import com.draratro.drbd.reader.servicejniif.EventListener;
import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;
import com.draratro.drbd.reader.servicejniif.ServiceCoreCallBack;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;
import com.draratro.drbd.reader.settings.PreferenceStore;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class HandleDownload {

	/**
	 * Task of the tracked download, set by download() and read by the callbacks to check for task
	 * cancellation; sendResult does not clear it.
	 */
	static ServiceTask serviceTask = null;
	
    private static final String logTag = HandleDownload.class
            .getSimpleName();

    /**
     * Checks the free space on the SD card. The book can be downloaded only if
     * the available space is greater than twice the book file size plus 5MB.
     * If the free space cannot be determined, the download is allowed.
     */
    private static boolean hasEnoughFreeSpace(long iBookFileSize)
    {
        boolean bHasEnoughFreeSpace = true;

        try {
            long lExternalStorageAvailableBytes = SDCard
                    .getSDCardFreeSizeBytes();
            LogAdapter.verbose(logTag, "SDCard External Storage "
                    + "[bytes free: " + lExternalStorageAvailableBytes
                    + " bytes]");

            // The required space is twice the book's estimated file size
            // plus a 5MB reserve.
            final long EXCESSIVE_FILESIZE_BOOK_SIZE = 2 * iBookFileSize;
            final long REMAINED_STORAGE_SIZE_TO_NOT_USE_ALL_FREE_STORAGES = 5 * 1024 * 1024;
            // Example: for a 10,000,000-byte book the limit is 20,000,000 + 5,242,880 = 25,242,880
            // bytes.
            final long LIMITED_BOOK_SIZE = EXCESSIVE_FILESIZE_BOOK_SIZE
                    + REMAINED_STORAGE_SIZE_TO_NOT_USE_ALL_FREE_STORAGES;
            LogAdapter.verbose(logTag, "Book FileSize is " + iBookFileSize
                    + " bytes, Required File Space to download book is "
                    + LIMITED_BOOK_SIZE + " bytes.");
            // The comparison is strict, so free space exactly equal to the limit still refuses the
            // download.
            bHasEnoughFreeSpace = ((boolean)(lExternalStorageAvailableBytes > LIMITED_BOOK_SIZE));
            if (!bHasEnoughFreeSpace) {
                LogAdapter.verbose(logTag, "Required File Space of "
                        + LIMITED_BOOK_SIZE
                        + " bytes to download book is less than "
                        + "the Available External Storage Space of "
                        + lExternalStorageAvailableBytes + " bytes.");

            }

        } catch (FileNotFoundException fnf) {
            LogAdapter.errorWithException(logTag,
                    "Caught exception: " + fnf.toString(), fnf);
            bHasEnoughFreeSpace = true;
        } catch (Exception ioe) {
            LogAdapter.errorWithException(logTag,
                    "Caught exception: " + ioe.toString(), ioe);
            bHasEnoughFreeSpace = true;
        }

        return bHasEnoughFreeSpace;
    }

    
    /**
     * The Download currently tracked. It is null before the first download() and after sendResult
     * has posted its completion message; while it is null, the callbacks return C_CONTINUE without
     * doing anything.
     */
    static Download download = null;
    
    /**
     * Checks free space, works out the size limit, decodes a percent-encoded URL and starts the
     * native download if the URL is not yet known. Any exception is printed and reported through
     * sendResult as a failure.
     */
    public static void download(ServiceTask serviceTask) {
        
    	// A fresh ServiceCoreCallBack is bound to the platform interface and to this download's
    	// handler before the native call is made.
    	ServiceCoreCallBack serviceCoreCallBack = new ServiceCoreCallBack(serviceTask.getPlatformInterface());
    	
    	// Together with the assignment to download below, this overwrites whatever an earlier call
    	// left in the static fields.
    	HandleDownload.serviceTask = serviceTask;
    
    	// The task object must be a Download. A wrong type throws here, outside the try, so no
    	// failure result is sent.
    	download = (Download)serviceTask.getObj();
    	serviceCoreCallBack.setHandler(download.getHandler());

    	try {
    		boolean sufficientDiskSpace = hasEnoughFreeSpace(download.getDownloadFileSizeBytes());
	        if (!sufficientDiskSpace) {
	        	// Reports a failure with code 0 and returns before any limit lookup or native
	        	// call.
	        	sendResult(download.getHandler(), download.getUrl(), "", false, 0, "E_IO_OUT_OF_DISK_SPACE");
	        	return;
	        }

			long lContentDownloadLimitSizeBytes = 0;
			
			try
			{
				// If this lookup fails, the limit stays at 0, and the check below raises it to 1.
				lContentDownloadLimitSizeBytes = serviceTask.getPlatformInterface().getContentDownloadLimitSizeBytes();
			}
			catch (Exception e)
			{
				// fail gracefully
			}
			
			LogAdapter.verbose("Service Module HandleDownload ", "limitsize_disk: " + lContentDownloadLimitSizeBytes);
			
			// Example: a limit of 0 or -1 becomes 1, while 2,000,000 is passed on unchanged.
			if ( lContentDownloadLimitSizeBytes <= 0 )
			{
				// set a lower ( 1 ) limit if the disk "limit" is set to zero ( off )
				lContentDownloadLimitSizeBytes = 1;
			}

	        // Check whether we have seen this book before by url
	        boolean seen = PreferenceStore.getInstance().getPlatform().checkDoubleBookByUrl(download.getUrl());

	        // Only a URL whose scheme and slashes are percent-encoded is decoded; any other URL is
	        // passed on as given.
	        final String HTTP_ENCODED_BEGIN = "http%3A%2F%2F";
	        final String HTTPS_ENCODED_BEGIN = "https%3A%2F%2F";
	        // The seen check above used the raw URL, while the native call receives the decoded
	        // one.
	        String decodedURI = download.getUrl();
	        if (decodedURI.startsWith(HTTP_ENCODED_BEGIN) || decodedURI.startsWith(HTTPS_ENCODED_BEGIN))
	        {
	            decodedURI = com.draratro.drbd.java.net.UrlDecoder.decode(decodedURI);
	            LogAdapter.verbose("Service Module HandleDownload ", "url decoded: " + decodedURI);
	        }

	        // For a URL already known, no download starts and this method sends no result.
	        if (!seen) {
	            // The branch is chosen by DrmManager's global DRM type, while
	            // download.getDrmType() is what the native call receives.
	            DrmType drm = DrmManager.getInstance().getDrmType();
	            if (drm == DrmType.MARLIN) {

	                // Only this path precomputes a target file in the downloads directory from the
	                // URL, accrual method, title and author; the other path passes an empty
	                // location.
	                String fileloc = FlenameUtil.createFileName(decodedURI, download.getAccrualMethod(), download.getBook_name(),
	                        download.getAuthor(), StorageUtils.getDownloadsDir());
	                // Download books
	            
		                ReaderServiceBridge.nativeDownload(download.getDrmType(), decodedURI, download.getAcsmData(), download.getServiceID(), download.getActionTokenUrl(),
		                        lContentDownloadLimitSizeBytes, download.getData(), fileloc);

	            } else { // Download books

	                ReaderServiceBridge.nativeDownload(download.getDrmType(), decodedURI, download.getAcsmData(), download.getServiceID(), download.getActionTokenUrl(),
	                        lContentDownloadLimitSizeBytes, download.getData(), "");
	            }
	        }
        
    	} catch (Exception e) {
    		// Any exception from the steps inside the try becomes a failed result with code 0 and
    		// the exception text as its error.
    		e.printStackTrace();
    		if (download != null) {
    			sendResult(download.getHandler(), download.getUrl(), "", false, 0, e.toString());
    		}
    	}

    }

    /**
     * The answer depends only on the cancellation flags: C_CANCEL if the Download or its
     * ServiceTask is cancelled, and C_CONTINUE otherwise; the url, code and message do not change
     * it.
     */
    public static EventListener.Command onError(String url, int error_code, String error_message)
    {
        if (download == null) {
            LogAdapter.verbose("HandleDownload::onError",
                    "downloadObj is null, returning.");
            return EventListener.Command.C_CONTINUE;
        }

        EventListener.Command ret = EventListener.Command.C_CONTINUE;
        if (download.isCanceled()) {

            ret = EventListener.Command.C_CANCEL;

            LogAdapter.verbose("HandleDownload::onError", "DOWNLOAD CANCELED!!!!");
        }
        else if(serviceTask.isCancelled()){
            LogAdapter.verbose("HandleDownload::onError", "DOWNLOAD TASK CANCELED!!!!");
            ret = EventListener.Command.C_CANCEL;
        }

        return ret;
    }

    /**
     * Returns the continue or cancel command. It also sends the download's handler a message with
     * what 17, at most once per whole percent, once content download has started.
     */
    public static EventListener.Command onProgress(int progress, String progress_message) {

        EventListener.Command ret = EventListener.Command.C_CONTINUE;
        if (download == null) {
            LogAdapter.verbose("HandleDownload::onProgress",
                    "downloadObj is null, returning.");
            return ret;
        }

        if (download.isCanceled()) {

            ret = EventListener.Command.C_CANCEL;

            LogAdapter.verbose("HandleDownload::onProgress", "DOWNLOAD CANCELED!!!!");
        }

        if(serviceTask.isCancelled()){
            LogAdapter.verbose("HandleDownload::onProgress", "DOWNLOAD TASK CANCELED!!!!");
            ret = EventListener.Command.C_CANCEL;
        }

        final boolean content_download_started = download.getContentDownloadStarted();

        LogAdapter.verbose("HandleDownload::onProgress", "progress=" + progress);
        LogAdapter.verbose("HandleDownload::onProgress", "content_download_started=" + content_download_started);
        LogAdapter.verbose("HandleDownload::onProgress", "state=" + progress_message);

        // Until content download has started, MARLIN reports nothing. It only watches for the
        // exact message "content download complete" to set the flag, and even that call returns
        // before reporting. Other DRM types set the flag on the first call and go on to report.
        if (!content_download_started)
        {
            DrmType drm = DrmManager.getInstance().getDrmType();

            if (drm == DrmType.MARLIN)
            {
                if (progress_message != null)
                {
                    if (progress_message.equals("content download complete"))
                    {
                        download.setContentDownloadStarted(true);
                    }
                }

                return ret; // progress is reported only once the content download has completed
            }
            else
            {
                download.setContentDownloadStarted(true);
            }

        }

        int last_progress = download.getLastProgress();

        LogAdapter.verbose("HandleDownload::onProgress", "last_progress=" + last_progress);

        // Values above 100 are logged and not reported.
        if (progress > 100)
        {
            LogAdapter.verbose("HandleDownload::onProgress",
                    "WARNING: Progress value is " + progress + "%. Returning C_CONTINUE.");
            ret = EventListener.Command.C_CONTINUE;
        }
        else if ( last_progress == 100 )
        {
            // Once 100 has been stored, later calls send nothing more.
            ret = EventListener.Command.C_CONTINUE;
        }
        // only respond if at 100% or the next 1%
        else if ((progress == 100) || (progress >= (last_progress + 1)))
        {
            // Example: with last_progress 42, a progress of 42 sends nothing, while 43 or 50 is
            // sent and stored; after 99, a progress of 100 is sent and later calls are muted.
            download.setLastProgress(progress);

            // The previous update time is read before it is overwritten, so LastUpdateTime in the
            // map carries the earlier timestamp, not the current one.
            long last_time = download.getLastProgressUpdateTime();
            long current_time = System.currentTimeMillis();
            LogAdapter.verbose("HandleDownload::onProgress", "last_time=" + last_time);
            LogAdapter.verbose("HandleDownload::onProgress", "current_time=" + current_time);

            download.setLastProgressUpdateTime(current_time);

            String url = download.getUrl();

            LogAdapter.verbose("HandleDownload::onProgress", "url=\"" + url + "\", progress=" + progress);

            Handler service_handler = download.getHandler();
            if (service_handler == null)
            {
                LogAdapter.verbose("HandleDownload::onProgress", "service_handler=null");
            }
            else
            {
                String book_name = download.getBook_name();

                if (TextUtils.isEmpty(book_name) || book_name.equals(url))
                {
                    book_name = "";
                }

                Message msg = service_handler.obtainMessage(17);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("NotificationID", download.getNotification_id());
                map.put("downloadBookUrl", url);
                map.put("downloadBookName", book_name);
                map.put("downloadBookPrimaryKey", download.getPrimary_key());
                map.put("Progress", progress);
                map.put("LastUpdateTime", last_time);
                map.put("downloadBookAccrualMethod", download.getAccrualMethod());
                msg.obj = map;
                // handleMessage runs the handler directly on the calling thread instead of
                // queueing the message.
                service_handler.handleMessage(msg);
            }
        }

        return ret;
    }

    /**
     * Applies the same rule as onError: C_CANCEL when the Download or its ServiceTask is
     * cancelled, and C_CONTINUE otherwise or when no Download is tracked.
     */
    public static EventListener.Command onStart(String progress_message)
    {
        if (download == null) {
            LogAdapter.verbose("HandleDownload::onStart",
                    "downloadObj is null, returning.");
            return EventListener.Command.C_CONTINUE;
        }

        EventListener.Command ret = EventListener.Command.C_CONTINUE;
        if (download.isCanceled()) {

            ret = EventListener.Command.C_CANCEL;

            LogAdapter.verbose("HandleDownload::onStart", "DOWNLOAD CANCELED!!!!");
        }
        else if(serviceTask.isCancelled()){
            LogAdapter.verbose("HandleDownload::onStart", "DOWNLOAD TASK CANCELED!!!!");
            ret = EventListener.Command.C_CANCEL;
        }

        return ret;
    }
    /**
     * Completes the tracked download, so the static Download must still be set when this is
     * called, since the log line reads its primary key. An error_code of -9999 only runs
     * processPrvTask; it leaves the Download, the database and the handler untouched.
     */
    public static void sendResult(Handler handler, String url, String file_loc, boolean result, int error_code, String error) {

        LogAdapter.verbose(
                logTag,
                "sendResult: url: " + url + ", filePath: " + file_loc + ", result: " + result + ", error_code: "
                        + error_code + ", error: " + error + ", primary_key: " + download.getPrimary_key());

        if (error_code == -9999) {

            ServiceTaskHandler.processPrvTask();

        } else {

            String download_file_path = file_loc;
            try
            {
                if (download_file_path != null && download_file_path.length()>0)
                {

                    if (download_file_path.startsWith("file://"))
                    {
                        download_file_path = download_file_path.substring(7);
                    }

                    LogAdapter.verbose(logTag, "brokerComplete download_file_path: " + download_file_path);


                }

            }
            catch(Exception e){

                LogAdapter.errorWithException(logTag, "brokerComplete exception", e);

            }
            

            PlatformInterface platform= PreferenceStore.getInstance().getPlatform();

            // Stays NothingToSeeMoveAlong on success. On failure the error string picks the type,
            // so it must be non-null then, because equals is called on it outside any try.
            AdobeErrorType adobeErrorType = AdobeErrorType.NothingToSeeMoveAlong;

            if (result) {
                
            } else {

                if (error.equals("E_CANCELED")) {
                    adobeErrorType = AdobeErrorType.Canceled;
                } else if (error.equals("E_INCOMPATIBLE_ACTIVATION")) {
                    adobeErrorType = AdobeErrorType.AuthorizedByAnotherUser;
                } else if (error_code == -1112 && error.startsWith("E_INTERNAL_ERROR")) {
                    adobeErrorType = AdobeErrorType.LicFulfilledByAnotherUser;
                } else {
                    adobeErrorType = AdobeErrorType.GeneralSystemFailure;
                }
            }

            // Save the ePubProperties
            if (ReaderAppInfo.getReaderStoreInfo().isEu() && result == true)
            {
                try {
					// In EU stores a successful download gets its entitlement and store IDs
					// written as properties for the file at download_file_path. The read-back
					// check runs only with logging enabled, and any failure is logged without
					// changing the result.
					EpubProperties epubProperties = new EpubProperties();
					epubProperties.setEntitlementId( download.getEntitlementID() );
					epubProperties.setStoreId( download.getStoreID() );
		            EpubPropertiesFile.writeProperties(download_file_path, epubProperties);
		            // now verify that we actually wrote the properties!
		            if (LogAdapter.loggingEnabled) {
		                EpubProperties newVersionProperties = EpubPropertiesFile.readProperties(download_file_path);
		                if (download.getEntitlementID().equals(newVersionProperties.getEntitlementId())
		                        && download.getStoreID().equals(newVersionProperties.getStoreId())) {
		                    LogAdapter.verbose(logTag, "sendResult: EU: verified save of " + newVersionProperties
		                            + " to " + download_file_path);
		                } else {
		                    LogAdapter.verbose(logTag, "sendResult: EU: failed save of " + newVersionProperties
		                            + " to " + download_file_path);
		                }
		            }

				} catch (Exception e) {
	                LogAdapter.errorWithException(logTag, "Caught exception:", e);
				}
            }
            
            try
            {
            	// A failure to update the database is swallowed, so the completion message below
            	// is still sent.
            	platform.updateBookDB(download.getUrl(), download_file_path, result, adobeErrorType, download.getPrimary_key(), download.getIsArchive());
            }
            catch (Exception e)
            {
            }

            // Send message to Service
            Handler service_handler = download.getHandler();

            if (service_handler != null) {

                String book_name = download.getBook_name();

                if (TextUtils.isEmpty(book_name) || book_name.equals(url)) {
                    book_name = "";
                }

                // Message with what 3 carries the outcome, the mapped error type, the raw error
                // string and code, and the file path.
                Message msg = service_handler.obtainMessage(3);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("NotificationID", download.getNotification_id());
                map.put("Result", result);
                map.put("Error", adobeErrorType);
                map.put("downloadBookUrl", download.getUrl());
                map.put("downloadBookName", book_name);
                map.put("downloadBookFileLoc", download_file_path);
                map.put("downloadBookPrimaryKey", download.getPrimary_key());
                map.put("isSonyContent", download.getIsSonyContent());
                map.put("ErrorString", error + "");
                map.put("ErrorCode", error_code + "");
                map.put("isDownloadArhive", download.getIsArchive());
                map.put("MobileNetworkDownloadLimitSizeBytes", download.getMobileNetworkDownloadLimitSizeBytes());
                map.put("downloadBookAccrualMethod", download.getAccrualMethod());
                msg.obj = map;
                service_handler.handleMessage(msg);
                // The Download is cleared only when a handler exists; after that, onStart,
                // onProgress and onError see no Download and return C_CONTINUE.
                download = null;
            }

        }
    }

}
