/*
 * Holds the state of a multi-selection: item count, flags for entitlement or download activity and
 * side-loading, a selection type, and a set of selected primary keys.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import java.util.Set;

public class MultiSelectItem {
	private int numberOfItems = 0;
	private boolean entitlementOrDownloading = false;	
	/**
	 * Kept by reference from the setter, so the caller's set and this field are the same object.
	 */
	private Set selectedItemsPrimaryKeys = null;
	private int selectionType = 0;
	private boolean itemSideLoaded = false;

	/**
	 * Resets the count and the entitlement/download flag and empties the set in place;
	 * selectionType and itemSideLoaded keep their values.
	 */
	public void clear() {
		numberOfItems = 0;
		entitlementOrDownloading = false;
		// The set is emptied rather than replaced, so any caller still holding it sees it empty
		// too.
		if (selectedItemsPrimaryKeys != null) {
			selectedItemsPrimaryKeys.clear();
		}
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public Set getSelectedItemsPrimaryKeys() {
		return selectedItemsPrimaryKeys;
	}

	public int getSelectionType() {
		return selectionType;
	}

	public boolean isEntitlementOrDownloading() {
		return entitlementOrDownloading;
	}

	public boolean isItemSideLoaded() {
		return itemSideLoaded;
	}

	public void setEntitlementOrDownloading(boolean entitlementOrDownloading) {
		this.entitlementOrDownloading = entitlementOrDownloading;
	}

	public void setIsItemSideLoaded(boolean isItemSideLoaded) {
		this.itemSideLoaded = isItemSideLoaded;
	}

	public void setNumberOfItems(int numberOfItems) {
		this.numberOfItems = numberOfItems;
	}

	public void setSelectedItemsPrimaryKeys(Set selectedItemsPrimaryKeys) {
		this.selectedItemsPrimaryKeys = selectedItemsPrimaryKeys;
	}

	public void setSelectionType(int selectionType) {
		this.selectionType = selectionType;
	}

}
