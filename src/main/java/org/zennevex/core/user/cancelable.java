package org.zennevex.core.user;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

/**
 * Wraps an existing native object only. No constructor here creates a new one.
 */
public class cancelable extends NativeObject implements Icancelable
{
	// create wrapper to an object from a native pointer to the instance
	public cancelable(InstancePointer ptr)
	{
		super(ptr);
	}

	public cancelable(WithoutNativeObject attr)
	{
		super(attr);
	}

	private final native void __delete(long this_);

	private native void _cancel(long this_);

	private native boolean _is_canceled(long this_);

	// NativeObject part - linked to the native interface functions

	@Override
	public void delete()
	{
		// Native-owned objects cannot be freed from Java, so delete throws for them.
		if (b)
			throw new RuntimeException("can't dispose object created by native library");
		
		// Repeated calls are no-ops, and the zeroed pointer reaches native code afterwards.
		if (c == false)
		{
			__delete(d.a );
			c = true;
			d.a = 0l;
		}
	}

	@Override
	public void finalize()
	{
		// Mirrors the guards in delete, so finalization neither throws nor frees twice.
		if (!b && !c)
			delete();
	}

	public void cancel()
	{
		_cancel(d.a );
	}

	public boolean is_canceled()
	{
		return _is_canceled(d.a );
	}

}
