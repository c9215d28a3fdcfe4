/*
 * Wraps a native periodical. root and locate each return a new periodical_item, or null when
 * native code gives zero, and locate sends its target location as a pointer, zero for null.
 */
package org.zennevex.core.document;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class periodical extends NativeObject implements Iperiodical
{
	public periodical(InstancePointer p)
	{
		super(p);
	}
	
	public periodical(WithoutNativeObject p)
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
	
	
	
	@Override
	public void finalize()
	{
		if(!b && !c)
			delete();
	}
	
	
	
	private native long _locate__locationp(long instancePointer, long target);
	public Iperiodical_item locate(Ilocation target)
	{
		long nativeResult = _locate__locationp(d.a, target == null ? 0 : target.getInstancePointer().a);
		return nativeResult == 0 ? null : new periodical_item(new InstancePointer(nativeResult));
	}
	
	
	
	private native void _release(long instancePointer);
	public void release()
	{
		// Calls only _release; c and d.a are untouched, so delete or finalize still frees the
		// native object afterwards.
		_release(d.a);
	}
	
	
	
	private native long _root(long instancePointer);
	public Iperiodical_item root()
	{
		long nativeResult = _root(d.a);
		return nativeResult == 0 ? null : new periodical_item(new InstancePointer(nativeResult));
	}
	

}
