/*
 * Wraps a native rights handle that exposes a data string and permissions looked up by string key.
 * Each public method forwards to a native method with d.a as the first argument. delete works as
 * in permission: objects with b set throw, and all others free the native side once.
 */
package org.zennevex.core.drm;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class rights extends NativeObject implements Irights {
	

    public rights(InstancePointer p)
	{
		super(p);
	}

	public rights(WithoutNativeObject p)
	{
		super(p);
	}

	private native String _get_data(long thisPointer);
	
	public String get_data()
	{
		return _get_data(d.a);
	}

	private native long _get_permission__sRIv(long thisPointer,String arg0,long arg1);
	
	public Ipermission get_permission(String arg0,long arg1) {
		long ret=_get_permission__sRIv(d.a,arg0,arg1);
		// A native result of 0 maps to null, and any other value becomes a new permission wrapper.
		return ret == 0 ? null : new permission(new InstancePointer(ret));
	}
	
	private native long _count_permission__sR(long thisPointer,String arg0);
	
	public long count_permission(String arg0)
	{
		return _count_permission__sR(d.a,arg0);
	}

	private native void _release(long thisPointer);
			
	public void release()
	{
		 _release(d.a);
	}

	private native final void __delete(long thisPointer);
	
	@Override public void delete()
	{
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
