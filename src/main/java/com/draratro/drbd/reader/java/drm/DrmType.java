package com.draratro.drbd.reader.java.drm;

/**
 * The DRM type for the app. <br>
 * Determined at runtime. 
 */
public enum DrmType {
    
    /**
     * The DRM type has not been set yet.
     */
    UNKNOWN,

    /**
     * The books are ACS4 books.
     */
    ACS4,

    /**
     * The books are Marlin books.
     */
    MARLIN
}
