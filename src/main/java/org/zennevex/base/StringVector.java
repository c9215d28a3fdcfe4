/*
 * Wraps a native string vector with the same ownership rules as ByteVector. One created here is
 * freed once through delete or finalize; one wrapped from the library is never freed here.
 */
package org.zennevex.base;

public class StringVector extends NativeObject implements IStringVector
{
	/**
	 * Creates an empty native vector, freed by delete or by finalization.
	 */
	public StringVector()
	{
		super(new InstancePointer(__createStringVector()), false);
	}

	public StringVector(InstancePointer p)
	{
		super(p);
	}

	public StringVector(WithoutNativeObject w)
	{
		super(w);
	}

	private static native long __createStringVector();

	private final native void __delete(long p);

	private native void _push_back__sR(long p, String value);

	@Override
	public void push_back(String value)
	{
		// Passes d.a unchecked, so the wrapper needs a live native object, not one that is deleted
		// or was made without one.
		_push_back__sR(d.a, value);
	}

	@Override
	public void delete()
	{
		if (b)
			throw new RuntimeException("can't dispose object created by native library");
		if (!c)
		{
			__delete(d.a);
			c = true;
			d.a = 0;
		}
	}

	@Override
	public void finalize()
	{
		if (!b && !c)
			delete();
	}
}
