/*
 * Wraps a native surface object, and each public method passes the value in d.a to a private
 * native method. Results are converted to Java types: returned addresses are wrapped in
 * BytePointer, the layout int goes through pixelLayout.toEnum, and dimensions rebinds a caller's
 * rectangle to a native result. Besides the interface methods it offers num_bytes. delete frees
 * the native object once, and finalize calls it for objects not yet deleted or flagged b.
 */
package org.zennevex.com.sony.drbd.reader.document.user;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class java_surface extends NativeObject implements Ijava_surface
{

    public java_surface(InstancePointer instance) {
        super(instance);
    }

    public java_surface(WithoutNativeObject instance) {
        super(instance);
    }

    private native final long _data(long lv0);

    private native final long _data__core_data_rectangleRir(long lv0, long lv1, long lv2);

    private native final long _dimensions_const(long lv0);

    private native final void __delete(long lv0);

    private native final void _release(long lv0);

    private native final long _getJbyteArray(long lv0);

    private native final int _layout_const(long lv0);

    private native final int _num_bytes(long lv0);

    private native final int _stride_const(long lv0);

    private native final void _unlockData(long lv0);            


    public org.zennevex.base.BytePointer data()
    {
        // Unlike make_java_surface, no zero check is made here, so whatever value the native call
        // returns is wrapped in a BytePointer, and null is never returned.
        long newInstance = _data(d.a);
        return new org.zennevex.base.BytePointer(new InstancePointer(newInstance));
    }
    public org.zennevex.base.BytePointer data(org.zennevex.core.data.Irectangle rect, org.zennevex.base.IntegerPointer stride_)
    {
        // A null rect is sent as 0, but stride_ is read directly through stride_.d.a, so it must
        // not be null.
        long newInstance = _data__core_data_rectangleRir(d.a, rect == null ? 0L : rect.getInstancePointer().a, stride_.d.a);
        return new org.zennevex.base.BytePointer(new InstancePointer(newInstance));
    }

    public void delete()
    {
        // b: owned by the native library, c: already deleted
        if (b)
            throw new RuntimeException("can't dispose object created by native library");

        if (c)
            return;

        // __delete runs before c is set; if it throws, the object stays unmarked and a later
        // delete or finalize tries again.
        __delete(d.a);
        c = true;
        // Zeroing d.a means any later native call through this wrapper receives 0 instead of the
        // freed value.
        d.a = 0L;
    }

    /**
    *  fills the specified \a rect with the dimensions of the drawing surface
    */
    public void dimensions(org.zennevex.core.data.Irectangle rect)
    {
        // The rectangle's current native object is released with delete before it is rebound to
        // the value from _dimensions_const. rect must therefore be non-null, and its delete must
        // not throw.
        rect.delete();
        rect.setInstancePointer(_dimensions_const(d.a), false);
    }

    public void finalize()
    {
        // Skips exactly the cases where delete would throw or do nothing, so finalization never
        // raises the RuntimeException.
        if(b || c)
            return;
        delete();
    }

    public long getJbyteArray()
    {
        return _getJbyteArray(d.a);
    }

    public org.zennevex.core.document.pixelLayout layout()
    {
        // The layout crosses the native boundary as an int, and pixelLayout.toEnum maps it back to
        // the Java enum.
        return org.zennevex.core.document.pixelLayout.toEnum(_layout_const(d.a));
    }

    /**
     * num_bytes is not declared in Ijava_surface, so callers holding only the interface type must
     * cast to java_surface to reach it.
     */
    public int num_bytes()
    {
        return _num_bytes(d.a);
    }

    public void release()
    {
        // release and unlockData keep no state on the Java side, so every repeated call reaches
        // native code again.
        _release(d.a);
    }

    public int stride()
    {
        return _stride_const(d.a);
    }

    public void unlockData()
    {
        _unlockData(d.a);
    }

}
