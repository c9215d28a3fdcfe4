/*
 * Wraps a native view analyzer that caches view data and can save and restore it as bytes. Caching
 * is started with a listener, a percentage or a count, and is_complete reports the result
 * natively. serialize and get_layout rebind a caller-supplied object to a new native result, while
 * deserialize reads from the caller's byte vector.
 */
package org.zennevex.core.document;

import org.zennevex.base.IByteVector;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.user.Ilistener;

public class view_analyzer extends NativeObject implements Iview_analyzer
{
	public view_analyzer( InstancePointer ptr )
	{
		super(ptr);
	}
	public view_analyzer( WithoutNativeObject ptr )
	{
		super(ptr);
	}

	/**
	 * A null listener is sent as address zero.
	 */
	public void cache_asynchronous( Ilistener listener)
	{
		_cache_asynchronous__core_user_listenerp(d.a,listener==null?0:listener.getInstancePointer().a);
	}
	/**
	 * Takes a long, while cache_percent takes an int, and returns the native success flag.
	 */
	public boolean cache_n( long percent)
	{
		return _cache_n__IV(d.a,percent);
	}
	public void cache_percent( int percent)
	{
		_cache_percent__iV(d.a,percent);
	}
	public boolean contains( Ilocation where)
	{
		return _contains__locationp(d.a,where==null?0:where.getInstancePointer().a);
	}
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
	/**
	 * in must be non-null, since its handle is read directly.
	 */
	public boolean deserialize( IByteVector in)
	{
		return _deserialize__base_ByteVectorR(d.a,in.getInstancePointer().a);
	}
	public void finalize()
	{
		if (b)
			return;
		if (c)
			return;
		delete();
	}
	public Iview_cache get_cache()
	{
		long ptr=_get_cache(d.a);
		return ptr==0?null:new view_cache(new InstancePointer(ptr));
	}
	/**
	 * layout_ must be non-null; its old handle is released, then it is bound to the layout address
	 * returned natively.
	 */
	public void get_layout( Ilayout layout_)
	{
		layout_.delete();
		layout_.setInstancePointer(_get_layout(d.a),false);
	}
	public boolean is_complete()
	{
		return _is_complete(d.a);
	}
	public void release()
	{
		_release(d.a);
	}
	/**
	 * out's previous handle is released first, then out is bound to the serialized bytes returned
	 * natively.
	 */
	public void serialize( IByteVector out)
	{
		out.delete();
		out.setInstancePointer(_serialize(d.a),false);
	}
	private final native void __delete(long a);
	private native void _cache_asynchronous__core_user_listenerp( long a,  long listener_2);
	private native boolean _cache_n__IV( long a,  long percent_2);
	private native void _cache_percent__iV( long a,  int percent_2);
	private native boolean _contains__locationp( long a,  long where_2);
	private native boolean _deserialize__base_ByteVectorR( long a,  long in_2);
	private native long _get_cache( long a);
	private native long _get_layout( long a);
	private native boolean _is_complete( long a);
	private native void _release( long a);
	private native long _serialize( long a);
}
