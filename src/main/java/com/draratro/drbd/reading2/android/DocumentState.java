/*
 * Holds the native document, navigator, view, RAM surface and file stream used for one rendering,
 * and releases them together. Callers fill the fields step by step, pass parameter changes through
 * setParameter, and must call close, normally in a finally block; the finalizer calls close again
 * as a fallback. Parameter writes and releases both run under CommonLock.instance.
 */
package com.draratro.drbd.reading2.android;

import com.draratro.drbd.reading2.android.legacy.CommonLock;

import java.util.Map;
import java.util.Set;

import org.zennevex.core.document.Idocument;
import org.zennevex.core.document.Inavigator;
import org.zennevex.core.document.Iview;
import org.zennevex.core.utility.file_stream;
import org.zennevex.core.utility.ram_surface;

class DocumentState
{
  public Idocument document;
  public Inavigator navigator;
  public Iview view;
  public ram_surface surface;
  public file_stream stream;

  /**
   * Applies each entry of map to the document. Keys and values must be Strings or the casts throw,
   * and a null map does nothing.
   */
  static void setParameters(DocumentState state, Map map)
  {
    if (map != null)
    {
      for (Map.Entry entry : (Set<Map.Entry>) map.entrySet())
        state.setParameter((String) entry.getKey(), (String) entry.getValue());
    }
  }

  /**
   * Does nothing until document is set, so parameters must be applied after the document is
   * created and before it is opened.
   */
  final void setParameter(String key, String value)
  {
    synchronized (CommonLock.instance)
    {
      if (this.document != null)
        this.document.set_parameter(key, value);
    }
  }

  /**
   * Releases in the order surface, view, navigator, document, stream, and nulls each field so a
   * second close finds nothing. The outer test skips taking the lock when nothing is held, as on
   * the finalizer's call after an explicit close.
   */
  public void close()
  {
    if ((this.surface != null) || (this.view != null) || (this.navigator != null) || (this.document != null) || (this.stream != null))
      synchronized (CommonLock.instance)
      {
        if (this.surface != null)
        {
          this.surface.delete();
          this.surface = null;
        }
        if (this.view != null)
        {
          this.view.release();
          this.view = null;
        }
        if (this.navigator != null)
        {
          this.navigator.release();
          this.navigator = null;
        }
        if (this.document != null)
        {
          this.document.release();
          this.document = null;
        }
        if (this.stream != null)
        {
          this.stream.release();
          this.stream = null;
        }
      }
  }

  @Override
  protected void finalize()
    throws Throwable
  {
    super.finalize();
    close();
  }
}
