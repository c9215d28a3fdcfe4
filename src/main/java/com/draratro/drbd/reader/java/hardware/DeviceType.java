package com.draratro.drbd.reader.java.hardware;

/**
 * The kind of device the reader runs on. <br>
 * Determined at runtime from the screen size.
 */
public enum DeviceType {

    /**
     * The device type has not been determined yet.
     */
    UNKNOWN,

    /**
     * The device is a phone.
     */
    PHONE,

    /**
     * The device is a tablet.
     */
    TABLET
}
