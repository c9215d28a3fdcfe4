/*
 * Admission rule for ExternalTaskScheduler.addTask that restricts only type 7. A flagged type-7
 * task removes all queued type-7 tasks and cancels a running one, then is accepted. An unflagged
 * one is refused while a flagged one waits in the queue.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.reader.android.support.LogAdapter;

public final class ExternalTaskFilter implements TaskFilter {
    @Override
    public final boolean accept(ExternalTaskScheduler externalTaskScheduler, ExternalTask externalTask) {
        int type = externalTask.getType();
        boolean z = true;
        if (type == 7) {
            if (externalTask.isFinished()) {
                externalTaskScheduler.cancelTasksOfType(type);
            } else {
                boolean exists = externalTaskScheduler.hasRunningTaskOfType(type);
                LogAdapter.d("ExternalTaskFilter", "onAddTaskEvent: does a high priority GET_ENTITLEMENT task exist=" + exists);
                if (exists) {
                    z = false;
                }
            }
        }
        return z;
    }
}
