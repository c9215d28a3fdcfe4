/*
 * Lets the caller decide, task by task, which queued ServiceTasks a ServiceTaskScheduler drops.
 */
package com.draratro.drbd.reader.servicenwif;

public interface IServiceTaskFilter {
	/**
	 * Called for each queued task; returning true removes it from the given scheduler.
	 */
	public boolean onRemoveTaskEvent(ServiceTaskScheduler taskScheduler, ServiceTask task);
}
