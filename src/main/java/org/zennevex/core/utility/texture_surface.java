/*
 * Java wrapper whose instance methods forward to native code with d.a as this_ and pixelLayout
 * sent as its int value. It uses the same create-or-adopt constructors and the same b/c delete
 * guard as ram_surface. Besides the shared data, dimensions, layout, stride and num_bytes calls,
 * it has two parallel getter families, content and texture. Each family has its own data pointer,
 * width, height and size, and erase and a static buffer size query taking is_linear complete the
 * set.
 */
package org.zennevex.core.utility;

public class texture_surface extends org.zennevex.base.NativeObject implements org.zennevex.core.utility.Itexture_surface {

	/**
	 * Creator
	 */
	public  texture_surface(int width, int height, org.zennevex.core.document.pixelLayout layout, boolean is_linear) {
        // layout must be non-null since its int value is read. is_linear is forwarded as a plain
        // boolean.
        super(new org.zennevex.base.InstancePointer(__createtexture_surface__ivivcore_document_pixelLayoutvbv(width, height, layout.getValue(), is_linear)), false);
	}

	/**
	 * Creator
	 */
	public  texture_surface(org.zennevex.base.BytePointer rgb, int width, int height, int texture_height, org.zennevex.core.document.pixelLayout layout, boolean is_linear) {
        // texture_height is passed separately from height, and both go to the native factory
        // unchanged. rgb must be non-null because its d.a is read.
        super(new org.zennevex.base.InstancePointer(__createtexture_surface__bpivivivcore_document_pixelLayoutvbv(rgb.d.a, width, height, texture_height, layout.getValue(), is_linear)), false);
	}

	private static native long __createtexture_surface__ivivcore_document_pixelLayoutvbv(int width, int height, int layout, boolean is_linear);
	private static native long __createtexture_surface__bpivivivcore_document_pixelLayoutvbv(long rgb, int width, int height, int texture_height, int layout, boolean is_linear);

	public texture_surface(org.zennevex.base.InstancePointer p) {
	  super(p);
	}

	public texture_surface(org.zennevex.base.WithoutNativeObject o) {
	  super(o);
	}

	public static int bytes_per_pixel(org.zennevex.core.document.pixelLayout layout) {
		int r = _bytes_per_pixel__core_document_pixelLayoutV(layout.getValue());
		return r;
	}
	private static native int _bytes_per_pixel__core_document_pixelLayoutV(int layout);


	public static int get_buffer_size_needed(int width, int height, org.zennevex.core.document.pixelLayout layout, boolean is_linear) {
		// Needs no instance. width, height, the layout int and is_linear go straight to native
		// code, and the int result is returned as is.
		int r = _get_buffer_size_needed__ivivcore_document_pixelLayoutVbv(width, height, layout.getValue(), is_linear);
		return r;
	}
	private static native int _get_buffer_size_needed__ivivcore_document_pixelLayoutVbv(int width, int height, int layout, boolean is_linear);


	public int bytes_per_pixel() {
		// Unlike the static overload, this reads from the instance through d.a, which delete has
		// set to 0.
		int r = _bytes_per_pixel_const(d.a);
		return r;
	}
	private native int _bytes_per_pixel_const(long this_);

	public org.zennevex.base.BytePointer data(org.zennevex.core.data.Irectangle rect, org.zennevex.base.IntegerPointer stride) {
		// A null rect becomes 0, but stride is dereferenced unconditionally and must be non-null.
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
		// Throws while b is set. Otherwise c prevents a repeated __delete, and d.a is zeroed after
		// the native release.
		if (b) throw new RuntimeException("can't dispose object created by native library");
		if (!c) {
          __delete(d.a);
          c = true;
          d.a = 0;
		}
	}
	private final native void __delete(long this_);
	
	public void dimensions(org.zennevex.core.data.Irectangle r) {
		// r's current instance is deleted before r is repointed at the one returned by the native
		// call.
		r.delete();
         r.setInstancePointer(_dimensions_const(d.a), false);
	}
	private native long _dimensions_const(long this_);

	public void erase(int fill_color_index) {
		// fill_color_index is forwarded with no range check on the Java side.
		_erase__iv(d.a, fill_color_index);
	}
	private native void _erase__iv(long this_,int fill_color_index);

	public void finalize() {
		// Guards on both b and c, matching delete's conditions, so it never throws from
		// finalization.
		if (!b && !c) delete();
	}

	public org.zennevex.base.BytePointer get_content_data() {
		// Each call wraps the native result in a fresh InstancePointer and BytePointer;
		// get_texture_data does the same.
		org.zennevex.base.InstancePointer r = new org.zennevex.base.InstancePointer(_get_content_data(d.a));
		return new org.zennevex.base.BytePointer(r);
	}
	private native long _get_content_data(long this_);

	public int get_content_height() {
		int r = _get_content_height_const(d.a);
		return r;
	}
	private native int _get_content_height_const(long this_);

	public int get_content_size() {
		int r = _get_content_size_const(d.a);
		return r;
	}
	private native int _get_content_size_const(long this_);

	public int get_content_width() {
		int r = _get_content_width_const(d.a);
		return r;
	}
	private native int _get_content_width_const(long this_);

	public org.zennevex.base.BytePointer get_texture_data() {
		org.zennevex.base.InstancePointer r = new org.zennevex.base.InstancePointer(_get_texture_data(d.a));
		return new org.zennevex.base.BytePointer(r);
	}
	private native long _get_texture_data(long this_);

	public int get_texture_height() {
		int r = _get_texture_height_const(d.a);
		return r;
	}
	private native int _get_texture_height_const(long this_);

	public int get_texture_size() {
		int r = _get_texture_size_const(d.a);
		return r;
	}
	private native int _get_texture_size_const(long this_);

	public int get_texture_width() {
		int r = _get_texture_width_const(d.a);
		return r;
	}
	private native int _get_texture_width_const(long this_);

	public org.zennevex.core.document.pixelLayout layout() {
		int r = _layout_const(d.a);
		// Converts the native int back with pixelLayout.toEnum, the inverse of getValue used when
		// constructing.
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
