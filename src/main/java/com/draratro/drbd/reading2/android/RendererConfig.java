/*
 * Holds process-wide rendering parameters in static fields shared by every renderer and reading
 * state. The static initializer picks the texture upload format and type from the API level and
 * defaults the page type to Text. ReadingState later writes page type, display metrics and screen
 * layout, initialize(gl) reads the maximum texture size from a live GL context, and the screen and
 * viewport rects are copied in by their setters. Getters return whatever was last written, with no
 * synchronization.
 */
package com.draratro.drbd.reading2.android;

import android.content.res.Configuration;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;

import com.draratro.drbd.reading2.android.model.TextureResource;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * API level dependant configuration like different image buffer formats are here
 */
public class RendererConfig
{
    private static final String TAG = RendererConfig.class.getSimpleName();

    // content of a texture image which will be sent to gl
    private static int bufferFormat;
    private static int bufferType;
    // metrics of the application device
    private static DisplayMetrics displayMetrics;
    // size of the biggest available texture
    private static int maxTextureSize;
    // type for the rendered document and its associated resources
    private static TextureResource.TextureType pageType;
    // layout of the screen
    private static int screenLayout;
    // screen rect
    private static RectF screenRect = new RectF();
    // current viewport
    private static RectF viewportRect = new RectF();

    /**
     * API 16 and up upload 8-bit RGBA, API 14 and 15 upload RGB packed as 5-6-5 into one unsigned
     * short per pixel, and older levels upload 8-bit RGB.
     */
    static
    {
        // texture buffer format and type depend on the API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            bufferFormat = GLES20.GL_RGBA;
            bufferType = GLES20.GL_UNSIGNED_BYTE;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            bufferFormat = GLES20.GL_RGB;
            bufferType = GLES20.GL_UNSIGNED_SHORT_5_6_5;
        }
        else
        {
            bufferFormat = GLES20.GL_RGB;
            bufferType = GLES20.GL_UNSIGNED_BYTE;
        }

        // The default until a ReadingState with a Text or Graphic configuration overrides it.
        pageType = TextureResource.TextureType.Text;
    }

    public static int getBufferFormat()
    {
        return bufferFormat;
    }

    public static int getBufferType()
    {
        return bufferType;
    }

    public static DisplayMetrics getDisplayMetrics()
    {
        // Null until setDisplayMetrics runs.
        return displayMetrics;
    }

    public static int getMaxTextureSize()
    {
        // 0 until initialize has run with a GL context.
        return maxTextureSize;
    }

    public static TextureResource.TextureType getPageType()
    {
        return pageType;
    }

    public static int getScreenLayout()
    {
        return screenLayout;
    }

    public static RectF getScreenRect()
    {
        // Returns the shared instance, not a copy, so changing the returned rect changes it for
        // every caller.
        return screenRect;
    }

    public static RectF getViewportRect()
    {
        return viewportRect;
    }

    public static void initialize(GL10 gl)
    {
        // Needs a current GL context on the calling thread. The extension list is padded with a
        // space on each side and is only logged.
        String extensions = " " + gl.glGetString(GL10.GL_EXTENSIONS) + " ";
        IntBuffer buffer = IntBuffer.allocate(1);
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, buffer);

        // get() reads position 0, the single value glGetIntegerv wrote.
        maxTextureSize = buffer.get();

        String renderer = gl.glGetString(GL10.GL_RENDERER);
        Logger.i(TAG, "renderer: " + renderer);
        Logger.i(TAG, "supported extensions: " + extensions);
    }

    public static boolean isLandscape()
    {
        // Equal sides count as landscape: 1280 by 800 gives true, 800 by 1280 false, and the empty
        // rect before any setScreenRect gives 0 >= 0, true.
        return screenRect.width() >= screenRect.height();
    }

    // checks the xlarge size bit of the screen layout
    public static boolean isXLargeScreenDevice()
    {
        // Size values are 1 small, 2 normal, 3 large and 4 xlarge, and the tested constant is 4:
        // large gives 3 & 4 = 0, false, while xlarge gives 4 & 4 = 4, true.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) != 0;
    }

    public static void setDisplayMetrics(DisplayMetrics paramDisplayMetrics)
    {
        // Keeps the caller's object itself, so later changes to it show through getDisplayMetrics.
        RendererConfig.displayMetrics = paramDisplayMetrics;
    }

    public static void setPageType(TextureResource.TextureType pageType)
    {
        RendererConfig.pageType = pageType;
    }

    public static void setScreenLayout(int screenLayout)
    {
        RendererConfig.screenLayout = screenLayout;
    }

    public static void setScreenRect(RectF screenRect)
    {
        // set copies the four coordinates, so the rect passed in is not retained; setViewportRect
        // does the same.
        RendererConfig.screenRect.set(screenRect);
    }

    public static void setViewportRect(RectF viewportRect)
    {
        RendererConfig.viewportRect.set(viewportRect);
    }
}
