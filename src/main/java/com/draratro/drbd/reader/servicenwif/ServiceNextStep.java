/*
 * Carries the inputs for a service-next-step run: a Context, a Handler for replies, and data,
 * version and debug path strings. All are set and read through plain accessors, with no validation
 * and no defaults beyond null.
 */
package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;

public class ServiceNextStep
{
	private Context context;

	private String data;

	private String debugPath;

	private Handler handler;

	private String version;

	public ServiceNextStep()
	{
	}

	public Context getContext()
	{
		return context;
	}

	public String getData()
	{
		return data;
	}

	public String getDebugPath()
	{
		return debugPath;
	}

	public Handler getHandler()
	{
		return handler;
	}

	public String getVersion()
	{
		return version;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	public void setDebugPath(String debugPath)
	{
		this.debugPath = debugPath;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}
}
