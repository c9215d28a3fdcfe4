/*
 * Callback the service invokes for each change; updateChange routes the map by type. Answer types
 * (1, 2, 12, 13, 14, 16, 20, 21, 22) store the map in authResponse and release authSemaphore,
 * which hands it to the thread blocked in ReaderServiceBinding.requestService. Download,
 * return-book, status and progress types go to the PlatformInterface instead. Types 2 and 3 also
 * get a DRM corruption check, and errors from platform calls are logged and do not reach the
 * service.
 */
package com.draratro.drbd.reader.serviceif;

import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.HashMap;
import java.util.Map;

class ReaderServiceBinding$2
  extends IReaderRemoteServiceCallback$Stub
{
  final ReaderServiceBinding binding;
  
  ReaderServiceBinding$2(ReaderServiceBinding binding)
  {
    this.binding = binding;
  }
  
  public void updateChange(int type, Map data)
  {
    LogAdapter.verbose(ReaderServiceBinding.TAG, " updateChange type " + type + " value: " + data);
    // For type 2 this check runs before the answer is handed over in the switch, so the waiting
    // request wakes only after the check.
    if (type == 2) {
      try
      {
        this.binding.platformInterface.checkForDrmCorruption(type, data);
      }
      catch (Exception e)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "updateChange type " + type + " exception: " + e.toString(), e);
      }
    }
    // Any other type reaches default and is ignored apart from the log line above.
    switch (type)
    {
    // This case list must match the blocking request types in ReaderServiceBinding.requestService.
    // A type in only one list either leaves a request waiting or leaves a permit unused.
    case 1: 
    case 2: 
    case 12: 
    case 13: 
    case 14: 
    case 16: 
    case 20: 
    case 21: 
    case 22: 
      try
      {
        // The data must be a HashMap for this cast, and readHashMap on the binder path gives one.
        // The finally block releases the permit even if the cast throws, so the waiting thread
        // still wakes.
        this.binding.authResponse = ((HashMap)data);
        LogAdapter.verbose(ReaderServiceBinding.TAG, " CALLING NOTIFY to wakeup WAIT on auth semaphore address: " + this.binding.authSemaphore + " [calling object address: " + this + "]");
      }
      finally
      {
        // Wakes the thread blocked in requestService.
        this.binding.authSemaphore.release();
      }
      LogAdapter.verbose(ReaderServiceBinding.TAG, " DONE CALLING NOTIFY to wakeup WAIT on auth semaphore address: " + this.binding.authSemaphore + " [calling object address: " + this + "]");
      break;
    case 3: 
      // Null data ends the call at once, so for type 3 the DRM check further down is skipped too.
      if (data == null) {
        return;
      }
      try
      {
        LogAdapter.verbose(ReaderServiceBinding.TAG, " ServiceTask.DOWNLOAD ");
        // The keys map to onDownloadComplete's arguments in order. "Result" must be a Boolean and
        // "Error" an AdobeErrorType; a value of another class throws ClassCastException, which is
        // caught and logged.
        this.binding.platformInterface.onDownloadComplete((String)data.get("downloadBookUrl"), (String)data.get("downloadBookFileLoc"), (Boolean)data.get("Result"), (AdobeErrorType)data.get("Error"), (String)data.get("downloadBookPrimaryKey"), (String)data.get("isDownloadArhive"));
      }
      catch (Exception e)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "updateChange type " + type + " exception: " + e.toString(), e);
      }
      break;
    case 4: 
      if (data == null) {
        return;
      }
      try
      {
        LogAdapter.verbose(ReaderServiceBinding.TAG, " ServiceTask.RETURN_BOOK ");
        this.binding.platformInterface.returnBookComplete((String)data.get("loanBookId"), (String)data.get("downloadBookPrimaryKey"), (Boolean)data.get("Result"));
      }
      catch (Exception e)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "updateChange type " + type + " exception: " + e.toString(), e);
      }
      break;
    case 11: 
      if (data == null) {
        return;
      }
      try
      {
        LogAdapter.verbose(ReaderServiceBinding.TAG, " ServiceTask.UPDATE_STATUS ");
        // Here "Error" is read as a String, whereas type 3 reads it as an AdobeErrorType.
        this.binding.platformInterface.updateStatus((String)data.get("Error"), (String)data.get("ErrorCode"), (Boolean)data.get("Result"));
      }
      catch (Exception e)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "updateChange type " + type + " exception: " + e.toString(), e);
      }
      break;
    case 17: 
      // A null map or a missing "Progress" throws NullPointerException, which is caught and logged
      // below, and no progress is reported.
      try
      {
        String bookPrimaryKey = (String)data.get("downloadBookPrimaryKey");
        // Parsing toString accepts an Integer or a numeric String alike: 42 and "42" both give 42,
        // while "42.5" throws NumberFormatException.
        int progress = Integer.parseInt(data.get("Progress").toString());
        LogAdapter.verbose(ReaderServiceBinding.TAG, "ServiceTask.DOWNLOAD_PROGRESS");
        LogAdapter.verbose(ReaderServiceBinding.TAG, "ServiceTask.DOWNLOAD_PROGRESS: downloadBookPrimaryKey=" + bookPrimaryKey);
        LogAdapter.verbose(ReaderServiceBinding.TAG, "ServiceTask.DOWNLOAD_PROGRESS: progress=" + progress + "%");
        this.binding.platformInterface.onDownloadProgress(bookPrimaryKey, progress);
      }
      catch (Exception e)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "ServiceTask.DOWNLOAD_PROGRESS: " + e.toString(), e);
      }
      break;
    default: 
      break;
    }
    // For type 3 the DRM check runs after onDownloadComplete.
    if (type == 3) {
      try
      {
        this.binding.platformInterface.checkForDrmCorruption(type, data);
      }
      catch (Exception e)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "updateChange type " + type + " exception: " + e.toString(), e);
      }
    }
  }
}
