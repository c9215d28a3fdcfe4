/*
 * A queued update that, on the GL thread, initializes its texture with the stored sizes and clears
 * the pending-change flag; aborting it does nothing because it holds only integers.
 */
package com.draratro.drbd.reading2.android.graphics;

import javax.microedition.khronos.opengles.GL10;

class TextureManager$PendingPrepareTexture extends TextureManager$PendingTextureUpdate {

    public int width;
    public int height;
    public int imgWidth;
    public int imgHeight;

    private TextureManager$PendingPrepareTexture() {
        super((byte)0);
    }

    TextureManager$PendingPrepareTexture(byte marker) {
        this();
    }

    @Override
    public void abort() {}

    @Override
    public void apply(GL10 gl) {
        this.texture.initialize(gl, this.width, this.height, this.imgWidth, this.imgHeight);
        this.texture.setHasPendingChange(false);
    }
}
