/*
 * Holds one manifest record: an id, a path, a media type, a properties string and a media-overlay
 * reference, fixed at construction and exposed through getters.
 */
package com.draratro.drbd.reading2.android.document.epub3.model;

public class ManifestItem {

	private String id;
	private String path;
	private String mediaType;
	private String properties;
	private String mediaOverlay;
	
	/**
	 * Arguments are stored as given with no checks, so any of them may be null; EpubPackage
	 * lookups match on the id and path.
	 */
	public ManifestItem(String id, String path, String mediaType, String properties, String mediaOverlay) {
		this.id = id;
		this.path = path;
		this.mediaType = mediaType;
		this.properties = properties;
		this.mediaOverlay = mediaOverlay;
	}

	public String getId() {
		return id;
	}
	
	public String getMediaOverlay() {
		return mediaOverlay;
	}
	
	public String getMediaType() {
		return mediaType;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getProperties() {
		return properties;
	}
		
	@Override
	public String toString() {
		return "ManifestItem - id:" + id + " mediaType:" + mediaType + " path:" + path + " properties:" + properties + " mediaOverlay:" + mediaOverlay; 
	}
}
