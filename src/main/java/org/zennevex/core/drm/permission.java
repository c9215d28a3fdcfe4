/*
 * Wraps a native permission handle for querying and consuming constraints by string key. Each
 * public method forwards to a private native method, with d.a as the first argument.
 * rights.get_permission builds instances through the InstancePointer constructor. delete and
 * finalize share the b and c flags, so the native __delete runs at most once.
 */
package org.zennevex.core.drm;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class permission extends NativeObject implements Ipermission {
	

    public permission(InstancePointer p)
	{
		super(p);
	}

	public permission(WithoutNativeObject p)
	{
		super(p);
	}

	private native boolean _has_constraint__sR(long thisPointer,String arg0);
	
	public boolean has_constraint(String arg0)
	{
		return _has_constraint__sR(d.a,arg0);
	}

	private native void _consume__sR(long thisPointer,String arg0);
	
	public void consume(String arg0)
	{
		_consume__sR(d.a,arg0);
	}

	private native String _get_constraint__sR(long thisPointer,String arg0);
	
	public String get_constraint(String arg0)
	{
		return _get_constraint__sR(d.a,arg0);
	}

	private native boolean _is_consumable__sR(long thisPointer,String arg0);
	
	public boolean is_consumable(String arg0)
	{
		return _is_consumable__sR(d.a,arg0);
	}

	private native void _release(long thisPointer);
			
	public void release()
	{
		 _release(d.a);
	}

	private native final void __delete(long thisPointer);
	
	@Override public void delete()
	{
		// Objects with b set refuse disposal outright, before any state changes.
		if (b) {
			throw new RuntimeException("can't dispose object created by native library");
		}
		// Once c is set and d.a is zeroed, later calls skip the native call, including the one
		// from finalize.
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
