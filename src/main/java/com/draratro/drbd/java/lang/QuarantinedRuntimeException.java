/*
 * Wraps a RuntimeException so that the overridden Throwable methods (message, cause, stack trace,
 * printing, toString) act on the wrapped exception instead of this object. Only the
 * single-RuntimeException constructor sets a wrapped exception. With any other constructor, each
 * override falls through to the inherited RuntimeException behaviour.
 */
package com.draratro.drbd.java.lang;

import java.io.PrintStream;
import java.io.PrintWriter;

public class QuarantinedRuntimeException extends RuntimeException {

	/**
	 * Null unless given to the constructor; each override tests it to choose between delegating
	 * and the inherited path.
	 */
	private RuntimeException wrapped = null;
	
	public QuarantinedRuntimeException() {
	}

	public QuarantinedRuntimeException(RuntimeException ex) {
		this.wrapped = ex;
	}
	
	public QuarantinedRuntimeException(String msg) {
		super(msg);
	}

	public QuarantinedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public QuarantinedRuntimeException(Throwable cause) {
		super(cause);
	}

	@Override
	public Throwable fillInStackTrace() {
		// Throwable's constructor calls this before subclass fields are assigned, so wrapped is
		// null then and this object's own trace is filled; later calls refill the wrapped trace.
		return wrapped == null ? super.fillInStackTrace() : wrapped.fillInStackTrace();
	}

	@Override
	public Throwable getCause() {
		return wrapped == null ? super.getCause() : wrapped.getCause();
	}

	@Override
	public String getLocalizedMessage() {
		return wrapped == null ? super.getLocalizedMessage() : wrapped.getLocalizedMessage();
	}

	@Override
	public String getMessage() {
		return wrapped == null ? super.getMessage() : wrapped.getMessage();
	}


	@Override
	public StackTraceElement[] getStackTrace() {
		return wrapped == null ? super.getStackTrace() : wrapped.getStackTrace();
	}

	@Override
	public Throwable initCause(Throwable cause) {
		// When wrapping, the cause is set on the inner exception and that inner exception is
		// returned, not this wrapper.
		return wrapped == null ? super.initCause(cause) : wrapped.initCause(cause);
	}

	@Override
	public void printStackTrace() {
		if (wrapped == null) {
			super.printStackTrace();
		}
		else {
			wrapped.printStackTrace();
		}
	}

	@Override
	public void printStackTrace(PrintStream s) {
		if (wrapped == null) {
			super.printStackTrace(s);
		}
		else {
			wrapped.printStackTrace(s);
		}
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		if (wrapped == null) {
			super.printStackTrace(s);
		}
		else {
			wrapped.printStackTrace(s);
		}
	}

	@Override
	public void setStackTrace(StackTraceElement[] stackTrace) {
		if (wrapped == null) {
			super.setStackTrace(stackTrace);
		}
		else {
			wrapped.setStackTrace(stackTrace);
		}
	}

	@Override
	public String toString() {
		// Reports the wrapped exception's class name and message, so logs show the inner type
		// rather than this class.
		return wrapped == null ? super.toString() : wrapped.toString();
	}	

}
