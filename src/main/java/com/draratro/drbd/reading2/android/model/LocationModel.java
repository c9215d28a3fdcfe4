/*
 * Stores a position as a serialized byte array plus a page position and an intrinsic page, both -1
 * when not given. setSerialized and getSerialized each copy the array, so their callers never
 * share the stored one. Equality and hashing use the bytes only, so two locations with the same
 * bytes but different page numbers are equal.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.zennevex.base.ByteArray;
import org.zennevex.base.IByteVector;

public class LocationModel implements ILocationModel {
	protected byte[] serialized;
	protected double pagePosition;
	protected int intrinsicPage;

	public LocationModel() {
		this.serialized = null;
		this.pagePosition = -1.0;
		this.intrinsicPage = -1;
	}
	
	public LocationModel(byte[] serialized) {
		this(serialized, -1.0, -1);
	}

	public LocationModel(byte[] serialized, double pagePosition, int intrinsicPage) {
		setSerialized(serialized);
		setPagePosition(pagePosition);
		setIntrinsicPage(intrinsicPage);
	}

	public LocationModel(IByteVector serialized, double pagePosition, int intrinsicPage) {
		// setSerialized copies the array that ByteArray.byteArray returns.
		setSerialized(ByteArray.byteArray(serialized));
		setPagePosition(pagePosition);
		setIntrinsicPage(intrinsicPage);
	}

	@Override
	public ILocationModel createCopy() {
		// The new model copies the bytes through setSerialized, so the copy and this object do not
		// share an array.
		return new LocationModel(serialized, pagePosition, intrinsicPage);
	}
	
	@Override
	public boolean equals(Object other) {
		boolean equals = true;
		
		if (this == other) {
			equals = true;
		} else if (!(other instanceof ILocationModel)) {
			equals = false;
		} else {
			ILocationModel otherLocationModel = (ILocationModel) other;
			// Compares against any ILocationModel, subclasses included; two null arrays are equal,
			// and a null array against a non-null one is not.
			equals = Arrays.equals(serialized, otherLocationModel.getSerialized());
		}
		
		return equals;
	}
	
	@Override
	public int getIntrinsicPage() {
		return intrinsicPage;
	}
	
	@Override
	public double getPagePosition() {
		return pagePosition;
	}

	@Override
	public byte[] getSerialized() {

		byte[] b;
		// Returns a fresh copy on each call, so changing it does not change this location; null
		// stays null.
		if (serialized == null) {
			b = null;
		} else {
			b = new byte[serialized.length];
			System.arraycopy(serialized, 0, b, 0, serialized.length);
		}
		return b;
	}

	@Override
	public int hashCode() {
		// Null bytes hash to 0; equal arrays hash alike, matching equals.
		return Arrays.hashCode(serialized);
	}
	
	public void setIntrinsicPage(int intrinsicPage) {
		this.intrinsicPage = intrinsicPage;
	}
	
	public void setPagePosition(double pagePosition) {
		this.pagePosition = pagePosition;
	}
	
	public void setSerialized(byte[] serialized) {

		if (serialized == null){
			this.serialized = null;
		}
		else {
			this.serialized = new byte[serialized.length];
			System.arraycopy(serialized, 0, this.serialized, 0, serialized.length);
		}

	}
	
	@Override
	public String toString() {
		StringBuilder outSb = new StringBuilder();
		outSb.append("LocationModel - serialized:");
		
		// Every Java platform must support UTF-8, so the catch is not expected to run; bytes that
		// are not valid UTF-8 still decode, with replacement characters.
		try {
			if (serialized != null) {
				outSb.append(new String(serialized, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		
		outSb.append(" pagePosition:").append(pagePosition);
		outSb.append(" intrinsicPage:").append(intrinsicPage);
		return outSb.toString();
	}

}
