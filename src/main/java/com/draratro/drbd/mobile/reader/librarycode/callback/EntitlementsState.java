package com.draratro.drbd.mobile.reader.librarycode.callback;

/**
 * Class to keep track on entitlement fetch state.
 * 
 *
 */
public class EntitlementsState implements EntitlementListener 
{
	private boolean mRunning = false;
	
	private static EntitlementsState instance = null;
	
	/**
	 * Public method to get this singleton access
	 * @return an instance of this class
	 */
	public static EntitlementsState getInstance() {
		// Creation is locked on the class, so only one instance is made.
		synchronized(EntitlementsState.class) {
			if (instance == null) {
				instance = new EntitlementsState();
			}
		}
		
		return instance;
	}
	
	/** To know whether entitlement is running or not */
	public final boolean isProcessing() {
		synchronized(this) {
			return mRunning;
		}
	}
	
	@Override
	public void onEntitlementsProcessFinish(boolean error) {
		synchronized(this) {
			// Cleared whether or not error is set.
			mRunning = false;
		}
	}

	@Override
	public void onEntitlementsProcessStart(String method) {
		synchronized(this) {
			mRunning = true;
		}
	}

}
