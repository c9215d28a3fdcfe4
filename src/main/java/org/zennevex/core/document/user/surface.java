/*
 * Wraps a native surface: each method hands d.a to a private native counterpart and wraps the
 * result. Byte buffers come back as new BytePointer objects, rectangles are written into a
 * caller's object, and layout codes are mapped through pixelLayout.toEnum. delete and finalize
 * share the inherited flags b and c, so __delete runs at most once per wrapper.
 */
package org.zennevex.core.document.user;

import org.zennevex.base.BytePointer;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.IntegerPointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.Irectangle;
import org.zennevex.core.document.pixelLayout;

public class surface extends NativeObject implements Isurface {
    public surface(InstancePointer handle)
    {
         super(handle);
    }
    public surface(WithoutNativeObject handle)
    {
         super(handle);
    }
    private final native void __delete(long of);
    @Override
    public void delete()
    {
        // An object with b set cannot be deleted here, and the check comes before any native call.
        if (b) {
            throw new RuntimeException("can't dispose object created by native library");
        }
        if (!c) {
            __delete(d.a);
            d.a = 0;
            c = true;
        }
    }
    @Override
    public void finalize()
    {
        // Returning early when b is set keeps the exception in delete from being thrown during
        // finalization.
        if(b || c) {
            return;
        }
        delete();
    }
    private native long _data(long of);
    @Override
    public BytePointer data()
    {
        return new BytePointer(new InstancePointer(_data(d.a)));
    }
    private native long _data__core_data_rectangleRir(long of,long target,long num_bytes);
    @Override
    public BytePointer data(Irectangle target,IntegerPointer num_bytes)
    {
        // A null target is sent as 0L, but num_bytes is dereferenced directly and must not be
        // null.
        return new BytePointer(new InstancePointer(_data__core_data_rectangleRir(d.a, target == null ? 0L : target.getInstancePointer().a, num_bytes.d.a)));
    }
    private native long _dimensions_const(long of);
    @Override
    public void dimensions(Irectangle target)
    {
         // target must be non-null; its delete runs before the pointer returned by native code is
         // installed in it.
         target.delete();
         target.setInstancePointer(_dimensions_const(d.a), false);
    }
    private native int _layout_const(long of);
    @Override
    public pixelLayout layout()
    {
        return pixelLayout.toEnum(_layout_const(d.a));
    }
    private native int _num_bytes(long of);
    @Override
    public int num_bytes()
    {
        return _num_bytes(d.a);
    }
    private native int _stride_const(long of);
    @Override
    public int stride()
    {
        return _stride_const(d.a);
    }
}
