/*
 * Fetches pixelLayout's numeric values natively once, at class initialization.
 */
package org.zennevex.core.pictorial;

class pixelLayoutHelper {
	static private native int[] getEnumValues();


	public static final int[] enumValues = pixelLayoutHelper.getEnumValues();

}
