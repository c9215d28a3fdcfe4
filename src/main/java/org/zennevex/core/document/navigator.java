/*
 * Wraps a native navigator. beginLocation, currentLocation, endLocation and locate by point each
 * return a new location wrapper, or null when native code gives zero. go, moveNextPage and
 * movePreviousPage return a native boolean. configure applies a layout, and make_view,
 * make_view_analyzer and make_view_cache create related native objects. serialize and deserialize
 * convert a view cache to and from a byte vector. Methods that take a result parameter (area,
 * get_state, render, serialize) call its delete before attaching the returned pointer, so that
 * result must be non-null.
 */
package org.zennevex.core.document;

import org.zennevex.base.BooleanPointer;
import org.zennevex.base.IByteVector;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.Ipoint;
import org.zennevex.core.data.Irectangle;
import org.zennevex.core.document.user.Isurface;
import org.zennevex.std.Ivector;

public class navigator extends NativeObject implements Inavigator
{
	public navigator(InstancePointer p)
	{
		super(p);
	}
	
	public navigator(WithoutNativeObject p)
	{
		super(p);
	}
	
	
	
	private native long _area__locationplocationp(long instancePointer, long begin, long end);
	public void area(Ivector result, Ilocation begin, Ilocation end)
	{
		// Sends begin and end as pointers, zero when null, and attaches the returned vector to
		// result.
		result.delete();
		result.setInstancePointer(_area__locationplocationp(d.a, begin == null ? 0 : begin.getInstancePointer().a, end == null ? 0 : end.getInstancePointer().a), false);
	}
	
	
	
	private native long _beginLocation(long instancePointer);
	public Ilocation beginLocation()
	{
		long nativeResult = _beginLocation(d.a);
		return nativeResult == 0 ? null : new location(new InstancePointer(nativeResult));
	}
	
	
	
	private native boolean _configure__layoutR(long instancePointer, long config);
	public boolean configure(Ilayout config)
	{
		// The layout is passed by pointer, zero for null, and the native boolean is returned as
		// is.
		return  _configure__layoutR(d.a, config == null ? 0 : config.getInstancePointer().a);
	}
	
	
	
	private native long _currentLocation(long instancePointer);
	public Ilocation currentLocation()
	{
		long nativeResult = _currentLocation(d.a);
		return nativeResult == 0 ? null : new location(new InstancePointer(nativeResult));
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
	
	
	
	private native long _deserialize__base_ByteVectorR(long instancePointer, long data);
	public Iview_cache deserialize(IByteVector data)
	{
		// Unlike the other parameters here, data has no null check, so a null data throws
		// NullPointerException before native code runs.
		long nativeResult = _deserialize__base_ByteVectorR(d.a, data.getInstancePointer().a);
		return nativeResult == 0 ? null : new view_cache(new InstancePointer(nativeResult));
	}
	
	
	
	private native long _endLocation(long instancePointer);
	public Ilocation endLocation()
	{
		long nativeResult = _endLocation(d.a);
		return nativeResult == 0 ? null : new location(new InstancePointer(nativeResult));
	}
	
	
	
	@Override
	public void finalize()
	{
		if(!b && !c)
			delete();
	}
	
	
	
	private native long _get_state(long instancePointer);
	public void get_state(Istate result)
	{
		result.delete();
		// result gets a native state after its delete runs; set_state takes such a state back.
		result.setInstancePointer(_get_state(d.a), false);
	}
	
	
	
	private native boolean _go__locationp(long instancePointer, long target);
	public boolean go(Ilocation target)
	{
		return  _go__locationp(d.a, target == null ? 0 : target.getInstancePointer().a);
	}
	
	
	
	private native boolean _hasNextPage(long instancePointer);
	public boolean hasNextPage()
	{
		return  _hasNextPage(d.a);
	}
	
	
	
	private native boolean _hasPreviousPage(long instancePointer);
	public boolean hasPreviousPage()
	{
		return  _hasPreviousPage(d.a);
	}
	
	
	
	private native long _locate__data_pointR(long instancePointer, long point);
	public Ilocation locate(Ipoint point)
	{
		long nativeResult = _locate__data_pointR(d.a, point == null ? 0 : point.getInstancePointer().a);
		return nativeResult == 0 ? null : new location(new InstancePointer(nativeResult));
	}
	
	
	
	private native long _make_view(long instancePointer);
	public Iview make_view()
	{
		long nativeResult = _make_view(d.a);
		return nativeResult == 0 ? null : new view(new InstancePointer(nativeResult));
	}
	
	
	
	private native long _make_view_analyzer(long instancePointer);
	public Iview_analyzer make_view_analyzer()
	{
		long nativeResult = _make_view_analyzer(d.a);
		return nativeResult == 0 ? null : new view_analyzer(new InstancePointer(nativeResult));
	}
	
	
	
	private native long _make_view_cache__bp(long instancePointer, long flag);
	public Iview_cache make_view_cache(BooleanPointer flag)
	{
		// flag is read as flag.d.a with no null check, so a null flag throws NullPointerException.
		long nativeResult = _make_view_cache__bp(d.a, flag.d.a);
		return nativeResult == 0 ? null : new view_cache(new InstancePointer(nativeResult));
	}
	
	
	
	private native boolean _moveNextPage(long instancePointer);
	public boolean moveNextPage()
	{
		return  _moveNextPage(d.a);
	}
	
	
	
	private native boolean _movePreviousPage(long instancePointer);
	public boolean movePreviousPage()
	{
		return  _movePreviousPage(d.a);
	}
	
	
	
	private native void _release(long instancePointer);
	public void release()
	{
		// Calls only _release; c and d.a stay as they were, so delete or finalize still frees the
		// native object.
		_release(d.a);
	}
	
	
	
	private native long _render__user_surfacepcore_data_rectangleR(long instancePointer, long surface, long area);
	public void render(Ivector result, Isurface surface, Irectangle area)
	{
		result.delete();
		// surface and area are sent as pointers, zero for null, and the returned vector replaces
		// the previous object in result.
		result.setInstancePointer(_render__user_surfacepcore_data_rectangleR(d.a, surface == null ? 0 : surface.getInstancePointer().a, area == null ? 0 : area.getInstancePointer().a), false);
	}
	
	
	
	private native long _serialize__view_cachep(long instancePointer, long cache);
	public void serialize(IByteVector result, Iview_cache cache)
	{
		result.delete();
		// A null cache is sent as zero. The byte vector returned for the cache is attached to
		// result, and deserialize accepts such a vector.
		result.setInstancePointer(_serialize__view_cachep(d.a, cache == null ? 0 : cache.getInstancePointer().a), false);
	}
	
	
	
	private native void _set_state__stateR(long instancePointer, long state);
	public void set_state(Istate state)
	{
		// state is sent by pointer, zero for null.
		_set_state__stateR(d.a, state == null ? 0 : state.getInstancePointer().a);
	}
	

}
