/*
 * Wraps a native iterator. next moves it by a count, distance measures against another iterator,
 * and locate returns its position as a new location wrapper, or null when native code gives zero.
 */
package org.zennevex.core.document;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class iterator extends NativeObject implements Iiterator
{
	public iterator(InstancePointer p)
	{
		super(p);
	}
	
	public iterator(WithoutNativeObject p)
	{
		super(p);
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
	
	
	
	private native long _distance__iteratorp(long instancePointer, long other);
	public long distance(Iiterator other)
	{
		// A null other is sent as a zero pointer.
		return  _distance__iteratorp(d.a, other == null ? 0 : other.getInstancePointer().a);
	}
	
	
	
	@Override
	public void finalize()
	{
		if(!b && !c)
			delete();
	}
	
	
	
	private native long _locate(long instancePointer);
	public Ilocation locate()
	{
		long nativeResult = _locate(d.a);
		return nativeResult == 0 ? null : new location(new InstancePointer(nativeResult));
	}
	
	
	
	private native void _next__lv(long instancePointer, long count);
	public void next(long count)
	{
		_next__lv(d.a, count);
	}
	
	
	
	private native void _release(long instancePointer);
	/**
	 * Calls only _release; c and d.a stay unchanged, so delete or finalize still frees the native
	 * object later.
	 */
	public void release()
	{
		_release(d.a);
	}
	

}
