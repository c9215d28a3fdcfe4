/*
 * Java wrapper that forwards each attribute operation to a native function, passing the wrapped
 * native pointer as the first argument. Lookups that yield attributes wrap the returned native
 * pointer in a new attribute, or give null when that pointer is zero, so callers must check for
 * null. The native object is freed through delete, with finalize calling delete as a fallback when
 * the inherited flags allow it.
 */
package org.zennevex.core.metadata;

public class attribute
extends org.zennevex.base.NativeObject
implements Iattribute
{
	public attribute(org.zennevex.base.InstancePointer instancePointer)
	{
		super(instancePointer);
	}

	public attribute(org.zennevex.base.WithoutNativeObject o)
	{
		super(o);
	}

	private final native void __delete(long d);

	private native long _count_attributes(long a0);

	private native long _count_attributes__sR(long a0, java.lang.String name);

	private native String _name(long a0);

	private native long _get_attribute__sRIv(long a0, java.lang.String key, long index);

	private native void _release(long a0);

	private native long _value(long a0);

	private native long _get_attribute__Iv(long a0, long index);

	/**
	 * The pointer is zeroed after the native free and the done flag is set, so a repeated call, or
	 * a later finalize, skips the free instead of freeing twice.
	 */
	public void delete()
	{
		if (b)
			throw new RuntimeException("can't dispose object created by native library");
		if (!c)
		{
			__delete(d.a);
			c = true;
			d.a = 0;
		}
	}

	public void finalize()
	{
		if (!b && !c)
			delete();
	}

	public long count_attributes()
	{
		return _count_attributes(d.a);
	}

	public long count_attributes(java.lang.String name)
	{
		return _count_attributes__sR(d.a, name);
	}
	public java.lang.String name()
	{
		return _name(d.a);
	}

	public Iattribute get_attribute(java.lang.String key, long index)
	{
		// Each call builds a new wrapper, so two lookups of the same attribute give distinct Java
		// objects over one native object.
		long r =  _get_attribute__sRIv(d.a, key, index);
		return r == 0 ? null : new attribute(new org.zennevex.base.InstancePointer(r));
	}

	public void release()
	{
		_release(d.a);
	}

	// Frees the given property's own native object and rebinds it to the returned one
	public void value(org.zennevex.core.data.Iproperty result)
	{
		result.delete();
		result.setInstancePointer(_value(d.a), false);
	}
	public Iattribute get_attribute(long index)
	{
		long r =  _get_attribute__Iv(d.a, index);
		return r == 0 ? null : new attribute(new org.zennevex.base.InstancePointer(r));
	}
}
