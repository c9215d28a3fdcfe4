/*
 * Vertical placement of the baseline within the TextRenderer bitmap height.
 */
package com.draratro.drbd.reading2.android.graphics;

public enum TextRenderer$VerticalAlignment
{
	Top,
	Middle,
	Bottom
}
