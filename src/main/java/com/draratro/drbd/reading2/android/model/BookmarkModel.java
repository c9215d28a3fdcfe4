/*
 * A bookmark with an id, location, title and comment, whose ordering, equality and hash depend
 * only on its location. compareTo orders by the location's page position, while equals and
 * hashCode use the location itself.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

public class BookmarkModel implements IBookmarkModel {
	private String id;
	private ILocationModel location;
	private String title;
	private String comment;
	
	public BookmarkModel() {
	}
	
	public BookmarkModel(ILocationModel location) {
		setLocation(location);
	}
	
	@Override
	public int compareTo(IBookmarkModel bookmark) {
		// A missing bookmark or location counts as Double.MIN_VALUE, the smallest positive double,
		// so a bookmark without a location compares greater than one whose page position is -1.0.
		double bookmarkPagePosition = (bookmark != null && bookmark.getLocation() != null) ? bookmark.getLocation().getPagePosition() :  Double.MIN_VALUE;
		double thisPagePosition = (location != null) ? location.getPagePosition() :  Double.MIN_VALUE;
		return Double.compare(thisPagePosition,  bookmarkPagePosition);
	}
	
	@Override
	public boolean equals(Object other) {
		boolean bEquals = false;
		
		if (other == this) {
			bEquals = true;
		} else if (other instanceof IBookmarkModel) {
			// Without a location a bookmark equals only itself, even against another bookmark that
			// also lacks one; otherwise it equals any IBookmarkModel whose location equals this
			// one.
			if (location != null) {
				IBookmarkModel otherBookmarkModel = (IBookmarkModel) other;
				bEquals = location.equals(otherBookmarkModel.getLocation());
			}
		}
		
		return bEquals;
	}
	
	public String getComment() {
		return comment;
	}
	
	public String getId() {
		return id;
	}

	public ILocationModel getLocation() {
		return location;
	}
	
	
	public String getTitle() {
		return title;
	}
	
	@Override
	public int hashCode() {
		int hash = 0;
		
		// A bookmark without a location hashes to 0, and bookmarks with equal locations share the
		// location's hash, matching equals.
		if (location != null) {
			hash = location.hashCode();
		}
		
		return hash;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setLocation(ILocationModel location) {
		this.location = location;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

}
