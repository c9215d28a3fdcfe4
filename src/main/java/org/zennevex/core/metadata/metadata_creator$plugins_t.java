/*
 * Package-private wrapper for a native string-to-plugin map. Unlike the other wrappers, it has a
 * no-argument constructor that allocates a fresh native map. The other constructors adopt an
 * existing pointer or none. Plugins are stored as their native pointers. get wraps a non-zero
 * stored pointer in a new metadata_plugin and returns null for zero.
 */
package org.zennevex.core.metadata;

class metadata_creator$plugins_t
extends org.zennevex.base.NativeObject
        implements Imetadata_creator$Iplugins_t
{
	public metadata_creator$plugins_t(org.zennevex.base.InstancePointer instancePointer)
	{
		super(instancePointer);
	}

	public metadata_creator$plugins_t()
	{
		super(new org.zennevex.base.InstancePointer(org.zennevex.core.metadata.metadata_creator$plugins_t.__createplugins_t()), false);
	}


	public metadata_creator$plugins_t(org.zennevex.base.WithoutNativeObject o)
	{
		super(o);
	}

	private final native void __delete(long d);

	private native long _get__sR(long a0, java.lang.String k);

	private static native long __createplugins_t();

	private native int _erase__sR(long a0, java.lang.String k);

	private native void _clear(long a0);

	private native int _size_const(long a0);

	private native int _max_size_const(long a0);

	private native void _insert__sRcore_metadata_metadata_pluginp(long a0, java.lang.String k, long v);

	private native boolean _empty_const(long a0);

	private native int _count__sR(long a0, java.lang.String k);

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

	/**
	 * A fresh wrapper is built on every call, so repeated gets of one key give distinct Java
	 * objects that share the same native plugin.
	 */
	public Imetadata_plugin get(java.lang.String k)
	{
		long r =  _get__sR(d.a, k);
		return r == 0 ? null : new metadata_plugin(new org.zennevex.base.InstancePointer(r));
	}

	public int erase(java.lang.String k)
	{
		return _erase__sR(d.a, k);
	}

	public void clear()
	{
		_clear(d.a);
	}

	public int size()
	{
		return _size_const(d.a);
	}

	public int max_size()
	{
		return _max_size_const(d.a);
	}

	public void insert(java.lang.String k, Imetadata_plugin v)
	{
		// A null plugin is passed to the native map as a zero pointer instead of raising an
		// exception here.
		_insert__sRcore_metadata_metadata_pluginp(d.a, k, v == null ? 0 : v.getInstancePointer().a);
	}

	public boolean empty()
	{
		return _empty_const(d.a);
	}

	public int count(java.lang.String k)
	{
		return _count__sR(d.a, k);
	}
}
