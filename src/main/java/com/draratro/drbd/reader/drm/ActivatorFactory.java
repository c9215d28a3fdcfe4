/*
 * Picks the LicenseService for the current DRM type. Only DrmType.ACS4 is supported: it yields a
 * new AdobeDeviceActivator, and any other type throws a RuntimeException.
 */
package com.draratro.drbd.reader.drm;

import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.java.drm.LicenseService;

public final class ActivatorFactory
{
	public static LicenseService createActivator() {
		if(DrmManager.getInstance().getDrmType() != DrmType.ACS4)
        {
            throw new RuntimeException("DRMType not supported.");
        } else
        {
            return new AdobeDeviceActivator();
        }
	}
}
