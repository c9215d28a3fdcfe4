/*
 * Marks the render in progress; cancelRender acts only when the requested state matches.
 */
package com.draratro.drbd.reading2.android.document;

public enum DocumentControllerState$RenderState {
Idle, Page, PageArea;
}
