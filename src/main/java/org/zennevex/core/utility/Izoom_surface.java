/*
 * Surface contract that redeclares the Isurface members and adds erase, bytes_per_pixel, width and
 * height getters, and a third data overload.
 */
package org.zennevex.core.utility;

import org.zennevex.base.BytePointer;
import org.zennevex.base.INativeObject;
import org.zennevex.base.IntegerPointer;
import org.zennevex.core.data.Irectangle;
import org.zennevex.core.document.pixelLayout;
import org.zennevex.core.document.user.Isurface;

public interface Izoom_surface extends INativeObject, Isurface 
{    
    int bytes_per_pixel();
    
    /**
     * Unlike the two Isurface data overloads, this one takes a caller-supplied buffer, a pitch and
     * a rectangle, and it returns a long.
     */
    long data(BytePointer out, long out_pitch, Irectangle r);

    @Override
    BytePointer data();

    @Override
    BytePointer data(Irectangle region, IntegerPointer stride);

    @Override
    void dimensions(Irectangle dimensions);
    
    void erase(int color);
    
    int get_height();
    
    int get_width();
    
    @Override
    pixelLayout layout();

    @Override
    int num_bytes();
    
    @Override
    int stride();
}
