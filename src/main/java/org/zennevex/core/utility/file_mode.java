/*
 * Static helpers around mode strings: get hands a mode to native code and returns the int it gives
 * back, while set passes a mode with an int flags value and returns the native int result. Neither
 * helper uses an instance. Instances only manage the lifetime of a native file_mode object, either
 * created by the no-argument constructor or wrapped from a pointer.
 */
package org.zennevex.core.utility;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class file_mode extends NativeObject implements Ifile_mode
{
    public file_mode()
    {
        super(new InstancePointer(__createfile_mode()), false);
    }
    private static native long __createfile_mode();

    public file_mode(InstancePointer native_instance)
    {
        super(native_instance);
    }
    
    public file_mode(WithoutNativeObject w)
    {
        super(w);
    }

    private final native void __delete(long __self);

    public static int get(String mode)
    {
        int ret = _get__sR(mode);
        
        return ret;
    }
    private native static int _get__sR(String mode);

    /**
     * The int returned is whatever native code reports for the mode and flags; it is not checked
     * or changed here.
     */
    public static int set(String mode, int flags)
    {
        int ret = _set__sRiv(mode, flags);
        
        return ret;
    }
    private native static int _set__sRiv(String mode, int flags);

    /**
     * If b is true this throws RuntimeException. Otherwise only the first call runs __delete on
     * d.a, and it then sets c and zeroes d.a.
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
        // Runs delete only when b and c are both false, so the native object is freed once at
        // most.
        if (!b && !c) {
            delete();
        }
    }
}
