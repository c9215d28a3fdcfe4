/*
 * Keeps one shared LogManager whose loggers are fixed at construction. getInstance creates an
 * empty one if none exists, and configure swaps in a new instance, so configure should run before
 * loggers are fetched, and an instance fetched earlier keeps its old loggers.
 */
package com.draratro.drbd.java.util.log;

/**
 * <p>This class provides access to a logger.</p> 
 * 
 */
public class LogManager {
    private static LogManager instance = null;

    private Logger2 logger = null;
    private ErrorLogger errorLogger = null;

    private LogManager() {
    }

    private LogManager(Logger2 logger, ErrorLogger errorLogger) {
        this.logger = logger;
        this.errorLogger = errorLogger;
    }

    public static LogManager getInstance() {
        synchronized (LogManager.class) {
            if (instance == null) {
                // Created without loggers, so getErrorLogger returns null until configure runs.
                instance = new LogManager();
            }
            return instance;
        }
    }

    public static void configure(Logger2 logger, ErrorLogger errorLogger) {
        synchronized (LogManager.class) {
            instance = new LogManager(logger, errorLogger);
        }
    }

    public final ErrorLogger getErrorLogger() {
        synchronized (LogManager.class) {
            return this.errorLogger;
        }
    }
}
