/*
 * Wraps a native object behind Iproperty, and each public method forwards to a private native
 * method with d.a as its first argument. Kinds cross the boundary as the int from
 * propertyKind.getValue and come back through propertyKind.toEnum. The three constructors that
 * take values create the native object themselves and pass false to the superclass. The two others
 * hand a WithoutNativeObject or InstancePointer straight to the superclass. delete and finalize
 * read the same b and c flags, so after one delete any later delete or finalize returns early.
 */
package org.zennevex.core.data;

import org.zennevex.base.BytePointer;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class property extends NativeObject implements Iproperty {
  public property(WithoutNativeObject withoutInstance) {
    super(withoutInstance);
  }

  public property(InstancePointer instance) {
    super(instance);
  }

  private final native void __delete(long from);

  private static native long __createproperty();

  private static native long __createproperty__propertyKindVsR(int value, String from);

  private static native long __createproperty__sR(String from);

  private native long _data__bpIv_const(long from, long to, long offset);

  private native long _data_size_const(long from);

  private native int _getkind(long from);

  private native String _getvalue(long from);

  private native boolean _operatorEqual__propertyR(long from, long to);

  private native boolean _operatorNotEqual__propertyR(long from, long to);

  private native void _setkind(long from, int to);

  private native void _setvalue(long from, String to);

  @Override
  public long data(final BytePointer to, final long offset) {
    // The BytePointer's own d.a is read directly, so to must be non-null; the offset and the
    // returned long pass through unchanged.
    return _data__bpIv_const(d.a, to.d.a, offset);
  }

  @Override
  public long data_size() {
    return _data_size_const(d.a);
  }

  @Override
  public void delete() {
    // c is set and d.a zeroed only after __delete, so a second call stops at the c check instead
    // of passing the same value to __delete again; with b set the call throws before __delete
    // runs.
    if (b) throw new RuntimeException("can't dispose object created by native library");
    if (c) return;
    __delete(d.a);
    c = true;
    d.a = 0;
  }

  @Override
  public void finalize() {
    // Checking b here keeps finalize from reaching the exception delete throws when b is set.
    if (b || c) return;
    delete();
  }

  @Override
  public propertyKind getkind() {
    // toEnum throws a RuntimeException if native code returns an int that matches none of the six
    // kinds.
    return propertyKind.toEnum(_getkind(d.a));
  }

  @Override
  public String getvalue() {
    return _getvalue(d.a);
  }

  @Override
  public boolean operatorEqual(final Iproperty from) {
    // A null argument is sent as 0, so comparing against null does not throw in Java; the outcome
    // for 0 is decided natively.
    return _operatorEqual__propertyR(d.a, ((from == null) ? 0 : from.getInstancePointer().a));
  }

  @Override
  public boolean operatorNotEqual(final Iproperty from) {
    return _operatorNotEqual__propertyR(d.a, ((from == null) ? 0 : from.getInstancePointer().a));
  }

  @Override
  public void setkind(final propertyKind to) {
    // getValue is called on to before the native call, so a null kind throws here.
    _setkind(d.a, to.getValue());
  }

  @Override
  public void setvalue(final String to) {
    _setvalue(d.a, to);
  }

  /**
   * default constructor
   */
  public property() {
    // The value __createproperty returns is wrapped as is, even 0, unlike document's accessors,
    // which turn 0 into null.
    super(new InstancePointer(__createproperty()), false);
  }

  /**
   * Constructor
   */
  public property(final String from) {
    super(new InstancePointer(__createproperty__sR(from)), false);
  }

  /**
   * Constructor
   */
  public property(final propertyKind kind, final String from) {
    // getValue is called on kind, so kind must be non-null; its int and the string are sent
    // together.
    super(new InstancePointer(__createproperty__propertyKindVsR(kind.getValue(), from)), false);
  }
}
