/*
 * Holds one queued unit of work: a numeric type that picks its handler in ExternalTaskHandler, an
 * untyped payload whose class depends on that type, and flags the scheduler reads. Wake locks are
 * acquired and released only for types 6 and 13. The scheduler can therefore hand every task a
 * lock with no effect on the other types.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.java.locks.Lock2;
import com.draratro.drbd.reader.android.support.LogAdapter;

public final class ExternalTask {
    /**
     * toString indexes this by type, so it covers types 0 to 17. Index 7 is the only entry with a
     * readable name.
     */
    private static final String[] TASK_NAMES = {"0", "1", "2", "3", "4", "5", "6", "GET_ENTITLEMENT", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17"};
    private Object payload;
    /**
     * Set by markFinished; ExternalTaskScheduler and ExternalTaskFilter read it as a priority
     * marker, and takeTask picks flagged tasks first.
     */
    private boolean finished;
    private boolean cancelled;
    private int type;
    private Lock2 wakeLock;
    protected String tag = "";
    protected int flags = 0;

    public ExternalTask(int i) {
        this.finished = false;
        this.cancelled = false;
        this.wakeLock = null;
        this.type = i;
    }

    public final Object getPayload() {
        return this.payload;
    }

    public final void setWakeLock(Lock2 wakeLock) {
        this.wakeLock = wakeLock;
    }

    public final void setPayload(Object obj) {
        this.payload = obj;
    }

    public final int getType() {
        return this.type;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void markFinished() {
        this.finished = true;
    }

    /**
     * Only sets the flag; running work sees it through isCancelled, and no queue is touched.
     */
    public final void cancel() {
        synchronized (this) {
            this.cancelled = true;
        }
    }

    protected final boolean isCancelled() {
        boolean z;
        synchronized (this) {
            z = this.cancelled;
        }
        return z;
    }

    public final void acquireWakeLock() {
        if (this.wakeLock != null && (this.type == 6 || this.type == 13)) {
            LogAdapter.d("ExternalTask", "acquiring wake lock for taskType: " + this.type);
            this.wakeLock.acquire();
        }
    }

    public final void releaseWakeLock() {
        if (this.wakeLock != null && (this.type == 6 || this.type == 13)) {
            LogAdapter.d("ExternalTask", "releasing wake lock for taskType: " + this.type);
            this.wakeLock.release();
        }
    }

    @Override
    public final String toString() {
        // A type outside 0 to 17 makes the array lookup throw ArrayIndexOutOfBoundsException.
        return "ExternalTask(" + TASK_NAMES[this.type] + ", " + this.finished + ", " + this.cancelled + ")";
    }
}
