package com.draratro.drbd.reader.java.drm;

/**
 * The Marlin mode for the reader.
 */
public enum MarlinMode {
    /**
     * The reader is not Marlin.
     */
    NONE,

    /**
     * The reader is Marlin and it is an online device.
     */
    MARLIN_ONLINE,

    /**
     * The reader is Marlin and it is an offline device.
     */
    MARLIN_OFFLINE
}
