/*
 * Base type for queued texture work, which either runs on the GL thread through apply or is
 * dropped through abort.
 */
package com.draratro.drbd.reading2.android.graphics;

import javax.microedition.khronos.opengles.GL10;

abstract class TextureManager$PendingTextureUpdate {

    public Texture texture;

    private TextureManager$PendingTextureUpdate() {}

    TextureManager$PendingTextureUpdate(byte marker) {
        this();
    }

    public abstract void abort();

    public abstract void apply(GL10 gl);
}
