/*
 * Wraps a native error record that holds an int code and a String message. The two-argument
 * constructor creates it natively, and the setters and getters forward through d.a. The static
 * errors.push can take such a record, and errors.pop rebinds one to a popped native record. delete
 * frees the record once, and finalize calls it for records not yet deleted or flagged b.
 */
package org.zennevex.core;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

/**
* container with error code and human readable message*/
public class errors$error extends NativeObject implements Ierrors$Ierror
{

    public errors$error(InstancePointer instance) {
        super(instance);
    }

    public errors$error(WithoutNativeObject instance) {
        super(instance);
    }

    public errors$error(int code, String message)
    {
        // The native record is created before super runs; message crosses as a Java String with no
        // null check on the Java side.
        super(new InstancePointer(__createerror__iVsR(code, message)), false);        
    }

    private native static long __createerror__iVsR(int lv0, String lv1);

    private native final void _setcode(long lv0, int lv1);

    private native final void _setmessage(long lv0, String lv1);            

    private native final int _getcode(long lv0);

    private native final String _getmessage(long lv0);            

    public void setcode(int value)
    {
        _setcode(d.a, value);
    }

    public void setmessage(String value)
    {
        _setmessage(d.a, value);
    }

    private native final void __delete(long lv0);


    public void delete()
    {
        // b: owned by the native library, c: already deleted
        if (b)
            throw new RuntimeException("can't dispose object created by native library");

        if (c)
            return;

        // __delete runs before c is set; if it throws, the record stays unmarked and a later
        // delete or finalize tries again.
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

    public int getcode()
    {
        return _getcode(d.a);
    }

    public String getmessage()
    {
        return _getmessage(d.a);
    }



}
