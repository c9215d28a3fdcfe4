/*
 * Resolves resource names to string resource IDs for region settings, recognizing only "STR_NONE"
 * and throwing IllegalArgumentException for any other name.
 */
package com.draratro.drbd.reader.region;

import com.draratro.drbd.reader.StringResourceIds;
import com.draratro.drbd.reader.android.region.ResourceIdResolver;

public class RegionSettingsDataHandler implements ResourceIdResolver
{
	@Override
	public int getResourceStringID(String resourceName) {
		// A null name throws NullPointerException here, because equals is called on it.
		if (resourceName.equals("STR_NONE"))
		{
			return StringResourceIds.STR_NONE;
		}
		throw new IllegalArgumentException("Resource name \"" + resourceName + "\" unknown.");
	}
}
