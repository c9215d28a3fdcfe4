/*
 * Fixed integer resource IDs for two tile layouts, kept as constants.
 */
package com.draratro.drbd.reader;

public final class LayoutResourceIds {
	public static final int tileLayoutId = 2130903065;
	
	public static final int tileLayoutAltId = 2130903066;
}
