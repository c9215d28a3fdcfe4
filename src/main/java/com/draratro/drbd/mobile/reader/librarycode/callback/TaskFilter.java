package com.draratro.drbd.mobile.reader.librarycode.callback;

/**
 * Decides whether a task from a given scheduler is accepted.
 */
public interface TaskFilter {
	public boolean accept(ExternalTaskScheduler scheduler, ExternalTask task);			
}
