/*
 * Wraps a native device handle. get_data and set_data read and write strings by key,
 * count_property takes a key, and get_property takes a key plus a long index. Every call passes
 * the caller's values unchanged to a native method, with d.a first.
 */
package org.zennevex.core.drm.user;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class device extends NativeObject implements Idevice {
	

    public device(InstancePointer p)
	{
		super(p);
	}

	public device(WithoutNativeObject p)
	{
		super(p);
	}

	private native String _get_data__sR(long thisPointer,String arg0);
	
	public String get_data(String arg0)
	{
		return _get_data__sR(d.a,arg0);
	}

	private native void _set_data__sRsR(long thisPointer,String arg0,String arg1);
	
	public void set_data(String arg0,String arg1)
	{
		_set_data__sRsR(d.a,arg0,arg1);
	}

	private native long _count_property__sR(long thisPointer,String arg0);
	
	public long count_property(String arg0)
	{
		return _count_property__sR(d.a,arg0);
	}

	private native String _get_property__sRIv(long thisPointer,String arg0,long arg1);
	
	public String get_property(String arg0,long arg1)
	{
		return _get_property__sRIv(d.a,arg0,arg1);
	}

	private native final void __delete(long thisPointer);
	
	@Override public void delete()
	{
		// Disposal is refused for objects with b set; for all others, the c check makes delete and
		// finalize free the native side once and zero d.a.
		if (b) {
			throw new RuntimeException("can't dispose object created by native library");
		}
		if (!c) {
			__delete(d.a);
			c = true;
			d.a = 0;
		}
	}

	@Override public void finalize()
	{
		if (!b && !c) {
			this.delete();
		}
	}
}
