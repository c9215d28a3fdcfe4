/*
 * Declares callbacks for a sync: reset, set two error types treated as handled, receive each
 * result with its code, status, error type and store id, and finish.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;

public interface SyncResultListener {
	
	void reset();
	
	void setHandledErrors(AdobeErrorType status1, AdobeErrorType status2);
	
	void onSyncResult(int errorCode, ActivationStatus notice,
			AdobeErrorType errorType, String storeId);
	
	void onSyncFinished();
}
