package com.draratro.drbd.reading2.android.utils;

import java.util.Arrays;

/**
 * Generate Hash Codes using Java code.
 */
public class HashBuilder {

	/**
	 * Each append computes hash * multiplier + value and wraps silently on int overflow, so order
	 * matters: from 0, append(1) then append(2) gives 1*181+2 = 183.
	 */
	private int hash;
	private int multiplier;
	
	/** Starts with a hash of 0 and a multiplier of 181. */
	public HashBuilder() {
		// With a start of 0, leading zeros add nothing: append(0).append(5) gives 5, the same as
		// append(5).
		this.hash = 0;
		this.multiplier = 181;
	}

	/** Starts with the given hash and multiplier. */
	public HashBuilder(int hash, int prime) {
		this.hash = hash;
		this.multiplier = prime;
	}

	/**
	 * Append a hash code for a <code>byte</code>.
	 * 
	 * @param value
	 *            the byte to add to the hash code
	 * @return this
	 */
	public HashBuilder append(byte value) {
		// Bytes are sign-extended, so (byte)0xFF adds -1.
		this.hash = hash * multiplier + value;
		return this;
	}

	/**
	 * Append a hash code for a <code>char</code>.
	 * 
	 * @param value
	 *            the char to add to the hash code
	 * @return this
	 */
	public HashBuilder append(char value) {
		this.hash = hash * multiplier + value;
		return this;
	}

	/**
	 * Append a hash code for a <code>double</code>.
	 * 
	 * @param value
	 *            the double to add to the hash code
	 * @return this
	 */
	public HashBuilder append(double value) {
		return append(Double.doubleToLongBits(value));
	}

	/**
	 * Append a hash code for a <code>float</code>.
	 * 
	 * @param value
	 *            the float to add to the hash code
	 * @return this
	 */
	public HashBuilder append(float value) {
		return append(Float.floatToIntBits(value));
	}

	/**
	 * Append a hash code for an <code>int</code>.
	 * 
	 * @param value
	 *            the int to add to the hash code
	 * @return this
	 */
	public HashBuilder append(int value) {
		hash = hash * multiplier + value;
		return this;
	}

	/**
	 * Append a hash code for a <code>long</code>.
	 * 
	 * @param value
	 *            the long to add to the hash code
	 * @return this
	 */
	public HashBuilder append(long value) {
		// Folds the high 32 bits into the low 32 by XOR. The cast keeps only the low half.
		hash = hash * multiplier + ((int) (value ^ (value >> 32)));
		return this;
	}

	/**
	 * Append a hash code for an <code>Object</code>.
	 * 
	 * @param object
	 *            the Object to add to the hash code
	 * @return this
	 */
	public HashBuilder append(Object object) {
		// A null object contributes 0, the same as an object whose hashCode is 0.
		append(object != null ? object.hashCode() : 0);
		return this;
	}

	/**
	 * Append a hash code for a <code>String</code>.
	 * 
	 * @param value
	 *            the String to add to the hash code
	 * @return this
	 */
	public HashBuilder append(String value) {
		hash = hash * multiplier + (value != null ? value.hashCode() : 0);
		return this;
	}

	/**
	 * Append a hash code for a <code>short</code>.
	 * 
	 * @param value
	 *            the short to add to the hash code
	 * @return this
	 */
	public HashBuilder append(short value) {
		hash = hash * multiplier + (int) value;
		return this;
	}

	/**
	 * Append a hash code for a <code>boolean</code>.
	 *  
	 * @param value
	 *            the boolean to add to the hash code
	 * @return this
	 */
	public HashBuilder append(boolean value) {
		// true adds 1 and false adds 0, the same as append(int).
		return append(value ? 1 : 0);
	}

	/**
	 * Append a hash code for a <code>byte</code> array.
	 *  
	 * @param value
	 *            the byte array to add to the hash code
	 * @return this
	 */
	public HashBuilder append(byte[] value) {
		// Arrays.hashCode gives 0 for a null array and 1 for an empty one, so the two hash
		// differently.
		hash = hash * multiplier + Arrays.hashCode(value);
		return (this);
	}

	/**
	 * Append a hash code for a <code>char</code> array.
	 *  
	 * @param value
	 *            the char array to add to the hash code
	 * @return this
	 */
	public HashBuilder append(char[] value) {
		hash = hash * multiplier + Arrays.hashCode(value);
		return (this);
	}

	/**
	 * Append a hash code for a <code>float</code> array.
	 *  
	 * @param value
	 *            the float array to add to the hash code
	 * @return this
	 */
	public HashBuilder append(float[] value) {
		hash = hash * multiplier + Arrays.hashCode(value);
		return (this);
	}

	/**
	 * Append a hash code for an <code>int</code> array.
	 *  
	 * @param value
	 *            the int array to add to the hash code
	 * @return this
	 */
	public HashBuilder append(int[] value) {
		hash = hash * multiplier + Arrays.hashCode(value);
		return (this);
	}

	/**
	 * Append a hash code for a <code>long</code> array.
	 *  
	 * @param value
	 *            the long array to add to the hash code
	 * @return this
	 */
	public HashBuilder append(long[] value) {
		hash = hash * multiplier + Arrays.hashCode(value);
		return (this);
	}

	/**
	 * Append a hash code for an <code>Object</code> array.
	 *  
	 * @param value
	 *            the Object array to add to the hash code
	 * @return this
	 */
	public HashBuilder append(Object[] value) {
		// Elements are appended one by one rather than hashed as a whole. A null array only
		// multiplies, while an empty array leaves the hash unchanged.
		if (value == null) {
			hash = hash * multiplier;
		} else {
			for (Object bj: value) {
				append(bj);
			}
		}
		
		return (this);
	}
	  
	/**
	 * Append a hash code for a <code>String</code> array.
	 *  
	 * @param value
	 *            the String array to add to the hash code
	 * @return this
	 */
	public HashBuilder append(String[] value) {
		if (value == null) {
			hash = hash * multiplier;
		} else {
			for (String bj: value) {
				append(bj);
			}
		}

		return (this);
	}

	/**
	 * Append a hash code for a <code>short</code> array.
	 *  
	 * @param value
	 *            the short array to add to the hash code
	 * @return this
	 */
	public HashBuilder append(short[] value) {
		hash = hash * multiplier + Arrays.hashCode(value);
		return (this);
	}

	/**
	 * Append a hash code for a <code>boolean</code> array.
	 *  
	 * @param value
	 *            the boolean array to add to the hash code
	 * @return this
	 */
	public HashBuilder append(boolean[] value) {
		hash = hash * multiplier + Arrays.hashCode(value);
		return (this);
	}

	/**
	 * Return the computed hashCode.
	 * 
	 * @return hashCode based on the fields appended
	 */
	@Override
	public int hashCode() {
		return hash;
	}
	
	/** same as hashCode */
	public int toHash() {
		return hash;
	}
}
