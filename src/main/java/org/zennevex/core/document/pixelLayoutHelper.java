/*
 * Holds the layout numbers, fetched once from native code when this class initializes.
 */
package org.zennevex.core.document;

class pixelLayoutHelper
{
    private static native int[] getEnumValues();
	public static final int[] values=getEnumValues();
}
