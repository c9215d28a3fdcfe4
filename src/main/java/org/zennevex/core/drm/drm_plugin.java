/*
 * Wraps a native DRM plugin that creates drm wrappers by name. It also has a static register_self
 * that passes a creator's pointer to native code. delete and finalize share the inherited b and c
 * flags.
 */
package org.zennevex.core.drm;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class drm_plugin extends NativeObject implements Idrm_plugin {
    public drm_plugin(InstancePointer handle)
    {
         super(handle);
    }
    public drm_plugin(WithoutNativeObject handle)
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
    private native long _create_drm__sR(long of,String name);
    @Override
    public Idrm create_drm(String name)
    {
        // A 0 result from native code yields null; any other result yields a new drm wrapper.
        long t = _create_drm__sR(d.a, name);
        return t == 0L ? null : new drm(new InstancePointer(t));
    }
    private static native void _register_self__drm_creatorr(long creator);
    public static void register_self(Idrm_creator creator)
    {
         // A null creator is sent as 0L rather than rejected in Java.
         _register_self__drm_creatorr(creator == null ? 0L : creator.getInstancePointer().a);
    }
}
