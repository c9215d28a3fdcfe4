/*
 * Callback contract the native reader service calls while an operation runs; the start, progress
 * and error handlers return a Command telling that operation to continue, pause or cancel.
 */
package com.draratro.drbd.reader.servicejniif;

public interface EventListener {
	public enum Command {
		C_CONTINUE,
		C_PAUSE,
		C_CANCEL; 
	}

	public Command onErrorEvent(int op_code, String error, int low_level_error, String info);
	public int onExecuteEvent(int op_code, StringBuffer buffer);
	public void onFinishedEvent(int op_code, String arg_1, String arg_2, String arg_3, int is_success);
	public void onNextStepFinishedEvent(long t, int activeTicket, String service);
	public Command onProgressEvent(int op_code, int progress, String info_string);
	public Command onStartEvent(int op_code, String info_string);
}
