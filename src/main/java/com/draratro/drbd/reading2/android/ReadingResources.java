/*
 * Holds the reading view's shared drawing resources: a glyph atlas built from a growing glyph set,
 * and a fixed set of named textures. The constructor builds the atlas from digit glyphs and a font
 * size based on RendererConfig display metrics, and creates empty texture holders. Each setter
 * decodes a drawable resource into a bitmap, records its size and uploads it through
 * TextureManager under a fixed name. A null or zero resource, or a failed decode, destroys the
 * texture and zeroes its size instead. Glyph changes rebuild the whole atlas.
 */
package com.draratro.drbd.reading2.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import com.draratro.drbd.reading2.android.graphics.GlyphAtlas;
import com.draratro.drbd.reading2.android.graphics.GlyphAtlasBuilder;
import com.draratro.drbd.reading2.android.graphics.TextureManager;
import com.draratro.drbd.reading2.android.model.TextureResource;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

public class ReadingResources {
	/**
	 * Replaced on every build, so a caller that kept an earlier reference still holds the old
	 * atlas.
	 */
	private GlyphAtlas glyphAtlas;
	/**
	 * Kept so glyphs added by updateGlyphAtlas accumulate across rebuilds.
	 */
	private GlyphAtlasBuilder glyphAtlasBuilder;
	private TextureResource bookmarkLeftCorner;
	private TextureResource bookmarkRightCorner;
	private TextureResource selectionStartHandleHorizontal;
	private TextureResource selectionEndHandleHorizontal;
	private TextureResource selectionStartHandleVertical;
	private TextureResource selectionEndHandleVertical;
	private TextureResource selectionMagnifierHorizontal;
	private TextureResource selectionMagnifierVertical;
	private TextureResource orientationHint;

	public ReadingResources() {
		// make sure all the common digits are in the glyph list
		glyphAtlasBuilder = new GlyphAtlasBuilder();
		glyphAtlasBuilder.addGlyphs("0123456789/-. ");
		glyphAtlasBuilder.setAntiAlias(true);
		glyphAtlasBuilder.setBackgroundColor(Color.TRANSPARENT);
		// The base size is 18 on extra-large screens and 12 otherwise; it is converted for the
		// device density and rounded to whole pixels.
		int fontSize = RendererConfig.isXLargeScreenDevice() ? Math.round(RenderUtils.convertDPIFromBase(18f, RendererConfig.getDisplayMetrics().densityDpi)) : Math.round(RenderUtils.convertDPIFromBase(12f, RendererConfig.getDisplayMetrics().densityDpi));
		glyphAtlasBuilder.setFontSize(fontSize);
		glyphAtlasBuilder.setSize(256, 256);
		glyphAtlasBuilder.setFontColor(Color.parseColor("#999999"));
		glyphAtlasBuilder.setTypeface(Typeface.SERIF);
		glyphAtlas = glyphAtlasBuilder.build();
		// These holders are never reassigned, so references returned by the getters see every
		// later texture load or reset.
		this.bookmarkLeftCorner = new TextureResource();
		this.bookmarkRightCorner = new TextureResource();
		this.selectionStartHandleHorizontal = new TextureResource();
		this.selectionEndHandleHorizontal = new TextureResource();
		this.selectionStartHandleVertical = new TextureResource();
		this.selectionEndHandleVertical = new TextureResource();
		this.selectionMagnifierHorizontal = new TextureResource();
		this.selectionMagnifierVertical = new TextureResource();
		this.orientationHint = new TextureResource();
	}
	
	/**
	 * A resource id of 0 is never a valid Android resource, so it is treated like null. In every
	 * failure case the texture is destroyed and its width and height are set to 0, so callers can
	 * detect a missing image from its size.
	 */
	private static void loadTexture(final String name, final TextureResource texture, Integer resource, Context context) {
		if ( resource != null && resource.intValue() != 0 ) {
			final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
			
			if ( bitmap != null ) {
				texture.setWidth(bitmap.getWidth());
				texture.setHeight(bitmap.getHeight());
				// The texture name is the key under which TextureManager stores this bitmap,
				// paired with the holder's texture handle.
				TextureManager.instance().updateTexture(name, texture.getTexture(), bitmap, true);
			} else {
				texture.setWidth(0);
				texture.setHeight(0);
				TextureManager.instance().destroyTexture(texture.getTexture());
			}
		} else {
			texture.setWidth(0);
			texture.setHeight(0);
			TextureManager.instance().destroyTexture(texture.getTexture());
		}
	}
	
	public TextureResource getBookmarkLeftCorner() {
		return this.bookmarkLeftCorner;
	}
	
	public TextureResource getBookmarkRightCorner() {
		return this.bookmarkRightCorner;
	}
	
	public GlyphAtlas getGlyphAtlas() {
		return glyphAtlas;
	}
	
	public TextureResource getOrientationHint() {
		return this.orientationHint;
	}
	
	public TextureResource getSelectionEndHandleHorizontal() {
		return this.selectionEndHandleHorizontal;
	}
	
	public TextureResource getSelectionEndHandleVertical() {
		return this.selectionEndHandleVertical;
	}
	
	public TextureResource getSelectionMagnifierHorizontal() {
		return this.selectionMagnifierHorizontal;
	}
	
	public TextureResource getSelectionMagnifierVertical() {
		return this.selectionMagnifierVertical;
	}
	
	public TextureResource getSelectionStartHandleHorizontal() {
		return this.selectionStartHandleHorizontal;
	}
	
	public TextureResource getSelectionStartHandleVertical() {
		return this.selectionStartHandleVertical;
	}
	
	/**
	 * Rebuilds from the builder's current glyphs and settings without adding any glyphs.
	 */
	public void loadGlyphAtlas() {
		glyphAtlas = glyphAtlasBuilder.build();
	}
	
	/**
	 * Each setter below passes its own fixed texture name; passing a null resource clears that
	 * texture.
	 */
	public void setBookmarkLeftCorner(Integer resource, Context context) {
		loadTexture("LeftBookmarkCorner", this.bookmarkLeftCorner, resource, context);
	}
	
	public void setBookmarkRightCorner(Integer resource, Context context) {
		loadTexture("RightBookmarkCorner", this.bookmarkRightCorner, resource, context);
	}
	
	public void setOrientationHint(Integer resource, Context context) {
		loadTexture("OrientationHint", this.orientationHint, resource, context);
	}
	
	public void setSelectionEndHandleHorizontal(Integer resource, Context context) {
		loadTexture("SelectionEndHandleHorizontal", this.selectionEndHandleHorizontal, resource, context);
	}
	
	public void setSelectionEndHandleVertical(Integer resource, Context context) {
		loadTexture("SelectionEndHandleVertical", this.selectionEndHandleVertical, resource, context);
	}
	
	public void setSelectionMagnifierHorizontal(Integer resource, Context context) {
		loadTexture("SelectionMagnifierHorizontal", this.selectionMagnifierHorizontal, resource, context);
	}
	
	public void setSelectionMagnifierVertical(Integer resource, Context context) {
		loadTexture("SelectionMagnifierVertical", this.selectionMagnifierVertical, resource, context);
	}
	public void setSelectionStartHandleHorizontal(Integer resource, Context context) {
		loadTexture("SelectionStartHandleHorizontal", this.selectionStartHandleHorizontal, resource, context);
	}
	
	public void setSelectionStartHandleVertical(Integer resource, Context context) {
		loadTexture("SelectionStartHandleVertical", this.selectionStartHandleVertical, resource, context);
	}
	
	/**
	 * The new glyphs are added to the builder's accumulated set, and the atlas is rebuilt in full
	 * on each call.
	 */
	public void updateGlyphAtlas(String glyphs) {
		glyphAtlasBuilder.addGlyphs(glyphs);
		glyphAtlas = glyphAtlasBuilder.build();
	}
}
