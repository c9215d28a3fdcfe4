/*
 * Contract for a native surface that extends Isurface with pixel access through two data
 * overloads, one of which takes a rectangle and a stride pointer. It also covers layout and stride
 * queries, a dimensions call that fills a caller's rectangle rather than returning one, and the
 * release and unlockData calls.
 */
package org.zennevex.com.sony.drbd.reader.document.user;

import org.zennevex.base.INativeObject;
import org.zennevex.core.document.user.Isurface;

public interface Ijava_surface extends INativeObject, Isurface
{

    public org.zennevex.base.BytePointer data();

    public org.zennevex.base.BytePointer data(org.zennevex.core.data.Irectangle rect, org.zennevex.base.IntegerPointer stride);

    public void dimensions(org.zennevex.core.data.Irectangle rect);

    public long getJbyteArray();

    public org.zennevex.core.document.pixelLayout layout();

    public void release();

    public int stride();

    public void unlockData();
}
