/*
 * Holds a process-wide flag that the remote service process sets through setIsRemoteService and
 * other code reads through isRemoteService to learn which process it runs in.
 */
package com.draratro.drbd.android.app;

/**
 * Tells which process of the application this is: the remote service process marks itself
 * when its service class loads.
 * 
 */
public final class AppProcess {
    /**
     * Volatile so that a value set on one thread is seen by reads on any other thread; it stays
     * false until set.
     */
    private static volatile boolean remoteService = false;

    private AppProcess() {
    }

    /**
     * @return true in the remote service process
     */
    public static boolean isRemoteService() {
        return remoteService;
    }

    public static void setIsRemoteService(boolean isRemoteService) {
        remoteService = isRemoteService;
    }
}
