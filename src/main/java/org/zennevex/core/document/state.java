/*
 * Wraps a native state that pairs a location with a layout, built either from both parts or as a
 * copy of another state. Setters and comparisons pass argument addresses, with null sent as zero,
 * and getters wrap each returned address in a new location or layout object.
 */
package org.zennevex.core.document;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class state extends NativeObject implements Istate
{
	public state( InstancePointer ptr )
	{
		super(ptr);
	}
	public state( WithoutNativeObject ptr )
	{
		super(ptr);
	}
	/**
	 * A null location_ or layout_ reaches native code as address zero instead of throwing here.
	 */
	public state( Ilocation location_,  Ilayout layout_)
	{
		super(new InstancePointer(__createstate__locationplayoutR(location_==null?0:location_.getInstancePointer().a,layout_==null?0:layout_.getInstancePointer().a)),false);
	}
	/**
	 * Copy construction goes through native code with the source's address, or zero for null.
	 */
	public state( Istate s)
	{
		super(new InstancePointer(__createstate__stateR(s==null?0:s.getInstancePointer().a)),false);
	}
	private static native long __createstate__locationplayoutR( long location_,  long layout_1);
	private static native long __createstate__stateR( long s);
	public void delete()
	{
		if (b)
			throw new RuntimeException("can't dispose object created by native library");
		if (c)
			return;
		__delete(d.a);
		c=true;
		d.a=0;
	}
	public void finalize()
	{
		if (b)
			return;
		if (c)
			return;
		delete();
	}
	public Ilayout get_layout()
	{
		long ptr=_get_layout_const(d.a);
		return ptr==0?null:new layout(new InstancePointer(ptr));
	}
	public Ilocation get_location()
	{
		long ptr=_get_location_const(d.a);
		return ptr==0?null:new location(new InstancePointer(ptr));
	}
	/**
	 * Returns a fresh wrapper around whatever address the native assignment hands back, not this
	 * object itself, and null if that address is zero.
	 */
	public Istate operatorAssignment( Istate s)
	{
		long ptr=_operatorAssignment__stateR(d.a,s==null?0:s.getInstancePointer().a);
		return ptr==0?null:new state(new InstancePointer(ptr));
	}
	/**
	 * Equality is decided natively from the two addresses, not by comparing Java references.
	 */
	public boolean operatorEqual( Istate s)
	{
		return _operatorEqual__stateR_const(d.a,s==null?0:s.getInstancePointer().a);
	}
	public boolean operatorNotEqual( Istate s)
	{
		return _operatorNotEqual__stateR_const(d.a,s==null?0:s.getInstancePointer().a);
	}
	public void set_layout( Ilayout layout_)
	{
		_set_layout__layoutR(d.a,layout_==null?0:layout_.getInstancePointer().a);
	}
	public void set_location( Ilocation location_)
	{
		_set_location__locationp(d.a,location_==null?0:location_.getInstancePointer().a);
	}
	private final native void __delete(long a);
	private native long _get_layout_const( long a);
	private native long _get_location_const( long a);
	private native long _operatorAssignment__stateR( long a,  long s2);
	private native boolean _operatorEqual__stateR_const( long a,  long s2);
	private native boolean _operatorNotEqual__stateR_const( long a,  long s2);
	private native void _set_layout__layoutR( long a,  long layout_2);
	private native void _set_location__locationp( long a,  long location_2);
}
