/*
 * Keeps the single queue of pending ServiceTasks and the task that is running, all guarded by the
 * static lock. addTask gives each task the shared wake lock, acquires it, queues the task and then
 * notifies queueLock, on which the worker thread waits while the queue is empty. The worker takes
 * tasks with getNextTaskToRun and reports back with onTaskComplete, and each method that drops a
 * queued task releases its wake lock. Cancelling a running task only sets its flag, which the task
 * must check itself.
 */
package com.draratro.drbd.reader.servicenwif;

import com.draratro.drbd.java.locks.Lock2;

import java.util.ArrayList;

public class ServiceTaskScheduler
{
	private static ServiceTaskScheduler instance;

	static Object lock = new Object();

	private ArrayList queue = new ArrayList();

	private Object queueLock = new Object();

	private ServiceTask runningTask;

	private Lock2 wakeLock;

	private ServiceTaskScheduler()
	{
	}

	/**
	 * Returns the index of the first high-priority task, or 0 when there is none. For a queue of
	 * normal A, high B and high C it returns 1, so B runs next.
	 */
	private int indexOfNextTask()
	{
		int retValue = 0;

		synchronized (lock)
		{
			for (int i = 0; i < queue.size(); i++)
			{
				ServiceTask st = (ServiceTask) queue.get(i);

				if (st.getIsHighPriority())
				{
					retValue = i;
					break;
				}
			}

			return retValue;
		}
	}

	public synchronized static ServiceTaskScheduler getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new ServiceTaskScheduler();
				
			}
			return instance;
		}
	}

	
	public static void setInstance(ServiceTaskScheduler newInstance)
	{
		instance = newInstance;
	}
	
	public void addTask(ServiceTask task)
	{
		synchronized (lock)
		{
			task.setWakeLock(wakeLock);

			task.acquireWakeLock();

			queue.add(task);
		}

		// Object.notify requires holding queueLock. This wakes the worker blocked in wait. It is
		// taken after lock is released, as the worker checks the queue while holding queueLock.
		synchronized (queueLock)
		{
			queueLock.notify();
		}
	}// addTask

	public void cancelAllTasks()
	{
		synchronized (lock)
		{
			emptyQueue();
			cancelRunningTask();
		}
	}

	public void cancelAllTasksByType(int taskType)
	{
		synchronized (lock)
		{
			// The removal loops walk backwards, so remove(i) only shifts entries that have already
			// been checked.
			for (int i = queue.size() - 1; i >= 0; i--)
			{
				ServiceTask task = (ServiceTask) queue.get(i);

				if (task.getTaskType() == taskType)
				{
					task.releaseWakeLock();

					queue.remove(i);
				}
			}

			// even if running ServiceTask should be cancelled
			cancelRunningTaskByType(taskType);
		}
	}

	public void cancelRunningTask()
	{
		synchronized (lock)
		{
			if (runningTask != null)
			{
				runningTask.cancel();
			}
		}
	}

	public void cancelRunningTaskByType(int taskType)
	{
		synchronized (lock)
		{
			if (runningTask != null)
			{
				if (runningTask.getTaskType() == taskType)
				{
					runningTask.cancel();
				}
			}
		}
	}

	public boolean checkTasks(int taskType)
	{
		boolean result = false;

		synchronized (lock)
		{
			for (int i = 0; i < queue.size(); i++)
			{
				ServiceTask task = (ServiceTask) queue.get(i);

				if (task.getTaskType() == taskType)
				{
					result = true;
					break;
				}
			}

			return result;
		}
	}

	public void emptyQueue()
	{
		synchronized (lock)
		{
			for (int i = queue.size() - 1; i >= 0; i--)
			{
				ServiceTask task = (ServiceTask) queue.get(i);

				task.releaseWakeLock();
			}
			
			queue.clear();
		}
	}

	public ArrayList getAllTasksByType(int type)
	{
		synchronized (lock)
		{
			ArrayList<ServiceTask> taskList = new ArrayList<ServiceTask>();

			try
			{
				for (int i = 0; i < queue.size(); i++)
				{
					ServiceTask task = (ServiceTask) queue.get(i);

					if (task != null)
					{
						if (task.getTaskType() == type)
						{
							taskList.add(task);
						}
					}
				}
			}
			catch (Exception ex)
			{
				// Ignore
			}

			return taskList;
		}
	}

	/**
	 * Returns queueLock, the monitor that addTask and the worker thread use for notify and wait,
	 * not the static lock.
	 */
	public Object getLock()
	{
		synchronized (lock)
		{
			return queueLock;
		}
	}

	/**
	 * Callers must check isEmpty first: on an empty queue the index is 0, and get throws
	 * IndexOutOfBoundsException.
	 */
	public ServiceTask getNextTaskToRun()
	{
		synchronized (lock)
		{
			int indx = indexOfNextTask();
			ServiceTask task = (ServiceTask) queue.get(indx);
			queue.remove(indx);
			runningTask = task;
			return task;
		}

	}

	public ServiceTask getRunningTask()
	{
		synchronized (lock)
		{
			return runningTask;
		}
	}

	public boolean isEmpty()
	{
		synchronized (lock)
		{
			return queue.isEmpty();
		}

		
	}

	public void onTaskComplete(ServiceTask task)
	{
		try
		{
			synchronized (lock)
			{
				// Only the task recorded as running is cleared, so a late call for an older task
				// does not erase a newer one; the finally block releases the task's wake lock in
				// both cases.
				if (task == runningTask)
				{
					runningTask = null;
				}		
			}
		
		}
		finally
		{
			if(task != null)
			{
				task.releaseWakeLock();
			}
		}
	}

	public ServiceTask removeTask(IServiceTaskFilter filter)
	{
		synchronized (lock)
		{
			// The scan runs from the end, so the one task removed is the most recently queued task
			// that the filter accepts.
			for (int i = queue.size() - 1; i >= 0; i--)
			{
				ServiceTask task = (ServiceTask) queue.get(i);

				if (filter.onRemoveTaskEvent(this, task))
				{

					task.releaseWakeLock();

					queue.remove(i);

					return task;
				}
			}

			return null;
		}
	}

	public void removeTaskByType(int taskType)
	{
		synchronized (lock)
		{
			for (int i = queue.size() - 1; i >= 0; i--)
			{
				ServiceTask task = (ServiceTask) queue.get(i);

				if (task.getTaskType() == taskType)
				{
					task.releaseWakeLock();

					queue.remove(i);
				}
			}
		}
	}

	public void setRunningTask(ServiceTask task)
	{
		synchronized (lock)
		{
			runningTask = task;
		}
	}

	public void setWakeLock(Lock2 wakeLock)
	{
		synchronized (lock)
		{
			this.wakeLock = wakeLock;
		}
	}
}
