/*
 * Base class of every wrapper, where two flags decide freeing. b marks native ownership, which
 * makes delete refuse. c marks that nothing needs freeing, either after a deletion or when the
 * wrapper was made without an object. setInstancePointer clears c so the next delete frees the new
 * object. Subclasses that hold their own native object override delete to call their native free
 * first.
 */
package org.zennevex.base;

/**
 * State shared by all wrappers: d holds the native address, b is set when the native library owns
 * the object (delete() refuses it), c once it has been deleted.
 */
public abstract class NativeObject implements INativeObject
{
	public InstancePointer d;
	public boolean b;
	public boolean c;

	/**
	 * Wraps an object the native library made and owns.
	 */
	protected NativeObject(InstancePointer d)
	{
		// Passing true means the library frees the object, so delete() throws for such wrappers.
		this(d, true);
	}

	protected NativeObject(InstancePointer d, boolean ownedByNative)
	{
		this.d = d;
		b = ownedByNative;
	}

	/**
	 * No native object yet: there is nothing to delete until setInstancePointer gives one.
	 */
	protected NativeObject(WithoutNativeObject w)
	{
		this(new InstancePointer(0), false);
		// With c set, subclass delete() and finalize skip the native free for the 0 address.
		c = true;
	}

	protected NativeObject()
	{
		this(new WithoutNativeObject());
	}

	public InstancePointer getInstancePointer()
	{
		return d;
	}

	public void setInstancePointer(long pointer, boolean ownedByNative)
	{
		setInstancePointer(new InstancePointer(pointer), ownedByNative);
	}

	public void setInstancePointer(InstancePointer pointer, boolean ownedByNative)
	{
		d = pointer;
		b = ownedByNative;
		// c is cleared so the newly given object counts as live for delete.
		c = false;
	}

	/**
	 * For wrappers with no native object of their own to free (pointers into memory held
	 * elsewhere): refuses native-owned ones and clears the address once.
	 */
	public void delete()
	{
		if (b)
			throw new RuntimeException("can't dispose object created by native library");
		c = true;
		d.a = 0;
	}
}
