package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;

import java.util.HashMap;

/**
 * Class which will provide deferred processing of a callback 
 * event after the object is instantiated.
 * 
 * Once instantiated and the "reset" method is called, all 
 * dispatched callbacks will be stored for later processing. 
 * When the "onSyncFinished" method is called, the last stored callback 
 * event will be dispatched appropriately. A stored event is
 * dispatched at most once.
 * Calling "onSyncFinished" when no event has been stored simply results
 * in no action, not an exception.
 * 
 */
public final class DeferredCallback implements SyncResultListener 
{
	/** Set to true to process pending requests */
	private boolean running = true;
	/** Pending variable, holds a copy of everything necessary
	 *  to create an appropriate store callback action. */
	private PendingCallback pending = null;
	/** True if an action has already been dispatched */
	private boolean done = false;
	/** Container for redirections */
	private HashMap redirects;
	/** Synchronization lock */
	private Object lock;
	
	/**
	 * Constructor for this class 
	 *
	 */
	public DeferredCallback() {
		super();
		// Raw map from the original error type to its replacement, used only under lock.
		redirects = new HashMap();
		lock = new Object();
	}
	
	/**
	 * Flag that future onSyncResult calls should store their
	 * parameters for later processing. If more than one call
	 * is made, only the most recent call's info will actually
	 * be dispatched.
	 */
	@Override
	public final void reset() {
		synchronized(lock) {
			// Nothing sets running back to true, so after reset every dispatch is stored.
			running = false;
		}
	}
	
	/**
	 * Dispatch any given parameters. If running is true, 
	 * parameters will be processed right away and not
	 * stored for later dispatch. If running is false,
	 * parameters will be stored, replacing any previously
	 * stored ones. The most recent call to this function is 
	 * what dispatches when onSyncFinished is called.
	 * @param status The returned status code
	 * @param notice The notice status
	 * @param error The error type
	 * @param error_message The error message
	 */
	@Override
	public final void onSyncResult(int status, ActivationStatus notice, AdobeErrorType error, String error_message) {
		synchronized(lock) {
			// The redirect is looked up once, so redirects are not chained, and an error with no
			// entry is reported unchanged. It applies to both immediate and stored reports.
			AdobeErrorType new_error = (AdobeErrorType)redirects.get(error);
			if (null == new_error) {
				/* No redirect stored, so assign given error to new one */
				new_error = error;
			}
			if (running) {
				/* Report right away */
				ErrorActionHandler act = new ErrorActionHandler();
				act.reportAction(status, notice, new_error, error_message);
			} else {
				// Only the last stored call survives; earlier ones are dropped.
				pending = new PendingCallback(this, status, notice, new_error, error_message);
			}
		}
	}
	
	/**
	 * Redirect one error type to another when dispatching.
	 * @param origerror The error type to replace.
	 * @param newerror The error type to report instead.
	 */
	@Override
	public final void setHandledErrors(AdobeErrorType origerror, AdobeErrorType newerror) {
		synchronized(lock) {
			redirects.put(origerror, newerror);
		}
	}
	
	/**
	 * Process the parameters from the last stored dispatch call. This
	 * will call the reportAction method on a newly allocated
	 * ErrorActionHandler. This function has a self protect where
	 * if it's already been executed once, it will not execute a
	 * second time.
	 */
	@Override
	public final void onSyncFinished() {
		synchronized(lock) {
			// done is set only once something was reported, so a flush with nothing stored leaves
			// a later flush free to report. After one report, later stored calls are never
			// reported.
			if (!done) {
				if (null != pending) {
					ErrorActionHandler act = new ErrorActionHandler();
					act.reportAction(pending.getStatusCode(), pending.getNotice(), 
									 pending.getError(), pending.getMessage());
					done = true;
				}
			}
		}
	}
	
}
