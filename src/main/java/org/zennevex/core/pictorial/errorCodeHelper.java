/*
 * Fetches errorCode's numeric values natively once, when the class initializes.
 */
package org.zennevex.core.pictorial;

class errorCodeHelper {
	static private native int[] getEnumValues();


	public static final int[] enumValues = errorCodeHelper.getEnumValues();

}
