/*
 * Wraps a native string-keyed map of plugin pointers; every member forwards d.a and its key to a
 * native method. The no-argument constructor asks native code for a new map via __createplugins_t,
 * while the other two constructors wrap a given handle. get wraps a non-zero result in a new
 * drm_plugin and returns null for 0.
 */
package org.zennevex.core.drm;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

class drm_creator$plugins_t extends NativeObject implements Idrm_creator$Iplugins_t {
    public drm_creator$plugins_t()
    {
         // The static native call is evaluated before super runs, so the new map exists before the
         // wrapper is built.
         super(new InstancePointer(__createplugins_t()), false);
    }
    private static native long __createplugins_t();
    public drm_creator$plugins_t(InstancePointer handle)
    {
         super(handle);
    }
    public drm_creator$plugins_t(WithoutNativeObject handle)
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
        if(b || c) {
            return;
        }
        delete();
    }
    private native void _clear(long of);
    @Override
    public void clear()
    {
        _clear(d.a);
    }
    private native int _count__sR(long of,String x);
    @Override
    public int count(String x)
    {
        return _count__sR(d.a, x);
    }
    private native boolean _empty_const(long of);
    @Override
    public boolean empty()
    {
        return _empty_const(d.a);
    }
    private native int _erase__sR(long of,String x);
    @Override
    public int erase(String x)
    {
        return _erase__sR(d.a, x);
    }
    private native long _get__sR(long of,String x);
    @Override
    public Idrm_plugin get(String x)
    {
        // Each non-zero result gets a fresh drm_plugin wrapper, so repeated lookups of one key
        // return distinct Java objects.
        long t = _get__sR(d.a, x);
        return t == 0L ? null : new drm_plugin(new InstancePointer(t));
    }
    private native void _insert__sRcore_drm_drm_pluginp(long of,String x,long y);
    @Override
    public void insert(String x,Idrm_plugin y)
    {
         // A null plugin is passed as 0L; the key string goes to native code unchanged.
         _insert__sRcore_drm_drm_pluginp(d.a, x, y == null ? 0L : y.getInstancePointer().a);
    }
    private native int _max_size_const(long of);
    @Override
    public int max_size()
    {
        return _max_size_const(d.a);
    }
    private native int _size_const(long of);
    @Override
    public int size()
    {
        return _size_const(d.a);
    }
}
