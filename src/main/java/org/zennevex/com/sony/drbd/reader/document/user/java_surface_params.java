/*
 * Wraps a native parameter record holding width, height, stride, pixel layout and a pixels
 * pointer. The four-argument constructor creates the record natively in one call. Each getter or
 * setter then forwards the value in d.a, plus its argument, to its own native accessor. Layout is
 * converted between the enum and an int with getValue and toEnum, and pixels between a VoidPointer
 * and its raw value. delete frees the record once, and finalize calls it for records not yet
 * deleted or flagged b.
 */
package org.zennevex.com.sony.drbd.reader.document.user;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class java_surface_params extends NativeObject implements Ijava_surface_params
{

    public java_surface_params(InstancePointer instance) {
        super(instance);
    }

    public java_surface_params(WithoutNativeObject instance) {
        super(instance);
    }

    /**
    *  Constructor for java_surface_params
    */
    public java_surface_params(int width, int height, org.zennevex.core.document.pixelLayout layout, int stride)
    {
        // layout.getValue() is evaluated before the native call, so a null layout throws
        // NullPointerException and no native record is created. stride is passed as given, with no
        // Java check against width. The result is wrapped with the same false flag that the other
        // creating constructors pass.
        super(new InstancePointer(__createjava_surface_params__ivivcore_document_pixelLayoutviv(width,
        height, layout.getValue(), stride)), false);        
    }

    private native final void _setheight(long lv0, int lv1);

    private native final void _setlayout(long lv0, int lv1);

    private native final void _setpixels(long lv0, long lv1);

    private native final void _setstride(long lv0, int lv1);

    private native final void _setwidth(long lv0, int lv1);            

    private native final int _getheight(long lv0);

    private native final int _getlayout(long lv0);

    private native final long _getpixels(long lv0);

    private native final int _getstride(long lv0);

    private native final int _getwidth(long lv0);

    private native static long __createjava_surface_params__ivivcore_document_pixelLayoutviv(int lv0, int lv1, int lv2, int lv3);

    private native final void __delete(long lv0);

    public void delete()
    {
        // b: owned by the native library, c: already deleted
        if (b)
            throw new RuntimeException("can't dispose object created by native library");

        if (c)
            return;

        // __delete runs before c is set; if it throws, the record stays unmarked and a later
        // delete or finalize tries again.
        __delete(d.a);
        c = true;
        // Zeroing d.a means any later accessor call sends 0 to native code instead of the freed
        // value.
        d.a = 0L;
    }

    public void finalize()
    {
        // Skips exactly the cases where delete would throw or do nothing, so finalization never
        // raises the RuntimeException.
        if(b || c)
            return;
        delete();
    }

    public int getheight()
    {
        return _getheight(d.a);
    }

    public org.zennevex.core.document.pixelLayout getlayout()
    {
        // The native int is mapped back through pixelLayout.toEnum, the inverse of the getValue
        // call in setlayout.
        return org.zennevex.core.document.pixelLayout.toEnum(_getlayout(d.a));
    }

    public org.zennevex.base.VoidPointer getpixels()
    {
        // A zero result is still wrapped, so callers get a VoidPointer over 0 rather than null.
        long newInstance = _getpixels(d.a);
        return new org.zennevex.base.VoidPointer(new InstancePointer(newInstance));
    }

    public int getstride()
    {
        return _getstride(d.a);
    }

    public int getwidth()
    {
        return _getwidth(d.a);
    }

    public void setheight(int value)
    {
        _setheight(d.a, value);
    }

    public void setlayout(org.zennevex.core.document.pixelLayout value)
    {
        // value must be non-null because getValue() is called on it directly.
        _setlayout(d.a, value.getValue());
    }

    public void setpixels(org.zennevex.base.VoidPointer value)
    {
        // Only value.d.a is handed to native code, not the VoidPointer itself, so value must not
        // be null.
        _setpixels(d.a, value.d.a);
    }

    public void setstride(int value)
    {
        _setstride(d.a, value);
    }

    public void setwidth(int value)
    {
        _setwidth(d.a, value);
    }

}
