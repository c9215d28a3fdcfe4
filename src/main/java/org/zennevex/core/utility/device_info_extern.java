/*
 * Java handle to a native device_info_extern object: the no-argument constructor creates one
 * natively, and the other two constructors wrap an existing pointer or a WithoutNativeObject. Its
 * two string getters pass the handle d.a to native methods and return their strings unchanged.
 * delete frees the native object once, after which d.a is 0.
 */
package org.zennevex.core.utility;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class device_info_extern extends NativeObject implements Idevice_info_extern 
{
    public device_info_extern()
    {
        super(new InstancePointer(__createdevice_info_extern()), false);
    }
    private static native long __createdevice_info_extern();

    public device_info_extern(InstancePointer native_instance)
    {
        super(native_instance);
    }
    
    public device_info_extern(WithoutNativeObject w)
    {
        super(w);
    }

    private final native void __delete(long __self);

    /**
     * The native call receives d.a, which delete sets to 0, so call this only before delete.
     */
    @Override
    public String get_tethered_android_device_fingerprint()
    {
        String ret = _get_tethered_android_device_fingerprint(d.a);
        
        return ret;
    }
    private native String _get_tethered_android_device_fingerprint(
            long __self);

    /**
     * Same pattern as the fingerprint getter: d.a goes to native code, and the returned String is
     * passed back as is.
     */
    @Override
    public String get_tethered_android_device_key()
    {
        String ret = _get_tethered_android_device_key(d.a);
        
        return ret;
    }
    private native String _get_tethered_android_device_key(
            long __self);

    /**
     * Throws RuntimeException if b holds. Otherwise __delete is given d.a on the first call only,
     * with c then set and d.a zeroed so a repeat call is a no-op.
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
        // Deletes only when b and c are both false, so garbage collection frees the native object
        // at most once.
        if (!b && !c) {
            delete();
        }
    }
}
