/*
 * Lists the deauthorization kinds that startDeauthorization hands on to the dialog's
 * runDeauthorization.
 */
package com.draratro.drbd.mobile.reader.librarycode;

public enum DeauthorizationType {
	NONE,
	SIGN_OUT, 
	STORE_CHANGE
}
