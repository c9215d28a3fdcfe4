/*
 * Java wrapper for a native metadata reader. Each method passes the wrapped pointer and its
 * arguments to a matching native function. A stream is handed over as its native pointer. Returned
 * element pointers become new element wrappers, or null when zero. delete frees the native object,
 * and finalize falls back to it.
 */
package org.zennevex.core.metadata;

public class metadata
extends org.zennevex.base.NativeObject
implements Imetadata
{
	public metadata(org.zennevex.base.InstancePointer instancePointer)
	{
		super(instancePointer);
	}

	public metadata(org.zennevex.base.WithoutNativeObject o)
	{
		super(o);
	}

	private final native void __delete(long d);

	private native long _get_element__Iv(long a0, long index);

	private native String _get_parameter__sR(long a0, java.lang.String parameter);

	private native void _set_parameter__sRsR(long a0, java.lang.String parameter_name, java.lang.String parameter);

	private native void _release(long a0);

	private native boolean _open__core_io_streamp(long a0, long stream);

	private native long _get_element__sRIv(long a0, java.lang.String tag_name, long index);

	private native long _count_elements(long a0);

	private native long _count_elements__sR(long a0, java.lang.String tag_name);

	/**
	 * Zeroing the pointer after the native free makes later calls, including the one from
	 * finalize, skip the free.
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

	public void set_parameter(java.lang.String parameter_name, java.lang.String parameter)
	{
		_set_parameter__sRsR(d.a, parameter_name, parameter);
	}

	public java.lang.String get_parameter(java.lang.String parameter)
	{
		return _get_parameter__sR(d.a, parameter);
	}

	public Ielement get_element(java.lang.String tag_name, long index)
	{
		long r =  _get_element__sRIv(d.a, tag_name, index);
		return r == 0 ? null : new element(new org.zennevex.base.InstancePointer(r));
	}

	public void release()
	{
		_release(d.a);
	}

	public boolean open(org.zennevex.core.io.Istream stream)
	{
		// A null stream is sent as a zero pointer rather than raising an exception here, and the
		// boolean result comes straight from the native side.
		return _open__core_io_streamp(d.a, stream == null ? 0 : stream.getInstancePointer().a);
	}
	public Ielement get_element(long index)
	{
		long r =  _get_element__Iv(d.a, index);
		return r == 0 ? null : new element(new org.zennevex.base.InstancePointer(r));
	}

	public long count_elements()
	{
		return _count_elements(d.a);
	}

	public long count_elements(java.lang.String tag_name)
	{
		return _count_elements__sR(d.a, tag_name);
	}
}
