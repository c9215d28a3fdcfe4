/*
 * Notifications that one table-of-contents entry was added or removed, or that the contents
 * changed as a whole.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface ITableOfContentsEventListener {
	void onTableOfContentsItemAdded(ITocItem tocItem);
	void onTableOfContentsItemRemoved(ITocItem tocItem);
	
	void onTableOfContentsChanged();
}
