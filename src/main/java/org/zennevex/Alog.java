/*
 * Java wrapper over native logging functions. Messages go to error, info or verbose output either
 * as Java strings or as BytePointer handles. Static calls read the logging state and switch it on
 * or off. Instances wrap a native handle, either passed in or created by the no-argument
 * constructor. delete frees the handle once, and finalize calls delete for instances not yet
 * freed.
 */
package org.zennevex;

import org.zennevex.base.BytePointer;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class Alog extends NativeObject implements IAlog {
	public Alog(InstancePointer instance) {
		super(instance);
	}

	public Alog(WithoutNativeObject instance) {
		super(instance);
	}

	public Alog() {
		// Creates a fresh native instance and passes false as the base constructor's second
		// argument.
		super(new InstancePointer(__createAlog()), false);
	}

	private native static long __createAlog();

	private final native void __delete(long handle);

	private static native void _alogError__cp(long message);
	private static native void _alogError__sv(String message);
	private static native void _alogInfo__cp(long message);
	private static native void _alogInfo__sv(String message);
	private static native void _alogVerbose__cp(long message);
	private static native void _alogVerbose__sv(String message);
	private static native boolean _logging();
	private static native void _setEnableLogging__bv(boolean enabled);

	public static void alogError(String message) {
		_alogError__sv(message);
	}
	/**
	 * The BytePointer overloads pass the raw long held in message.d.a, not a Java string.
	 */
	public static void alogError(BytePointer message) {
		_alogError__cp(message.d.a);
	}

	public static void alogInfo(String message) {
		_alogInfo__sv(message);
	}
	public static void alogInfo(BytePointer message) {
		_alogInfo__cp(message.d.a);
	}

	public static void alogVerbose(String message) {
		_alogVerbose__sv(message);
	}
	public static void alogVerbose(BytePointer message) {
		_alogVerbose__cp(message.d.a);
	}

	public static boolean logging() {
		boolean ret = _logging();
		return ret;
	}

	public static void setEnableLogging(boolean enabled) {
		_setEnableLogging__bv(enabled);
	}

	/**
	 * Throws when b is set. Otherwise the first call frees d.a, sets c and zeroes the handle, so
	 * later calls do nothing.
	 */
	public void delete() {
		if (b == true) 
			throw new RuntimeException("can't dispose object created by native library");
		if ((c == false)) {
			__delete(d.a);
			c = true;
			d.a = 0;
		}
	}

	/**
	 * Skips freeing when b is set, so finalization never reaches the exception in delete.
	 */
	public void finalize() {
		if (b == true) return;
		if (c == false)
			delete();
	}

}
