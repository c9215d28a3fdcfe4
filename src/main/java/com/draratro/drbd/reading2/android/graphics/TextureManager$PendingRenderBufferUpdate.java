/*
 * A queued update that copies a render buffer's contents into its texture on the GL thread, using
 * the format, type and content size captured when it was queued.
 */
package com.draratro.drbd.reading2.android.graphics;

import javax.microedition.khronos.opengles.GL10;

class TextureManager$PendingRenderBufferUpdate extends TextureManager$PendingTextureUpdate {

    public RenderBuffer renderBuffer;
    public int contentWidth;
    public int contentHeight;
    public int format;
    public int type;
    /**
     * May be null; when set, it runs after the upload and also on abort, so the caller is told in
     * both cases.
     */
    public Runnable callback;

    private TextureManager$PendingRenderBufferUpdate() {
        super((byte)0);
    }

    TextureManager$PendingRenderBufferUpdate(byte marker) {
        this();
    }

    @Override
    public void abort() {
        if (this.callback != null) {
            this.callback.run();
        }
    }

    @Override
    public void apply(GL10 gl) {
        this.texture.loadBuffer(gl, this.renderBuffer.getBuffer(), this.format, this.type, this.contentWidth, this.contentHeight);
        this.texture.setHasPendingChange(false);
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
