/*
 * Holds one reading theme as mutable fields: the paper, page, binding and peel colours, the text
 * and link colours, the bookmark corner image ids and a flag that keeps the book's own colours. A
 * new theme starts with white paper, background and peel background, gray binding and black peel
 * shadows. It has no text or link colour and zero image ids. setValues lets one theme take on
 * another's look while keeping its own id and name. The shared day instance serves as the starting
 * point that other themes and the settings panel copy from.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.graphics.Color;

/**
 * A reading theme (Day, Night, Paper): page, text, link and frame colours and the bookmark corner
 * images. A theme that uses the document defaults keeps the book's own text and paper colours.
 */
public class PageThemeModel {
	/**
	 * The day theme, the default of every setting. The settings panel copies its values in.
	 */
	public static final PageThemeModel day = new PageThemeModel(0, "Day");

	private final int id;
	private final String name;
	/**
	 * Starts true, so a newly built theme shows the book's own text and paper colours until this
	 * is cleared.
	 */
	private boolean useDocumentDefaults = true;
	private Color paperColor = new Color(Color.WHITE);
	/**
	 * Text and link colours have no default, so they stay null until they are set or copied in.
	 */
	private Color textColor;
	private Color linkColor;
	private Color backgroundColor = new Color(Color.WHITE);
	private Color bindingColor = new Color(Color.GRAY);
	private Color peelBackgroundColor = new Color(Color.WHITE);
	private Color peelInnerShadowColor = new Color(Color.BLACK);
	private Color peelOuterShadowColor = new Color(Color.BLACK);
	/**
	 * Both image ids are 0 until set or copied; setValues carries them over together with the
	 * colours.
	 */
	private int bookmarkCornerLeftResourceId;
	private int bookmarkCornerRightResourceId;

	/**
	 * @param id
	 *            string resource id of the theme's display name
	 * @param name
	 *            name the theme is stored under
	 */
	public PageThemeModel(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Copies every value but id and name.
	 */
	public void setValues(PageThemeModel source) {
		// Every field is assigned by reference, so afterwards both themes hold the same Color
		// objects. A Color changed in place through either theme shows in both, for example a
		// target that copied from day.
		this.useDocumentDefaults = source.useDocumentDefaults;
		this.paperColor = source.paperColor;
		this.textColor = source.textColor;
		this.linkColor = source.linkColor;
		this.backgroundColor = source.backgroundColor;
		this.bindingColor = source.bindingColor;
		this.peelBackgroundColor = source.peelBackgroundColor;
		this.peelInnerShadowColor = source.peelInnerShadowColor;
		this.peelOuterShadowColor = source.peelOuterShadowColor;
		this.bookmarkCornerLeftResourceId = source.bookmarkCornerLeftResourceId;
		this.bookmarkCornerRightResourceId = source.bookmarkCornerRightResourceId;
	}

	public boolean getUseDocumentDefaults() {
		return useDocumentDefaults;
	}

	public void setUseDocumentDefaults(boolean useDocumentDefaults) {
		this.useDocumentDefaults = useDocumentDefaults;
	}

	public Color getPaperColor() {
		return paperColor;
	}

	/**
	 * The colour is stored as given, even null; ReadingMode skips a null paper colour and keeps
	 * the previous content background.
	 */
	public void setPaperColor(Color paperColor) {
		this.paperColor = paperColor;
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	public Color getLinkColor() {
		return linkColor;
	}

	public void setLinkColor(Color linkColor) {
		this.linkColor = linkColor;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		// A null here makes ReadingMode leave the renderer's background as it was.
		this.backgroundColor = backgroundColor;
	}

	public Color getBindingColor() {
		return bindingColor;
	}

	public void setBindingColor(Color bindingColor) {
		// A null here makes ReadingMode leave the book's binding colour as it was.
		this.bindingColor = bindingColor;
	}

	public Color getPeelBackgroundColor() {
		return peelBackgroundColor;
	}

	public void setPeelBackgroundColor(Color peelBackgroundColor) {
		// PageMeshRenderable copies this colour into its own Color when the theme is applied, and
		// falls back to white for null.
		this.peelBackgroundColor = peelBackgroundColor;
	}

	public Color getPeelInnerShadowColor() {
		return peelInnerShadowColor;
	}

	public void setPeelInnerShadowColor(Color peelInnerShadowColor) {
		this.peelInnerShadowColor = peelInnerShadowColor;
	}

	public Color getPeelOuterShadowColor() {
		return peelOuterShadowColor;
	}

	public void setPeelOuterShadowColor(Color peelOuterShadowColor) {
		this.peelOuterShadowColor = peelOuterShadowColor;
	}

	public int getBookmarkCornerLeftResourceId() {
		return bookmarkCornerLeftResourceId;
	}

	public void setBookmarkCornerLeftResourceId(int bookmarkCornerLeftResourceId) {
		this.bookmarkCornerLeftResourceId = bookmarkCornerLeftResourceId;
	}

	public int getBookmarkCornerRightResourceId() {
		return bookmarkCornerRightResourceId;
	}

	public void setBookmarkCornerRightResourceId(int bookmarkCornerRightResourceId) {
		this.bookmarkCornerRightResourceId = bookmarkCornerRightResourceId;
	}
}
