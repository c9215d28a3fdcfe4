/*
 * Wraps a native metadata plugin. It creates metadata objects by type name and can register itself
 * with a metadata creator through the static register_self. A null creator is passed as a zero
 * pointer, and a zero result from create_metadata becomes null.
 */
package org.zennevex.core.metadata;

public class metadata_plugin
extends org.zennevex.base.NativeObject
implements Imetadata_plugin
{
	public metadata_plugin(org.zennevex.base.InstancePointer instancePointer)
	{
		super(instancePointer);
	}

	public metadata_plugin(org.zennevex.base.WithoutNativeObject o)
	{
		super(o);
	}

	private final native void __delete(long d);

	private native long _create_metadata__sR(long a0, java.lang.String metadata_type);

	private static native void _register_self__metadata_creatorr(long metadata_creator);

	/**
	 * Frees the native plugin once, then zeroes the pointer so the finalizer does not free it
	 * again.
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

	public Imetadata create_metadata(java.lang.String metadata_type)
	{
		long r =  _create_metadata__sR(d.a, metadata_type);
		return r == 0 ? null : new metadata(new org.zennevex.base.InstancePointer(r));
	}

	public static void register_self(Imetadata_creator metadata_creator)
	{
		_register_self__metadata_creatorr(metadata_creator == null ? 0 : metadata_creator.getInstancePointer().a);
	}
}
