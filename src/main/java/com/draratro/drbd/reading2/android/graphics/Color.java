/*
 * Keeps four float channels and converts between them and packed 0xAARRGGBB ints or "#rrggbb"
 * text. Output goes through channel, which clamps each value to 0..1 before scaling to 0..255.
 */
package com.draratro.drbd.reading2.android.graphics;

/**
 * RGBA colour with float channels from 0 to 1, as the renderer hands them to OpenGL.
 */
public class Color {
	public static final Color BLACK = new Color(0.0f, 0.0f, 0.0f);
	public static final Color BLUE = new Color(0.0f, 0.0f, 1.0f);
	public static final Color GRAY = new Color(0.5f, 0.5f, 0.5f);
	public static final Color RED = new Color(1.0f, 0.0f, 0.0f);
	public static final Color TRANSPARENT = new Color(0.0f, 0.0f, 0.0f, 0.0f);
	public static final Color WHITE = new Color(1.0f, 1.0f, 1.0f);

	private float red;
	private float green;
	private float blue;
	private float alpha;

	public Color() {
		this(0.0f, 0.0f, 0.0f, 1.0f);
	}

	/**
	 * From a packed Android colour, 0xAARRGGBB.
	 */
	public Color(int argb) {
		// For 0x80FF0000 this gives red 1.0, green and blue 0, and alpha 128/255, about 0.502. The
		// unsigned shift keeps the alpha byte free of sign bits.
		this(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f, ((argb >>> 24) & 0xff) / 255f);
	}

	public Color(Color color) {
		set(color);
	}

	public Color(float red, float green, float blue) {
		this(red, green, blue, 1.0f);
	}

	public Color(float red, float green, float blue, float alpha) {
		set(red, green, blue, alpha);
	}

	/**
	 * Parses "#RRGGBB" or "#AARRGGBB", as android.graphics.Color does.
	 */
	public static Color parseColor(String colorString) {
		return new Color(android.graphics.Color.parseColor(colorString));
	}

	public float red() {
		return red;
	}

	public float green() {
		return green;
	}

	public float blue() {
		return blue;
	}

	public float alpha() {
		return alpha;
	}

	public void set(Color color) {
		set(color.red, color.green, color.blue, color.alpha);
	}

	public void set(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/**
	 * Packed Android colour, 0xAARRGGBB.
	 */
	public int toInt() {
		// Values outside 0..1 are clamped first, so red 1.2 packs as 255 and a negative channel
		// packs as 0.
		return (channel(alpha) << 24) | (channel(red) << 16) | (channel(green) << 8) | channel(blue);
	}

	/**
	 * CSS colour, "#rrggbb"; the alpha channel is left out.
	 */
	@Override
	public String toString() {
		// GRAY gives "#808080", because 0.5 * 255 = 127.5 rounds to 128, which is 0x80.
		return String.format("#%02x%02x%02x", channel(red), channel(green), channel(blue));
	}

	private static int channel(float value) {
		// Math.round rounds halves up, so 0.5 becomes 128 rather than 127.
		return Math.round(Math.max(0.0f, Math.min(1.0f, value)) * 255f);
	}
}
