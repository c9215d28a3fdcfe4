/*
 * Horizontal placement of the text within the TextRenderer bitmap width.
 */
package com.draratro.drbd.reading2.android.graphics;

public enum TextRenderer$HorizontalAlignment
{
	Left,
    Center,
    Right
}
