/*
 * Pairs one texture with a character-keyed map of glyph positions in it; it is built within this
 * package, and a character the builder left out has no entry.
 */
package com.draratro.drbd.reading2.android.graphics;

import java.util.Map;

/**
 * A texture holding pre-rendered glyphs, and where each glyph lies in it.
 */
public class GlyphAtlas {
	private final Texture texture;
	private final Map<Character, GlyphAtlasItem> items;

	GlyphAtlas(Texture texture, Map<Character, GlyphAtlasItem> items) {
		this.texture = texture;
		this.items = items;
	}

	/**
	 * The glyph for ch, or null when the atlas does not hold it.
	 */
	public GlyphAtlasItem get(char ch) {
		return items.get(Character.valueOf(ch));
	}

	public Texture getTexture() {
		return texture;
	}
}
