/*
 * Runs the worker loop that drains ServiceTaskScheduler. While running, it takes the next task,
 * runs it through a new ServiceTaskHandler and reports completion. When the queue is empty, it
 * waits on the scheduler's queueLock until addTask or stop_thread notifies it.
 */
package com.draratro.drbd.reader.servicenwif;

import com.draratro.drbd.reader.android.support.LogAdapter;

public class ServiceTaskThread implements Runnable
{
	private ServiceTaskHandler handler;

	private boolean running = true;

	@Override
	public void run()
	{		
		// The scheduler is fetched once, so after stop_thread replaces the singleton this loop
		// keeps using the old instance.
		ServiceTaskScheduler scheduler = ServiceTaskScheduler.getInstance();
		
        LogAdapter.verbose("ServiceTaskThread: ", "Started");

		while (running)
		{
			if (!scheduler.isEmpty())
			{
				ServiceTask taskToRun = null;

				try
				{
					try
					{
						taskToRun = scheduler.getNextTaskToRun();

						handler = new ServiceTaskHandler();
						
						handler.Execute(taskToRun);
					}
					finally
					{
						scheduler.onTaskComplete(taskToRun);
					}
				}
				catch (Exception ex)
				{
					
					// An exception from a task is logged, and the loop goes on to the next task.
					LogAdapter.verbose("ServiceTaskThread: ", "connection failed: checking if retries are left");
				}

				scheduler.setRunningTask(null);
			}
			else
			{
				Object lock = scheduler.getLock();
				
				synchronized (lock)
				{
					try
					{
						LogAdapter.verbose("ServiceTaskThread: ", "about to wait until something is put on queue");
						// The queue is checked again while holding queueLock; addTask must take
						// that monitor to notify, so a task added after this check wakes the wait
						// instead of being missed.
						if (running && scheduler.isEmpty())
						{
							lock.wait();
						}
					}
					catch (InterruptedException e)
					{
                        LogAdapter.verbose("ServiceTaskThread: ", "got InterruptedException on wait: " + e);
					}
					catch (IllegalMonitorStateException e)
					{
                        LogAdapter.verbose("ServiceTaskThread: ", "got IllegalMonitorStateException on wait: " + e);
					}
					catch (Exception e)
					{
                        LogAdapter.verbose("ServiceTaskThread: ", "connection failed: synchronized checking if retries are left");
					}
				}
			}
		}
	}// run

	public void stop_thread()
	{
		running = false;
		
		// take the lock the running loop waits on before the scheduler is replaced
		Object lock = ServiceTaskScheduler.getInstance().getLock();
		
		// The next getInstance call builds a new, empty scheduler, and tasks left in the old queue
		// are not carried over.
		ServiceTaskScheduler.setInstance(null);
		
		synchronized (lock)
		{
			lock.notify();
		}
	}
}
