/*
 * References a manifest item by id and records which page-spread side it asks for; its spread can
 * be changed after construction.
 */
package com.draratro.drbd.reading2.android.document.epub3.model;

public class SpineItemRef {

	/**
	 * None marks a reference with no side; NavigationMap.generate may give the first such entry a
	 * side.
	 */
	public enum PageSpreadEnum { None, Left, Right, Center }
	
	private String id;
	private PageSpreadEnum pageSpread;
	
	public SpineItemRef(String id, PageSpreadEnum pageSpread) {
		this.id = id;
		this.pageSpread = pageSpread;
	}
	
	public String getId() {
		return id;
	}
	
	public PageSpreadEnum getPageSpread() {
		return pageSpread;
	}
	
	public void setPageSpread(PageSpreadEnum pageSpread) {
		this.pageSpread = pageSpread;
	}
	
	@Override
	public String toString() {
		return "SpineItemRef - id:" + id + " spread:" + pageSpread;
	}
}
