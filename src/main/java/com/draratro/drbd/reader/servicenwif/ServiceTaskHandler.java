/*
 * Runs one queued ServiceTask at a time on the worker thread. Execute switches on the task's
 * integer type and hands the task to the download, activation, deactivation, next-step,
 * return-book or configuration handlers, or answers identity queries inline. Identity results are
 * put in a HashMap and passed to the caller's Handler by calling handleMessage directly, so the
 * reply runs at once on the worker thread rather than through the Handler's looper. Two static
 * fields track the task: one is cleared when Execute ends, and the other keeps the last task so
 * processPrvTask can queue it again.
 */
package com.draratro.drbd.reader.servicenwif;

import android.os.Handler;
import android.os.Message;

import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.device.DeviceIdentity;
import com.draratro.drbd.reader.servicejniif.ServiceCoreCallBack;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class ServiceTaskHandler
{
	/**
	 * This is set to each task as it starts and is not cleared in this class, so processPrvTask
	 * can put that same task back on the queue.
	 */
	private static ServiceTask activeTask = null;

	/**
	 * This is cleared at the end of Execute; the requeue path of type 13 returns before that
	 * point, so the task stays recorded here.
	 */
	private static ServiceTask currentTask = null;

	public static byte[] downloadFromUrl(String fileAddress)
	{
		URL url;

		byte[] image = null;

		try
		{
			url = new URL(fileAddress);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			// Both the connect and read timeouts are 5 seconds; on any IOException, including a
			// timeout, the error is logged and null is returned.
			connection.setConnectTimeout(5 * 1000);

			connection.setReadTimeout(5 * 1000);

			connection.setInstanceFollowRedirects(true);

			InputStream inputStream = connection.getInputStream();

			BufferedInputStream bufferinstream = new BufferedInputStream(inputStream, 32768);

			ByteArrayBuffer baf = new ByteArrayBuffer(1024);

			int current = 0;

			// Bytes are read one at a time from a 32 KB buffered stream into a buffer that starts
			// at 1 KB and grows as needed.
			while ((current = bufferinstream.read()) != -1)
			{
				baf.append((byte) current);
			}

			return baf.toByteArray();

		}
		catch (IOException e)
		{
			LogAdapter.debug("ServiceTaskHandler DownloadFromUrl ", "Error: " + e.toString());
		}

		return image;
	}

	public static ServiceTask getCurrentTask()
	{
		return currentTask;
	}

	public static void processPrvTask()
	{
		// The requeued task is marked high priority, so the scheduler picks it before any normal
		// task; the one-second sleep delays the worker before it checks the queue again.
		if (activeTask != null)
		{
			activeTask.setisHighPriority(true);
			ServiceTaskScheduler.getInstance().addTask(activeTask);

		}
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException ie)
		{
			LogAdapter.verbose("ServiceTaskHandler", "processPrvTask exception: " + ie.toString());
		}
	}

	public void Execute(ServiceTask eventToExecute)
	{
		int act = eventToExecute.getTaskType();

		ServiceTaskHandler.activeTask = eventToExecute;

		currentTask = eventToExecute;
		
		LogAdapter.verbose("ServiceTaskHandler ", "Execute Type: " + act);
		
		// Task types with no case here do nothing beyond the log line and the clearing of
		// currentTask.
		switch (act)
		{
			case 3:
				LogAdapter.verbose("ServiceTaskHandler DOWNLOAD: ", "");
				HandleDownload.download(eventToExecute);
				break;

			case 1:
				LogAdapter.verbose("ServiceTaskHandler ACTIVATION: ", "");
				new HandleActivation(eventToExecute);
				break;

			case 2:
				LogAdapter.verbose("ServiceTaskHandler DEACTIVATION: ", "");
				new HandleDeactivation(eventToExecute);

				break;

			case 8:
				LogAdapter.verbose("ServiceTaskHandler SERVICE_NEXT_STEP: ", "");
				HandleServiceNextStep.serviceNextStep(eventToExecute);
				break;

			case 4:
				LogAdapter.verbose("ServiceTaskHandler RETURN_BOOK: ", "");
				HandleReturnBook.returnBook(eventToExecute);
				break;
				
			case 7:
			{
				LogAdapter.verbose("ServiceTaskHandler SYSTEM_CONFIGURATION: ", "");
				int result = 0;

				new HandleSystemConfiguration(result);

				LogAdapter.verbose("ServiceTaskHandler SYSTEM_CONFIGURATION: ", "Printing RESULT:: " + result);
				break;
			}
			
			case 14:
			{
				LogAdapter.verbose("ServiceTaskHandler GET_USER_ID: ", "");
		
				ServiceCoreCallBack serviceCoreCallBack = new ServiceCoreCallBack(eventToExecute.getPlatformInterface());
				
				String adobeUID = DeviceIdentity.getUserId();
				
				// replaceAll takes a regular expression, but this prefix has no special
				// characters, so each literal occurrence is removed: for example, "urn:id:42"
				// becomes "42". A null id skips the strip and is sent as null.
				if (adobeUID != null && adobeUID.startsWith("urn:id:"))
				{
					try
					{
						adobeUID = adobeUID.replaceAll("urn:id:", "");
					}
					catch(Exception e)
					{
						//Ignore
					}
				}
				serviceCoreCallBack.onFinishedEvent(0, null, null, null, 1);
	
				LogAdapter.verbose("ServiceTaskHandler GET_USER_ID: ", "Printing RESULT:: " + adobeUID);
	
				// For this type the task payload must be a Handler; the message's what value, 14,
				// matches the task type.
				Handler handler = (Handler) eventToExecute.getObj();
	
				Message msg = handler.obtainMessage(14);
	
				HashMap<String, String> result = new HashMap<String, String>();
				result.put("adobeUID", adobeUID);
	
				msg.obj = result;
				handler.handleMessage(msg);
				
				break;
			}
			case 22:
			{
				LogAdapter.verbose("ServiceTaskHandler GET_USER_IDS: ", "");
		
				ServiceCoreCallBack serviceCoreCallBack = new ServiceCoreCallBack(eventToExecute.getPlatformInterface());
				
				String adobeUIDs = DeviceIdentity.getUserIds();
				
				if (adobeUIDs != null && adobeUIDs.startsWith("urn:id:"))
				{
					try
					{
						adobeUIDs = adobeUIDs.replaceAll("urn:id:", "");
					}
					catch(Exception e)
					{
						//Ignore
					}
				}
							
				serviceCoreCallBack.onFinishedEvent(0, null, null, null, 1);
	
				LogAdapter.verbose("ServiceTaskHandler GET_USER_IDS: ", "Printing RESULT:: " + adobeUIDs);
	
				Handler handler = (Handler) eventToExecute.getObj();
	
				Message msg = handler.obtainMessage(22);
	
				HashMap<String, String> result = new HashMap<String, String>();
				// The list of ids is stored under the same map key that type 14 uses for its
				// single id.
				result.put("adobeUID", adobeUIDs);
	
				msg.obj = result;
				handler.handleMessage(msg);
				
				break;
			}
			case 12:
			{
				LogAdapter.verbose("ServiceTaskHandler GET_GUID: ", "");
		
				ServiceCoreCallBack serviceCoreCallBack = new ServiceCoreCallBack(eventToExecute.getPlatformInterface());
				
				String adobeGUID = DeviceIdentity.getGuid();
				
				// The GUID uses the longer urn:uuid: prefix, so "urn:uuid:ab-12" becomes "ab-12".
				if (adobeGUID != null && adobeGUID.startsWith("urn:uuid:"))
				{
					try
					{
						adobeGUID = adobeGUID.replaceAll("urn:uuid:", "");
					}
					catch(Exception e)
					{
						//Ignore
					}
				}
	
				serviceCoreCallBack.onFinishedEvent(0, null, null, null, 1);
	
				LogAdapter.verbose("ServiceTaskHandler GET_GUID: ", "Printing RESULT:: " + adobeGUID);
				
	
				Handler handler = (Handler) eventToExecute.getObj();
	
				Message msg = handler.obtainMessage(12);
	
				HashMap<String, String> result = new HashMap<String, String>();
				result.put("adobeGUID", adobeGUID);
	
				msg.obj = result;
				handler.handleMessage(msg);
			}
			break;
			
			
			
			case 13:
				// For this type the payload is a map that holds the service id under "serviceID"
				// and the reply Handler under "mHandler".
				HashMap<String, Object> resultMap = (HashMap<String, Object>) eventToExecute.getObj();

				final String serviceID = (String) resultMap.get("serviceID");

				ServiceCoreCallBack serviceCoreCallBack = new ServiceCoreCallBack(eventToExecute.getPlatformInterface());
			
				final int result = DeviceIdentity.isRegistered(serviceID);

				LogAdapter.verbose("ServiceTaskHandler IS_REGISTERED: ", "Printing RESULT::" + result);
				// -9999: not answerable now, queue the task again
				if(result == -9999)
				{
					processPrvTask();
					return;
				}
				else
				{

					serviceCoreCallBack.onFinishedEvent(0, null, null, null, 1);
					Handler hdl = (Handler) resultMap.get("mHandler");
					Message msgs = hdl.obtainMessage(13);
		            HashMap<String, Object> result1 = new HashMap<String, Object>();
		            Boolean res;
		            // Result is true only for code 1, and the raw code is sent as well, so a code
		            // of 0 gives Result false with ErrorCode 0.
		            if(result==1)
		            	res=true;
		            else 
		            	res=false;
		            result1.put("Result",res);
		            result1.put("ErrorCode",result);
		    		msgs.obj = result1;
		    		hdl.handleMessage(msgs);
				}
					
			break;
		}

		currentTask = null;

	}
}
