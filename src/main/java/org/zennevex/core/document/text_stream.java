/*
 * Wraps a native text stream for reading, writing, seeking and moving between locations. Byte
 * transfers pass a BytePointer's native address along with a caller-given size, so the caller must
 * keep the buffer and that size consistent. Positional calls either take a location's address or
 * return one wrapped in a new location object.
 */
package org.zennevex.core.document;

import org.zennevex.base.BytePointer;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.io.position;

public class text_stream extends NativeObject implements Itext_stream
{
	public text_stream( InstancePointer ptr )
	{
		super(ptr);
	}
	public text_stream( WithoutNativeObject ptr )
	{
		super(ptr);
	}

	public long capabilities()
	{
		return _capabilities(d.a);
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
	public void finalize()
	{
		if (b)
			return;
		if (c)
			return;
		delete();
	}
	/**
	 * A null location is sent as address zero.
	 */
	public void go( Ilocation location)
	{
		_go__locationp(d.a,location==null?0:location.getInstancePointer().a);
	}
	public boolean good()
	{
		return _good(d.a);
	}
	public long length()
	{
		return _length(d.a);
	}
	public Ilocation locate()
	{
		long ptr=_locate(d.a);
		return ptr==0?null:new location(new InstancePointer(ptr));
	}
	/**
	 * buffer is dereferenced without a null check, so null throws NullPointerException; the
	 * returned count comes straight from native code.
	 */
	public long read( long size,  BytePointer buffer)
	{
		return _read__lVbp(d.a,size,buffer.d.a);
	}
	public void release()
	{
		_release(d.a);
	}
	public void releaseAll()
	{
		_releaseAll(d.a);
	}
	/**
	 * from_ is sent as its integer value, so a null position throws NullPointerException before
	 * the native call.
	 */
	public long seek( long off,  position from_)
	{
		return _seek__lVio_positionV(d.a,off,from_.getValue());
	}
	/**
	 * Returns a new location, or null when native code answers zero.
	 */
	public Ilocation skip( String delimiter,  int off)
	{
		long ptr=_skip__sRiV(d.a,delimiter,off);
		return ptr==0?null:new location(new InstancePointer(ptr));
	}
	public long write( long size,  BytePointer buffer)
	{
		return _write__lVbp(d.a,size,buffer.d.a);
	}
	private final native void __delete(long a);
	private native long _capabilities( long a);
	private native void _go__locationp( long a,  long location_2);
	private native boolean _good( long a);
	private native long _length( long a);
	private native long _locate( long a);
	private native long _read__lVbp( long a,  long size_2,  long buffer_3);
	private native void _release( long a);
	private native void _releaseAll( long a);
	private native long _seek__lVio_positionV( long a,  long off_2,  int from__3);
	private native long _skip__sRiV( long a,  String delimiter_2,  int off_3);
	private native long _write__lVbp( long a,  long size_2,  long buffer_3);
}
