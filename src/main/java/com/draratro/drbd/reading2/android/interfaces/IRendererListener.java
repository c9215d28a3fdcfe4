/*
 * Hooks that receive the GL10 context and flags before and after a frame is drawn.
 */
package com.draratro.drbd.reading2.android.interfaces;

import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

public interface IRendererListener {
	void onBeforeDrawFrame(GL10 gl, EnumSet flags);
	void onAfterDrawFrame(GL10 gl, EnumSet flags);
}
