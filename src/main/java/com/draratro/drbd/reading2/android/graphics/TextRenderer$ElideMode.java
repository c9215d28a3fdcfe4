/*
 * Where TextRenderer cuts over-wide text and inserts an ellipsis.
 */
package com.draratro.drbd.reading2.android.graphics;

public enum TextRenderer$ElideMode 
{
	Left,
	Right,
	Center,
	None
}
