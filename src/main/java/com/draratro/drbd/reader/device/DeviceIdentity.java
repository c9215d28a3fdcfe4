package com.draratro.drbd.reader.device;

import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;

/**
 * This class implements the device identity API which is a wrapper directly on top of the C interface.
 *
 */
public final class DeviceIdentity {

    private static Object lock = new Object();
    private static volatile String deviceId = null;

    /**
     * Check if it is registered or not for the given password.
     */
    public static int isRegistered(String passwd) {
        return ReaderServiceBridge.nativeIsRegistered(passwd);
    }

    /**
     * Return the device ID, fetching it from the native interface if not cached.
     */
    public static String getDeviceId() {
        // Once cached, later calls skip both the lock and the native call.
        if (deviceId == null) {
            synchronized (lock) {
                if (deviceId != null) {
                    return deviceId;
                }
                String id = null;
                // This makes up to 10 native attempts and stops early only on a well-formed
                // "deviceid:" reply. After a null reply with no later success, "" is cached and is
                // not retried until clearDeviceId.
                for (int i = 0; i < 10; i++) {
                    // Device ID is not cached, so get it from Native Interface
                    String response = ReaderServiceBridge.nativeGetDeviceID();

                    // Response is null when executing ServiceBridge.nativeGetDeviceID
                    if (response == null) {
                        id = "";
                    } else if (response.startsWith("deviceid:") && response.length() > "deviceid:".length()) { 
                        //"deviceid:".length()"=9
                        try {
                            // For example, "deviceid:ABC" gives "ABC". The length check above
                            // guarantees the result is not empty.
                            id = response.substring(9);
                            break;
                        } catch (IndexOutOfBoundsException e) {
                            id = "";
                        }
                    } else if (response.startsWith("nautilusErrorCode:0x0000ff00")) {
                       
                    }
                }
                deviceId = id;
            }
        }
        return deviceId;
    }

    /**
     * Clear the cached device ID
     */
    
    public static void clearDeviceId() {
        // The next getDeviceId call queries the native interface again.
        deviceId = null;
    }

    /**
     * Return the GUID
     */
    public static String getGuid() {
        return ReaderServiceBridge.nativeGetGUID();
    }

    /**
     * Return the user ID for the current account
     */
    public static String getUserId() {
        return ReaderServiceBridge.nativeGetUserID();
    }

    /**
     * Return the list of user IDs
     */
    public static String getUserIds() {
        return ReaderServiceBridge.nativeGetUserIDs();
    }
}
