/*
 * Wraps a native container of document plugins keyed by strings. Each public method passes d.a,
 * the pointer handed to every instance native call, to a matching private native method and
 * returns its result unchanged. get turns a non-zero native result into a new document_plugin
 * wrapper and turns zero into null, while insert sends zero for a null plugin. delete and finalize
 * both check the b and c flags, so the native object is freed by at most one of them.
 */
package org.zennevex.core.document;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

class document_creator$plugins_t extends NativeObject implements Idocument_creator$Iplugins_t
{
	public document_creator$plugins_t(InstancePointer p)
	{
		super(p);
	}

	public document_creator$plugins_t(WithoutNativeObject p)
	{
		super(p);
	}

	public document_creator$plugins_t()
	{
		// Asks the native side to allocate a container and wraps the pointer it returns.
		super(new InstancePointer(document_creator$plugins_t.__createplugins_t()), false);
	}

	private static native long __createplugins_t();


	private native void _clear(long instancePointer);

	@Override
	public void clear()
	{
		_clear(d.a);
	}


	private native int _count__sR(long instancePointer, java.lang.String key);

	@Override
	public int count(java.lang.String key)
	{
		return _count__sR(d.a, key);
	}


	private final native void __delete(long d);
	@Override
	public void delete()
	{
		// Throws when b is set and returns when c is set. Otherwise it frees the native object,
		// then sets c and zeroes d.a so that later delete or finalize calls do nothing.
		if (b)
			throw new RuntimeException("can't dispose object created by native library");
		if (c)
			return;
		__delete(d.a);
		c = true;
		d.a = 0;
	}


	private native boolean _empty_const(long instancePointer);

	@Override
	public boolean empty()
	{
		return _empty_const(d.a);
	}


	private native int _erase__sR(long instancePointer, java.lang.String key);

	@Override
	public int erase(java.lang.String key)
	{
		return _erase__sR(d.a, key);
	}


	@Override
	public void finalize()
	{
		if (!b && !c)
			delete();
	}


	private native long _get__sR(long instancePointer, java.lang.String key);

	@Override
	public Idocument_plugin get(java.lang.String key)
	{
		long nativeResult = _get__sR(d.a, key);
		// A zero result means native code found nothing for key, so callers get null instead of a
		// wrapper around a zero pointer.
		return nativeResult == 0 ? null : new document_plugin(new InstancePointer(nativeResult));
	}


	private native void _insert__sRcore_document_document_pluginp(long instancePointer, java.lang.String key, long plugin);

	@Override
	public void insert(java.lang.String key, Idocument_plugin plugin)
	{
		_insert__sRcore_document_document_pluginp(d.a, key, plugin == null ? 0 : plugin.getInstancePointer().a);
	}


	private native int _max_size_const(long instancePointer);

	@Override
	public int max_size()
	{
		return _max_size_const(d.a);
	}


	private native int _size_const(long instancePointer);

	@Override
	public int size()
	{
		return _size_const(d.a);
	}



}
