/*
 * Wraps a native DRM creator reached through the static instance method. Plugins are registered by
 * name with add_plugin, and create_drm builds a new drm wrapper for a name, or returns null when
 * native code returns 0.
 */
package org.zennevex.core.drm;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class drm_creator extends NativeObject implements Idrm_creator {
    public drm_creator(InstancePointer handle)
    {
         super(handle);
    }
    public drm_creator(WithoutNativeObject handle)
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
    private native void _add_plugin__sRdrm_pluginp(long of,String name,long plugin);
    @Override
    public void add_plugin(String name,Idrm_plugin plugin)
    {
         // A null plugin is passed as 0L.
         _add_plugin__sRdrm_pluginp(d.a, name, plugin == null ? 0L : plugin.getInstancePointer().a);
    }
    private native long _create_drm__sR(long of,String name);
    @Override
    public Idrm create_drm(String name)
    {
        long t = _create_drm__sR(d.a, name);
        return t == 0L ? null : new drm(new InstancePointer(t));
    }
    private static native long _instance();
    public static  Idrm_creator instance()
    {
        // Every call wraps the returned pointer in a new drm_creator, so identical pointers give
        // distinct Java objects; a 0 pointer gives null.
        long t = _instance();
        return t == 0L ? null : new drm_creator(new InstancePointer(t));
    }
}
