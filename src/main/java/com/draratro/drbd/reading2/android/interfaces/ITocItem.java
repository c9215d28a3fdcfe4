/*
 * A named table-of-contents entry with a location and child entries of the same type, so entries
 * form a tree; it extends the raw Comparable.
 */
package com.draratro.drbd.reading2.android.interfaces;

import java.util.List;

public interface ITocItem extends Comparable {
	String getName();
	ILocationModel getLocation();
	List<ITocItem> getChildren();
}
