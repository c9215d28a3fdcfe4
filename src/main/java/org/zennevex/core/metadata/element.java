/*
 * Java wrapper that forwards each element operation to a native function, with the wrapped native
 * pointer as the first argument. Attribute lookups wrap a non-zero returned pointer in a new
 * attribute and return null for zero, so callers must check the result. The native object is
 * released through delete, and finalize falls back to delete when the inherited flags show it has
 * not been freed.
 */
package org.zennevex.core.metadata;

public class element
extends org.zennevex.base.NativeObject
implements Ielement
{
	public element(org.zennevex.base.InstancePointer instancePointer)
	{
		super(instancePointer);
	}

	public element(org.zennevex.base.WithoutNativeObject o)
	{
		super(o);
	}

	private final native void __delete(long d);

	private native String _name(long a0);

	private native long _get_attribute__sRIv(long a0, java.lang.String key, long index);

	private native void _release(long a0);

	private native long _value(long a0);

	private native long _get_attribute__Iv(long a0, long index);

	private native long _count_attributes(long a0);

	private native long _count_attributes__sR(long a0, java.lang.String name);

	/**
	 * After the native free the pointer is set to zero and the flag is set, so further calls,
	 * including the one from finalize, do nothing.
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

	public java.lang.String name()
	{
		return _name(d.a);
	}

	public Iattribute get_attribute(java.lang.String key, long index)
	{
		// A new attribute wrapper is made on every call; repeated lookups of the same key and
		// index do not return the same Java object.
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

	public long count_attributes()
	{
		return _count_attributes(d.a);
	}

	public long count_attributes(java.lang.String name)
	{
		return _count_attributes__sR(d.a, name);
	}
}
