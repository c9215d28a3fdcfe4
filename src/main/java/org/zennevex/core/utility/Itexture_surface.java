/*
 * Surface contract that redeclares the Isurface members and adds erase(int color), bytes_per_pixel
 * and two parallel groups of size and data getters.
 */
package org.zennevex.core.utility;

import org.zennevex.base.BytePointer;
import org.zennevex.base.INativeObject;
import org.zennevex.base.IntegerPointer;
import org.zennevex.core.data.Irectangle;
import org.zennevex.core.document.pixelLayout;
import org.zennevex.core.document.user.Isurface;

public interface Itexture_surface extends INativeObject, Isurface 
{    
    int bytes_per_pixel();

    @Override
    BytePointer data();

    @Override
    BytePointer data(Irectangle region, IntegerPointer stride);

    @Override
    void dimensions(Irectangle dimensions);
    
    void erase(int color);
    
    /**
     * The content getters here and the texture getters below each supply a data pointer, a width,
     * a height and a size, returned as separate values for the two groups.
     */
    BytePointer get_content_data();
    
    int get_content_height();
    
    int get_content_size();
    
    int get_content_width();
    
    BytePointer get_texture_data();
    
    int get_texture_height();
    
    int get_texture_size();
    
    int get_texture_width();
    
    @Override
    pixelLayout layout();

    @Override
    int num_bytes();
    
    @Override
    int stride();
}
