/*
 * Handle whose only behaviour is freeing its native object: delete sends d.a to __delete once,
 * then sets c and zeroes d.a, and throws instead when b is set. finalize calls delete when neither
 * flag is set.
 */
package org.zennevex.std;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class streambuf extends NativeObject implements Istreambuf {

    public streambuf(InstancePointer pointer) {
        super(pointer);
    }

    public streambuf(WithoutNativeObject w) {
        super(w);
    }

    private native void __delete(long address);

    @Override
    public void delete() {
        if (b) throw new RuntimeException("can't dispose object created by native library");
        if (!c) {
            __delete(d.a);
            c = true;
            d.a = 0;
        }
    }

  @SuppressWarnings("FinalizeDeclaration")
  @Override
    public void finalize() {
        // The b check keeps the finalizer from hitting delete's RuntimeException.
        if (!b && !c) delete();
    }

}
