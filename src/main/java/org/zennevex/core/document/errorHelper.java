/*
 * Holds the error codes, fetched once from native code when this class initialises.
 */
package org.zennevex.core.document;

class errorHelper
{
	public final static int values[] = getEnumValues();
	private static native int[] getEnumValues();
}
