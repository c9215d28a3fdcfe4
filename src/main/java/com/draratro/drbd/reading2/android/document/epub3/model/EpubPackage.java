/*
 * Collects the parsed description of a publication: manifest items, binding items and spine
 * references in three lists, plus rendering settings such as version, viewport and page
 * progression, each with a default. Callers fill it through the add overloads and setters, then
 * query it. Lookups walk the lists in insertion order. Spine and manifest are linked only by id,
 * so getEntryBySpineIndex and getSpineIndex translate between them, and NavigationMap.generate
 * reads the spine, manifest and relative path to build its chapters.
 */
package com.draratro.drbd.reading2.android.document.epub3.model;

import java.util.ArrayList;
import java.util.List;

public class EpubPackage {

	public enum EpubVersion {
		Version2, Version3
	}

	public enum PageProgressionEnum { 
		Unknown,
		LeftToRight,
		RightToLeft 
	}
	
	public enum OrientationEnum {
		Portrait,
		Landscape,
		Auto
	}
	
	public enum PageSpreadEnum {
		Unknown, 
		Full, 
		Double,
		Auto
	}
	
	public enum RenditionEnum {
		Fixed,
		Reflow
	}

	public EpubPackage() {
	}
	
	// Defaults
	private EpubVersion epubVersion = EpubVersion.Version2;
	private String opfRelativePath = null;
	private float omfVersion = 0.0f;
	/**
	 * Viewport size has no explicit default, so both read 0 until setViewport is called.
	 */
	private int viewportWidth;
	private int viewportHeight;
	private boolean encrypted = false;
	private PageProgressionEnum pageProgression = PageProgressionEnum.Unknown;
	private RenditionEnum rendition = RenditionEnum.Reflow;
	private PageSpreadEnum pageSpread = PageSpreadEnum.Auto;
	private OrientationEnum orientation = OrientationEnum.Auto;

	/**
	 * Raw lists holding ManifestItem, BindingItem and SpineItemRef respectively; the getters
	 * return these same lists, so changes a caller makes to them change the package.
	 */
	private final List opfEntries = new ArrayList();
	private final List bindingEntries = new ArrayList();
	private final List spineEntries = new ArrayList();

	public void add(BindingItem binding) {
		bindingEntries.add(binding);
	}

	/**
	 * Duplicate ids are not rejected; the lookups below return the first item added.
	 */
	public void add(ManifestItem opf) {
		opfEntries.add(opf);
	}
	
	public void add(SpineItemRef ref) {
		spineEntries.add(ref);
	}
	
	public List getBindingEntries() {
		return bindingEntries;
	}
	
	/**
	 * Linear scan returning the first manifest item whose id equals the argument, or null when
	 * none matches.
	 */
	public ManifestItem getEntryByID(String id) {
		ManifestItem result = null;
		for (java.util.Iterator iter = opfEntries.iterator(); iter.hasNext();) {
		    ManifestItem item = (ManifestItem) iter.next();
		    if (item.getId().equals(id)) {
		    	result = item;
		    	break;
		    }
		}
		
		return result;
	}

	/**
	 * Items with a null path are skipped, so a null argument never matches and yields null.
	 */
	public ManifestItem getEntryByPath(String path) {
		ManifestItem result = null;
		for (java.util.Iterator iter = opfEntries.iterator(); iter.hasNext();) {
		    ManifestItem item = (ManifestItem) iter.next();
		    if (item.getPath() != null && item.getPath().equals(path)) {
		    	result = item;
		    	break;
		    }
		}
		
		return result;
	}
	
	/**
	 * An index outside 0 to size minus 1 returns null instead of throwing; e.g. with three spine
	 * entries, index 3 gives null.
	 */
	public ManifestItem getEntryBySpineIndex(int index) {
		ManifestItem entry = null;
		
		if ((index>=0) && (index < spineEntries.size())) {
			SpineItemRef ref = (SpineItemRef) spineEntries.get(index);
			entry = ref == null ? null : getEntryByID(ref.getId());
		}
		
		return entry;
	}
	
	public EpubVersion getEpubVersion() {
		return epubVersion;
	}


	public String getIdByPath(String path) {
		ManifestItem item = getEntryByPath(path);
		return item != null ? item.getId() : null;
	}
	 
	public float getOMFVersion() {
		return omfVersion;
	}

	public List getOPFEntries() {
		return opfEntries;
	}

	public String getOPFRelativePath() {
		return opfRelativePath;
	}

	public OrientationEnum getOrientation() {
		return orientation;
	}

	public PageProgressionEnum getPageProgression() {
		return pageProgression;
	}

	public PageSpreadEnum getPageSpread() {
		return pageSpread;
	}

	public RenditionEnum getRendition() {
		return rendition;
	}
	
	/**
	 * Returns the first spine reference whose id equals the argument, or null.
	 */
	public SpineItemRef getSpineById(String id) {
		SpineItemRef foundRef = null;
		for (java.util.Iterator iter = spineEntries.iterator(); iter.hasNext();) {
			SpineItemRef ref = (SpineItemRef) iter.next();
		    if (ref.getId().equals(id)) {
		    	foundRef = ref;
		    	break;
		    }
		}
		
		return foundRef;
	}

	public List getSpineEntries() {
		return spineEntries;
	}

	/**
	 * Maps a path to its manifest id, then to that id's first spine position; returns -1 if the
	 * path is not in the manifest or its id is not in the spine. E.g. path ch2.xhtml with id c2
	 * and spine [c1, c2] gives 1.
	 */
	public int getSpineIndex(String path) {
		int index = -1;
		String id = getIdByPath(path);
		if (id != null) {
			for (int i=0; i< spineEntries.size(); i++) {
				SpineItemRef ref = (SpineItemRef) spineEntries.get(i);
				if (ref.getId().equals(id)) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	public int getViewportHeight() {
		return viewportHeight;
	}

	public int getViewportWidth() {
		return viewportWidth;
	}
	
	/**
	 * True as soon as any spine reference has the given spread; an empty spine gives false.
	 */
	public boolean hasSpreadOfType(SpineItemRef.PageSpreadEnum type) {
		boolean found = false;
		
		for (int i=0; i< spineEntries.size(); i++) {
			SpineItemRef ref = (SpineItemRef) spineEntries.get(i);
			if (ref.getPageSpread() == type) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public void setEpubVersion(EpubVersion epubVersion) {
		this.epubVersion = epubVersion;
	}

	public void setOMFVersion(float omfVersion) {
		this.omfVersion = omfVersion;
	}

	public void setOPFRelativePath(String opfRelativePath) {
		this.opfRelativePath = opfRelativePath;
	}

	public void setOrientation(OrientationEnum orientation) {
		this.orientation = orientation;
	}

	public void setPageProgression(PageProgressionEnum pageProgression) {
		this.pageProgression = pageProgression;
	}

	public void setPageSpread(PageSpreadEnum pageSpread) {
		this.pageSpread = pageSpread;
	}

	public void setRendition(RenditionEnum rendition) {
		this.rendition = rendition;
	}

	/**
	 * Width and height are set together and stored without range checks.
	 */
	public void setViewport(int viewportWidth, int viewportHeight) {
		this.viewportWidth = viewportWidth;
		this.viewportHeight = viewportHeight;
	}
}
