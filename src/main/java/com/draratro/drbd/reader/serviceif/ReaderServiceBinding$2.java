package com.draratro.drbd.reader.serviceif;

import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches service notifications by type. Each handler catches its own exceptions, so one
 * failure does not stop the others.
 */
class ReaderServiceBinding$2
  extends IReaderRemoteServiceCallback$Stub
{
  final ReaderServiceBinding binding;
  
  ReaderServiceBinding$2(ReaderServiceBinding paramReaderServiceBinding)
  {
    this.binding = paramReaderServiceBinding;
  }
  
  public void updateChange(int paramInt, Map paramMap)
  {
    LogAdapter.verbose(ReaderServiceBinding.TAG, " updateChange type " + paramInt + " value: " + paramMap);
    // For type 2 the DRM check runs before the waiter is woken. For type 3 it runs after
    // onDownloadComplete.
    if (paramInt == 2) {
      try
      {
        this.binding.platformInterface.checkForDrmCorruption(paramInt, paramMap);
      }
      catch (Exception localException1)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "updateChange type " + paramInt + " exception: " + localException1.toString(), localException1);
      }
    }
    switch (paramInt)
    {
    case 1: 
    case 2: 
    case 12: 
    case 13: 
    case 14: 
    case 16: 
    case 20: 
    case 21: 
    case 22: 
      // These types answer a blocking requestService, and the set must equal the one there.
      try
      {
        // A map that is not a HashMap throws ClassCastException here. The finally still releases,
        // but authResponse keeps its earlier value.
        this.binding.authResponse = ((HashMap)paramMap);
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
      // A null map returns at once, which also skips the DRM check that follows the switch for
      // type 3.
      if (paramMap == null) {
        return;
      }
      try
      {
        LogAdapter.verbose(ReaderServiceBinding.TAG, " ServiceTask.DOWNLOAD ");
        // Each value is cast to its expected type. A wrong type throws ClassCastException, which
        // is caught and logged.
        this.binding.platformInterface.onDownloadComplete((String)paramMap.get("downloadBookUrl"), (String)paramMap.get("downloadBookFileLoc"), (Boolean)paramMap.get("Result"), (AdobeErrorType)paramMap.get("Error"), (String)paramMap.get("downloadBookPrimaryKey"), (String)paramMap.get("isDownloadArhive"));
      }
      catch (Exception localException3)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "updateChange type " + paramInt + " exception: " + localException3.toString(), localException3);
      }
      break;
    case 4: 
      if (paramMap == null) {
        return;
      }
      try
      {
        LogAdapter.verbose(ReaderServiceBinding.TAG, " ServiceTask.RETURN_BOOK ");
        this.binding.platformInterface.returnBookComplete((String)paramMap.get("loanBookId"), (String)paramMap.get("downloadBookPrimaryKey"), (Boolean)paramMap.get("Result"));
      }
      catch (Exception localException4)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "updateChange type " + paramInt + " exception: " + localException4.toString(), localException4);
      }
      break;
    case 11: 
      if (paramMap == null) {
        return;
      }
      try
      {
        LogAdapter.verbose(ReaderServiceBinding.TAG, " ServiceTask.UPDATE_STATUS ");
        this.binding.platformInterface.updateStatus((String)paramMap.get("Error"), (String)paramMap.get("ErrorCode"), (Boolean)paramMap.get("Result"));
      }
      catch (Exception localException2)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "updateChange type " + paramInt + " exception: " + localException2.toString(), localException2);
      }
      break;
    // There is no null check here. A null map or a missing "Progress" entry throws
    // NullPointerException, which is caught below.
    case 17: 
      try
      {
        String str1 = (String)paramMap.get("downloadBookPrimaryKey");
        // Going through toString accepts either an Integer or a numeric string, e.g. "42" gives
        // 42. Anything non-numeric throws NumberFormatException, which is caught.
        int i = Integer.parseInt(paramMap.get("Progress").toString());
        LogAdapter.verbose(ReaderServiceBinding.TAG, "ServiceTask.DOWNLOAD_PROGRESS");
        LogAdapter.verbose(ReaderServiceBinding.TAG, "ServiceTask.DOWNLOAD_PROGRESS: downloadBookPrimaryKey=" + str1);
        LogAdapter.verbose(ReaderServiceBinding.TAG, "ServiceTask.DOWNLOAD_PROGRESS: progress=" + i + "%");
        this.binding.platformInterface.onDownloadProgress(str1, i);
      }
      catch (Exception localException6)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "ServiceTask.DOWNLOAD_PROGRESS: " + localException6.toString(), localException6);
      }
      break;
    default: 
      break;
    }
    if (paramInt == 3) {
      try
      {
        this.binding.platformInterface.checkForDrmCorruption(paramInt, paramMap);
      }
      catch (Exception localException5)
      {
        LogAdapter.errorWithException(ReaderServiceBinding.TAG, "updateChange type " + paramInt + " exception: " + localException5.toString(), localException5);
      }
    }
  }
}
