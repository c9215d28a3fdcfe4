/*
 * Java wrapper over a native object that makes java_surface objects through the static
 * make_java_surface factory and otherwise only frees its own native object. Instances are built
 * from an InstancePointer or a WithoutNativeObject, and delete releases them, with finalize as a
 * fallback.
 */
package org.zennevex.com.sony.drbd.reader.document.user;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class GlobalUtility extends NativeObject implements IGlobalUtility
{

    public GlobalUtility(InstancePointer instance) {
        super(instance);
    }

    public GlobalUtility(WithoutNativeObject instance) {
        super(instance);
    }

    private native static long _make_java_surface__lv(long i);

    private native final void __delete(long lv0);


    public static Ijava_surface make_java_surface(long i)
    {
        long newInstance = _make_java_surface__lv(i);
        // A zero native result becomes null rather than a java_surface wrapped around 0, so
        // callers must null-check.
        return newInstance == 0L ? null : new java_surface(new InstancePointer(newInstance));
    }


    public void delete()
    {
        // b: owned by the native library, c: already deleted
        if (b)
            throw new RuntimeException("can't dispose object created by native library");

        if (c)
            return;

        // __delete runs before c is set; if it throws, the object stays unmarked and a later
        // delete or finalize tries again.
        __delete(d.a);
        c = true;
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

}
