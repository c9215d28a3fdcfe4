/*
 * Java wrapper over a native location handle; compare and clone pass its handle to native code,
 * and clone wraps any nonzero result as a new location.
 */
package org.zennevex.core.pictorial;

public class location extends org.zennevex.base.NativeObject implements Ilocation {
	private native void _release(long ptr_);
	private native int _compare__locationP(long ptr_, long loc);
	private native long _clone(long ptr_);
	private final native void __delete(long ptr_);

	public location(org.zennevex.base.InstancePointer instancePointer) {
		super(instancePointer);
	}

	public location(org.zennevex.base.WithoutNativeObject origin) {
		super(origin);
	}

	public int compare(Ilocation loc) {
		int ret;
		long nat_loc;
		// A null argument reaches native compare as handle 0; the int result is returned
		// unchanged.
		if(loc==null) {
			nat_loc=0;
		} else {
			nat_loc=loc.getInstancePointer().a;
		}
		ret = _compare__locationP(d.a,nat_loc);
		return ret;
	}
	public void release() {
		_release(d.a);
	}
	public Ilocation clone() {
		long h_ret_value = _clone(d.a);
		Ilocation result;
		if(h_ret_value==0) {
			result = null;
		} else {
			final org.zennevex.base.InstancePointer ip = new org.zennevex.base.InstancePointer( h_ret_value );
			result = new org.zennevex.core.pictorial.location(ip);
		}
		return result;
	}
	/**
	 * Throws if b is set; otherwise frees the native object once, then sets c and zeroes d.a so
	 * later delete or finalize calls skip it.
	 */
	public void delete() {
		if (this.b) {
			throw new RuntimeException("can't dispose object created by native library");
		}
		if (this.c) return;
		__delete(d.a);
		this.c=true;
		this.d.a = 0;
	}
	public void finalize() {
		if (this.b) return; // created by the native library, not disposed here
		if(this.c) return;
		this.delete();
	}

}
