/*
 * A background Runnable that drains the shared task queue. While running, it dequeues a task and
 * runs it through the handler whenever the queue has items. When the queue is empty, it waits on
 * the queue's signal object until enqueue adds an item and calls notify.
 */
package com.draratro.drbd.mobile.reader.librarycode.externaldb;

import android.os.Process;

import com.draratro.drbd.reader.android.support.LogAdapter;

public class ExternalDbTaskWorker implements Runnable {
    private boolean running = true;
    private ExternalDbTaskHandler handler;

    private static final String TAG = ExternalDbTaskWorker.class.getSimpleName();
    @Override
    public void run() {
        // Background priority keeps database work from competing with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        ExternalDbTaskQueue queue = ExternalDbTaskQueue.getInstance();
        LogAdapter.verbose(TAG, "Started");
        while(running) {
            if(!queue.isEmpty()) {
                try {
                    // Any exception from dequeue or execute is caught here, so one failing task
                    // does not end the loop.
                    ExternalDbTask task = (ExternalDbTask) queue.dequeue();
                    handler = ExternalDbTaskHandler.getInstance();
                    handler.execute(task);
                } catch(Exception e) {
                    LogAdapter.verbose(TAG, "connection failed: checking if retries are left");
                }
            } else {
                Object signal = queue.getSignal();
                synchronized (signal) {
                    try {
                        LogAdapter.verbose(TAG, "about to wait until something is put on queue");
                        // The queue is checked again while holding signal. enqueue adds its item
                        // before it notifies under signal, so an item added after the outer check
                        // is seen here, and one added later wakes the wait.
                        if(queue.isEmpty()) {
                            // A wakeup only returns to the loop, which checks the queue again
                            // before dequeuing, so a spurious wakeup is harmless.
                            signal.wait();
                        }
                    } catch(InterruptedException e) {
                    } catch(IllegalMonitorStateException e) {
                        LogAdapter.verbose(TAG, "got IllegalMonitorStateException on wait: " + e);
                    } catch(Exception e) {
                        LogAdapter.verbose(TAG, "connection failed: synchronized checking if retries are left");
                    }
                }
            }
        }
    }
}
