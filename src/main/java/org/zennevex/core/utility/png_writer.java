/*
 * Java handle to a native PNG writer built from a surface, a dpi and a scale, or wrapped from an
 * existing pointer. Each underscore getter and setter forwards d.a to a native accessor. Surfaces
 * cross the boundary as instance pointer values, with null mapped to 0 on the way in and 0 mapped
 * to null on the way out. save(filename) uses whatever settings are current, so setters must run
 * before it. delete frees the native writer once.
 */
package org.zennevex.core.utility;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.document.user.Isurface;
import org.zennevex.core.document.user.surface;

public class png_writer extends NativeObject implements Ipng_writer 
{
    public png_writer(InstancePointer native_instance)
    {
        super(native_instance);
    }
    
    public png_writer(WithoutNativeObject w)
    {
        super(w);
    }

    /**
     * A null surface is sent as 0, and otherwise its instance pointer value is sent. For example,
     * png_writer(null, 96.0, 1.0) calls native creation with (0, 96.0, 1.0).
     */
    public png_writer(Isurface s, double dpi, double scale)
    {
        super(new InstancePointer(__createpng_writer__document_user_surfacepDVDV(s == null ? 0 : s.getInstancePointer().a, dpi, scale)), false);
    }
    private static native long __createpng_writer__document_user_surfacepDVDV(long s, double dpi, double scale);

    private final native void __delete(long __self);

    /**
     * Each primitive getter here and below returns the native field value unchanged, with no
     * caching on the Java side.
     */
    @Override
    public boolean getbgr_()
    {
        boolean ret = _getbgr_(d.a);
                
        return ret;
    }
    private native boolean _getbgr_(long __self);

    @Override
    public int getbit_depth_()
    {
        int ret = _getbit_depth_(d.a);
                
        return ret;
    }
    private native int _getbit_depth_(long __self);

    @Override
    public int getcolor_channels_()
    {
        int ret = _getcolor_channels_(d.a);
                
        return ret;
    }
    private native int _getcolor_channels_(long __self);

    @Override
    public int getcolor_type_()
    {
        int ret = _getcolor_type_(d.a);
                
        return ret;
    }
    private native int _getcolor_type_(long __self);

    @Override
    public double getdpi_()
    {
        double ret = _getdpi_(d.a);
                
        return ret;
    }
    private native double _getdpi_(long __self);

    @Override
    public double getscale_()
    {
        double ret = _getscale_(d.a);
                
        return ret;
    }
    private native double _getscale_(long __self);

    /**
     * A native 0 becomes null, and any other value is wrapped in a new surface, so two calls give
     * two distinct Java objects for the same native pointer.
     */
    @Override
    public Isurface getsurface_()
    {
        long ret = _getsurface_(d.a);
        
        return (ret == 0 ? null : new surface(new InstancePointer(ret)));
    }
    private native long _getsurface_(long __self);

    /**
     * Throws RuntimeException when b is true. Otherwise the first call alone runs __delete on d.a,
     * then sets c and clears d.a to 0.
     */
    @Override
    public void delete()
    {
        if (b) throw new RuntimeException("can't dispose object created by native library");
        if (!c) {
            __delete(d.a);
            c = true;
            d.a = 0;
        }
    }

    /**
     * Deletes only while b and c are both false, so the writer is freed at most once without
     * triggering delete's exception.
     */
    @Override
    public void finalize()
    {
        if (!b && !c) {
            delete();
        }
    }

    /**
     * filename is passed unchanged to native code, and the boolean it reports is returned as is.
     */
    @Override
    public boolean save(String filename)
    {
        boolean ret = _save__cP(d.a, filename);

        return ret;
    }
    private native boolean _save__cP(long __self, String filename);

    /**
     * Each setter here and below writes straight through to native code with d.a, so the new value
     * applies to the next save.
     */
    @Override
    public void setbgr_(boolean b)
    {
        _setbgr_(d.a, b);
    }
    private native void _setbgr_(long __self, boolean b);

    @Override
    public void setbit_depth_(int u)
    {
        _setbit_depth_(d.a, u);
    }
    private native void _setbit_depth_(long __self, int u);

    @Override
    public void setcolor_channels_(int c)
    {
        _setcolor_channels_(d.a, c);
    }
    private native void _setcolor_channels_(long __self, int c);

    @Override
    public void setcolor_type_(int c)
    {
        _setcolor_type_(d.a, c);
    }
    private native void _setcolor_type_(long __self, int c);

    @Override
    public void setdpi_(double dpi)
    {
        _setdpi_(d.a, dpi);
    }
    private native void _setdpi_(long __self, double dpi);

    @Override
    public void setscale_(double s)
    {
        _setscale_(d.a, s);
    }
    private native void _setscale_(long __self, double s);

    /**
     * Uses the same mapping as the constructor: null becomes 0, and any other surface is passed by
     * its instance pointer value.
     */
    @Override
    public void setsurface_(Isurface s)
    {
        _setsurface_(d.a, s == null ? 0 : s.getInstancePointer().a);
    }
    private native void _setsurface_(long __self, long s);

}
