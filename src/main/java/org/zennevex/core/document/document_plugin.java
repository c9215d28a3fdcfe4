/*
 * Wraps a native document plugin whose create_document asks native code for a document at a path
 * and returns null when native code gives zero. The static register_self passes a creator's
 * pointer, or zero for a null creator, to native code.
 */
package org.zennevex.core.document;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class document_plugin extends NativeObject implements Idocument_plugin
{
	public document_plugin(InstancePointer p)
	{
		super(p);
	}
	
	public document_plugin(WithoutNativeObject p)
	{
		super(p);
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
	
	
	
	private native static void _register_self__document_creatorr(long creator);
	public static void register_self(Idocument_creator creator)
	{
		// Static, so it needs no plugin wrapper; only the creator's pointer crosses into native
		// code.
		_register_self__document_creatorr(creator == null ? 0 : creator.getInstancePointer().a);
	}
	

}
