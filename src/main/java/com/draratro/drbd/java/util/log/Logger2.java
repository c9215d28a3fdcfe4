package com.draratro.drbd.java.util.log;

/**
 * <p>This interface provides utilities
 * for logging.</p> 
 * 
 */
public interface Logger2 extends ErrorLogger {
}
