/*
 * Options for writing a surface to a PNG file, read and changed through underscore-suffixed getter
 * and setter pairs, plus save(filename), which returns a boolean. png_writer forwards every call
 * to native code.
 */
package org.zennevex.core.utility;

import org.zennevex.base.INativeObject;
import org.zennevex.core.document.user.Isurface;

public interface Ipng_writer extends INativeObject 
{
    boolean getbgr_();

    int getbit_depth_();

    int getcolor_channels_();

    int getcolor_type_();

    double getdpi_();

    double getscale_();

    Isurface getsurface_();
    
    boolean save(String filename);

    void setbgr_(boolean b);

    void setbit_depth_(int u);

    void setcolor_channels_(int c);

    void setcolor_type_(int c);

    void setdpi_(double dpi);

    void setscale_(double s);

    void setsurface_(Isurface s);
}
