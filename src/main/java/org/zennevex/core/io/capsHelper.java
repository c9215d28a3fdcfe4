/*
 * Fetches the int values for caps once, from native code, during class initialisation, so the
 * native library must already be loaded.
 */
package org.zennevex.core.io;

class capsHelper {
	private static native int[] getEnumValues();
	public static final int[] values=getEnumValues();
}
