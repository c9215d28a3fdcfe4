/*
 * Wraps a native dictionary whose keys and values cross the native boundary as Java Strings. Each
 * public method passes the value in d.a with its arguments to a native call and returns the result
 * unchanged. getIGNORE_CASE is static and reads an int from native code. delete frees the
 * dictionary once, and finalize calls it for dictionaries not yet deleted or flagged b.
 */
package org.zennevex.core.data;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class dict extends NativeObject implements Idict
{

    public dict(InstancePointer instance) {
        super(instance);
    }

    public dict(WithoutNativeObject instance) {
        super(instance);
    }

    public dict()
    {
        // The native dictionary is created before super runs and is wrapped with the false flag
        // the other creating constructors pass.
        super(new InstancePointer(__createdict()), false);        
    }

    private native static int _getIGNORE_CASE();

    private native final String _get__sR_const(long lv0, String lv1);

    private native final String _get__sRiv_const(long lv0, String lv1, int lv2);

    private native final String _get_key__Iv_const(long lv0, long lv1);

    private native final long _count_const(long lv0);            

    private native final void _insert__sRsR(long lv0, String lv1, String lv2);            

    private native final void _clear(long lv0);            

    private native static long __createdict();

    private native final void __delete(long lv0);


    public static int getIGNORE_CASE()
    {
        // The value is fetched from native code on every call rather than cached in a Java field.
        return _getIGNORE_CASE();
    }

    public void clear()
    {
        _clear(d.a);
    }

    public long count()
    {
        return _count_const(d.a);
    }

    public void delete()
    {
        // b: owned by the native library, c: already deleted
        if (b)
            throw new RuntimeException("can't dispose object created by native library");

        if (c)
            return;

        // __delete runs before c is set; if it throws, the dictionary stays unmarked and a later
        // delete or finalize tries again.
        __delete(d.a);
        c = true;
        // Zeroing d.a means any later call on this wrapper sends 0 to native code instead of the
        // freed value.
        d.a = 0L;
    }

    public void finalize()
    {
        // Skips exactly the cases where delete would throw or do nothing, so finalization never
        // raises the RuntimeException.
        if(b || c)
            return;
        delete();
    }

    public String get(String key)
    {
        return _get__sR_const(d.a, key);
    }

    public String get(String key, int mapType)
    {
        // mapType is passed to native code unchanged; the Java side defines no set of allowed
        // values for it.
        return _get__sRiv_const(d.a, key, mapType);
    }

    public String get_key(long index)
    {
        // The index is a long and is not range-checked in Java, so bounds handling is left to the
        // native call.
        return _get_key__Iv_const(d.a, index);
    }

    public void insert(String key, String value)
    {
        _insert__sRsR(d.a, key, value);
    }

}
