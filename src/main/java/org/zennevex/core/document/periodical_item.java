/*
 * Wraps a native periodical item handle and exposes its tree of children and parents, its metadata
 * and its bounds through JNI calls on d.a. Each navigation call and bounds receives a raw address,
 * maps zero to null and otherwise wraps it in a new Java object, so repeated calls yield distinct
 * wrappers over native results. Metadata is counted by name and fetched by rebinding a
 * caller-supplied property, while delete and finalize use the b and c flags to decide whether the
 * native free runs.
 */
package org.zennevex.core.document;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.Iproperty;

public class periodical_item extends NativeObject implements Iperiodical_item
{
	public periodical_item( InstancePointer ptr )
	{
		super(ptr);
	}
	public periodical_item( WithoutNativeObject ptr )
	{
		super(ptr);
	}

	public Ispan bounds()
	{
		long ptr=_bounds(d.a);
		return ptr==0?null:new span(new InstancePointer(ptr));
	}
	public Iperiodical_item child( long i__)
	{
		long ptr=_child__Iv(d.a,i__);
		return ptr==0?null:new periodical_item(new InstancePointer(ptr));
	}
	public long count_children()
	{
		return _count_children(d.a);
	}
	public long count_metadata( String name_)
	{
		return _count_metadata__sR(d.a,name_);
	}
	public long count_parents()
	{
		return _count_parents(d.a);
	}
	/**
	 * Throws when b is set and returns when c is already set; otherwise it frees through __delete,
	 * then sets c and zeroes d.a, so a second delete or a later finalize does nothing.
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
		// finalize returns early in the same two cases and otherwise reuses delete, so an object
		// with b set is never freed here.
		if (b)
			return;
		if (c)
			return;
		delete();
	}
	public Iperiodical_item get_child( long i__)
	{
		long ptr=_get_child__Iv(d.a,i__);
		return ptr==0?null:new periodical_item(new InstancePointer(ptr));
	}
	public void get_metadata( Iproperty p_, String name_, long i__)
	{
		// The property's current handle is released before it is rebound to the address the native
		// call returns, so p_ must be non-null and whatever it held before is gone afterwards.
		p_.delete();
		p_.setInstancePointer(_get_metadata__sRIv(d.a,name_,i__),false);
	}
	public Iperiodical_item get_parent( long i__)
	{
		long ptr=_get_parent__Iv(d.a,i__);
		return ptr==0?null:new periodical_item(new InstancePointer(ptr));
	}
	public void metadata( Iproperty p_, String name_, long i__)
	{
		p_.delete();
		p_.setInstancePointer(_metadata__sRIv(d.a,name_,i__),false);
	}
	public Iperiodical_item next( long n_)
	{
		long ptr=_next__lv(d.a,n_);
		return ptr==0?null:new periodical_item(new InstancePointer(ptr));
	}
	public Iperiodical_item parent( long i__)
	{
		long ptr=_parent__Iv(d.a,i__);
		return ptr==0?null:new periodical_item(new InstancePointer(ptr));
	}
	public void release()
	{
		_release(d.a);
	}
	private final native void __delete(long a);
	private native long _bounds( long a);
	private native long _child__Iv( long a,  long i__2);
	private native long _count_children( long a);
	private native long _count_metadata__sR( long a,  String name_3);
	private native long _count_parents( long a);
	private native long _get_child__Iv( long a,  long i__2);
	private native long _get_metadata__sRIv( long a,  String name_3,  long i__4);
	private native long _get_parent__Iv( long a,  long i__2);
	private native long _metadata__sRIv( long a,  String name_3,  long i__4);
	private native long _next__lv( long a,  long n_);
	private native long _parent__Iv( long a,  long i__2);
	private native void _release( long a);
}
