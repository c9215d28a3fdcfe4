/*
 * A highlight spanning a start and an end location, with an id, title and comment. It sorts by the
 * page position of its start location. It equals another IHighlightModel only when both start and
 * end locations match, and hashCode uses just the start location, which equal highlights share.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

public class HighlightModel implements IHighlightModel {
	private String id;
	private ILocationModel locationStart;
	private ILocationModel locationEnd;
	private String title;
	private String comment;
	
	public HighlightModel() {
	}
	
	public HighlightModel(ILocationModel locationStart, ILocationModel locationEnd, String title, String comment) {
		this.locationStart = locationStart;
		this.locationEnd = locationEnd;
		this.title = title;
		this.comment = comment;
	}
	
	@Override
	public int compareTo(IHighlightModel highlight) {
		// A missing highlight or start location counts as Double.MIN_VALUE, the smallest positive
		// double; for example, a highlight without a start sorts after one starting at page
		// position -1.0 and before one at 0.5.
		double highlightPagePosition = (highlight != null && highlight.getLocationStart() != null) ? highlight.getLocationStart().getPagePosition() :  Double.MIN_VALUE;
		double thisPagePosition = (locationStart != null) ? locationStart.getPagePosition() :  Double.MIN_VALUE;
		return Double.compare(thisPagePosition,  highlightPagePosition);
	}
	
	@Override
	public boolean equals(Object other) {
		boolean bEquals = true;
		
		if (other == this) {
			bEquals = true;
		} else if (!(other instanceof IHighlightModel)) {
			bEquals = false;			
		} else {
			IHighlightModel otherHighlightModel = (IHighlightModel) other;
			
			// A highlight missing either of its own locations equals only itself.
			if (locationStart != null && locationEnd != null) {
				// The other object's locations may be null here; LocationModel.equals treats null
				// as unequal.
				if (!locationStart.equals(otherHighlightModel.getLocationStart())
					|| !locationEnd.equals(otherHighlightModel.getLocationEnd())) {
					bEquals = false;
				}
			} else {
				bEquals = false;
			}
		}
		
		return bEquals;
	}
	
	@Override
	public String getComment() {
		return comment;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public ILocationModel getLocationEnd() {
		return locationEnd;
	}
	
	@Override
	public ILocationModel getLocationStart() {
		return locationStart;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		
		// Hashes to 0 unless both locations are set, the same condition equals needs, so equal
		// highlights hash alike.
		if (locationStart != null && locationEnd != null) {
			hash = locationStart.hashCode();
		}
		
		return hash;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void setLocationEnd(ILocationModel locationEnd) {
		this.locationEnd = locationEnd;
	}

	@Override
	public void setLocationStart(ILocationModel locationStart) {
		this.locationStart = locationStart;
	}
	
	@Override
	public void setTitle(String title) {
		this.title = title;
	}
}
