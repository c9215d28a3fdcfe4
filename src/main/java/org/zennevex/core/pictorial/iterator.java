/*
 * Java wrapper over a native iterator handle: its methods forward that handle to native calls,
 * translating Java arguments to handles (0 for null) and nonzero returned handles into new
 * location wrappers.
 */
package org.zennevex.core.pictorial;

public class iterator extends org.zennevex.base.NativeObject implements Iiterator {
	private native void _release(long ptr_);
	private native long _distance__iteratorp(long ptr_, long end);
	private native void _next__lv(long ptr_, long o);
	private native long _locate(long ptr_);
	private final native void __delete(long ptr_);

	public iterator(org.zennevex.base.InstancePointer instancePointer) {
		super(instancePointer);
	}

	public iterator(org.zennevex.base.WithoutNativeObject origin) {
		super(origin);
	}

	public void release() {
		_release(d.a);
	}
	public long distance(Iiterator end) {
		long ret;
		long nat_end;
		// A null end is sent to native code as handle 0.
		if(end==null) {
			nat_end=0;
		} else {
			nat_end=end.getInstancePointer().a;
		}
		ret = _distance__iteratorp(d.a,nat_end);
		return ret;
	}
	public void next( long o) {
		_next__lv(d.a,o);
	}
	public Ilocation locate() {
		long h_ret_value = _locate(d.a);
		Ilocation result;
		// A zero handle from native code becomes null; any other is wrapped in a fresh location
		// object.
		if(h_ret_value==0) {
			result = null;
		} else {
			final org.zennevex.base.InstancePointer ip = new org.zennevex.base.InstancePointer( h_ret_value );
			result = new org.zennevex.core.pictorial.location(ip);
		}
		return result;
	}
	public void delete() {
		if (this.b) {
			throw new RuntimeException("can't dispose object created by native library");
		}
		// A second delete returns here early because c is set after the first.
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
