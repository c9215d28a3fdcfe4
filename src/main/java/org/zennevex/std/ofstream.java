/*
 * Wraps a native object through NativeObject; only the pointer-based constructors and disposal
 * work. The no-argument and String constructors throw, as do all stream methods and the static
 * sync_with_stdio overloads. delete hands d.a to the native __delete once, then sets c and zeroes
 * d.a so repeats do nothing. finalize calls delete only where neither b nor c is set.
 */
package org.zennevex.std;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class ofstream extends NativeObject implements Iofstream {

    /**
     * Throws immediately, so this constructor never produces an object.
     */
    public ofstream() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    /**
     * Throws before arg0 is used; the String is ignored.
     */
    public ofstream(String arg0) {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public ofstream(InstancePointer pointer) {
        super(pointer);
    }

    public ofstream(WithoutNativeObject w) {
        super(w);
    }

    /**
     * Receives d.a from delete, its only caller in this class.
     */
    private native void __delete(long address);

    public static boolean sync_with_stdio() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public static boolean sync_with_stdio(boolean arg0) {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public void clear() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public void close() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public void delete() {
        if (b) throw new RuntimeException("can't dispose object created by native library");
        // After the first pass c is true and d.a is 0, so later calls return without a second
        // native free.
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
        // Avoids delete's RuntimeException when b is set and a repeat free when c is set.
        if (!b && !c) delete();
    }

    /**
     * Declared to return Iostream for chaining, but throws before any value exists.
     */
    public Iostream flush() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public boolean good() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public boolean is_open() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public void open(String arg0) {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    /**
     * Throws without reading arg0; no Iostream is returned.
     */
    public Iostream put(short arg0) {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public int width() {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    /**
     * Both width overloads throw and leave state unchanged.
     */
    public int width(int arg0) {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

}
