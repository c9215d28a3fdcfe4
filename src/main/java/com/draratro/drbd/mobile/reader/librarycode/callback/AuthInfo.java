/*
 * Plain holder for sign-in state, user id, auth token, device id and store URL.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

/**
 * <p>Auth parameters object 
 */
public final class AuthInfo {
	boolean signedIn;
	String userId;
	String authToken;
	String deviceId;
	String storeUrl;
}
