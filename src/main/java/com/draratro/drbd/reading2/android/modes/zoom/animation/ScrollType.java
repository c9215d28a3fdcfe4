/*
 * Chooses between a decelerating fling and an eased slide between two fixed points.
 */
package com.draratro.drbd.reading2.android.modes.zoom.animation;

enum ScrollType {
	Fling,
	Slide
}
