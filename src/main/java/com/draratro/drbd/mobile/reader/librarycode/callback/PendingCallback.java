package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;

//----------------------------------------------------------------------
// PendingCallback
//----------------------------------------------------------------------

/**
 * Class which tracks pending callback status parameters
 * for DeferredCallback.
 */
final class PendingCallback {
	
	/** Reference to the dispatching object. */
	final DeferredCallback owner;
	
	/** Instance members */
	private int statusCode;
	private ActivationStatus notice;
	private AdobeErrorType error;
	private String message;
	
	/**
	 * Constructor for PendingCallback
	 * @param owner The dispatching caller
	 * @param statusCode The returned status
	 * @param notice Status notice
	 * @param error Error status
	 * @param message The error message
	 */
	public PendingCallback(DeferredCallback owner,
							int statusCode,
							ActivationStatus notice,
							AdobeErrorType error,
							String message) {
		// Holds a snapshot of one dispatch call. The fields are only set in this constructor, so a
		// stored callback reports exactly what was dispatched, with any redirect already applied.
		this.owner = owner;
		this.statusCode = 0;
		this.notice = ActivationStatus.AllGood;
		this.error = AdobeErrorType.NothingToSeeMoveAlong;
		this.message = null;
		this.statusCode = statusCode;
		this.notice = notice;
		this.error = error;
		this.message = message;
	}
	
	/**
	 * Get the stored status code
	 * @return The status code
	 */
	public int getStatusCode() {
		return this.statusCode;
	}
	
	/**
	 * Get the stored status notice
	 * @return The status notice
	 */
	public ActivationStatus getNotice() {
		return this.notice;
	}
	
	/**
	 * Get AdobeErrorType
	 */
	public AdobeErrorType getError() {
		return this.error;
	}
	
	/** Get the message, if any */
	public String getMessage() {
		return this.message;
	}
	
}
