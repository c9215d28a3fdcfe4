package com.draratro.drbd.mobile.reader.librarycode.callback;

/**
 * <p>Operation call back result object.
 */
public final class OperationResult
{
	private boolean success = false;
	private String message = null;
	
	/**
	 * 
	 * @param success
	 * @param message
	 */
	public OperationResult(boolean success, String message) {
		// Both values are set only here, so a result never changes after construction.
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
	
	
}
