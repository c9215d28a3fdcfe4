/*
 * Pairs a Runnable with a DocumentController$ReadingTaskType, so a queue can see what kind of work
 * it holds. run only forwards to the wrapped runnable, on whichever thread calls it.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.document.DocumentController$ReadingTaskType;

/**
 * A unit of document work queued for the DocumentThread, tagged with its type.
 */
public class ReadingTask implements Runnable
{
	private final Runnable runnable;
	private final DocumentController$ReadingTaskType type;

	public ReadingTask(Runnable runnable, DocumentController$ReadingTaskType type)
	{
		this.runnable = runnable;
		this.type = type;
	}

	public DocumentController$ReadingTaskType getType()
	{
		return type;
	}

	@Override
	public void run()
	{
		runnable.run();
	}
}
