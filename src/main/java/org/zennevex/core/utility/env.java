/*
 * Static get and set of string pairs through native code: get returns the string native code gives
 * for a key, and set passes a key and a value. Neither static method takes or needs an instance.
 * Instances only manage the lifetime of a native env object created by the no-argument constructor
 * or wrapped from a pointer.
 */
package org.zennevex.core.utility;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class env extends NativeObject implements Ienv 
{
    public env()
    {
        super(new InstancePointer(__createenv()), false);
    }
    private static native long __createenv();

    public env(InstancePointer native_instance)
    {
        super(native_instance);
    }
    
    public env(WithoutNativeObject w)
    {
        super(w);
    }

    private final native void __delete(long __self);


    /**
     * Returns the native result unchanged; this method does no handling of a null key or a missing
     * entry itself.
     */
    public static String get(String key)
    {
        String ret = _get__sR(key);
        return ret;
    }
    private native static String _get__sR(String key
        );

    public static void set(String key, String value)
    {
        _set__sRsR(key, value);
    }
    private native static void _set__sRsR(String key, String value);

        /**
         * Throws RuntimeException when b is true. Otherwise it frees through d.a on the first call
         * only, then sets c and zeroes d.a.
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
        // Only calls delete while b and c are both false, so it neither frees twice nor throws.
        if (!b && !c) {
            delete();
        }
    }
}
