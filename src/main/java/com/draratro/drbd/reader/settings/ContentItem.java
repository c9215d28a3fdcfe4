/*
 * Mutable holder for book metadata made of seven strings and five raw lists. It is filled only
 * through setters. The fields have package access and there are no getters, so any code that reads
 * them must be in this package.
 */
package com.draratro.drbd.reader.settings;

import java.util.ArrayList;

/**
 * Wrapper type for book metadata
 **/
public final class ContentItem {
	String title, author, isbn, language, publishDate, coverUrl, description;
	/**
	 * Each list starts empty rather than null. A setter swaps in the passed list by reference,
	 * including null, and does not copy it.
	 */
	ArrayList sections = new ArrayList();
	ArrayList links = new ArrayList();
	ArrayList categories = new ArrayList();
	ArrayList contributors = new ArrayList();
	ArrayList reviews = new ArrayList();


	public ContentItem() {
		super();
	}


	public final void setTitle(String title) {
		this.title = title;
	}


	public final void setSections(ArrayList sections) {
		this.sections = sections;
	}


	public final void setAuthor(String author) {
		this.author = author;
	}


	public final void setLinks(ArrayList links) {
		this.links = links;
	}


	public final void setIsbn(String isbn) {
		this.isbn = isbn;
	}


	public final void setCategories(ArrayList categories) {
		this.categories = categories;
	}


	public final void setLanguage(String language) {
		this.language = language;
	}


	public final void setContributors(ArrayList contributors) {
		this.contributors = contributors;
	}


	/**
	 * Stores the string unchanged; no check is made that it holds only a year.
	 */
	public final void setPublishDate(String yearOnly) {
		this.publishDate = yearOnly;
	}


	public final void setReviews(ArrayList reviews) {
		this.reviews = reviews;
	}


	public final void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}


	public final void setDescription(String description) {
		this.description = description;
	}
	
}
