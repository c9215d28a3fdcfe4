/*
 * Queues texture work from any thread and performs it on the GL thread. prepareTexture,
 * updateTexture and destroyTexture mark the texture pending, enqueue work and notify the renderer
 * held weakly since initialize. processTextures then destroys queued textures before it applies
 * queued updates, and records each updated texture as managed. Mutators lock the manager first,
 * then the queue or set they touch. shutdown aborts queued updates, discards queued destroys and
 * resets managed textures.
 */
package com.draratro.drbd.reading2.android.graphics;

import android.graphics.Bitmap;

import com.draratro.drbd.reading2.android.ReadingRenderer;
import com.draratro.drbd.reading2.android.utils.Logger;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager {

    private final static String tag = TextureManager.class.getSimpleName();

    /**
     * Set by initialize; before that, instance returns null and shutdown does nothing.
     */
    private static TextureManager sharedInstance;

    /**
     * Weak, so holding the manager does not keep the renderer alive; notifyRenderer skips the call
     * once the reference is cleared.
     */
    private WeakReference rendererRef;

    private final Queue pendingUpdates;
    private final Queue pendingDestroys;
    private final Set managedTextures;

    public TextureManager() {
        this.pendingUpdates = new LinkedList();
        this.pendingDestroys = new LinkedList();
        this.managedTextures = new HashSet();
    }

    /**
     * Asks the renderer to process textures; does nothing if initialize never ran or the renderer
     * has been collected.
     */
    private synchronized void notifyRenderer() {
        if (rendererRef != null) {
            ReadingRenderer rendererHandle = (ReadingRenderer) rendererRef.get();

            if (rendererHandle != null) {
                rendererHandle.processTextures();
            }
        }
    }

    /**
     * Replaces any earlier shared manager outright, leaving its queues and textures untouched.
     */
    public static void initialize(ReadingRenderer renderer) {
        sharedInstance = new TextureManager();
        sharedInstance.rendererRef = new WeakReference(renderer);
    }

    public static TextureManager instance() {
        return sharedInstance;
    }

    /**
     * Aborts each queued update, so owned bitmaps are recycled and render-buffer callbacks still
     * run. Drops queued destroys without calling destroy, and resets each managed texture. No GL
     * handle is used here.
     */
    public static void shutdown() {
        if (sharedInstance != null) {
            synchronized (sharedInstance) {

                synchronized (sharedInstance.pendingUpdates) {
                    for (Iterator it = sharedInstance.pendingUpdates.iterator(); it.hasNext();) {
                        ((TextureManager$PendingTextureUpdate) it.next()).abort();
                    }

                    sharedInstance.pendingUpdates.clear();
                }

                synchronized (sharedInstance.pendingDestroys) {
                    sharedInstance.pendingDestroys.clear();
                }


                synchronized (sharedInstance.managedTextures) {
                    for (Iterator it = sharedInstance.managedTextures.iterator(); it.hasNext();) {
                        ((Texture) it.next()).reset();
                    }

                    sharedInstance.managedTextures.clear();
                }
            }
        }
    }

    public synchronized void addManagedTexture(Texture texture) {
        synchronized (this.managedTextures) {
            this.managedTextures.add(texture);
        }
    }

    /**
     * Null is ignored. The texture is emptied and flagged pending at once. Any update still queued
     * for the same object is aborted and removed, because processTextures destroys before it
     * applies updates and would otherwise reload and re-manage the texture afterwards.
     */
    public synchronized void destroyTexture(Texture texture) {
        if (texture == null) {
            return;
        }

        texture.setHasPendingChange(true);
        texture.setEmpty();

        synchronized (this.pendingUpdates) {
            for (Iterator it = this.pendingUpdates.iterator(); it.hasNext();) {
                TextureManager$PendingTextureUpdate update = (TextureManager$PendingTextureUpdate) it.next();

                if (update.texture == texture) {
                    update.abort();
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    it.remove();
                }
            }
        }

        synchronized (this.pendingDestroys) {
            this.pendingDestroys.add(texture);
        }

        notifyRenderer();
    }

    /**
     * Sums getMemoryUsed over managed textures; for example, two textures using 4096 and 1024 log
     * textureCount:2 memoryUsed:5120.
     */
    public void dumpToLog() {
        long memoryUsed = 0;

        synchronized (this.managedTextures) {
            for (Iterator it = this.managedTextures.iterator(); it.hasNext();) {
                Texture tex = (Texture) it.next();

                memoryUsed += tex.getMemoryUsed();
            }
        }

        Logger.v(tag, "textureCount:" + this.managedTextures.size() + " memoryUsed:" + memoryUsed);
    }

    /**
     * Queues an initialize with these sizes; the pending flag set here is cleared only when the
     * update applies.
     */
    public synchronized void prepareTexture(Texture texture, int width, int height, int imgWidth, int imgHeight) {
        TextureManager$PendingPrepareTexture update = new TextureManager$PendingPrepareTexture((byte) 0);

        update.width = width;
        update.height = height;
        update.texture = texture;
        update.imgWidth = imgWidth;
        update.imgHeight = imgHeight;

        texture.setHasPendingChange(true);

        synchronized (this.pendingUpdates) {
            this.pendingUpdates.add(update);
        }

        notifyRenderer();
    }

    /**
     * Must run on the GL thread. Destroys are drained before updates; updates queued before a
     * destroy are aborted when it is queued, so an update still pending here was queued after it.
     * That texture ends up loaded and managed again. The set ignores duplicate adds.
     */
    public synchronized void processTextures(GL10 gl, boolean dumpLog) {

        // Release unused textures
        synchronized (this.pendingDestroys) {
            while (!this.pendingDestroys.isEmpty()) {
                Texture texture = (Texture) this.pendingDestroys.remove();

                synchronized (this.managedTextures) {
                    this.managedTextures.remove(texture);

                    // Logs after each removal, so the log shows the count falling one texture at a
                    // time.
                    this.dumpToLog();
                }

                texture.destroy(gl);
            }
        }

        synchronized (this.pendingUpdates) {
            while (!this.pendingUpdates.isEmpty()) {
                TextureManager$PendingTextureUpdate update = (TextureManager$PendingTextureUpdate) this.pendingUpdates.remove();

                update.apply(gl);

                synchronized (this.managedTextures) {
                    // Added after apply, so a texture counts as managed once its data has been
                    // loaded.
                    this.managedTextures.add(update.texture);

                    this.dumpToLog();
                }
            }
        }

        // dumpLog only selects whether queued GL commands are flushed; the logging above runs
        // either way.
        if (dumpLog) {
            gl.glFlush();
        }
    }

    /**
     * Size, format and type are read from the buffer now, but its data is read only when the
     * update applies, so the buffer is still in use until the callback runs.
     */
    public synchronized void updateTexture(Texture texture, RenderBuffer rbuffer, Runnable callback) {
        TextureManager$PendingRenderBufferUpdate update = new TextureManager$PendingRenderBufferUpdate((byte) 0);

        update.renderBuffer = rbuffer;
        update.contentWidth = rbuffer.getContentWidth();
        update.contentHeight = rbuffer.getContentHeight();
        update.format = rbuffer.getFormat();
        update.type = rbuffer.getType();
        update.texture = texture;
        update.callback = callback;

        texture.setHasPendingChange(true);

        synchronized (this.pendingUpdates) {
            this.pendingUpdates.add(update);
        }

        notifyRenderer();
    }

    public synchronized void updateTexture(String filePath, Texture texture, Bitmap bitmap, boolean isOwner) {
        TextureManager$PendingBitmapUpdate update = new TextureManager$PendingBitmapUpdate((byte) 0);

        update.bitmap = bitmap;
        update.texture = texture;
        update.isOwner = isOwner;

        if (bitmap != null) {
            // Size comes from the caller's bitmap, before conversion.
            update.width = bitmap.getWidth();
            update.height = bitmap.getHeight();

            update.bitmap = RenderUtils.convertBitmapToTexture(bitmap);

            // When conversion gives a new bitmap, the original is recycled if the caller gave
            // ownership, and the update owns the copy, so apply or abort recycles it. If
            // conversion returned null, ownership stays as passed.
            if (update.bitmap != bitmap) {
                if (isOwner) {
                    bitmap.recycle();
                }

                if (update.bitmap != null) {
                    update.isOwner = true;
                }
            }
        } else {
            // A null bitmap still queues a load, with width and height 0.
            update.width = 0;
            update.height = 0;
        }

        texture.setHasPendingChange(true);

        synchronized (this.pendingUpdates) {
            this.pendingUpdates.add(update);
        }

        notifyRenderer();
    }
}
