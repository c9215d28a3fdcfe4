/*
 * Handle whose comparison and name methods throw UnsupportedOperationException, leaving disposal
 * as its only working path. delete passes d.a to the native __delete once, then sets c and zeroes
 * d.a, and it throws when b is set. finalize calls delete only when neither b nor c is set.
 */
package org.zennevex.std;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class type_info extends NativeObject implements Itype_info {

    public type_info(InstancePointer pointer) {
        super(pointer);
    }

    public type_info(WithoutNativeObject w) {
        super(w);
    }

    private native void __delete(long address);

    /**
     * Throws without reading arg0, so no ordering between two type_info handles can be computed.
     */
    public boolean before(Itype_info arg0) {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public void delete() {
        if (b) throw new RuntimeException("can't dispose object created by native library");
        // After this block c is true and d.a is 0, so later calls do nothing.
        if (!c) {
            __delete(d.a);
            c = true;
            d.a = 0;
        }
    }

  @SuppressWarnings("FinalizeDeclaration")
  @Override
    public void finalize() {
        // Skips objects where b would make delete throw or c shows __delete already ran.
        if (!b && !c) delete();
    }

    /**
     * Throws, so no name String is ever returned.
     */
    public String name() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

}
