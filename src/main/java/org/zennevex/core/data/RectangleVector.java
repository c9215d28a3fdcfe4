/*
 * Wraps a native vector of rectangles, and each method forwards the value in d.a to a native call.
 * Rectangles going in are passed as their instance pointer's value, with null sent as 0.
 * Rectangles coming out of at, front and back are wrapped in new rectangle objects, and a zero
 * result becomes null. delete frees the native vector once, and finalize calls it for vectors not
 * yet deleted or flagged b.
 */
package org.zennevex.core.data;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class RectangleVector extends NativeObject implements IRectangleVector
{

    public RectangleVector(InstancePointer instance) {
        super(instance);
    }

    public RectangleVector(WithoutNativeObject instance) {
        super(instance);
    }

    public RectangleVector()
    {
        // The native vector is created before super runs and is wrapped with the same false flag
        // as the other creating constructors.
        super(new InstancePointer(__createRectangleVector()), false);        
    }

    private native static long __createRectangleVector();

    private native final void _assign__ivcore_data_rectangleR(long lv0, int lv1, long lv2);

    private native final long _at__iv(long lv0, int lv1);

    private native final long _back(long lv0);

    private native final int _capacity(long lv0);

    private native final boolean _empty(long lv0);

    private native final long _front(long lv0);

    private native final int _max_size(long lv0);

    private native final void _push_back__core_data_rectangleR(long lv0, long lv1);

    private native final void _reserve__iV(long lv0, int lv1);

    private native final int _size(long lv0);            

    private native final void _pop_back(long lv0);

    private native final void _clear(long lv0);            

    public void assign(int count, org.zennevex.core.data.Irectangle value)
    {
        // A null value is not rejected in Java but sent as 0, so how that case is handled is left
        // to the native assign.
        _assign__ivcore_data_rectangleR(d.a, count, value == null ? 0L : value.getInstancePointer().a);
    }

    public org.zennevex.core.data.Irectangle at(int index)
    {
        // Each call wraps the native value in a fresh rectangle, so two calls with the same index
        // give distinct Java objects; compare them with operatorEqual, not ==.
        long newInstance = _at__iv(d.a, index);
        // The index is not range-checked in Java, and a zero native result becomes null, so
        // callers must null-check.
        return newInstance == 0L ? null : new org.zennevex.core.data.rectangle(new InstancePointer(newInstance));
    }

    public org.zennevex.core.data.Irectangle back()
    {
        long newInstance = _back(d.a);
        // As in at, a zero result becomes null instead of a rectangle around 0.
        return newInstance == 0L ? null : new org.zennevex.core.data.rectangle(new InstancePointer(newInstance));
    }

    public int capacity()
    {
        return _capacity(d.a);
    }

    public void clear()
    {
        _clear(d.a);
    }

    private native final void __delete(long lv0);


    public void delete()
    {
        // b: owned by the native library, c: already deleted
        if (b)
            throw new RuntimeException("can't dispose object created by native library");

        if (c)
            return;

        // __delete runs before c is set; if it throws, the vector stays unmarked and a later
        // delete or finalize tries again.
        __delete(d.a);
        c = true;
        // Zeroing d.a means any later call on this wrapper sends 0 to native code instead of the
        // freed value.
        d.a = 0L;
    }

    public boolean empty()
    {
        return _empty(d.a);
    }

    public void finalize()
    {
        // Skips exactly the cases where delete would throw or do nothing, so finalization never
        // raises the RuntimeException.
        if(b || c)
            return;
        delete();
    }

    public org.zennevex.core.data.Irectangle front()
    {
        long newInstance = _front(d.a);
        return newInstance == 0L ? null : new org.zennevex.core.data.rectangle(new InstancePointer(newInstance));
    }

    public int max_size()
    {
        return _max_size(d.a);
    }

    public void pop_back()
    {
        _pop_back(d.a);
    }

    public void push_back(org.zennevex.core.data.Irectangle value)
    {
        // Only the rectangle's native value crosses the boundary; the vector holds no reference to
        // the Java wrapper.
        _push_back__core_data_rectangleR(d.a, value == null ? 0L : value.getInstancePointer().a);
    }

    public void reserve(int count)
    {
        // Counts cross as Java int, so neither reserve nor the size queries can express values
        // above Integer.MAX_VALUE.
        _reserve__iV(d.a, count);
    }

    public int size()
    {
        return _size(d.a);
    }

}
