/*
 * An exception carrying an int error id and an optional inner exception of the same type, so
 * several errors can form a chain. At construction it also stores a short text of the current
 * thread's stack, which toString appends after the id and message.
 */
package com.draratro.drbd.reading2.android.legacy;

@SuppressWarnings("serial")
public class Errors$CoreException extends Exception {
	private int errorId;
	/**
	 * Package-private, so other classes in this package can append to the end of the chain after
	 * construction.
	 */
	Errors$CoreException innerException;
	private String stackTrace;

	public Errors$CoreException(int id, String message){
		this(id, message, null);
	}
	
	public Errors$CoreException(int id, String message, Errors$CoreException innerException) {
		super(message);
		errorId = id;
		this.innerException = innerException;

		// Keeps only the entries at indexes 5, 6 and 7 of the stack, one per line, so at most
		// three frames are stored; a shorter stack yields fewer or none.
		StringBuilder sB = new StringBuilder();
		final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		for (int i=0;i<ste.length && i<8;i++) {
			if (i>=5) sB.append(ste[i].toString()).append('\n');
		}
		stackTrace = sB.toString();
	}
	
	public int getId() {
		return errorId;
	}

	public Errors$CoreException getInnerException() {
		return innerException;
	}

	@Override
	public String toString() {
		return "core.Errors.Exception:" + Integer.toString(getId()) + " " + getMessage() +
				"\n" + stackTrace;
	}
}
