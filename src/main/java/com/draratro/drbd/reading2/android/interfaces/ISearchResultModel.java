/*
 * A search match with its start and end locations and matched text; it extends the raw Comparable,
 * so compareTo takes an Object.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface ISearchResultModel extends Comparable{
	ILocationModel getLocationStart();
	ILocationModel getLocationEnd();

	String getMatchedText();
}
