/*
 * Package-private wrapper over a native map keyed by String. Keys go to native methods as Java
 * strings, while values cross as the raw value inside a StringPointer: insert reads value.d.a, and
 * get wraps the returned native value in a new StringPointer. Counts and sizes come back as int.
 * delete frees the map once, and finalize calls it for maps not yet deleted or flagged b.
 */
package org.zennevex.core.data;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

/**
* Class(struct) map<string,string *>
*/
class dict$map_type extends NativeObject implements Idict$Imap_type
{

    public dict$map_type(InstancePointer instance) {
        super(instance);
    }

    public dict$map_type(WithoutNativeObject instance) {
        super(instance);
    }

    public dict$map_type()
    {
        // The native map is created before super runs and is wrapped with the false flag the other
        // creating constructors pass.
        super(new InstancePointer(__createmap_type()), false);        
    }

    private native final long _get__sR(long lv0, String lv1);

    private native final int _count__sR(long lv0, String lv1);

    private native final boolean _empty_const(long lv0);

    private native final int _max_size_const(long lv0);

    private native final int _size_const(long lv0);

    private native final void _insert__sRsr(long lv0, String lv1, long lv2);

    private native final int _erase__sR(long lv0, String lv1);            

    private native final void _clear(long lv0);            

    private native static long __createmap_type();

    private native final void __delete(long lv0);


    public void clear()
    {
        _clear(d.a);
    }

    public int count(String key)
    {
        return _count__sR(d.a, key);
    }

    public void delete()
    {
        // b: owned by the native library, c: already deleted
        if (b)
            throw new RuntimeException("can't dispose object created by native library");

        if (c)
            return;

        // __delete runs before c is set; if it throws, the map stays unmarked and a later delete
        // or finalize tries again.
        __delete(d.a);
        c = true;
        // Zeroing d.a means any later call on this wrapper sends 0 to native code instead of the
        // freed value.
        d.a = 0L;
    }

    public boolean empty()
    {
        return _empty_const(d.a);
    }

    public int erase(String key)
    {
        // The int returned by the native erase is passed back unchanged.
        return _erase__sR(d.a, key);
    }

    public void finalize()
    {
        // Skips exactly the cases where delete would throw or do nothing, so finalization never
        // raises the RuntimeException.
        if(b || c)
            return;
        delete();
    }

    public org.zennevex.base.StringPointer get(String key)
    {
        // No zero check is made, so get never returns null, and a missing key cannot be detected
        // from a null Java result.
        long newInstance = _get__sR(d.a, key);
        return new org.zennevex.base.StringPointer(new InstancePointer(newInstance));
    }

    public void insert(String key, org.zennevex.base.StringPointer value)
    {
        // value must be non-null because its d.a is read directly; only that raw value reaches the
        // map, not the StringPointer object.
        _insert__sRsr(d.a, key, value.d.a);
    }

    public int max_size()
    {
        return _max_size_const(d.a);
    }

    public int size()
    {
        return _size_const(d.a);
    }

}
