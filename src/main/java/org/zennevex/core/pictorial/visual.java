/*
 * Wraps a native visual record holding four rectangles, a pixel layout, dpi, text scale and
 * typeface, with a native getter and setter for each field. Scalars and the typeface come back as
 * return values. Rectangle getters and serialize use an out-parameter instead: the caller passes a
 * wrapper, which is deleted and then repointed at the pointer the native side returns. deserialize
 * applies the same step to an existing instance, and rectangle setters and comparisons pass null
 * as 0.
 */
package org.zennevex.core.pictorial;

import org.zennevex.base.IByteVector;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.LongPointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.Irectangle;

public class visual extends NativeObject implements Ivisual
{
	// create wrapper to an object from a native pointer to the instance
	public visual(InstancePointer ptr)
	{
		super(ptr);
	}

	public visual(WithoutNativeObject attr)
	{
		super(attr);
	}

	/**
	 * Null rectangles are passed as 0, but pixel_layout_arg is dereferenced for getValue, so a
	 * null layout throws NullPointerException before any native call.
	 */
	public visual(Irectangle layout_dimensions_arg, Irectangle target_dimensions_arg, Irectangle rendered_rect_arg, Irectangle visible_rect_arg, pixelLayout pixel_layout_arg, long dpi_arg, long text_scale_arg, String typeface_arg)
	{
		super(new InstancePointer(__createvisual__core_data_rectanglevcore_data_rectanglevcore_data_rectanglevcore_data_rectanglevpixelLayoutvIvIvsR(layout_dimensions_arg == null ? 0l : layout_dimensions_arg.getInstancePointer().a, target_dimensions_arg == null ? 0l : target_dimensions_arg.getInstancePointer().a, rendered_rect_arg == null ? 0l : rendered_rect_arg.getInstancePointer().a, visible_rect_arg == null ? 0l : visible_rect_arg.getInstancePointer().a, pixel_layout_arg.getValue(), dpi_arg, text_scale_arg, typeface_arg)),false);
	}

	private static native long __createvisual__core_data_rectanglevcore_data_rectanglevcore_data_rectanglevcore_data_rectanglevpixelLayoutvIvIvsR(long layout_dimensions_arg,long target_dimensions_arg,long rendered_rect_arg,long visible_rect_arg,int pixel_layout_arg,long dpi_arg,long text_scale_arg,String typeface_arg);

	private final native void __delete(long this_);

	private static native long _deserialize__r(long r);

	private native long _getdpi(long this_);

	private native long _getlayout_dimensions(long this_);

	private native int _getpixel_layout(long this_);

	private native long _getrendered_rect(long this_);

	private native long _gettarget_dimensions(long this_);

	private native long _gettext_scale(long this_);

	private native String _gettypeface(long this_);

	private native long _getvisible_rect(long this_);

	private native boolean _operatorEqual__visualR_const(long this_,long other);

	private native boolean _operatorNotEqual__visualR_const(long this_,long other);

	private native long _serialize_const(long this_);

	private native void _setdpi(long this_,long dpi);

	private native void _setlayout_dimensions(long this_,long layout_dimensions);

	private native void _setpixel_layout(long this_,int pixel_layout);

	private native void _setrendered_rect(long this_,long rendered_rect);

	private native void _settarget_dimensions(long this_,long target_dimensions);

	private native void _settext_scale(long this_,long text_scale);

	private native void _settypeface(long this_,String typeface);

	private native void _setvisible_rect(long this_,long visible_rect);

	/**
	 * Reads its input from r.d.a after instance.delete runs, so if that delete throws, instance is
	 * left unchanged and nothing is deserialized; a null r or instance throws
	 * NullPointerException.
	 */
	public static void deserialize(Ivisual instance, LongPointer r)
	{
		instance.delete();
		instance.setInstancePointer(_deserialize__r(r.d.a),false);
	}

	// NativeObject part - linked to the native interface functions

	@Override
	public void delete()
	{
		// Same once-only release as the other wrappers: b makes it throw, while c and the zeroed
		// d.a keep __delete from running twice.
		if (b)
			throw new RuntimeException("can't dispose object created by native library");
		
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

	public long getdpi()
	{
		return _getdpi(d.a );
	}

	/**
	 * Out-parameter getter: instance must not be null, and whatever it wrapped is released through
	 * its delete before it is repointed at the native rectangle; the other rectangle getters
	 * follow the same order.
	 */
	public void getlayout_dimensions(Irectangle instance)
	{
		instance.delete();
		instance.setInstancePointer(_getlayout_dimensions(d.a ),false);
	}

	public pixelLayout getpixel_layout()
	{
		return pixelLayout.toEnum(_getpixel_layout(d.a ));
	}

	public void getrendered_rect(Irectangle instance)
	{
		instance.delete();
		instance.setInstancePointer(_getrendered_rect(d.a ),false);
	}

	public void gettarget_dimensions(Irectangle instance)
	{
		instance.delete();
		instance.setInstancePointer(_gettarget_dimensions(d.a ),false);
	}

	public long gettext_scale()
	{
		return _gettext_scale(d.a );
	}

	public String gettypeface()
	{
		return _gettypeface(d.a );
	}

	public void getvisible_rect(Irectangle instance)
	{
		instance.delete();
		instance.setInstancePointer(_getvisible_rect(d.a ),false);
	}

	public boolean operatorEqual(Ivisual other)
	{
		return _operatorEqual__visualR_const(d.a ,other == null ? 0l : other.getInstancePointer().a);
	}

	public boolean operatorNotEqual(Ivisual other)
	{
		return _operatorNotEqual__visualR_const(d.a ,other == null ? 0l : other.getInstancePointer().a);
	}

	/**
	 * Fills instance with the native serialization result by deleting its current object and
	 * repointing it; deserialize instead takes its input from a LongPointer.
	 */
	public void serialize(IByteVector instance)
	{
		instance.delete();
		instance.setInstancePointer(_serialize_const(d.a ),false);
	}

	public void setdpi(long dpi)
	{
		_setdpi(d.a ,dpi);
	}

	public void setlayout_dimensions(Irectangle layout_dimensions)
	{
		_setlayout_dimensions(d.a ,layout_dimensions == null ? 0l : layout_dimensions.getInstancePointer().a);
	}

	/**
	 * As in the constructor, a null pixel_layout throws NullPointerException, unlike the rectangle
	 * setters, which send 0.
	 */
	public void setpixel_layout(pixelLayout pixel_layout)
	{
		_setpixel_layout(d.a ,pixel_layout.getValue());
	}

	public void setrendered_rect(Irectangle rendered_rect)
	{
		_setrendered_rect(d.a ,rendered_rect == null ? 0l : rendered_rect.getInstancePointer().a);
	}

	public void settarget_dimensions(Irectangle target_dimensions)
	{
		_settarget_dimensions(d.a ,target_dimensions == null ? 0l : target_dimensions.getInstancePointer().a);
	}

	public void settext_scale(long text_scale)
	{
		_settext_scale(d.a ,text_scale);
	}

	public void settypeface(String typeface)
	{
		// The String goes to native code as given, with no null check here.
		_settypeface(d.a ,typeface);
	}

	public void setvisible_rect(Irectangle visible_rect)
	{
		_setvisible_rect(d.a ,visible_rect == null ? 0l : visible_rect.getInstancePointer().a);
	}

}
