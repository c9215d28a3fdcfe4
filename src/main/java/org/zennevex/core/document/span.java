/*
 * Wraps a native span handle, giving its start and end locations, its text and a native copy of
 * itself; location and copy calls wrap each nonzero address in a new object and map zero to null.
 */
package org.zennevex.core.document;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class span extends NativeObject implements Ispan
{
	public span( InstancePointer ptr )
	{
		super(ptr);
	}
	public span( WithoutNativeObject ptr )
	{
		super(ptr);
	}

	public Ilocation begin()
	{
		long ptr=_begin(d.a);
		return ptr==0?null:new location(new InstancePointer(ptr));
	}
	public Ispan clone()
	{
		long ptr=_clone(d.a);
		return ptr==0?null:new span(new InstancePointer(ptr));
	}
	/**
	 * Throws when b is set and skips when c is already set; otherwise it frees the native object
	 * once, then sets c and zeroes d.a.
	 */
	public void delete()
	{
		if (b)
			throw new RuntimeException("can't dispose object created by native library");
		if (c)
			return;
		__delete(d.a);
		c=true;
		d.a=0;
	}
	public Ilocation end()
	{
		long ptr=_end(d.a);
		return ptr==0?null:new location(new InstancePointer(ptr));
	}
	public void finalize()
	{
		if (b)
			return;
		if (c)
			return;
		delete();
	}
	public void release()
	{
		_release(d.a);
	}
	public String text()
	{
		return _text(d.a);
	}
	private final native void __delete(long a);
	private native long _begin( long a);
	private native long _clone( long a);
	private native long _end( long a);
	private native void _release( long a);
	private native String _text( long a);
}
