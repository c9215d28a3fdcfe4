/*
 * Receives native service events as the EventListener of a ReaderServiceBridge, which it creates
 * and initializes itself. It routes each event by op_code: 4 download, 2 activation, 3
 * deactivation, 5 return book, 0 service deletion, and 6 and 7 hash requests. Error details from
 * onErrorEvent are kept in fields until the next onFinishedEvent reports them through the Handle*
 * classes to the stored Handler.
 */
package com.draratro.drbd.reader.servicejniif;

import android.os.Handler;

import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.servicenwif.HandleActivation;
import com.draratro.drbd.reader.servicenwif.HandleDeactivation;
import com.draratro.drbd.reader.servicenwif.HandleDownload;
import com.draratro.drbd.reader.servicenwif.HandleReturnBook;
import com.draratro.drbd.reader.servicenwif.HandleServiceNextStep;
import com.draratro.drbd.reader.servicenwif.HandleSystemConfiguration;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;
import com.draratro.drbd.reader.settings.PreferenceStore;

public class ServiceCoreCallBack implements EventListener {
	
	private Handler handler;
	private ReaderServiceBridge bridge;
	/**
	 * These three fields are shared state. onErrorEvent sets them for any op_code except 1,
	 * onFinishedEvent reports and clears them, and onNextStepFinishedEvent reads them without
	 * resetting.
	 */
	private boolean errorReceived;
	private int errorCode;
	private String errorMessage;
	
	public ServiceCoreCallBack(PlatformInterface platformInterface) {

		bridge = new ReaderServiceBridge(this, platformInterface);
		bridge.init();	
		errorReceived = false;
	}
	
	public ReaderServiceBridge GetRemoteServiceBridge()
	{
		return this.bridge;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * Every Handle*.sendResult call receives this handler, so it should be set before results
	 * arrive.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public Command onErrorEvent(int op_code, String error, int low_level_error, String info) {
		LogAdapter.verbose("RemoteService", "*********** Callback ERROR received ********* op_code: " + op_code + "\terror_code: " + low_level_error + "\terror: " + info);

		Command command = Command.C_CONTINUE;

		// Errors for op_code 1 record nothing and always continue.
		if(op_code == 1)
		{
			command = Command.C_CONTINUE;
		}
		else
		{
			errorReceived = true;
			errorCode = low_level_error;
			errorMessage = info;

			// Only downloads let HandleDownload choose the Command; other op_codes continue after
			// the error is recorded.
			switch(op_code){
			    case 4: // download
			        command = HandleDownload.onError(error, low_level_error, info);
			        break;
			    default:
			    	command = Command.C_CONTINUE;
				break;
			}
		}
		
		return command;
	}


	@Override
	public int onExecuteEvent(int op_code, StringBuffer buffer) {
		LogAdapter.verbose("RemoteService", "*********** onExecuteEvent received *********");
		
		/*
		 * return values:
		 *    0  hash appended to buffer
		 *   -1  op_code not supported
		 *   -2  hash not available
		*/
		int hashRetVal = 0;
		
		// Op 7 appends the stored recommendation hash, and op 6 first constructs
		// HandleSystemConfiguration(-1) and then appends the stored system-config hash; an empty
		// stored value returns -2.
		if(op_code == 7) {
			String recommHash = PreferenceStore.getInstance().loadString("recommendationhash");
			if(recommHash.length() > 0) {
				buffer.append(recommHash);
				hashRetVal = 0;
			} else {
				hashRetVal = -2;	// hash not available
			}
		} else if(op_code == 6) {
			new HandleSystemConfiguration(-1);	// constructed for its side effects
			String systemconfigHash = PreferenceStore.getInstance().loadString("systemconfighash");
			if(systemconfigHash.length() > 0) {
				buffer.append(systemconfigHash);
				hashRetVal = 0;
			} else {
				hashRetVal = -2;	// hash not available
			}
		} else {
			hashRetVal = -1;	// op_code not supported
		}
		
		return hashRetVal;
	}

	@Override
	public void onFinishedEvent(int op_code, String arg1, String arg2, String arg3, int is_success) {
		LogAdapter.verbose("RemoteService", "*********** TEST DONE -- Callback FINISHED received for [" + op_code + "] with success [" + is_success + "] *********");
		
		// Any nonzero is_success counts as success.
		Boolean success = is_success != 0;
		
		// A flagged error is reported once and then the flag is cleared; otherwise the code and
		// message reset to 0 and "". For example, a download error followed by its finish reports
		// the error, and the next clean finish reports 0.
		if (errorReceived == true) {
			errorReceived = false;
		} else {
			errorCode = 0;
			errorMessage = "";
		}
				
		switch(op_code){
		    // Downloads report arg1 and arg2, while activation reports only arg3.
		    case 4: // download
		    	HandleDownload.sendResult(handler, arg1, arg2, success, errorCode, errorMessage);
		        break;
		    case 2: // activation
		        HandleActivation.sendResult(handler, arg3, success, errorCode, errorMessage);
		        break;
		    case 0: // service deletion
		    	// Op 0 drops the bridge, so GetRemoteServiceBridge returns null afterwards.
		    	bridge.Destroy();
				bridge = null;
				break;
		    case 3: // deactivation
		    	HandleDeactivation.sendResult(handler, success, errorCode, errorMessage);
		        break;
		    case 5: // return book
		    	HandleReturnBook.sendResult(handler, success, errorCode, errorMessage);
		        break;
		    default:
		        break;
		}		
	}


	@Override
	public void onNextStepFinishedEvent(long t, int activeTicket, String s) {
		LogAdapter.verbose("RemoteService", "*********** Callback NextStepFinished ********* ");
		LogAdapter.verbose("RemoteService", "TIME: " + t);
		LogAdapter.verbose("RemoteService", "ACTIVE_TICKET: " + activeTicket);
		LogAdapter.verbose("RemoteService", "SERVICE: " + s);
		
		// Passes the current error code and message, which may come from an earlier error or from
		// the last reset.
		HandleServiceNextStep.sendResult(handler, t, activeTicket, s, errorCode, errorMessage);
	}

	@Override
	public Command onProgressEvent(int op_code, int progress, String info_string) {
		LogAdapter.verbose("RemoteService", "*********** Callback PROGRESS received op_code: " + op_code + ", progress: " + progress + ", state: " + info_string + " *********");
		
		Command command = Command.C_CONTINUE;
		
		switch(op_code){
		    case 4: // download
		    	// Only download progress can pause or cancel; all other op_codes continue.
		    	command = HandleDownload.onProgress(progress, info_string);
		        break;
		    default:
		    	command = Command.C_CONTINUE;
		        break;
		}
		
		return command;
	}

	@Override
	public Command onStartEvent(int op_code, String info_string) {
		LogAdapter.verbose("RemoteService", "*********** Callback START received *********");
		
		Command command = Command.C_CONTINUE;
		
		switch(op_code){
		    case 4: // download
		    	command = HandleDownload.onStart(info_string);
		        break;
		    default:
		    	command = Command.C_CONTINUE;
		        break;
		}
		
		return command;
	}
}
