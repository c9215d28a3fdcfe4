/*
 * Names which part of a selection gesture is in progress, or none.
 */
package com.draratro.drbd.reading2.android.modes;

enum SelectionMode$DraggingState {
	StartHandle,
	EndHandle,
	LongPressing,
	Idle
}
