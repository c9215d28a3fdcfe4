package com.draratro.drbd.java.util.log;

/**
 * <p>This interface provides error logging functionality</p> 
 * 
 */
public interface ErrorLogger {
    /**
     * Logs an error together with its cause.
     */
    void logError(String client, String format, Throwable obj);
}
