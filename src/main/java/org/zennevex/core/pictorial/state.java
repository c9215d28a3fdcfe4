/*
 * Wraps a native state that pairs a location with a visual. Each accessor and operator calls a
 * private native method, passing d.a as the receiver and each Java argument as its pointer value,
 * with null sent as 0. An instance either adopts an existing pointer or takes the pointer returned
 * by one of the two native factories. delete frees it once, and finalize calls delete only when
 * neither b nor c is set.
 */
package org.zennevex.core.pictorial;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class state extends NativeObject implements Istate
{
	// create wrapper to an object from a native pointer to the instance
	public state(InstancePointer ptr)
	{
		super(ptr);
	}

	public state(WithoutNativeObject attr)
	{
		super(attr);
	}

	/**
	 * Builds a new native instance from the two arguments; either may be null, in which case 0
	 * goes to the factory.
	 */
	public state(Ilocation other1, Ivisual other2)
	{
		super(new InstancePointer(__createstate__locationpvisualR(other1 == null ? 0l : other1.getInstancePointer().a, other2 == null ? 0l : other2.getInstancePointer().a)),false);
	}

	/**
	 * Copies from s through the native factory; a null s sends 0.
	 */
	public state(Istate s)
	{
		super(new InstancePointer(__createstate__stateR(s == null ? 0l : s.getInstancePointer().a)),false);
	}

	private static native long __createstate__locationpvisualR(long other1,long other2);

	private static native long __createstate__stateR(long s);

	private final native void __delete(long this_);

	private native long _get_location_const(long this_);

	private native long _get_visual_const(long this_);

	private native long _operatorAssignment__stateR(long this_,long other);

	private native boolean _operatorEqual__stateR_const(long this_,long other);

	private native boolean _operatorNotEqual__stateR_const(long this_,long other);

	private native void _set_location__locationp(long this_,long location);

	private native void _set_visual__visualR(long this_,long visual);

	// NativeObject part - linked to the native interface functions

	@Override
	public void delete()
	{
		// Throws before any native call when b is set; finalize checks b first, so it never hits
		// this exception.
		if (b)
			throw new RuntimeException("can't dispose object created by native library");
		
		// Guards the single __delete call: afterwards c is set and d.a is zeroed, so repeated
		// delete calls do nothing.
		if (c == false)
		{
			__delete(d.a );
			c = true;
			d.a = 0l;
		}
	}

	@Override
	public void finalize()
	{
		if (!b && !c)
			delete();
	}

	public Ilocation get_location()
	{
		long rc_ = _get_location_const(d.a );
		// A 0 result yields null; otherwise every call builds a fresh location wrapper, so two
		// calls give distinct Java objects even for the same pointer.
		return rc_ == 0l ? null : new location(new InstancePointer(rc_));
	}

	public Ivisual get_visual()
	{
		long rc_ = _get_visual_const(d.a );
		return rc_ == 0l ? null : new visual(new InstancePointer(rc_));
	}

	public Istate operatorAssignment(Istate other)
	{
		long rc_ = _operatorAssignment__stateR(d.a ,other == null ? 0l : other.getInstancePointer().a);
		return rc_ == 0l ? null : new state(new InstancePointer(rc_));
	}

	public boolean operatorEqual(Istate other)
	{
		return _operatorEqual__stateR_const(d.a ,other == null ? 0l : other.getInstancePointer().a);
	}

	public boolean operatorNotEqual(Istate other)
	{
		return _operatorNotEqual__stateR_const(d.a ,other == null ? 0l : other.getInstancePointer().a);
	}

	public void set_location(Ilocation location)
	{
		_set_location__locationp(d.a ,location == null ? 0l : location.getInstancePointer().a);
	}

	public void set_visual(Ivisual visual)
	{
		_set_visual__visualR(d.a ,visual == null ? 0l : visual.getInstancePointer().a);
	}

}
