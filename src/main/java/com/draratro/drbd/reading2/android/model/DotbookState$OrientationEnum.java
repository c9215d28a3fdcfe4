/*
 * The orientations a DotbookState can record.
 */
package com.draratro.drbd.reading2.android.model;

public enum DotbookState$OrientationEnum {
	Portrait,
	Landscape
}
