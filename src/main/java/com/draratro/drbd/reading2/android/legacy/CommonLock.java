/*
 * Holds one shared instance in a static final field, and a static flag that starts false and is
 * read by initPathsCalled and written by setInitPathsCalled.
 */
package com.draratro.drbd.reading2.android.legacy;

public class CommonLock {
	public final static CommonLock instance = new CommonLock();
	
	static boolean initPathsCalled = false;
	public static boolean initPathsCalled() {
		return initPathsCalled;
	}
	public static void setInitPathsCalled(boolean called) {
		initPathsCalled = called;
	}
}
