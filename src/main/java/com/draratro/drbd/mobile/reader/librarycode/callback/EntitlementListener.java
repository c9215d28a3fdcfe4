package com.draratro.drbd.mobile.reader.librarycode.callback;

/**
 * The start callback gets the entitlement ID; the finish callback reports only success or failure.
 */
public interface EntitlementListener {
	
	/**
	 * Called when processing entitlements starts.
	 */
	public void onEntitlementsProcessStart(String entitlementID);
	
	/**
	 * Called when processing entitlements finishes.
	 */
	public void onEntitlementsProcessFinish(boolean entitledSuccessfully);
}
