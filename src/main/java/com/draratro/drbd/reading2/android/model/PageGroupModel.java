/*
 * Keeps one or two PageModels for a spread. List position gives left and right; jump offsets give
 * lower and higher, which may differ from left and right once swapPageOrder reverses the list.
 * Turning moves content between the existing page objects with assign; only changePageCount adds
 * or removes objects. populate asks the document for navigation info, then renders each populated
 * page. Almost every method is synchronized on the group.
 */
package com.draratro.drbd.reading2.android.model;

import android.os.Handler;

import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.graphics.RenderBuffer;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IDocument;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModelListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The pages shown together, one or two, ordered from left to right. The lower page is the one
 * with the smaller jump offset, the higher page the one with the larger; in a one-page group both
 * are the same page. Pages are matched by jump id and jump offset.
 */
public class PageGroupModel implements IPageGroupModel {
	/**
	 * Left to right; empty only when constructed with count 0, in which case the left, right,
	 * lower and higher getters throw.
	 */
	private final List<PageModel> pages = new ArrayList<PageModel>();

	public PageGroupModel(int count) {
		for (int i = 0; i < count; i++) {
			pages.add(new PageModel(0));
		}
	}

	/**
	 * A copy whose pages share the source pages' content (see PageModel.assign).
	 */
	public PageGroupModel(IPageGroupModel source) {
		for (int i = 0; i < source.count(); i++) {
			pages.add(new PageModel(source.get(i)));
		}
	}

	public PageGroupModel(PageGroupModel source) {
		this((IPageGroupModel) source);
	}

	//--------------------
	// Page order
	//--------------------
	@Override
	public synchronized int count() {
		return pages.size();
	}

	@Override
	public synchronized IPageModel get(int index) {
		return pages.get(index);
	}

	@Override
	public synchronized IPageModel getLeftPage() {
		return pages.get(0);
	}

	@Override
	public synchronized IPageModel getRightPage() {
		return pages.get(pages.size() - 1);
	}

	@Override
	public synchronized IPageModel getLowerPage() {
		// Strict comparison keeps the leftmost page on a tie. After swapPageOrder, offsets [5, 4]
		// from left to right make the right page the lower one.
		PageModel lower = pages.get(0);
		for (PageModel page : pages) {
			if (page.getJumpOffset() < lower.getJumpOffset()) {
				lower = page;
			}
		}
		return lower;
	}

	@Override
	public synchronized IPageModel getHigherPage() {
		// Starts from the rightmost page, so on a tie the rightmost wins; in a one-page group this
		// is the same page as getLowerPage.
		PageModel higher = pages.get(pages.size() - 1);
		for (PageModel page : pages) {
			if (page.getJumpOffset() > higher.getJumpOffset()) {
				higher = page;
			}
		}
		return higher;
	}

	public synchronized IPageModel getByJumpInfo(int jumpId, int jumpOffset) {
		for (PageModel page : pages) {
			if (page.getJumpId() == jumpId && page.getJumpOffset() == jumpOffset) {
				return page;
			}
		}
		return null;
	}

	/**
	 * Reverses the page objects, so left and right change while lower and higher stay with the
	 * same pages.
	 */
	public synchronized void swapPageOrder() {
		Collections.reverse(pages);
	}

	/**
	 * Adds or removes pages at the right end. New pages carry the jump id of the group.
	 */
	public synchronized void changePageCount(int count) {
		while (pages.size() > count) {
			pages.remove(pages.size() - 1);
		}
		while (pages.size() < count) {
			// Pages added here are not registered with listeners already given to
			// registerPageListener.
			pages.add(new PageModel(pages.isEmpty() ? 0 : pages.get(0).getJumpId()));
		}
	}

	/**
	 * Resets every page to jumpId. With direction 0 the pages get offsets startOffset,
	 * startOffset + 1, ... from left to right; otherwise startOffset + direction, startOffset + 2 *
	 * direction, ...
	 */
	public synchronized void resetPages(int jumpId, int startOffset, int direction) {
		for (int i = 0; i < pages.size(); i++) {
			// Example with two pages and startOffset 10: direction 0 gives 10 and 11, direction 1
			// gives 11 and 12, direction -1 gives 9 and 8, which makes the right page the lower
			// one.
			int offset = direction == 0 ? startOffset + i : startOffset + (i + 1) * direction;
			pages.get(i).reset(jumpId, offset);
		}
	}

	/**
	 * Takes over the content of source, page by page.
	 */
	public synchronized void assignPages(PageGroupModel source) {
		// Resizes first so index i exists on both sides.
		changePageCount(source.count());
		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).assign(source.get(i));
		}
	}

	/**
	 * Moves the content one page backward: the higher page's content leaves the group and is
	 * returned as a copy, the lower page's content moves to the higher page, and incoming, if not
	 * null, becomes the lower page.
	 */
	public synchronized PageModel shiftBackward(PageModel incoming) {
		PageModel lower = (PageModel) getLowerPage();
		PageModel higher = (PageModel) getHigherPage();
		// Copied before any assign, so the leaving content survives the overwrite.
		PageModel out = new PageModel(higher);
		// Order matters: higher takes lower's content before lower is overwritten. In a one-page
		// group lower and higher are one page, so incoming replaces it and out holds what it was.
		// With incoming null, lower keeps its content, so a two-page group then holds it on both
		// pages.
		higher.assign(lower);
		if (incoming != null) {
			lower.assign(incoming);
		}
		return out;
	}

	/**
	 * Mirror of shiftBackward: the lower page's content leaves, the higher page's content moves to
	 * the lower page, and incoming becomes the higher page.
	 */
	public synchronized PageModel shiftForward(PageModel incoming) {
		PageModel lower = (PageModel) getLowerPage();
		PageModel higher = (PageModel) getHigherPage();
		PageModel out = new PageModel(lower);
		// Same order rule: higher is overwritten only after lower has taken its content.
		lower.assign(higher);
		if (incoming != null) {
			higher.assign(incoming);
		}
		return out;
	}

	@Override
	public synchronized Iterator<IPageModel> iterator() {
		// Iterates a snapshot, so the pages may change while a caller walks it without a
		// ConcurrentModificationException.
		return new ArrayList<IPageModel>(pages).iterator();
	}

	/**
	 * From left to right, or from right to left when reverse is set.
	 */
	public synchronized Iterator<IPageModel> iterator(boolean reverse) {
		List<IPageModel> list = new ArrayList<IPageModel>(pages);
		if (reverse) {
			Collections.reverse(list);
		}
		return list.iterator();
	}

	//--------------------
	// Population
	//--------------------
	/**
	 * Fills the pages from the document and renders them. The navigation info comes from
	 * reference when that group is populated (its page numbers and jump offsets anchor this
	 * group); otherwise from anchorLocation, which lies on the page with jump offset offset. Each
	 * populated page is rendered into its own buffer, which is freed once the texture has taken
	 * it, and gets its element info. Pages are visited from right to left when reverse is set.
	 */
	public void populate(IDocument document, ILocationModel anchorLocation, int offset, boolean reverse,
			PageGroupModel reference) {
		// Marks every page as requested and loading before the document call, so each page reads
		// as loading for the whole fetch.
		for (PageModel page : new ArrayList<PageModel>(pages)) {
			page.setLoadRequested(true);
			page.setLoading(true);
		}

		// A null reference, or one with no populated page, falls back to the anchor location.
		if (reference != null && reference.hasPopulated()) {
			document.populatePageNavigationInfo(this, reference);
		} else {
			document.populatePageNavigationInfo(this, anchorLocation, offset);
		}

		Iterator<IPageModel> iterator = iterator(reverse);
		while (iterator.hasNext()) {
			PageModel page = (PageModel) iterator.next();
			// Pages the document left unpopulated just stop loading; no buffer is made for them.
			if (!page.isPopulated()) {
				page.setLoading(false);
				continue;
			}

			final RenderBuffer buffer = new RenderBuffer();
			// On a failed render the buffer is freed at once and the page is not marked rendered.
			if (document.renderPage(page, buffer) != ReaderErrors.DocumentRenderErrors.None) {
				buffer.destroy();
				page.setLoading(false);
				continue;
			}

			document.populatePageElementInfo(page);
			page.setRendered(true);
			page.setLoading(false);
			// Ownership passes to the page: the only later release of this buffer is the callback
			// handed over here.
			page.applyRenderBuffer(buffer, new Runnable() {
				@Override
				public void run() {
					buffer.destroy();
				}
			});
		}
	}

	@Override
	public synchronized boolean hasPopulated() {
		for (PageModel page : pages) {
			if (page.isPopulated()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when every page is populated or hidden.
	 */
	public synchronized boolean isCompletelyPopulated() {
		// An empty group counts as completely populated, while hasPopulated gives false for it.
		for (PageModel page : pages) {
			if (!page.isPopulated() && !page.isHidden()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized boolean hasLink() {
		for (PageModel page : pages) {
			if (page.hasLink()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized boolean hasHighlight() {
		for (PageModel page : pages) {
			if (page.hasHighlight()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized boolean hasBookmark() {
		for (PageModel page : pages) {
			if (page.hasBookmark()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized boolean hasCentered() {
		for (PageModel page : pages) {
			if (page.isCentered()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean canPrev() {
		// Asks the lower page, so in right-to-left order the check still follows offsets rather
		// than screen side.
		return getLowerPage().canPrevious();
	}

	@Override
	public boolean canNext() {
		return getHigherPage().canNext();
	}

	@Override
	public ILocationModel getStartLocation() {
		// The span runs from the lower page's start to the higher page's end, whichever sides they
		// are on.
		return getLowerPage().getLocationStart();
	}

	@Override
	public ILocationModel getEndLocation() {
		return getHigherPage().getLocationEnd();
	}

	//--------------------
	// Updates
	//--------------------
	@Override
	public synchronized void setPageLayout(IPageLayoutModel pageLayout) {
		for (PageModel page : pages) {
			page.setPageLayout(pageLayout);
		}
	}

	@Override
	public synchronized boolean hasPage(IPageModel page) {
		if (page != null) {
			for (PageModel candidate : pages) {
				// Matching goes through PageModel.equals; a null page is never found.
				if (candidate.equals(page)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies page into the group's page with the same jump id and offset; false when there is
	 * none.
	 */
	@Override
	public synchronized boolean updatePage(IPageModel page) {
		for (PageModel candidate : pages) {
			if (candidate.equals(page)) {
				candidate.assign(page);
				return true;
			}
		}
		return false;
	}

	public synchronized void clearSearchResults() {
		for (PageModel page : pages) {
			page.clearSearchResults();
		}
	}

	public synchronized void removeBookmarks(List<IBookmarkModel> bookmarks) {
		for (PageModel page : pages) {
			page.removeBookmarks(bookmarks);
		}
	}

	public synchronized void removeHighlights(List<IHighlightModel> highlights) {
		for (PageModel page : pages) {
			page.removeHighlights(highlights);
		}
	}

	@Override
	public synchronized void registerPageListener(IPageModelListener listener, Handler handler) {
		for (PageModel page : pages) {
			page.registerListener(listener, handler);
		}
	}

	@Override
	public synchronized void unregisterPageListener(IPageModelListener listener) {
		for (PageModel page : pages) {
			page.unregisterListener(listener);
		}
	}
}
