package org.zennevex.core.document;

import org.zennevex.base.IStringVector;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.IRectangleVector;
import org.zennevex.core.data.Ipoint;
import org.zennevex.core.data.Iproperty;
import org.zennevex.core.data.Irectangle;
import org.zennevex.core.document.user.Isurface;

/**
 * Java wrapper for a native view. Location, point, surface and rectangle arguments become 0 when
 * null, but IStringVector and out-parameters have no null guard.
 */
public class view extends NativeObject implements Iview
{
	public view( InstancePointer ptr )
	{
		super(ptr);
	}
	public view( WithoutNativeObject ptr )
	{
		super(ptr);
	}

	public void area( IRectangleVector rects,  Ilocation from_,  Ilocation to_)
	{
		// rects loses its previous native vector and is repointed at the result. rects must not be
		// null, and this throws if rects has b set. Null from_ or to_ become 0.
		rects.delete();
		rects.setInstancePointer(_area__locationplocationp(d.a,from_==null?0:from_.getInstancePointer().a,to_==null?0:to_.getInstancePointer().a),false);
	}
	public Ilocation begin()
	{
		long ptr=_begin(d.a);
		return ptr==0?null:new location(new InstancePointer(ptr));
	}
	public long count_elements( IStringVector names)
	{
		// names must not be null, since getInstancePointer is called on it directly.
		return _count_elements__base_StringVectorR(d.a,names.getInstancePointer().a);
	}
	public long count_properties( String name)
	{
		return _count_properties__sR(d.a,name);
	}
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
	public Ilocation end()
	{
		long ptr=_end(d.a);
		return ptr==0?null:new location(new InstancePointer(ptr));
	}
	public void finalize()
	{
		if (b)
			return;
		if (c)
			return;
		delete();
	}
	public Ielement get_element( long i,  IStringVector names)
	{
		// The two get_element overloads differ only in argument order and call different native
		// entries. Both return null when native gives 0.
		long ptr=_get_element__Ivbase_StringVectorR(d.a,i,names.getInstancePointer().a);
		return ptr==0?null:new element(new InstancePointer(ptr));
	}
	public Ielement get_element( IStringVector names, long i)
	{
		long ptr=_get_element__base_StringVectorRIv(d.a,names.getInstancePointer().a,i);
		return ptr==0?null:new element(new InstancePointer(ptr));
	}
	public void get_property( Iproperty p,  String name,  long i)
	{
		// p's old native property is deleted before p takes the new one, so p must not be null.
		p.delete();
		p.setInstancePointer(_get_property__sRIV(d.a,name,i),false);
	}
	public void get_state( Istate state)
	{
		// state's old native object is deleted before it is repointed. state must not be null, and
		// this throws if its b is set.
		state.delete();
		state.setInstancePointer(_get_state(d.a),false);
	}
	/**
	 * Is the view first view of the document file.
	 * @return true if it is else false.
	 */
	public boolean is_first_view()
	{
		return _is_first_view(d.a);
	}
	/**
	 * Is the view last view of the document file.
	 * @return true if it is else false.
	 */
	public boolean is_last_view()
	{
		return _is_last_view(d.a);
	}
	/**
	 * Find view element at the position in the view
	 * @param coordinates Position in the view.
	 */
	public Ilocation locate( Ipoint coordinates)
	{
		long ptr=_locate__core_data_pointR(d.a,coordinates==null?0:coordinates.getInstancePointer().a);
		return ptr==0?null:new location(new InstancePointer(ptr));
	}
	/**
	 * Get view position for rendering.
	 * @param coordinates Receives the position.
	 * @param from_to_ Location.
	 * 
	 * Calculates position of document element in the view. 
	 */
	public void locate( Ipoint coordinates,  Ilocation from_to_)
	{
		// coordinates is an out-parameter: its old native point is deleted and replaced by the
		// computed one. A null from_to_ is passed as 0.
		coordinates.delete();
		coordinates.setInstancePointer(_locate__locationP(d.a,from_to_==null?0:from_to_.getInstancePointer().a),false);
	}
	public Iview next( int list)
	{
		// list is forwarded unchanged. Returns null when native gives 0.
		long ptr=_next__iV(d.a,list);
		return ptr==0?null:new view(new InstancePointer(ptr));
	}
	public void release()
	{
		_release(d.a);
	}
	/**
	 * Rendering of the view.
	 * @param to Surface that will get the rendering result.
	 */
	public boolean render( Isurface to)
	{
		// A null surface is passed to native as 0. The boolean comes straight from native.
		return _render__user_surfacep(d.a,to==null?0:to.getInstancePointer().a);
	}
	/**
	 * Rendering of the selection area of the view.
	 * @param to Surface that will get the rendering result.
	 * @param area that will be rendered.
	 */
	public boolean render( Isurface to,  Irectangle area)
	{
		return _render__user_surfacepcore_data_rectangleR(d.a,to==null?0:to.getInstancePointer().a,area==null?0:area.getInstancePointer().a);
	}
	/**
	 * Rendering of the selection area of the view with a scale factor.
	 * @param to Surface that will get the rendering result.
	 * @param area that will be rendered.
	 * @param scale factor for area.
	 */
	public boolean renderArea( Isurface to,  Irectangle area,  double scale)
	{
		// scale is forwarded unchanged. Null to or area are passed as 0.
		return _renderArea__user_surfacepcore_data_rectangleRDv(d.a,to==null?0:to.getInstancePointer().a,area==null?0:area.getInstancePointer().a,scale);
	}
	private final native void __delete(long a);
	private native long _area__locationplocationp( long a,  long from_2,  long to_3);
	private native long _begin( long a);
	private native long _count_elements__base_StringVectorR( long a,  long names_2);
	private native long _count_properties__sR( long a,  String name_2);
	private native long _end( long a);
	private native long _get_element__Ivbase_StringVectorR( long a,  long i_2,  long names_3);
	private native long _get_element__base_StringVectorRIv( long a,  long names_2,  long i_3);
	private native long _get_property__sRIV( long a,  String name_2,  long i_3);
	private native long _get_state( long a);
	private native boolean _is_first_view( long a);
	private native boolean _is_last_view( long a);
	private native long _locate__core_data_pointR( long a,  long coordinates_2);
	private native long _locate__locationP( long a,  long from_to_2);
	private native long _next__iV( long a,  int list_2);
	private native void _release( long a);
	private native boolean _renderArea__user_surfacepcore_data_rectangleRDv( long a,  long to_2,  long area_3,  double scale_4);
	private native boolean _render__user_surfacep( long a,  long to_2);
	private native boolean _render__user_surfacepcore_data_rectangleR( long a,  long to_2,  long area_3);
}
