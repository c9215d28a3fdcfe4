/*
 * Java type for a native device_info. Its no-argument constructor throws, so instances can only
 * wrap an existing InstancePointer or a WithoutNativeObject. Its two static getters also throw on
 * every call. device_info_extern is the class in this package whose getters of the same names call
 * native code. delete and finalize free the wrapped native object once.
 */
package org.zennevex.core.utility;

import org.zennevex.base.BytePointer;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class device_info extends NativeObject implements Idevice_info
{
    /**
     * Throws before calling super, so no native object is created through this constructor.
     */
    public device_info()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public device_info(InstancePointer native_instance)
    {
        super(native_instance);
    }
    
    public device_info(WithoutNativeObject w)
    {
        super(w);
    }

    private final native void __delete(long __self);

    /**
     * Both static getters throw UnsupportedOperationException instead of returning a BytePointer.
     */
    public static BytePointer get_tethered_android_device_fingerprint()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public static BytePointer get_tethered_android_device_key()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    /**
     * When b is true this throws RuntimeException. Otherwise only the first call hands d.a to
     * __delete, then marks c and zeroes d.a.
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
        // Calls delete only if b and c are both false, so it runs at most once and never throws
        // delete's exception.
        if (!b && !c) {
            delete();
        }
    }
}
