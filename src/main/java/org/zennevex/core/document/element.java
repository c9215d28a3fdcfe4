/*
 * Wraps a native document element. count_properties and url return values straight from native
 * calls, and get_location wraps a non-zero pointer in a new location or returns null. area,
 * get_property and kind instead fill a wrapper the caller supplies. For those three the result
 * must be non-null: its delete runs first, then setInstancePointer attaches the pointer the native
 * call returned.
 */
package org.zennevex.core.document;

import org.zennevex.base.IStringVector;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.IRectangleVector;
import org.zennevex.core.data.Iproperty;

public class element extends NativeObject implements Ielement
{
	public element(InstancePointer p)
	{
		super(p);
	}
	
	public element(WithoutNativeObject p)
	{
		super(p);
	}
	
	
	
	private native long _area(long instancePointer);
	public void area(IRectangleVector result)
	{
		// Calling delete before setInstancePointer makes a reused result wrapper drop its old
		// object first.
		result.delete();
		result.setInstancePointer(_area(d.a), false);
	}
	
	
	
	private native long _count_properties__sR(long instancePointer, java.lang.String name);
	public long count_properties(java.lang.String name)
	{
		return  _count_properties__sR(d.a, name);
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
	
	
	
	private native long _get_location(long instancePointer);
	public Ilocation get_location()
	{
		long nativeResult = _get_location(d.a);
		return nativeResult == 0 ? null : new location(new InstancePointer(nativeResult));
	}
	
	
	
	private native long _get_property__sRIV(long instancePointer, java.lang.String name, long index);
	public void get_property(Iproperty result, java.lang.String name, long index)
	{
		result.delete();
		result.setInstancePointer(_get_property__sRIV(d.a, name, index), false);
	}
	
	
	
	private native long _kind(long instancePointer);
	public void kind(IStringVector result)
	{
		result.delete();
		result.setInstancePointer(_kind(d.a), false);
	}
	
	
	
	private native void _release(long instancePointer);
	/**
	 * Calls only _release and leaves c and d.a unchanged, so delete or finalize still frees the
	 * native object afterwards.
	 */
	public void release()
	{
		_release(d.a);
	}
	
	
	
	private native java.lang.String _url(long instancePointer);
	public java.lang.String url()
	{
		return  _url(d.a);
	}
	

}
