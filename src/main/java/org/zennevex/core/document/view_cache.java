/*
 * Wraps a native view cache, passing d.a to a native method on each call. Location lookups go both
 * ways: from an Ilocation to a long, and from a long back to a new location wrapper, or null when
 * native code returns 0.
 */
package org.zennevex.core.document;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class view_cache extends NativeObject implements Iview_cache {
    public view_cache(InstancePointer handle)
    {
         super(handle);
    }
    public view_cache(WithoutNativeObject handle)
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
    private native long _get_layout(long of);
    @Override
    public void get_layout(Ilayout O)
    {
         // O must be non-null; its delete is called before the native result is set as its
         // instance pointer.
         O.delete();
         O.setInstancePointer(_get_layout(d.a), false);
    }
    private native long _length(long of);
    @Override
    public long length()
    {
        return _length(d.a);
    }
    private native long _locate__locationp(long of,long l);
    @Override
    public long locate(Ilocation l)
    {
        // A null location is passed to native code as 0L.
        return _locate__locationp(d.a, l == null ? 0L : l.getInstancePointer().a);
    }
    private native long _locate__Iv(long of,long i);
    @Override
    public Ilocation locate(long i)
    {
        long t = _locate__Iv(d.a, i);
        return t == 0L ? null : new location(new InstancePointer(t));
    }
    private native void _release(long of);
    @Override
    public void release()
    {
        // release leaves c and d.a untouched, so delete or finalize still calls __delete
        // afterwards.
        _release(d.a);
    }
}
