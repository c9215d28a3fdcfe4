/*
 * Fetches operation's numeric values natively once, at class initialization.
 */
package org.zennevex.core.pictorial;

class operationHelper {
	static private native int[] getEnumValues();


	public static final int[] enumValues = operationHelper.getEnumValues();

}
