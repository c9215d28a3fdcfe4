/*
 * Loads the int values for operation once from native code at class initialisation.
 */
package org.zennevex.core.io;

class operationHelper {
	private static native int[] getEnumValues();
	public static final int[] values=getEnumValues();
}
