package org.zennevex.core.metadata;

class errorHelper
{
	// Numeric values of the enum constants, supplied by the native library
	private native static int[] getEnumValues();

	/**
	 * Filled once when the class initializes, on first use of error. It needs at least seven
	 * entries, or error fails to initialize on an out-of-range index.
	 */
	public final static int enumValues[] = getEnumValues();
}
