/*
 * Renderer lifecycle states; ReadingRenderer starts Paused, and entering Idle queues texture
 * processing.
 */
package com.draratro.drbd.reading2.android;

public enum ReadingRenderer$RendererState{
	Paused, Idle, Animating;
}
