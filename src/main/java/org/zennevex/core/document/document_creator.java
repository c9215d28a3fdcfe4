/*
 * Wraps a native document creator. add_plugin registers a plugin under a name, and create_document
 * asks native code for a document at a path, yielding null when native code returns zero. The
 * static instance method wraps the pointer from _instance in a new document_creator, or returns
 * null for zero.
 */
package org.zennevex.core.document;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class document_creator extends NativeObject implements Idocument_creator
{
	public document_creator(InstancePointer p)
	{
		super(p);
	}
	
	public document_creator(WithoutNativeObject p)
	{
		super(p);
	}
	
	
	
	private native void _add_plugin__sRdocument_pluginp(long instancePointer, java.lang.String name, long plugin);
	public void add_plugin(java.lang.String name, Idocument_plugin plugin)
	{
		// A null plugin is sent as a zero pointer rather than failing in Java.
		_add_plugin__sRdocument_pluginp(d.a, name, plugin == null ? 0 : plugin.getInstancePointer().a);
	}
	
	
	
	private native long _create_document__sR(long instancePointer, java.lang.String path);
	public Idocument create_document(java.lang.String path)
	{
		long nativeResult = _create_document__sR(d.a, path);
		return nativeResult == 0 ? null : new document(new InstancePointer(nativeResult));
	}
	
	
	
	private final native void __delete(long d);
	@Override
	public void delete()
	{
		// Throws when b is set, and a repeated call returns early because c is already set.
		if(b)
			throw new RuntimeException("can't dispose object created by native library");
		if(c)
			return;
		__delete(d.a);
		c = true;
		d.a = 0;
	}
	
	
	
	private static native long _instance();
	public static Idocument_creator instance()
	{
		long nativeResult = _instance();
		return nativeResult == 0 ? null : new document_creator(new InstancePointer(nativeResult));
	}
	
	
	
	@Override
	public void finalize()
	{
		if(!b && !c)
			delete();
	}
	
	

}
