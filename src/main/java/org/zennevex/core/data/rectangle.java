/*
 * Wraps a native object behind Irectangle, forwarding each accessor to a private native method
 * with d.a as the first argument. Edge and size values are computed on the native side and
 * returned as long. The ul and lr values travel as Ipoint objects: a setter passes in a point's
 * pointer, and a getter rebinds a point the caller supplies. delete and finalize use the same b
 * and c checks as property.
 */
package org.zennevex.core.data;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class rectangle extends NativeObject implements Irectangle {
  public rectangle(WithoutNativeObject withoutInstance) {
    super(withoutInstance);
  }

  public rectangle(InstancePointer instance) {
    super(instance);
  }

  private final native void __delete(long from);

  private static native long __createrectangle__lvlvlvlv(long from, long to, long offset, long size);

  private native long _bottom_const(long from);

  private native long _getlr(long from);

  private native long _getul(long from);

  private native long _height_const(long from);

  private native long _left_const(long from);

  private native boolean _operatorEqual__rectangleR_const(long from, long to);

  private native boolean _operatorNotEqual__rectangleR_const(long from, long to);

  private native long _right_const(long from);

  private native void _setlr(long from, long to);

  private native void _setul(long from, long to);

  private native long _top_const(long from);

  private native long _width_const(long from);

  @Override
  public long bottom() {
    return _bottom_const(d.a);
  }

  @Override
  public void delete() {
    // Zeroing d.a and setting c only after __delete makes a repeat call return early; with b set
    // the call throws first.
    if (b) throw new RuntimeException("can't dispose object created by native library");
    if (c) return;
    __delete(d.a);
    c = true;
    d.a = 0;
  }

  @Override
  public void finalize() {
    // Skips delete when b is set, so finalize never throws delete's exception.
    if (b || c) return;
    delete();
  }

  @Override
  public void getlr(final Ipoint from) {
    // delete is called on the caller's point before setInstancePointer rebinds it to _getlr's
    // result, so its earlier contents are not kept; from must be non-null.
    from.delete();
    from.setInstancePointer(_getlr(d.a), false);
  }

  @Override
  public void getul(final Ipoint from) {
    // Same delete-then-rebind sequence as getlr, filled from _getul.
    from.delete();
    from.setInstancePointer(_getul(d.a), false);
  }

  @Override
  public long height() {
    return _height_const(d.a);
  }

  @Override
  public long left() {
    return _left_const(d.a);
  }

  @Override
  public boolean operatorEqual(final Irectangle from) {
    // A null argument is sent as 0 and the result for it is decided natively.
    return _operatorEqual__rectangleR_const(d.a, ((from == null) ? 0 : from.getInstancePointer().a));
  }

  @Override
  public boolean operatorNotEqual(final Irectangle from) {
    return _operatorNotEqual__rectangleR_const(d.a, ((from == null) ? 0 : from.getInstancePointer().a));
  }

  @Override
  public long right() {
    return _right_const(d.a);
  }

  @Override
  public void setlr(final Ipoint to) {
    // A null point is passed as 0; the native side decides what 0 means.
    _setlr(d.a, ((to == null) ? 0 : to.getInstancePointer().a));
  }

  @Override
  public void setul(final Ipoint to) {
    _setul(d.a, ((to == null) ? 0 : to.getInstancePointer().a));
  }

  @Override
  public long top() {
    return _top_const(d.a);
  }

  @Override
  public long width() {
    return _width_const(d.a);
  }

  /**
   * Constructor
   */
  public rectangle(final long left, final long top, final long right, final long bottom) {
    // Edges go to native code in left, top, right, bottom order; width and height are later read
    // back natively, and no Java field keeps them.
    super(new InstancePointer(__createrectangle__lvlvlvlv(left, top, right, bottom)), false);
  }
}
