/*
 * Builds an ordered chapter list from a package's spine, each chapter pairing a document path with
 * the page side it should occupy. generate copies the spine, may give the first entry a side based
 * on the page progression, then turns each reference whose manifest item has a path into a
 * Chapter. Chapters are then fetched by position or by document path.
 */
package com.draratro.drbd.reading2.android.document.epub3.model;

import java.util.ArrayList;
import java.util.List;

public class NavigationMap {

	public enum PageSide { Left, Right, Center, None }
	
	public static class Chapter {
		String documentId;
		PageSide side;
		
		public Chapter(String documentId, PageSide side) {
			this.documentId = documentId;
			this.side = side;
		}
		
		public String getDocumentId() {
			return documentId;
		}
		
		public PageSide getSide() {
			return side;
		}
		
		@Override
		public String toString() {
			return "documentID:" + documentId + " side:" + side;
		}
	}
	
	private final List chapters = new ArrayList();
	/**
	 * generate overwrites this default with the package's progression.
	 */
	private EpubPackage.PageProgressionEnum pageProgression = EpubPackage.PageProgressionEnum.RightToLeft;

	/**
	 * Private so instances come only from generate.
	 */
	private NavigationMap() {
		
	}

	public static NavigationMap generate(EpubPackage ep) {
		NavigationMap map = new NavigationMap();
		map.setPageProgression(ep.getPageProgression());
		                                                                                        
		// Working on a copy leaves the package's spine untouched as entries are replaced and
		// removed below.
		ArrayList spineRefs = new ArrayList(ep.getSpineEntries());
		
		//
		// Give the first spine entry a side if it has none
		if (!spineRefs.isEmpty()) {
			SpineItemRef ref = (SpineItemRef) spineRefs.get(0);
			// Left-to-right books put the first entry on the right side, right-to-left ones on the
			// left; an Unknown progression leaves it with no side. The replacement is a new
			// reference, so the package's own reference keeps None.
			if (ref.getPageSpread() == SpineItemRef.PageSpreadEnum.None) {
				if (ep.getPageProgression() == EpubPackage.PageProgressionEnum.LeftToRight) {
					spineRefs.remove(0);
					spineRefs.add(0, new SpineItemRef(ref.getId(), SpineItemRef.PageSpreadEnum.Right));
				} else if (ep.getPageProgression() == EpubPackage.PageProgressionEnum.RightToLeft) {
					spineRefs.remove(0);
					spineRefs.add(0, new SpineItemRef(ref.getId(), SpineItemRef.PageSpreadEnum.Left));
				}
			}
		}
		
		while (!spineRefs.isEmpty()) {
			SpineItemRef ref = (SpineItemRef) spineRefs.remove(0);
			ManifestItem item = ep.getEntryByID(ref.getId());
			// References whose id is not in the manifest, or whose item has no path, are dropped,
			// so chapter positions can differ from spine positions.
			if ((item != null) && (item.getPath() != null)) {
				// E.g. relative path OEBPS/ and item path ch1.xhtml give OEBPS/ch1.xhtml.
				String documentID = ep.getOPFRelativePath() + item.getPath();
				
				if (ref.getPageSpread() == SpineItemRef.PageSpreadEnum.Left) {
					map.chapters.add(new Chapter(documentID, PageSide.Left));
				} else if (ref.getPageSpread() == SpineItemRef.PageSpreadEnum.Right) {
					map.chapters.add(new Chapter(documentID, PageSide.Right));
				} else if (ref.getPageSpread() == SpineItemRef.PageSpreadEnum.Center) {
					map.chapters.add(new Chapter(documentID, PageSide.Center));
				} else {
					map.chapters.add(new Chapter(documentID, PageSide.None));
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Indexes the list directly, so an index outside the chapter count throws
	 * IndexOutOfBoundsException.
	 */
	public Chapter getChapter(int chapter) {
		return (Chapter) chapters.get(chapter);
	}
	
	/**
	 * Returns the first chapter whose document id equals the argument; null input or no match
	 * gives null.
	 */
	public Chapter getChapter(String documentID) {
		Chapter chapter = null;
		
		if (documentID != null) {
			for (java.util.Iterator iter = chapters.iterator(); iter.hasNext();) {
				Chapter ch = (Chapter) iter.next();
				
				if (ch.getDocumentId().equals(documentID)) {
					chapter = ch;
					break;
				}
			}
		}
		
		return chapter;
	}

	public int getChapterCount() {
		return chapters.size();
	}

	public EpubPackage.PageProgressionEnum getPageProgression() {
		return pageProgression;
	}

	public void setPageProgression(EpubPackage.PageProgressionEnum pageProgression) {
		this.pageProgression = pageProgression;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
	
		for (int i=0; i<chapters.size(); i++) {
			b.append(i);
			b.append(" - ");
			b.append(chapters.get(i));
			b.append("\n");
		}
		return b.toString();
	}
}
