/*
 * Common contract of the wrappers: read or replace the native address, and free the object.
 * NativeObject implements it.
 */
package org.zennevex.base;

/**
 * What every wrapper offers over its native object.
 */
public interface INativeObject
{
	InstancePointer getInstancePointer();
	/**
	 * Points the wrapper at another native object. ownedByNative set means the native library
	 * frees it: delete() then refuses and finalization skips it.
	 */
	void setInstancePointer(long pointer, boolean ownedByNative);
	void setInstancePointer(InstancePointer pointer, boolean ownedByNative);
	void delete();
}
