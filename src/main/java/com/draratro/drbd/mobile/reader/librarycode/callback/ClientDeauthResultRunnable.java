/*
 * Posted through a Handler after the client-only deauthorization has run; it reports success,
 * true, to the DeauthorizeUserInClientOnly instance every time.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.mobile.reader.librarycode.common.DeauthorizeUserInClientOnly;

final class ClientDeauthResultRunnable implements Runnable {
	final ClientDeauthHandler owner;

	ClientDeauthResultRunnable(ClientDeauthHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        DeauthorizeUserInClientOnly.getInstance().onDeAuthorizationResult(true);
	}
};
