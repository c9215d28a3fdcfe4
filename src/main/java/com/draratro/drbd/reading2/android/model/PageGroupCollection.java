/*
 * Keeps groups in the order added and answers page queries by asking each group in turn, so
 * matching follows each group's own hasPage and updatePage.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The page groups a document controller keeps (previous, current and next).
 */
public class PageGroupCollection implements Iterable<IPageGroupModel> {
	private final List<IPageGroupModel> groups = new ArrayList<IPageGroupModel>();

	public PageGroupCollection() {
	}

	public void add(PageGroupModel group) {
		groups.add(group);
	}

	@Override
	public Iterator<IPageGroupModel> iterator() {
		return groups.iterator();
	}

	public boolean hasPage(IPageModel page) {
		for (IPageGroupModel group : groups) {
			if (group.hasPage(page)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when every page of pages is in one of the groups.
	 */
	public boolean hasPages(IPageGroupModel pages) {
		// An empty pages group gives true.
		for (IPageModel page : pages) {
			if (!hasPage(page)) {
				return false;
			}
		}
		return true;
	}

	public void setPageLayout(IPageLayoutModel pageLayout) {
		// Passes the same layout object to every group.
		for (IPageGroupModel group : groups) {
			group.setPageLayout(pageLayout);
		}
	}

	/**
	 * Copies page into the group page it matches; false when no group holds it.
	 */
	public boolean updatePage(IPageModel page) {
		for (IPageGroupModel group : groups) {
			// Stops at the first group that takes the page, so a page held by two groups is
			// updated only in the first.
			if (group.updatePage(page)) {
				return true;
			}
		}
		return false;
	}
}
