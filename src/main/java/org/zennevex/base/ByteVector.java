/*
 * Wraps a native byte vector. One created here is owned by Java and freed once through __delete,
 * from delete() or finalize. One wrapped from a library address is never freed here.
 */
package org.zennevex.base;

public class ByteVector extends NativeObject implements IByteVector
{
	/**
	 * Creates an empty native vector, freed by delete or by finalization.
	 */
	public ByteVector()
	{
		super(new InstancePointer(__createByteVector()), false);
	}

	public ByteVector(InstancePointer p)
	{
		super(p);
	}

	public ByteVector(WithoutNativeObject w)
	{
		super(w);
	}

	private static native long __createByteVector();

	private final native void __delete(long p);

	@Override
	public void delete()
	{
		// c makes a second delete do nothing, and d.a is zeroed after the free.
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
		// Skips library-owned vectors, which delete() would reject with an exception.
		if (!b && !c)
			delete();
	}
}
