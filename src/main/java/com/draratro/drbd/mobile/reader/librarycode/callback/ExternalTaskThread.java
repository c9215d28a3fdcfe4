/*
 * Consumer loop for ExternalTaskScheduler. While tasks are queued it takes one, runs
 * ExternalTaskHandler.execute on this thread, and calls finishTask in a finally block. When the
 * queue is empty it blocks on the scheduler's queueMonitor until addTask notifies. On each thread
 * running this loop, tasks run one at a time in the order takeTask picks them.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.reader.android.support.LogAdapter;

public final class ExternalTaskThread implements Runnable {
    private boolean running;
    private ExternalTaskHandler handler;

    public ExternalTaskThread() {
        this.running = true;
    }

    @Override
    public final void run() {
        // Lower than the app's foreground threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        final ExternalTaskScheduler instance = ExternalTaskScheduler.getInstance();
        LogAdapter.d("ExternalTaskThread: ", "Started");
        while (this.running) {
            if (!instance.isEmpty()) {
                ExternalTask taskInProgress = null;
                try {
                    try {
                        taskInProgress = instance.takeTask();
                        this.handler = ExternalTaskHandler.getInstance();
                        ExternalTaskHandler.execute(taskInProgress);
                    } finally {
                        instance.finishTask(taskInProgress);
                    }
                } catch (Exception ex) {
                    // Exceptions from a task are logged and swallowed, so one failing task does
                    // not stop the loop.
                    LogAdapter.d("ExternalTaskThread: ", "connection failed: checking if retries are left");
                }
                instance.clearCurrentTask();
            } else {
                final Object queueMonitor = instance.getQueueMonitor();
                synchronized (queueMonitor) {
                    try {
                        LogAdapter.d("ExternalTaskThread: ", "about to wait until something is put on queue");
                        // Re-checking under queueMonitor avoids a lost wakeup. addTask enqueues
                        // before it takes queueMonitor to notify, so a task added after the outer
                        // check is either seen here or notified after wait releases the monitor.
                        if (instance.isEmpty()) {
                            // An interrupt or a spurious wake just returns to the loop, which
                            // checks the queue again.
                            queueMonitor.wait();
                        }
                    } catch (InterruptedException ex5) {
                    } catch (IllegalMonitorStateException ex2) {
                        LogAdapter.d("ExternalTaskThread: ", "got IllegalMonitorStateException on wait: " + ex2);
                    } catch (Exception ex3) {
                        LogAdapter.d("ExternalTaskThread: ", "connection failed: synchronized checking if retries are left");
                    }
                }
            }
        }
    }
}
