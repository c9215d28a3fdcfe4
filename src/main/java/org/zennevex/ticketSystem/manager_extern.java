/*
 * Bridges Java to a native library: each public static method forwards its arguments unchanged to
 * a matching private native method and returns that method's result. Where a listener is taken,
 * its InstancePointer value a is passed as a long, or 0 when the listener is null. An instance
 * owns a native object obtained from __createmanager_extern or from a supplied pointer. delete
 * frees that object at most once, and finalize calls delete as a fallback.
 */
package org.zennevex.ticketSystem;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.ULongLong;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.user.Ilistener;

public class manager_extern
    extends NativeObject
    implements Imanager_extern
{
    /**
     * Allocates a new native object and wraps its raw address; the false flag goes to the
     * superclass along with it.
     */
    public manager_extern()
    {
        super(new InstancePointer(manager_extern.__createmanager_extern()), false);
    }

    /**
     * Adopts an existing native pointer instead of allocating a new one.
     */
    public manager_extern(final InstancePointer pointer)
    {
        super(pointer);
    }

    public manager_extern(final WithoutNativeObject object)
    {
        super(object);
    }

    /**
     * Returns the raw address of the new native object, which the default constructor wraps.
     */
    private static native long __createmanager_extern();

    /**
     * Frees the native object at the given address; only delete calls it.
     */
    private final native void __delete(final long pointer);

    /**
     * The listener arrives as a raw native address, with 0 meaning none.
     */
    private static native void _authorize__sRsRsRsRsRsRcore_user_listenerpsR(final String first,final String second,final String third,final String fourth,final String fifth,final String sixth,final long listenerPointer,final String last);

    private static native void _confirmed__bv(final boolean confirmed);

    private static native void _deauthorize__sRsRsRcore_user_listenerpsR(final String first,final String second,final String third,final long listenerPointer,final String last);

    private static native void _download__sRsRsRsRsROvcore_user_listenerpsR(final String first,final String second,final String third,final String fourth,final String fifth,final ULongLong number,final long listenerPointer,final String last);

    private static native int _getFileMode__sR(final String path);

    private static native String _get_device_id();

    private static native String _get_guid();

    private static native String _get_user_id();

    private static native String _get_user_ids();

    private static native String _getpwuid_username__Iv(final long uid);

    private static native long _getuid();

    private static native int _is_registered__sR(final String id);

    private static native void _nextStep_import();

    private static native void _return_loan__sRcore_user_listenerpsR(final String first,final long listenerPointer,final String last);

    private static native int _setFileMode__sRiv(final String path,final int mode);

    private static native void _setenv__sRsR(final String name,final String value);

    private static native int _test_int__iv(final int value);

    private static native String _test_string__sR(final String value);

    public static void authorize(final String first,final String second,final String third,final String fourth,final String fifth,final String sixth,final Ilistener listener,final String last)
    {
        // A null listener becomes 0L, so the native side receives no callback object.
        _authorize__sRsRsRsRsRsRcore_user_listenerpsR(first,second,third,fourth,fifth,sixth,listener == null ? 0L : listener.getInstancePointer().a,last);
    }

    public static void confirmed(final boolean confirmed)
    {
        _confirmed__bv(confirmed);
    }

    public static void deauthorize(final String first,final String second,final String third,final Ilistener listener,final String last)
    {
        _deauthorize__sRsRsRcore_user_listenerpsR(first,second,third,listener == null ? 0L : listener.getInstancePointer().a,last);
    }

    public static void download(final String first,final String second,final String third,final String fourth,final String fifth,final ULongLong number,final Ilistener listener,final String last)
    {
        // The ULongLong is handed over as an object, while the listener is reduced to its address.
        _download__sRsRsRsRsROvcore_user_listenerpsR(first,second,third,fourth,fifth,number,listener == null ? 0L : listener.getInstancePointer().a,last);
    }

    public static int getFileMode(final String path)
    {
        return _getFileMode__sR(path);
    }

    /**
     * Each getter returns whatever the native call produces, with no caching or checking on the
     * Java side.
     */
    public static String get_device_id()
    {
        return _get_device_id();
    }

    public static String get_guid()
    {
        return _get_guid();
    }

    public static String get_user_id()
    {
        return _get_user_id();
    }

    public static String get_user_ids()
    {
        return _get_user_ids();
    }

    public static String getpwuid_username(final long uid)
    {
        return _getpwuid_username__Iv(uid);
    }

    public static long getuid()
    {
        return _getuid();
    }

    public static int is_registered(final String id)
    {
        return _is_registered__sR(id);
    }

    public static void nextStep_import()
    {
        _nextStep_import();
    }

    public static void return_loan(final String first,final Ilistener listener,final String last)
    {
        _return_loan__sRcore_user_listenerpsR(first,listener == null ? 0L : listener.getInstancePointer().a,last);
    }

    public static int setFileMode(final String path,final int mode)
    {
        // Path and mode go straight through, and the native int result comes back unchanged.
        return _setFileMode__sRiv(path,mode);
    }

    public static void setenv(final String name,final String value)
    {
        _setenv__sRsR(name,value);
    }

    public static int test_int(final int value)
    {
        return _test_int__iv(value);
    }

    public static String test_string(final String value)
    {
        return _test_string__sR(value);
    }

    @Override
    public void delete()
    {
        // Objects with b set may not be freed from Java, so delete refuses with a RuntimeException
        // rather than freeing them.
        if (this.b)
            throw new RuntimeException("can't dispose object created by native library");

        // The c flag makes the release happen once; later calls, including those from finalize, do
        // nothing.
        if (!this.c)
        {
            __delete(this.d.a);
            this.c = true;
            // Zeroing the stored address leaves no stale pointer in the InstancePointer after the
            // native free.
            this.d.a = 0L;
        }
    }

    @Override
    public void finalize()
    {
        // Skips b-flagged objects, which delete would reject with an exception, and skips objects
        // already released.
        if (!this.b && !this.c)
            this.delete();
    }
}
