/*
 * A queued update that uploads a bitmap into its texture on the GL thread and then clears the
 * texture's pending flag. When it owns the bitmap, it recycles it after the upload or on abort.
 */
package com.draratro.drbd.reading2.android.graphics;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

class TextureManager$PendingBitmapUpdate extends TextureManager$PendingTextureUpdate {

    public int width;
    public int height;
    public Bitmap bitmap;
    /**
     * When true, this update recycles the bitmap once it has used it or has been aborted.
     */
    public boolean isOwner;

    private TextureManager$PendingBitmapUpdate() {
        super((byte)0);
    }

    TextureManager$PendingBitmapUpdate(byte marker) {
        this();
    }

    @Override
    public void abort() {
        if ((this.isOwner) && (this.bitmap != null)) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    @Override
    public void apply(GL10 gl) {
        this.texture.loadBitmap(gl, this.bitmap, this.width, this.height);
        this.texture.setHasPendingChange(false);
        if ((this.isOwner) && (this.bitmap != null)) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }
}
