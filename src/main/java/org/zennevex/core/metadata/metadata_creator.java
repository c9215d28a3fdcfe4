/*
 * Wraps the native metadata factory. Objects are obtained through the static instance method.
 * Plugins are registered by type name with add_plugin, passing the plugin's native pointer, or
 * zero for null. create_metadata wraps a non-zero native result in a new metadata object and
 * returns null otherwise.
 */
package org.zennevex.core.metadata;

public class metadata_creator
extends org.zennevex.base.NativeObject
implements Imetadata_creator
{
	public metadata_creator(org.zennevex.base.InstancePointer instancePointer)
	{
		super(instancePointer);
	}

	public metadata_creator(org.zennevex.base.WithoutNativeObject o)
	{
		super(o);
	}

	private final native void __delete(long d);

	private static native long _instance();

	private native void _add_plugin__sRmetadata_pluginp(long a0, java.lang.String metadata_type, long plugin);

	private native long _create_metadata__sR(long a0, java.lang.String metadata_type);

	/**
	 * Each call makes a new wrapper around whatever pointer the native side returns, and gives
	 * null when that pointer is zero.
	 */
	public static Imetadata_creator instance()
	{
		long r =  _instance();
		return r == 0 ? null : new metadata_creator(new org.zennevex.base.InstancePointer(r));
	}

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

	public void add_plugin(java.lang.String metadata_type, Imetadata_plugin plugin)
	{
		_add_plugin__sRmetadata_pluginp(d.a, metadata_type, plugin == null ? 0 : plugin.getInstancePointer().a);
	}

	public Imetadata create_metadata(java.lang.String metadata_type)
	{
		long r =  _create_metadata__sR(d.a, metadata_type);
		return r == 0 ? null : new metadata(new org.zennevex.base.InstancePointer(r));
	}
}
