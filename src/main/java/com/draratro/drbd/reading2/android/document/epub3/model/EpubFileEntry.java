/*
 * Mutable holder for a file's path and MIME type, filled in through setters; both stay null until
 * set.
 */
package com.draratro.drbd.reading2.android.document.epub3.model;

public class EpubFileEntry {

	private String path;
	private String mimeType;
	
	public String getMimeType() {
		return mimeType;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
}
