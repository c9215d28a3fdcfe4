/*
 * Carries the outcome of a store deauthorization to the thread of the Handler it is posted on. It
 * passes the remove-local-data flag and the error code unchanged to the entitlement manager's
 * deauthorization dialog.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;

final class DeauthResultRunnable implements Runnable {
	final DeauthorizationHandler owner;
	final boolean removeLocalData;
	final int errorCode;

	DeauthResultRunnable(DeauthorizationHandler owner, boolean removeLocalData, int errorCode) {
		this.owner = owner;
		this.removeLocalData = removeLocalData;
		this.errorCode = errorCode;
	}

	@Override
	public final void run() {
        EntitlementManager.getInstance().getDeauthorizationDialog().onDeAuthorizationResult(removeLocalData, errorCode);
	}
};
