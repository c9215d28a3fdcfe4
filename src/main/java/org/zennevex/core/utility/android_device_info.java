/*
 * Java handle to a native android_device_info object. The no-argument constructor creates the
 * native object, while the other two constructors wrap an existing InstancePointer or a
 * WithoutNativeObject. The two static methods reach native code directly and need no instance: one
 * returns a boolean, the other triggers a reload. delete and finalize manage only the instance's
 * native object.
 */
package org.zennevex.core.utility;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class android_device_info extends NativeObject implements Iandroid_device_info
{
    public android_device_info()
    {
        super(new InstancePointer(__createandroid_device_info()), false);
    }

    public android_device_info(InstancePointer native_instance)
    {
        super(native_instance);
    }
    
    public android_device_info(WithoutNativeObject w)
    {
        super(w);
    }

    private static native long __createandroid_device_info();

    private final native void __delete(long __self);

    public static boolean is_rmsdk_device_initialized()
    {
        boolean ret = _is_rmsdk_device_initialized();
        
        return ret;
    }
    private native static boolean _is_rmsdk_device_initialized();

    public static void reload_rmsdk_device_info()
    {
        _reload_rmsdk_device_info();
    }
    private native static void _reload_rmsdk_device_info();

    /**
     * Throws RuntimeException when b is true. Otherwise only the first call passes d.a to
     * __delete; it then sets c and zeroes d.a, so a second call does nothing.
     */
    @Override
    public void delete()
    {
        if (b) throw new RuntimeException("can't dispose object created by native library");
        if (!c) {
            __delete(d.a);
            c = true;
            d.a = 0;
        }
    }

    @Override
    public void finalize()
    {
        // Calls delete only while b and c are both false, so collection frees the native object at
        // most once and never reaches the exception that delete throws when b is set.
        if (!b && !c) {
            delete();
        }
    }
}
