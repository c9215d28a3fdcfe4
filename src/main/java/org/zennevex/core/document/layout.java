/*
 * Wraps a native layout built from dimensions, dpi, text scale, typeface and a reflow flag. Each
 * field has a get and set pair that forwards to native code, and getdimensions fills a rectangle
 * the caller supplies instead of returning one. Equality is offered through operatorEqual and
 * operatorNotEqual, both evaluated in native code, not through equals. serialize writes the layout
 * into a byte vector, and the static deserialize builds a layout into a caller-supplied result
 * from a pointer held in a LongPointer.
 */
package org.zennevex.core.document;

import org.zennevex.base.IByteVector;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.LongPointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.Irectangle;

public class layout extends NativeObject implements Ilayout
{
	public layout(InstancePointer p)
	{
		super(p);
	}
	
	public layout(WithoutNativeObject p)
	{
		super(p);
	}
	
	public layout(Irectangle dimensions,long dpi,long textScale,java.lang.String typeface,boolean reflow)
	{
		// Creates the native layout directly from the arguments; null dimensions are passed as a
		// zero pointer.
		super(new InstancePointer(layout.__createlayout__core_data_rectanglevIvIvsRbv(dimensions == null ? 0 : dimensions.getInstancePointer().a,dpi,textScale,typeface,reflow)), false);
	}
	
	
	private static native long __createlayout__core_data_rectanglevIvIvsRbv(long d,long dpi,long textScale,java.lang.String typeface,boolean reflow);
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
	
	
	private native boolean _operatorEqual__layoutR_const(long instancePointer, long other);
	public boolean operatorEqual(Ilayout other)
	{
		// A null other is sent as zero. The result comes entirely from native code, and Java's
		// equals and hashCode play no part.
		return  _operatorEqual__layoutR_const(d.a, other == null ? 0 : other.getInstancePointer().a);
	}
	
	
	
	private native boolean _operatorNotEqual__layoutR_const(long instancePointer, long other);
	public boolean operatorNotEqual(Ilayout other)
	{
		return  _operatorNotEqual__layoutR_const(d.a, other == null ? 0 : other.getInstancePointer().a);
	}
	
	
	
	@Override
	public void finalize()
	{
		if(!b && !c)
			delete();
	}
	
	
	
	private native long _getdimensions(long instancePointer);
	public void getdimensions(Irectangle result)
	{
		// result must be non-null; its delete runs before it takes the pointer returned by
		// _getdimensions.
		result.delete();
		result.setInstancePointer(_getdimensions(d.a), false);
	}
	
	
	
	private native long _getdpi(long instancePointer);
	public long getdpi()
	{
		return  _getdpi(d.a);
	}
	
	
	
	private native boolean _getreflow(long instancePointer);
	public boolean getreflow()
	{
		return  _getreflow(d.a);
	}
	
	
	
	private native long _gettext_scale(long instancePointer);
	public long gettext_scale()
	{
		return  _gettext_scale(d.a);
	}
	
	
	
	private native java.lang.String _gettypeface(long instancePointer);
	public java.lang.String gettypeface()
	{
		return  _gettypeface(d.a);
	}
	
	
	
	private native void _setdimensions(long instancePointer, long dimensions);
	public void setdimensions(Irectangle dimensions)
	{
		// Null dimensions become a zero pointer, as in the constructor.
		_setdimensions(d.a, dimensions == null ? 0 : dimensions.getInstancePointer().a);
	}
	
	
	
	private native void _setdpi(long instancePointer, long dpi);
	public void setdpi(long dpi)
	{
		_setdpi(d.a, dpi);
	}
	
	
	
	private native void _setreflow(long instancePointer, boolean reflow);
	public void setreflow(boolean reflow)
	{
		_setreflow(d.a, reflow);
	}
	
	
	
	private native void _settext_scale(long instancePointer, long textScale);
	public void settext_scale(long textScale)
	{
		_settext_scale(d.a, textScale);
	}
	
	
	
	private native void _settypeface(long instancePointer, java.lang.String typeface);
	public void settypeface(java.lang.String typeface)
	{
		_settypeface(d.a, typeface);
	}
	
	
	
	private native long _serialize_const(long instancePointer);
	public void serialize(IByteVector result)
	{
		// result must be non-null; its delete runs before the byte vector pointer is attached.
		result.delete();
		result.setInstancePointer(_serialize_const(d.a), false);
	}
	
	
	
	private native static long _deserialize__r(long data);
	public static void deserialize(Ilayout result, LongPointer data)
	{
		result.delete();
		// Static method. data must be non-null because data.d.a is read directly, and result is
		// handed the new pointer only after its own delete runs.
		result.setInstancePointer(_deserialize__r(data.d.a), false);
	}
	

}
