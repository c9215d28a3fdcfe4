/*
 * Wraps a native authorization: count_property and get_property pass the string and index straight
 * to native code along with d.a. release is separate from delete, and delete and finalize use the
 * inherited flags b and c so that __delete runs at most once.
 */
package org.zennevex.core.drm;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class authorization extends NativeObject implements Iauthorization {
    public authorization(InstancePointer handle)
    {
         super(handle);
    }
    public authorization(WithoutNativeObject handle)
    {
         super(handle);
    }
    private final native void __delete(long of);
    @Override
    public void delete()
    {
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
        // The b check keeps finalization from reaching the exception in delete.
        if(b || c) {
            return;
        }
        delete();
    }
    private native int _count_property__sR(long of,String s);
    @Override
    public int count_property(String s)
    {
        return _count_property__sR(d.a, s);
    }
    private native String _get_property__sRiv(long of,String s,int i);
    @Override
    public String get_property(String s,int i)
    {
        return _get_property__sRiv(d.a, s, i);
    }
    private native void _release(long of);
    @Override
    public void release()
    {
        // Calling release does not set c, so delete still calls __delete later.
        _release(d.a);
    }
}
