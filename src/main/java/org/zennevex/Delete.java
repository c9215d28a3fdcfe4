/*
 * Static entry points that pass the native handle of a byte vector, string vector, byte-vector
 * vector or one of three map types to a matching native function. Each method reads
 * getInstancePointer().a from its argument and hands that long over unchanged. Instances follow
 * the same handle lifecycle as the other wrappers in this package. delete frees the handle once
 * unless b is set, and finalize calls delete only while c is still false.
 */
package org.zennevex;

import org.zennevex.base.IByteVector;
import org.zennevex.base.IMapLongByteVector;
import org.zennevex.base.IMapStringByteVector;
import org.zennevex.base.IMapStringString;
import org.zennevex.base.IStringVector;
import org.zennevex.base.IVectorByteVector;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class Delete extends NativeObject implements IDelete {
	public Delete(InstancePointer instance) {
		super(instance);
	}

	public Delete(WithoutNativeObject instance) {
		super(instance);
	}

	public Delete() {
		super(new InstancePointer(__createDelete()), false);
	}

	private native static long __createDelete();

	private final native void __delete(long handle);

	private static native void _byteVector__base_ByteVectorp(long vector);
	private static native void _mapLongByteVector__base_MapLongByteVectorp(long map);
	private static native void _mapStringByteVector__base_MapStringByteVectorp(long map);
	private static native void _mapStringString__base_MapStringStringp(long map);
	private static native void _stringVector__base_StringVectorp(long vector);
	private static native void _vectorByteVector__base_VectorByteVectorp(long vector);

	/**
	 * Each of these methods needs a non-null argument, because getInstancePointer is called on it
	 * before any native call.
	 */
	public static void byteVector(IByteVector vector) {
		_byteVector__base_ByteVectorp(vector.getInstancePointer().a);
	}

	public static void mapLongByteVector(IMapLongByteVector map) {
		_mapLongByteVector__base_MapLongByteVectorp(map.getInstancePointer().a);
	}

	public static void mapStringByteVector(IMapStringByteVector map) {
		_mapStringByteVector__base_MapStringByteVectorp(map.getInstancePointer().a);
	}

	public static void mapStringString(IMapStringString map) {
		_mapStringString__base_MapStringStringp(map.getInstancePointer().a);
	}

	public static void stringVector(IStringVector vector) {
		_stringVector__base_StringVectorp(vector.getInstancePointer().a);
	}

	public static void vectorByteVector(IVectorByteVector vector) {
		_vectorByteVector__base_VectorByteVectorp(vector.getInstancePointer().a);
	}

	/**
	 * Throws when b is set. Otherwise the first call frees d.a, sets c and zeroes the handle, so
	 * repeated calls do nothing.
	 */
	public void delete() {
		if (b == true) 
			throw new RuntimeException("can't dispose object created by native library");
		if ((c == false)) {
			__delete(d.a);
			c = true;
			d.a = 0;
		}
	}

	/**
	 * Returns early when b is set, so the garbage collector never triggers the exception thrown by
	 * delete.
	 */
	public void finalize() {
		if (b == true) return;
		if (c == false)
			delete();
	}

}
