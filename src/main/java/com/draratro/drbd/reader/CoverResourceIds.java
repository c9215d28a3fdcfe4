/*
 * Fixed integer resource IDs for the cover placeholder and fallback images.
 */
package com.draratro.drbd.reader;

public final class CoverResourceIds {
	public static final int coverPlaceholderId = 2130837677;

	public static final int coverFallbackId = 2130837678;
}
