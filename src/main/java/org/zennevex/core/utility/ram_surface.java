/*
 * Java wrapper whose instance methods all forward to native code, passing d.a as the this_
 * argument and sending pixelLayout values as ints via getValue. The three sizing constructors each
 * build a new native instance through a matching static native factory. The InstancePointer and
 * WithoutNativeObject constructors instead hand their argument straight to the superclass. delete
 * and finalize share the b and c checks, so __delete runs at most once per wrapper.
 */
package org.zennevex.core.utility;

public class ram_surface extends org.zennevex.base.NativeObject implements org.zennevex.core.utility.Iram_surface {

	/**
	 * Default creator
	 */
	public  ram_surface(int width, int height, org.zennevex.core.document.pixelLayout layout) {
        // layout must be non-null, because its int value is read before the native factory is
        // called.
        super(new org.zennevex.base.InstancePointer(__createram_surface__ivivcore_document_pixelLayoutv(width, height, layout.getValue())), false);
	}

	/**
	 * Creator
	 */
	public  ram_surface(org.zennevex.base.BytePointer rgb, int width, int height, org.zennevex.core.document.pixelLayout layout) {
        // Only rgb's d.a reaches native code, not the Java object, so rgb must be non-null.
        super(new org.zennevex.base.InstancePointer(__createram_surface__bpivivcore_document_pixelLayoutv(rgb.d.a, width, height, layout.getValue())), false);
	}

	/**
	 * Creator
	 */
	public  ram_surface(org.zennevex.base.BytePointer rgb, int width, int height, boolean needs_delete, int stride, int bytes_per_pixel, org.zennevex.core.document.pixelLayout layout) {
        // needs_delete, stride and bytes_per_pixel are forwarded unchanged, and the Java side does
        // no checking.
        super(new org.zennevex.base.InstancePointer(__createram_surface__bpivivbvivivcore_document_pixelLayoutv(rgb.d.a, width, height, needs_delete, stride, bytes_per_pixel, layout.getValue())), false);
	}

	private static native long __createram_surface__ivivcore_document_pixelLayoutv(int width, int height, int layout);
	private static native long __createram_surface__bpivivcore_document_pixelLayoutv(long rgb, int width, int height, int layout);
	private static native long __createram_surface__bpivivbvivivcore_document_pixelLayoutv(long rgb, int width, int height, boolean needs_delete, int stride, int bytes_per_pixel, int layout);

	public ram_surface(org.zennevex.base.InstancePointer p) {
	  super(p);
	}

	public ram_surface(org.zennevex.base.WithoutNativeObject o) {
	  super(o);
	}

	public static int bytes_per_pixel(org.zennevex.core.document.pixelLayout layout) {
		int r = _bytes_per_pixel__core_document_pixelLayoutV(layout.getValue());
		return r;
	}
	private static native int _bytes_per_pixel__core_document_pixelLayoutV(int layout);


	public org.zennevex.base.BytePointer data(org.zennevex.core.data.Irectangle rect, org.zennevex.base.IntegerPointer stride) {
		// A null rect is sent as 0, but stride is always dereferenced and must be non-null. The
		// returned address is wrapped in a new InstancePointer and then a BytePointer.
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
		// Throws while b is set. Otherwise c stops a second __delete, and d.a is set to 0
		// afterwards.
		if (b) throw new RuntimeException("can't dispose object created by native library");
		if (!c) {
          __delete(d.a);
          c = true;
          d.a = 0;
		}
	}
	private final native void __delete(long this_);
	
	public void dimensions(org.zennevex.core.data.Irectangle r) {
		// r is deleted before being repointed at the instance returned by the native call.
		r.delete();
         r.setInstancePointer(_dimensions_const(d.a), false);
	}
	private native long _dimensions_const(long this_);

	public void finalize() {
		// Tests the same b and c flags as delete, so finalization never reaches the throw and
		// never deletes twice.
		if (!b && !c) delete();
	}

	public org.zennevex.core.document.pixelLayout layout() {
		int r = _layout_const(d.a);
		// The native int is mapped back through pixelLayout.toEnum, mirroring the getValue calls
		// in the constructors.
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
