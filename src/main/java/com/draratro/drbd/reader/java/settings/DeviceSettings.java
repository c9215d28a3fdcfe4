package com.draratro.drbd.reader.java.settings;

import com.draratro.drbd.reader.java.hardware.DeviceType;
import com.draratro.drbd.reader.java.store.RegionInfo;
import com.draratro.drbd.reader.java.store.ServerConfig;

/**
 * Applies reader app settings based on device type.
 */
public final class DeviceSettings {
	
	/**
	 * Applies the settings for the device.
	 * 
	 * @param currentDeviceType the device type of this reader.
	 * @param regionInfo reader store info.
	 */
	public static void applyDeviceSettings(DeviceType currentDeviceType, RegionInfo regionInfo) {
	    // EU is checked before device type, so an EU reader gets the EU pair on any device. A null
	    // regionInfo or device type throws NullPointerException.
	    if (regionInfo.isEu()) {
	        ServerConfig.activeSecret = ServerConfig.secretCipher;
	        ServerConfig.activeKey = ServerConfig.keyCipher;
	    } else {
	        switch (currentDeviceType) {
	            // Other device types leave activeSecret and activeKey unchanged. They keep
	            // whatever was last assigned, which is the primary pair at first.
	            default:
	                break;
	            case TABLET:
	                ServerConfig.activeSecret = ServerConfig.secretPrimary;
	                ServerConfig.activeKey = ServerConfig.keyPrimary;
	                break;
	            case PHONE:
	                // secretName and keyName hold the same strings as the primary pair, so a
	                // Japanese phone ends up with the same credentials as a tablet.
	                if (regionInfo.isJapan()) {
	                    ServerConfig.activeSecret = ServerConfig.secretName;
	                    ServerConfig.activeKey = ServerConfig.keyName;
	                } else {
	                    ServerConfig.activeSecret = ServerConfig.secretFallback;
	                    ServerConfig.activeKey = ServerConfig.keyFallback;
	                }
	                break;
	        }
	    }
	}
}
