/*
 * Loads the int values for position once from native code at class initialisation.
 */
package org.zennevex.core.io;

class positionHelper {
	private static native int[] getEnumValues();
	public static final int[] values=getEnumValues();
}
