/*
 * Exposes the static native operations push, pop, clear and exist, none of which reads an errors
 * instance. Its constructor and delete only manage a separate native object of its own. push takes
 * either a code and message or an existing error record, and pop rebinds a caller's error object
 * to the record it removes. exist returns a boolean straight from native code.
 */
package org.zennevex.core;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class errors extends NativeObject implements Ierrors
{

    public errors(InstancePointer instance) {
        super(instance);
    }

    public errors(WithoutNativeObject instance) {
        super(instance);
    }

    public errors()
    {
        super(new InstancePointer(__createerrors()), false);        
    }

    private native static void _clear();

    private native static long _pop();

    private native static void _push__errorR(long lv0);

    private native static void _push__iVsR(int lv0, String lv1);            

    /**
    *  clear error codes
    */
    public static void clear()
    {
        _clear();
    }

    public static boolean exist()
    {
        return _exist();
    }

    /**
    *  frees the given error's native object and points it at the popped one
    */
    public static void pop(Ierrors$Ierror message)
    {
        // message must be non-null, and delete runs before _pop. If delete throws, as an
        // errors$error with b set does, nothing is popped.
        message.delete();
        // A zero result is not turned into null; message is rebound to whatever value _pop
        // returns.
        long newInstance = _pop();
        // The rebinding uses the same false flag as the creating constructors.
        message.setInstancePointer(newInstance, false);
    }

    private native static boolean _exist();

    public static void push(int code, String message)
    {
        // code and message go to native code as given, with no Java-side check.
        _push__iVsR(code, message);
    }

    public static void push(Ierrors$Ierror message)
    {
        // A null record is not rejected in Java but sent as 0.
        _push__errorR(message == null ? 0L : message.getInstancePointer().a);
    }

    private native static long __createerrors();

    private native final void __delete(long lv0);


    public void delete()
    {
        // b: owned by the native library, c: already deleted
        if (b)
            throw new RuntimeException("can't dispose object created by native library");

        if (c)
            return;

        // __delete runs before c is set; if it throws, the object stays unmarked and a later
        // delete or finalize tries again.
        __delete(d.a);
        c = true;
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

}
