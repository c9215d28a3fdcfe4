/*
 * A location that adds a DotbookState and a progress value to the serialized bytes, page position
 * and intrinsic page kept by LocationModel. Equality and hashing come from the serialized bytes
 * alone. toString prints four integers read from the first 16 serialized bytes.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

import java.util.Arrays;

import org.zennevex.base.IByteVector;

public class DotbookLocationModel extends LocationModel {
	private DotbookState state;
	private double progress;
	
	public DotbookLocationModel(byte[] serialized, double pagePosition, int intrinsicPage, DotbookState state, double progress) {
		super(serialized, pagePosition, intrinsicPage);
		
		this.state = state;
		this.progress = progress;
	}
	
	public DotbookLocationModel(IByteVector serialized, double pagePosition, int intrinsicPage, DotbookState state, double progress) {
		super(serialized, pagePosition, intrinsicPage);
		
		this.state = state;
		this.progress = progress;
	}

	@Override
	public ILocationModel createCopy() {
		// The copy shares this state object, while the base constructor copies the serialized
		// bytes again through setSerialized.
		return new DotbookLocationModel(serialized, pagePosition, intrinsicPage, state, progress);
	}

	/**
	 * The base equals accepts any ILocationModel, so this can equal a plain LocationModel holding
	 * the same bytes.
	 */
	@Override
	public boolean equals(Object other) {
		// Only the serialized location is compared; state and progress are ignored.
		return super.equals(other);
	}
	
	public double getProgress() {
		return progress;
	}
	
	public DotbookState getState() {
		return state;
	}
	
	@Override
	public int hashCode() {
		// Same hash as the base class, so equal objects still hash alike; a null array hashes to
		// 0.
		return Arrays.hashCode(serialized);
	}
	
	public void setProgress(double progress) {
		this.progress = progress;
	}
	
	public void setState(DotbookState state) {
		this.state = state;
	}
	
	@Override
	public String toString() {
		String serializedHeader = "";
		
		// Fewer than 16 serialized bytes, or none, gives an empty string.
		if (serialized != null && serialized.length >= 16) {
			// Each field is four bytes with the lowest index in the lowest position; for example
			// bytes 1, 0, 0, 0 give 1, and bytes 0, 1, 0, 0 give 256.
			int magic = (((int) serialized[3]) << 24) 
					  + (((int) serialized[2]) << 16)
					  + (((int) serialized[1]) << 8) 
					  + ((int) serialized[0]);
			
			int size = (((int) serialized[7]) << 24) 
					 + (((int) serialized[6]) << 16)
					 + (((int) serialized[5]) << 8) 
					 + ((int) serialized[4]);
			
			int type = (((int) serialized[11]) << 24) 
					 + (((int) serialized[10]) << 16)
					 + (((int) serialized[9]) << 8) 
					 + ((int) serialized[8]);
			
			int contentOffset = (((int) serialized[15]) << 24) 
							  + (((int) serialized[14]) << 16)
							  + (((int) serialized[13]) << 8) 
							  + ((int) serialized[12]);
			
			// The value read from bytes 8 to 11 is printed under the label docSignature.
			serializedHeader = "magic=" + magic + " size=" + size + " docSignature=" + type + " offset=" + contentOffset; 
		}
		
		return serializedHeader;
	}
}
