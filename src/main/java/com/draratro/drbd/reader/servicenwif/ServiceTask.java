/*
 * Describes one unit of work for ServiceTaskScheduler. It holds an integer task type fixed at
 * construction, an optional URL and payload object, a priority flag that lets it jump the queue,
 * and a cancel flag. The scheduler attaches its wake lock when the task is queued, but only type 3
 * tasks actually acquire and release it.
 */
package com.draratro.drbd.reader.servicenwif;

import com.draratro.drbd.java.locks.Lock2;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;

public class ServiceTask
{
	private int taskType;

	private String url;
	
	/**
	 * This payload is untyped; ServiceTaskHandler casts it to a Handler or to a HashMap, depending
	 * on the task type.
	 */
	private Object obj;

	public Object getObj()
	{
		return obj;
	}

	private PlatformInterface platformInterface;

	private boolean isHighPriority = false;

	protected String message = "";
	
	protected int priority = 0;

	private boolean cancelled = false;

	private Lock2 wakeLock = null;
	
	public ServiceTask(int taskType)
	{
		this.taskType = taskType;

	}

	/**
	 * This reads the flag under the same monitor that cancel writes it, so a flag set on another
	 * thread is seen here.
	 */
	protected final boolean isCancelled()
	{
		synchronized (this)
		{
			return cancelled;
		}
	}

	public void acquireWakeLock()
	{
		// only download tasks (type 3) hold the wake lock
		if (wakeLock != null && taskType == 3)
		{
			wakeLock.acquire();
		}
	}

	public void cancel()
	{
		synchronized (this)
		{
			cancelled = true;
		}
	}

	public boolean getIsHighPriority()
	{
		return isHighPriority;
	}

	public PlatformInterface getPlatformInterface()
	{
		return platformInterface;
	}

	public int getTaskType()
	{
		return taskType;
	}

	public String getUrl()
	{
		return url;
	}

	public void releaseWakeLock()
	{
		if (wakeLock != null && taskType == 3)
		{
			wakeLock.release();
		}
	}

	public void setObj(Object obj)
	{
		this.obj = obj;
	}

	public void setPlatformInterface(PlatformInterface platformInterface)
	{
		this.platformInterface = platformInterface;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setWakeLock(Lock2 wakeLock)
	{
		this.wakeLock = wakeLock;
	}

	public void setisHighPriority(boolean isHighPriority)
	{
		this.isHighPriority = isHighPriority;
	}

}
