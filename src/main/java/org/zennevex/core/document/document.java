/*
 * Implements Idocument by forwarding each call to a private native method with d.a as the first
 * argument. Object arguments mostly cross as their pointer value, with null mapped to 0. Object
 * results come back as a long that is wrapped in the matching Java class, or returned as null when
 * it is 0. get_metadata, metadata and serialize instead call delete on the caller's object and
 * rebind it to the returned pointer. delete and finalize follow the same b and c checks as the
 * data classes.
 */
package org.zennevex.core.document;

import org.zennevex.base.IByteVector;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.Iproperty;
import org.zennevex.core.drm.Irights;
import org.zennevex.core.drm.rights;
import org.zennevex.core.drm.user.Idevice;
import org.zennevex.core.io.Istream;

public class document extends NativeObject implements Idocument {
  public document(WithoutNativeObject withoutInstance) {
    super(withoutInstance);
  }

  public document(InstancePointer instance) {
    super(instance);
  }

  private final native void __delete(long from);

  private native void _abort_find(long from);

  private native void _abort_render(long from);

  private native long _begin(long from);

  private native long _count_metadata__sR(long from, String to);

  private native long _deserialize__base_ByteVectorR(long from, long to);

  private native long _end(long from);

  private native long _find__sRlocationplocationpbv(long from, String text, long text_begin, long text_end, boolean case_insensitive);

  private native long _get_metadata__sRIv(long from, String to, long offset);

  private native String _get_parameter__sR(long from, String to);

  private native long _get_periodical(long from);

  private native long _get_rights__core_drm_user_devicep(long from, long to);

  private native long _make_iterator__sRlocationp(long from, String to, long offset);

  private native long _make_navigator__layoutRlocationp(long from, long to, long offset);

  private native long _make_span__locationplocationp(long from, long to, long offset);

  private native long _metadata__sRIv(long from, String to, long offset);

  private native boolean _open__core_io_streamp(long from, long in);

  private native void _release(long from);

  private native long _serialize__locationP(long from, long to);

  private native void _set_parameter__sRsR(long from, String key, String to);

  private native void _set_password__sR(long from, String to);

  private native long _text(long from);

  private native long _toc_root(long from);

  @Override
  public void abort_find() {
    _abort_find(d.a);
  }

  @Override
  public void abort_render() {
    _abort_render(d.a);
  }

  @Override
  public Ilocation begin() {
    long __inst = _begin(d.a);
    // A 0 result becomes null rather than a wrapper around 0, so callers must null-check the
    // returned Ilocation.
    return ((__inst == 0) ? null : new location(new InstancePointer(__inst)));
  }

  @Override
  public long count_metadata(final String to) {
    return _count_metadata__sR(d.a, to);
  }

  @Override
  public void delete() {
    // c and d.a change only after __delete, so a repeat delete returns at the c check; with b set
    // it throws before __delete runs.
    if (b) throw new RuntimeException("can't dispose object created by native library");
    if (c) return;
    __delete(d.a);
    c = true;
    d.a = 0;
  }

  @Override
  public Ilocation deserialize(final IByteVector from) {
    // from is read without a null check, so it must be non-null, unlike the Ilocation arguments
    // elsewhere in this class.
    long __inst = _deserialize__base_ByteVectorR(d.a, from.getInstancePointer().a);
    return ((__inst == 0) ? null : new location(new InstancePointer(__inst)));
  }

  @Override
  public Ilocation end() {
    long __inst = _end(d.a);
    return ((__inst == 0) ? null : new location(new InstancePointer(__inst)));
  }

  @Override
  public void finalize() {
    // Testing b first keeps finalize clear of delete's exception.
    if (b || c) return;
    delete();
  }

  @Override
  public Ispan find(final String text, final Ilocation text_begin, final Ilocation text_end, final boolean case_insensitive) {
    // Either bound may be null and is then sent as 0; a 0 result surfaces as null.
    long __inst = _find__sRlocationplocationpbv(d.a, text, ((text_begin == null) ? 0 : text_begin.getInstancePointer().a), ((text_end == null) ? 0 : text_end.getInstancePointer().a), case_insensitive);
    return ((__inst == 0) ? null : new span(new InstancePointer(__inst)));
  }

  @Override
  public void get_metadata(final Iproperty to, final String from, final long offset) {
    // to must be non-null; a property whose b is set would throw in delete before being rebound,
    // and a 0 result is stored as is, not mapped to null.
    to.delete();
    to.setInstancePointer(_get_metadata__sRIv(d.a, from, offset), false);
  }

  @Override
  public String get_parameter(final String from) {
    return _get_parameter__sR(d.a, from);
  }

  @Override
  public Iperiodical get_periodical() {
    long __inst = _get_periodical(d.a);
    return ((__inst == 0) ? null : new periodical(new InstancePointer(__inst)));
  }

  @Override
  public Irights get_rights(final Idevice to) {
    long __inst = _get_rights__core_drm_user_devicep(d.a, ((to == null) ? 0 : to.getInstancePointer().a));
    // A null device is passed as 0. The result is wrapped in rights from org.zennevex.core.drm.
    return ((__inst == 0) ? null : new rights(new InstancePointer(__inst)));
  }

  @Override
  public Iiterator make_iterator(final String name, final Ilocation from) {
    long __inst = _make_iterator__sRlocationp(d.a, name, ((from == null) ? 0 : from.getInstancePointer().a));
    return ((__inst == 0) ? null : new iterator(new InstancePointer(__inst)));
  }

  @Override
  public Inavigator make_navigator(final Ilayout layout, final Ilocation from) {
    // Layout and start location may each be null and are sent as 0; a 0 result yields null.
    long __inst = _make_navigator__layoutRlocationp(d.a, ((layout == null) ? 0 : layout.getInstancePointer().a), ((from == null) ? 0 : from.getInstancePointer().a));
    return ((__inst == 0) ? null : new navigator(new InstancePointer(__inst)));
  }

  @Override
  public Ispan make_span(final Ilocation begin, final Ilocation end) {
    long __inst = _make_span__locationplocationp(d.a, ((begin == null) ? 0 : begin.getInstancePointer().a), ((end == null) ? 0 : end.getInstancePointer().a));
    return ((__inst == 0) ? null : new span(new InstancePointer(__inst)));
  }

  @Override
  public void metadata(final Iproperty to, final String from, final long offset) {
    // Same delete-then-rebind sequence as get_metadata, with the same name and offset but a
    // different native method.
    to.delete();
    to.setInstancePointer(_metadata__sRIv(d.a, from, offset), false);
  }

  @Override
  public boolean open(final Istream in) {
    // A null stream is sent as 0; the boolean comes straight from native code.
    return _open__core_io_streamp(d.a, ((in == null) ? 0 : in.getInstancePointer().a));
  }

  @Override
  public void release() {
    // Unlike delete, this leaves c and d.a unchanged, so a later delete or finalize still reaches
    // __delete.
    _release(d.a);
  }

  @Override
  public void serialize(final IByteVector to, final Ilocation from) {
    // The IByteVector is deleted and then rebound to the native result; a null from is sent as 0.
    to.delete();
    to.setInstancePointer(_serialize__locationP(d.a, ((from == null) ? 0 : from.getInstancePointer().a)), false);
  }

  @Override
  public void set_parameter(final String key, final String to) {
    _set_parameter__sRsR(d.a, key, to);
  }

  @Override
  public void set_password(final String to) {
    _set_password__sR(d.a, to);
  }

  @Override
  public Itext_stream text() {
    long __inst = _text(d.a);
    return ((__inst == 0) ? null : new text_stream(new InstancePointer(__inst)));
  }

  @Override
  public Itoc_item toc_root() {
    long __inst = _toc_root(d.a);
    return ((__inst == 0) ? null : new toc_item(new InstancePointer(__inst)));
  }

}
