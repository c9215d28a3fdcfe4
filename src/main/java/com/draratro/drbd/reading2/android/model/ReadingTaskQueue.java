package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.document.DocumentController$ReadingTaskType;

import java.util.ArrayList;
import java.util.List;

/**
 * A locking list for reading tasks. All access is synchronized.
 */
public class ReadingTaskQueue
{
	/**
	 * Every mutator below calls notifyAll so that any thread waiting on this queue's monitor wakes
	 * and re-checks the list.
	 */
	private List tasks = new ArrayList();

	public synchronized void clear()
	{
		tasks.clear();
		notifyAll();
	}

	/**
	 * Is there any item with this type in the list?
	 * 
	 * @param type
	 *            Item type.
	 * @return True if the list contains an item with this type.
	 */
	public synchronized boolean contains(DocumentController$ReadingTaskType type)
	{
		boolean contains = false;
		// Scans from the back, but stops at the first match, so the direction does not change the
		// result.
		for (int idx = tasks.size() - 1; idx >= 0; idx--)
		{
			ReadingTask task = (ReadingTask) tasks.get(idx);
			if (task.getType() == type)
			{
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * Return the task at the front of the queue.
	 * 
	 * @return The task at the front of the queue.
	 */
	public synchronized ReadingTask dequeue()
	{
		// Never blocks: an empty queue yields null.
		ReadingTask retval = null;
		if (tasks.isEmpty() == false)
		{
			retval = (ReadingTask) tasks.get(0);
			tasks.remove(0);
			notifyAll();
		}
		return retval;
	}

	/**
	 * Add an task to the back of the queue.
	 * 
	 * @param task
	 *            The task to add.
	 */
	public synchronized void enqueue(ReadingTask task)
	{
		tasks.add(task);
		notifyAll();
	}

	/**
	 * Remove all items of the specified type.
	 * 
	 * @param type
	 *            The type of item to remove.
	 */
	public synchronized void removeType(DocumentController$ReadingTaskType type)
	{
		// Walks backwards so that remove(idx) only shifts entries that have already been visited.
		for (int idx = tasks.size() - 1; idx >= 0; idx--)
		{
			ReadingTask task = (ReadingTask) tasks.get(idx);
			if (task.getType() == type)
			{
				tasks.remove(idx);
			}
		}
		notifyAll();
	}

	/**
	 * Remove all items of the specified type and add the new task to the end of the queue.
	 * 
	 * @param task
	 */
	public synchronized void replace(ReadingTask task)
	{
		// After this, the queue holds exactly one task of this type, at the back, behind all other
		// types.
		for (int idx = tasks.size() - 1; idx >= 0; idx--)
		{
			ReadingTask t = (ReadingTask) tasks.get(idx);
			if (t.getType() == task.getType())
			{
				tasks.remove(idx);
			}
		}
		tasks.add(task);
		notifyAll();
	}
}
