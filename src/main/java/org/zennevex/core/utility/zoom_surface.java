/*
 * Java wrapper forwarding instance calls to native code with d.a as this_ and pixelLayout
 * converted through getValue and toEnum. It uses the same create-or-adopt constructors and b/c
 * delete guard as the other two wrappers. It has a single width and height pair and erase.
 * Alongside the data overloads that return a pointer, it has one that passes a caller buffer in.
 */
package org.zennevex.core.utility;

public class zoom_surface extends org.zennevex.base.NativeObject implements org.zennevex.core.utility.Izoom_surface {

	/**
	 * Default creator
	 */
	public  zoom_surface(int width, int height, org.zennevex.core.document.pixelLayout layout) {
        super(new org.zennevex.base.InstancePointer(__createzoom_surface__ivivcore_document_pixelLayoutv(width, height, layout.getValue())), false);
	}

	/**
	 * Creator
	 */
	public  zoom_surface(org.zennevex.base.BytePointer rgb, int width, int height, int stride, org.zennevex.core.document.pixelLayout layout) {
        // Unlike ram_surface's rgb constructor, stride is given explicitly here. rgb must be
        // non-null because its d.a is read.
        super(new org.zennevex.base.InstancePointer(__createzoom_surface__bpivivivcore_document_pixelLayoutv(rgb.d.a, width, height, stride, layout.getValue())), false);
	}

	private static native long __createzoom_surface__ivivcore_document_pixelLayoutv(int width, int height, int layout);
	private static native long __createzoom_surface__bpivivivcore_document_pixelLayoutv(long rgb, int width, int height, int stride, int layout);

	public zoom_surface(org.zennevex.base.InstancePointer p) {
	  super(p);
	}

	public zoom_surface(org.zennevex.base.WithoutNativeObject o) {
	  super(o);
	}

	public static int bytes_per_pixel(org.zennevex.core.document.pixelLayout layout) {
		int r = _bytes_per_pixel__core_document_pixelLayoutV(layout.getValue());
		return r;
	}
	private static native int _bytes_per_pixel__core_document_pixelLayoutV(int layout);


	public static int get_buffer_size_needed(int width, int height, org.zennevex.core.document.pixelLayout fmt) {
		// The layout parameter is named fmt, and unlike the texture_surface version no is_linear
		// flag is passed.
		int r = _get_buffer_size_needed__ivivcore_document_pixelLayoutV(width, height, fmt.getValue());
		return r;
	}
	private static native int _get_buffer_size_needed__ivivcore_document_pixelLayoutV(int width, int height, int fmt);


	public int bytes_per_pixel() {
		int r = _bytes_per_pixel_const(d.a);
		return r;
	}
	private native int _bytes_per_pixel_const(long this_);

	public long data(org.zennevex.base.BytePointer buffer, long buffer_length, org.zennevex.core.data.Irectangle rect) {
		// This overload sends the caller's buffer (its d.a) and buffer_length to native code and
		// returns the native long unchanged instead of wrapping a pointer. buffer must be
		// non-null, and a null rect is sent as 0.
		long r = _data__bpIvcore_data_rectangleR_const(d.a, buffer.d.a, buffer_length, rect == null ? 0 : rect.getInstancePointer().a);
		return r;
	}
	private native long _data__bpIvcore_data_rectangleR_const(long this_,long buffer, long buffer_length, long rect);

	public org.zennevex.base.BytePointer data(org.zennevex.core.data.Irectangle rect, org.zennevex.base.IntegerPointer stride) {
		// rect may be null and becomes 0, while stride is always dereferenced.
		org.zennevex.base.InstancePointer r = new org.zennevex.base.InstancePointer(_data__core_data_rectangleRir(d.a, rect == null ? 0 : rect.getInstancePointer().a, stride.d.a));
		return new org.zennevex.base.BytePointer(r);
	}
	private native long _data__core_data_rectangleRir(long this_,long rect, long stride);

	public org.zennevex.base.BytePointer data() {
		org.zennevex.base.InstancePointer r = new org.zennevex.base.InstancePointer(_data(d.a));
		return new org.zennevex.base.BytePointer(r);
	}
	private native long _data(long this_);

	/**
	 * Deletes native instance
	 */
	public void delete() {
		// Throws while b is set. Otherwise c blocks a second __delete, and d.a is set to 0 after
		// release.
		if (b) throw new RuntimeException("can't dispose object created by native library");
		if (!c) {
          __delete(d.a);
          c = true;
          d.a = 0;
		}
	}
	private final native void __delete(long this_);
	
	public void dimensions(org.zennevex.core.data.Irectangle r) {
		// r is deleted first, then given the instance returned by the native call.
		r.delete();
         r.setInstancePointer(_dimensions_const(d.a), false);
	}
	private native long _dimensions_const(long this_);

	public void erase(int fill_color_index) {
		// fill_color_index reaches native code unchecked.
		_erase__iv(d.a, fill_color_index);
	}
	private native void _erase__iv(long this_,int fill_color_index);

	public void finalize() {
		// Checks b and c exactly as delete does, so finalizing neither throws nor deletes twice.
		if (!b && !c) delete();
	}

	public int get_height() {
		// Reads through d.a, which delete sets to 0, so call this only before delete.
		int r = _get_height_const(d.a);
		return r;
	}
	private native int _get_height_const(long this_);

	public int get_width() {
		int r = _get_width_const(d.a);
		return r;
	}
	private native int _get_width_const(long this_);

	public org.zennevex.core.document.pixelLayout layout() {
		int r = _layout_const(d.a);
		// The native int is mapped back through pixelLayout.toEnum.
		return org.zennevex.core.document.pixelLayout.toEnum(r);
	}
	private native int _layout_const(long this_);

	public int num_bytes() {
		int r = _num_bytes(d.a);
		return r;
	}
	private native int _num_bytes(long this_);

	public int stride() {
		int r = _stride_const(d.a);
		return r;
	}
	private native int _stride_const(long this_);

}
