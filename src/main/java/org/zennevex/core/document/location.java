/*
 * Wraps a native location. clone wraps the pointer from _clone in a new location, or returns null
 * for zero. compare passes another location, zero for null, and returns the native int.
 * page_position returns a double from native code.
 */
package org.zennevex.core.document;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class location extends NativeObject implements Ilocation
{
	public location(InstancePointer p)
	{
		super(p);
	}
	
	public location(WithoutNativeObject p)
	{
		super(p);
	}
	
	
	
	private native long _clone(long instancePointer);
	/**
	 * Overrides Object.clone without calling super.clone, so no Cloneable check applies here.
	 */
	public Ilocation clone()
	{
		long nativeResult = _clone(d.a);
		return nativeResult == 0 ? null : new location(new InstancePointer(nativeResult));
	}
	
	
	
	private native int _compare__locationP(long instancePointer, long other);
	public int compare(Ilocation other)
	{
		return  _compare__locationP(d.a, other == null ? 0 : other.getInstancePointer().a);
	}
	
	
	
	private final native void __delete(long d);
	@Override
	public void delete()
	{
		if(b)
			throw new RuntimeException("can't dispose object created by native library");
		if(c)
			return;
		__delete(d.a);
		c = true;
		d.a = 0;
	}
	
	
	
	@Override
	public void finalize()
	{
		if(!b && !c)
			delete();
	}
	
	
	
	private native double _page_position(long instancePointer);
	public double page_position()
	{
		return  _page_position(d.a);
	}
	
	
	
	private native void _release(long instancePointer);
	public void release()
	{
		_release(d.a);
	}
	

}
