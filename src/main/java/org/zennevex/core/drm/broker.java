/*
 * Wraps a native broker: add forwards an operation's native value and an optional metadata
 * pointer, while execute and release forward only d.a. delete and finalize guard __delete with the
 * inherited flags b and c.
 */
package org.zennevex.core.drm;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.Idict;

public class broker extends NativeObject implements Ibroker {
    public broker(InstancePointer handle)
    {
         super(handle);
    }
    public broker(WithoutNativeObject handle)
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
    private native void _add__operationVcore_data_dictR(long of,int op,long metadata);
    @Override
    public void add(operation op,Idict metadata)
    {
         // op is read via getValue and must not be null; a null metadata is sent as 0L.
         _add__operationVcore_data_dictR(d.a, op.getValue(), metadata == null ? 0L : metadata.getInstancePointer().a);
    }
    private native void _execute(long of);
    @Override
    public void execute()
    {
        _execute(d.a);
    }
    private native void _release(long of);
    @Override
    public void release()
    {
        // release leaves c unchanged, so delete still calls __delete afterwards.
        _release(d.a);
    }
}
