/*
 * Wraps a native table of contents entry, giving its name, its location and indexed access to
 * entries through get and get_child, each of which wraps a nonzero address in a new toc_item and
 * maps zero to null.
 */
package org.zennevex.core.document;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class toc_item extends NativeObject implements Itoc_item
{
	public toc_item( InstancePointer ptr )
	{
		super(ptr);
	}
	public toc_item( WithoutNativeObject ptr )
	{
		super(ptr);
	}

	public long count()
	{
		return _count(d.a);
	}
	public long count_children()
	{
		return _count_children(d.a);
	}
	/**
	 * Throws when b is set and otherwise frees at most once, since c is set and d.a zeroed after
	 * the first free.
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
	public void finalize()
	{
		if (b)
			return;
		if (c)
			return;
		delete();
	}
	public Itoc_item get( long i)
	{
		long ptr=_get__Iv(d.a,i);
		return ptr==0?null:new toc_item(new InstancePointer(ptr));
	}
	public Itoc_item get_child( long i)
	{
		long ptr=_get_child__Iv(d.a,i);
		return ptr==0?null:new toc_item(new InstancePointer(ptr));
	}
	public Ilocation locate()
	{
		long ptr=_locate(d.a);
		return ptr==0?null:new location(new InstancePointer(ptr));
	}
	/**
	 * name and locate query the native entry on each call; nothing is cached on the Java side.
	 */
	public String name()
	{
		return _name(d.a);
	}
	public void release()
	{
		_release(d.a);
	}
	private final native void __delete(long a);
	private native long _count( long a);
	private native long _count_children( long a);
	private native long _get__Iv( long a,  long i_2);
	private native long _get_child__Iv( long a,  long i_2);
	private native long _locate( long a);
	private native String _name( long a);
	private native void _release( long a);
}
