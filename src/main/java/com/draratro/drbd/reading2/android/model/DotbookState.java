/*
 * Holds a long value, an orientation and a view type in public mutable fields. Equality and
 * hashing use only the orientation and view type, so two states that differ only in value are
 * equal.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.utils.HashBuilder;

public class DotbookState {
	public long value;
	public DotbookState$OrientationEnum orientation;
	public DotbookState$ViewTypeEnum viewType;

	@Override
	public boolean equals(Object other) {
		boolean equals = true;
		
		if (this == other) {
			equals = true;
		} else if (other == null) {
			equals = false;
		} else if (!(other instanceof DotbookState)) {
			equals = false;
		} else {
			DotbookState otherDotbookState = (DotbookState) other; 
			equals = orientation == otherDotbookState.orientation &&
					 viewType == otherDotbookState.viewType;
		}
		
		return equals;
	}
	
	@Override
	public int hashCode() {
		HashBuilder hashBuilder = new HashBuilder();
		
		// A null field adds 0, matching equals, where two nulls compare equal through ==.
		hashBuilder.append(orientation != null ? orientation.hashCode() : 0);
		hashBuilder.append(viewType != null ? viewType.hashCode() : 0);
		
		return hashBuilder.toHash();
	}
}
