/*
 * Wraps a native point with long x and y coordinates. The two-argument constructor creates the
 * native point in one call, and getters and setters forward to native accessors. Equality is
 * decided natively by passing the other point's instance pointer value, with a null rhs sent as 0.
 * delete frees the native point once, and finalize covers points not yet deleted or flagged b.
 */
package org.zennevex.core.data;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class point extends NativeObject implements Ipoint
{

    public point(InstancePointer instance) {
        super(instance);
    }

    public point(WithoutNativeObject instance) {
        super(instance);
    }

    /**
    *  Constructor for point
    */
    public point(long x, long y)
    {
        // Both coordinates are set natively at creation, and the result is wrapped with the false
        // flag the other creating constructors pass.
        super(new InstancePointer(__createpoint__lvlv(x, y)), false);        
    }

    private native final void _setx(long lv0, long lv1);

    private native final void _sety(long lv0, long lv1);

    private native final long _getx(long lv0);

    private native final long _gety(long lv0);

    private native static long __createpoint__lvlv(long lv0, long lv1);

    private native final boolean _operatorEqual__pointR_const(long lv0, long lv1);

    private native final boolean _operatorNotEqual__pointR_const(long lv0, long lv1);

    private native final void __delete(long lv0);


    public void delete()
    {
        // b: owned by the native library, c: already deleted
        if (b)
            throw new RuntimeException("can't dispose object created by native library");

        if (c)
            return;

        // __delete runs before c is set; if it throws, the point stays unmarked and a later delete
        // or finalize tries again.
        __delete(d.a);
        c = true;
        // Zeroing d.a means any later accessor call sends 0 to native code instead of the freed
        // value.
        d.a = 0L;
    }

    public void finalize()
    {
        // Skips exactly the cases where delete would throw or do nothing, so finalization never
        // raises the RuntimeException.
        if(b || c)
            return;
        delete();
    }

    public long getx()
    {
        return _getx(d.a);
    }

    public long gety()
    {
        return _gety(d.a);
    }

    public boolean operatorEqual(org.zennevex.core.data.Ipoint rhs)
    {
        // A null rhs is not rejected in Java but sent as 0, so the result for null is whatever the
        // native comparison gives for 0.
        return _operatorEqual__pointR_const(d.a, rhs == null ? 0L : rhs.getInstancePointer().a);
    }

    public boolean operatorNotEqual(org.zennevex.core.data.Ipoint rhs)
    {
        // This is a separate native call, not the negation of operatorEqual computed in Java.
        return _operatorNotEqual__pointR_const(d.a, rhs == null ? 0L : rhs.getInstancePointer().a);
    }

    public void setx(long value)
    {
        _setx(d.a, value);
    }

    public void sety(long value)
    {
        _sety(d.a, value);
    }

}
