/*
 * Contract for a native record of width, height, stride, pixel layout and a pixels pointer, where
 * each field has a getter and a matching setter and pixels travels as a VoidPointer.
 */
package org.zennevex.com.sony.drbd.reader.document.user;

import org.zennevex.base.INativeObject;

public interface Ijava_surface_params extends INativeObject
{

    public int getheight();

    public org.zennevex.core.document.pixelLayout getlayout();

    public org.zennevex.base.VoidPointer getpixels();

    public int getstride();

    public int getwidth();

    public void setheight(int value);

    public void setlayout(org.zennevex.core.document.pixelLayout value);

    public void setpixels(org.zennevex.base.VoidPointer value);

    public void setstride(int value);

    public void setwidth(int value);
}
