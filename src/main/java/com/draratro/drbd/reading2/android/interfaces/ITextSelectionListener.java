/*
 * Single callback that reports a text-selection event switching on or off.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface ITextSelectionListener {
	void onSelectTextEvent(boolean isOn);
}
