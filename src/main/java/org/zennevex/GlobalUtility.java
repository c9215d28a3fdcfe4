/*
 * Static getter and setter for a native debugging flag. Instances can only wrap an existing native
 * handle, since no constructor creates one.
 */
package org.zennevex;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class GlobalUtility extends NativeObject implements IGlobalUtility {
	public GlobalUtility(InstancePointer instance) {
		super(instance);
	}

	public GlobalUtility(WithoutNativeObject instance) {
		super(instance);
	}

	private final native void __delete(long handle);

	private static native boolean _getAlogDebuggingOn();
	private static native void _setAlogDebuggingOn(boolean on);

	public static boolean getAlogDebuggingOn() {
		boolean ret = _getAlogDebuggingOn();
		return ret;
	}

	public static void setAlogDebuggingOn(boolean on) {
		_setAlogDebuggingOn(on);
	}

	/**
	 * Throws when b is set. Otherwise the first call frees d.a and marks c, making later calls
	 * no-ops.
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

	public void finalize() {
		if (b == true) return;
		if (c == false)
			delete();
	}

}
