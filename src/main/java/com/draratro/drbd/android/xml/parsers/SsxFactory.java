/*
 * Builds each Ssx with whatever error logger LogManager holds at call time.
 */
package com.draratro.drbd.android.xml.parsers;

import com.draratro.drbd.java.util.log.LogManager;

/**
 * Provides factory for Ssx objects
 * 
 */
public class SsxFactory {
    public static Ssx createSsx() {
        return new Ssx(LogManager.getInstance().getErrorLogger());
    }
}
