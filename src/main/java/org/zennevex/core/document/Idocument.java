/*
 * Declares what document implements over a native object: opening from an Istream, a password and
 * string parameters, metadata written into Iproperty arguments, and creation of locations, spans,
 * iterators, navigators, text streams and contents entries. In document, methods returning objects
 * give null when native code returns 0, and the out-parameter methods rebind the argument passed
 * in.
 */
package org.zennevex.core.document;

import org.zennevex.base.IByteVector;
import org.zennevex.base.INativeObject;
import org.zennevex.core.data.Iproperty;
import org.zennevex.core.drm.Irights;
import org.zennevex.core.drm.user.Idevice;
import org.zennevex.core.io.Istream;

public interface Idocument extends INativeObject {
  //***methods***
  void abort_find();
  void abort_render();
  Ilocation begin();
  long count_metadata(final String name);
  Ilocation deserialize(final IByteVector from);
  Ilocation end();
  Ispan find(final String text, final Ilocation text_begin, final Ilocation text_end, final boolean case_insensitive);
  void get_metadata(final Iproperty to, final String from, final long offset);
  String get_parameter(final String from);
  Iperiodical get_periodical();
  Irights get_rights(final Idevice device);
  Iiterator make_iterator(final String name, final Ilocation from);
  Inavigator make_navigator(final Ilayout layout, final Ilocation from);
  Ispan make_span(final Ilocation begin, final Ilocation end);
  void metadata(final Iproperty to, final String from, final long offset);
  boolean open(final Istream in);
  void release();
  void serialize(final IByteVector to, final Ilocation from);
  void set_parameter(final String key, final String value);
  void set_password(final String password);
  Itext_stream text();
  Itoc_item toc_root();
}
