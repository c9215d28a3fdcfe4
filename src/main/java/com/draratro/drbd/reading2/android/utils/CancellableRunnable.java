package com.draratro.drbd.reading2.android.utils;

/**
 * This is a runnable wrapper that is cancellable
 */
public class CancellableRunnable implements Runnable {

    private Runnable runnable = null;
    /**
     * Volatile so that a cancel() from another thread is seen by the thread that runs this.
     */
    volatile private boolean cancelled = false;

    /**
     * Construct a cancellable runnable.
     * @param runnable the runnable to wrap
     */
    public CancellableRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Calling this method will make the runnable not run.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        // Cancelling after run has begun does not stop the wrapped runnable.
        if (!cancelled) {
            runnable.run();
        }
    }

}
