/*
 * Handle whose only working path is disposal; every stream method and both static sync_with_stdio
 * overloads throw UnsupportedOperationException. Instances come from the InstancePointer or
 * WithoutNativeObject constructors. delete passes d.a to the native __delete once, then sets c and
 * zeroes d.a. finalize calls delete only when neither b nor c is set.
 */
package org.zennevex.std;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class ostream extends NativeObject implements Iostream {

    public ostream(InstancePointer pointer) {
        super(pointer);
    }

    public ostream(WithoutNativeObject w) {
        super(w);
    }

    /**
     * Gets the address held in d.a; only delete calls it.
     */
    private native void __delete(long address);

    public static boolean sync_with_stdio() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public static boolean sync_with_stdio(boolean arg0) {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public boolean bad() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public void clear() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public void delete() {
        if (b) throw new RuntimeException("can't dispose object created by native library");
        // c stays false until this block runs once; afterwards d.a is 0 and c is true, so repeated
        // calls skip the native free.
        if (!c) {
            __delete(d.a);
            c = true;
            d.a = 0;
        }
    }

    public boolean eof() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public boolean fail() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public short fill() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public short fill(short arg0) {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

  @SuppressWarnings("FinalizeDeclaration")
  @Override
    public void finalize() {
        // Guarding on b keeps delete's exception out of the finalizer, and guarding on c skips an
        // object already freed.
        if (!b && !c) delete();
    }

    /**
     * Typed to return Iostream, but throws before any value exists.
     */
    public Iostream flush() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public boolean good() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    /**
     * Throws without reading arg0.
     */
    public Iostream put(short arg0) {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public int width() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public int width(int arg0) {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

}
