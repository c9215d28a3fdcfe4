/*
 * Loads the command integers from native code once, when the class initializes.
 */
package org.zennevex.core.user;

class listener$commandHelper
{

	/**
	 * Needs at least three entries, or initializing listener$command fails with an index error.
	 */
	public static final int[] enumValues = getEnumValues();

	private static native int[] getEnumValues();

}
