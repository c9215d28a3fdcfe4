/*
 * Adds nothing to Isurface: it redeclares the whole-buffer and region-with-stride data calls,
 * dimensions, layout, byte count and stride so that a single type is both an Isurface and an
 * INativeObject.
 */
package org.zennevex.core.utility;

import org.zennevex.base.BytePointer;
import org.zennevex.base.INativeObject;
import org.zennevex.base.IntegerPointer;
import org.zennevex.core.data.Irectangle;
import org.zennevex.core.document.pixelLayout;
import org.zennevex.core.document.user.Isurface;

public interface Iram_surface extends INativeObject, Isurface 
{
    @Override
    BytePointer data();
    
    @Override
    BytePointer data(Irectangle region, IntegerPointer stride);

    @Override
    void dimensions(Irectangle dimensions);
    
    @Override
    pixelLayout layout();
    
    @Override
    int num_bytes();
    
    @Override
    int stride();
}
