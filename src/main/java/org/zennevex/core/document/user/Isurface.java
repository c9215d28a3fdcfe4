/*
 * Declares the operations on a native pixel surface: raw data access, optionally for a rectangle,
 * its dimensions, pixel layout, byte count and stride.
 */
package org.zennevex.core.document.user;

import org.zennevex.base.BytePointer;
import org.zennevex.base.INativeObject;
import org.zennevex.base.IntegerPointer;
import org.zennevex.core.data.Irectangle;
import org.zennevex.core.document.pixelLayout;

public interface Isurface extends INativeObject {
    BytePointer data();
    BytePointer data(Irectangle target,IntegerPointer num_bytes);
    void dimensions(Irectangle target);
    pixelLayout layout();
    int num_bytes();
    int stride();
}
