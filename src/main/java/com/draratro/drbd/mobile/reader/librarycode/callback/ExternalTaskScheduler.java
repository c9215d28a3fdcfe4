/*
 * Single shared queue of ExternalTask objects, drained by ExternalTaskThread. The static LOCK
 * guards the queue and currentTask. queueMonitor is a separate object used only to wake the
 * waiting consumer. addTask runs the optional TaskFilter, hands over the wake lock and enqueues;
 * takeTask removes the first flagged task, or the head if none is flagged; finishTask releases the
 * task's wake lock. Each path that drops queued tasks unrun also releases their wake locks, so
 * acquire and release stay paired.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import java.util.ArrayList;

import com.draratro.drbd.java.locks.Lock2;
import com.draratro.drbd.reader.android.support.LogAdapter;

public final class ExternalTaskScheduler {
    /**
     * Every access to the queue below synchronizes on this object.
     */
    static Object LOCK = new Object();
    private static ExternalTaskScheduler instance;
    /**
     * Raw list in insertion order; entries are cast to ExternalTask on each read.
     */
    private ArrayList queue = new ArrayList();
    private Lock2 wakeLock;
    private TaskFilter filter;
    private Object queueMonitor;
    /**
     * Last task returned by takeTask. finishTask clears it only for that same object, and
     * clearCurrentTask clears it always. The cancel methods use it to flag running work.
     */
    private ExternalTask currentTask;

    private ExternalTaskScheduler() {
        this.queueMonitor = new Object();
    }

    public static synchronized ExternalTaskScheduler getInstance() {
        ExternalTaskScheduler externalTaskScheduler;
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ExternalTaskScheduler();
            }
            externalTaskScheduler = instance;
        }
        return externalTaskScheduler;
    }

    // Index of the first flagged task in the queue, or 0 when none is flagged
    private int findNextTaskIndex() {
        int i = 0;
        synchronized (LOCK) {
            while (true) {
                if (i >= this.queue.size()) {
                    i = 0;
                    break;
                } else if (((ExternalTask) this.queue.get(i)).isFinished()) {
                    break;
                } else {
                    i++;
                }
            }
        }
        return i;
    }

    public final void setWakeLock(Lock2 wakeLock) {
        synchronized (LOCK) {
            this.wakeLock = wakeLock;
        }
    }

    public final void setFilter(TaskFilter taskFilter) {
        this.filter = taskFilter;
    }

    public final void addTask(ExternalTask externalTask) {
        LogAdapter.d("ExternalTaskScheduler", "addTask: " + externalTask.getType());
        synchronized (LOCK) {
            // The filter runs while LOCK is held, so its calls back into hasRunningTaskOfType or
            // cancelTasksOfType re-enter the same monitor without blocking. A null filter accepts
            // everything.
            boolean accept = this.filter != null ? this.filter.accept(this, externalTask) : true;
            if (accept) {
                // Only accepted tasks get the lock, so a refused task never acquires one.
                externalTask.setWakeLock(this.wakeLock);
                externalTask.acquireWakeLock();
                this.queue.add(externalTask);
            }
        }
        // Wakes one thread waiting on queueMonitor. LOCK is released first, because the waiting
        // thread checks the queue under queueMonitor, taking LOCK inside it.
        synchronized (this.queueMonitor) {
            this.queueMonitor.notify();
        }
    }

    public final boolean hasTaskOfType(int type) {
        synchronized (LOCK) {
            for (int index = 0; index < this.queue.size(); ++index) {
                if (((ExternalTask) this.queue.get(index)).getType() == type) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The queue must be non-empty: with no tasks, findNextTaskIndex returns 0 and get(0) throws
     * IndexOutOfBoundsException. Example: with a queue of t7, flagged t13 and flagged t2, this
     * returns t13.
     */
    public final ExternalTask takeTask() {
        ExternalTask currentTask;
        synchronized (LOCK) {
            final int index = this.findNextTaskIndex();
            currentTask = (ExternalTask) this.queue.get(index);
            this.queue.remove(index);
            this.currentTask = currentTask;
        }
        return currentTask;
    }

    public final void finishTask(ExternalTask task) {
        // Released before LOCK is taken; passing a task other than currentTask leaves currentTask
        // as it is.
        task.releaseWakeLock();
        synchronized (LOCK) {
            if (task == currentTask) {
                currentTask = null;
            }
        }
    }

    public final boolean hasRunningTaskOfType(int type) {
        synchronized (LOCK) {
            for (int index = 0; index < this.queue.size(); ++index) {
                final ExternalTask externalTask = (ExternalTask) this.queue.get(index);
                if (externalTask.getType() == type && externalTask.isFinished()) {
                    return true;
                }
            }
            return false;
        }
    }

    public final void cancelTasksOfType(int type) {
        synchronized (LOCK) {
            // Walks backwards so that removing an index does not shift entries still to be
            // checked.
            for (int index = this.queue.size() - 1; index >= 0; --index) {
                final ExternalTask externalTask = (ExternalTask) this.queue.get(index);
                if (externalTask.getType() == type) {
                    externalTask.releaseWakeLock();
                    this.queue.remove(index);
                }
            }
            synchronized (LOCK) {
                if (this.currentTask != null && this.currentTask.getType() == type) {
                    this.currentTask.cancel();
                }
            }
        }
    }

    public final boolean isEmpty() {
        synchronized (LOCK) {
            return this.queue.isEmpty();
        }
    }

    public final void clearTasks() {
        synchronized (LOCK) {
            for (int i = this.queue.size() - 1; i >= 0; --i) {
                ((ExternalTask) this.queue.get(i)).releaseWakeLock();
            }
            this.queue.clear();
        }
    }

    public final Object getQueueMonitor() {
        synchronized (LOCK) {
            return this.queueMonitor;
        }
    }

    public final void clearCurrentTask() {
        synchronized (LOCK) {
            this.currentTask = null;
        }
    }

    /**
     * Queued tasks are removed with their wake locks released, while the running task is only
     * flagged and stays current until the consumer finishes with it.
     */
    public final void cancelAll() {
        synchronized (LOCK) {
            this.clearTasks();
            synchronized (LOCK) {
                if (this.currentTask != null) {
                    this.currentTask.cancel();
                }
            }
        }
    }
}
