package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;

public interface SyncResultListener {
	
	void onSyncStart();
	
	void onSyncResult(AdobeErrorType status1, AdobeErrorType status2);
	
	/**
	 * Takes the same four values that ErrorActionHandler.reportAction receives in this package.
	 */
	void onSyncError(int errorCode, ActivationStatus notice,
			AdobeErrorType errorType, String storeId);
	
	void onSyncFinish();
}
