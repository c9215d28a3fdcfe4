package com.draratro.drbd.reading2.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.draratro.drbd.reading2.android.interfaces.IRenderable;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class RenderUtils {
	
    private static final String TAG = RenderUtils.class.getName();

    /**
     * Compares two RectF objects to see if they are equal
     * @param r1 RectF object
     * @param r2 RectF object
     * @return true if they are equal, otherwise return false
     */
    public static boolean areRectsEqual(RectF r1, RectF r2) {
        // Returns false when either rect is null, even when both are.
        if ((r1 == null)
                || (r2 == null)) {
            return false;
        } else {
            // Exact float comparison: a NaN edge makes the rects unequal, while 0 and -0 count as
            // equal.
            if ((r1.left == r2.left)
                    && (r1.right == r2.right)
                    && (r1.top == r2.top)
                    && (r1.bottom == r2.bottom)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Check OpenGL error
     * @param tag the log tag
     * @param gl the OpenGL instance
     * @return true if there is no OpenGL error, otherwise false
     */
    public static boolean checkOpenGLError(String tag, GL10 gl) {
        int error;
        boolean noError = false;
        
        // glGetError returns and clears one recorded flag per call, so any further errors stay
        // queued for later calls.
        error = gl.glGetError();
        if (error != GL10.GL_NO_ERROR) {
            Logger.e(tag, "openGL Error: " + error);
        } else {
        	noError = true;
        }

        return noError;
    }
    
    /**
     * Check if the point x, y are in the rect
     * @param x the x coordinate of the point
     * @param y the y coordinate of the point
     * @param rect the rectangle
     * @return true if point is in the rectangle, otherwise return false
     */
    public static boolean containsPoint(float x, float y, RectF rect) {
    	// Treats the rect as y-up, with top holding the larger y. The left and top edges count as
    	// inside, while the right and bottom edges do not.
    	if ((rect.left <= x) &&
    		(rect.right > x) &&
    		(rect.top >= y) &&
    		(rect.bottom < y)) {
    		return true;
    	}
    	
    	return false;
    }
    
	/**
	 * Converting the incomingBitmap to a Power of Two larger size, this is required
	 * by OpenGL when rendering a texture, openGL only works on power of two textures
	 * sized pixmaps, this method copies the incoming pixmap to the appropriate 
	 * location on a canvas whose bitmap has power of two dimensions, and returns
	 * that bitmap. Returns null if there is not enough memory.
	 * 
	 * @param incomingBitmap - the bitmap to convert to a power of two square texture
	 */
	public static Bitmap convertBitmapToTexture(Bitmap incomingBitmap) {
	    
	    Bitmap convertedBitmap = null;

        final int width = incomingBitmap.getWidth();
	    final int height = incomingBitmap.getHeight();
	    
	    // For example, a 300 x 256 bitmap becomes a 512 x 256 texture.
	    final int potWidth = getNextPowerOfTwo(width);
	    final int potHeight = getNextPowerOfTwo(height);
        
	    int internalFormat = GLUtils.getInternalFormat(incomingBitmap);
	    boolean isPaletted = false;
	    // Any of these formats forces a copy even when both sides are already powers of two.
	    switch (internalFormat){
	    	// paletted texture formats
	    	case 35728:
	    	case 35729:
	    	case 35730:
	    	case 35731:
	    	case 35732:
	    	case 35733:
	    	case 35734:
	    	case 35735:
	    	case 35736:
	    	case 35737:
	    		isPaletted = true;
	    }
	    
	    // If dimensions are exactly power of 2 and the format is not paletted skip the conversion.
	    if (width != potWidth || height != potHeight || isPaletted) {
	    	// Incoming Bitmap is not a valid OpenGL ES Texture. We must thus create a new
	    	// Bitmap which has valid Texture dimension, and then draw the incoming bitmap
	    	// onto the created bitmap.
	    	try {
				Bitmap.Config config = incomingBitmap.getConfig();
				// getConfig can return null, and ARGB_8888 is used as the fallback in that case.
				if (config == null) {
					config = Bitmap.Config.ARGB_8888; 
				}
		        convertedBitmap = Bitmap.createBitmap(potWidth, potHeight, config);
		        Canvas canvas = new Canvas();
		        canvas.setBitmap(convertedBitmap);
		        // Drawn at the origin, so the source fills the top-left corner and the rest keeps
		        // the new bitmap's initial contents. Callers should sample only width/potWidth by
		        // height/potHeight of it.
		        canvas.drawBitmap(incomingBitmap, 0f, 0f, null);
			} catch (OutOfMemoryError e) {
				convertedBitmap = null;
				Logger.e(TAG, "Unable to convert binary to texture, out of memory");
			}
	    } else {
	    	// The same instance is returned, so callers must not recycle the input while they keep
	    	// the result.
	    	convertedBitmap = incomingBitmap;
	    }

	    // Null only when allocation ran out of memory.
	    return convertedBitmap;
	}

    /**
	 * This function converts a pixel coordinate from a RectF to a coordinate in a different
	 * RectF, coordinates are modified in place.
	 * 
	 * @param coordinate - the coordinate to convert
	 * @param fromCoords - the coordinate space to convert from
	 * @param toCoords - the coordinate space to convert to
	 */
    public static void convertCoordinates(PointF coordinate, RectF fromCoords, RectF toCoords) {
    	float pointX = coordinate.x;
        float pointY = coordinate.y;
        float newPointX = convertXCoordinate(pointX, fromCoords, toCoords);
        float newPointY = convertYCoordinate(pointY, fromCoords, toCoords);
        coordinate.set(newPointX, newPointY);
    }
    
    /**
     * This function converts the unit of measurement of a floating point value from
     * one dpi, to another dpi.
     * 
     * @param value - the measurement value to convert from
     * @param fromDPI - the dpi to convert from
     * @param toDPI - the dpi to convert to
     * @return - the converted value
     */
    public static float convertDPI(float value, int fromDPI, int toDPI) {
    	// Rounded to a whole number even though it is returned as a float: 3 at 160 dpi converted
    	// to 240 dpi is 4.5, which rounds to 5. A fromDPI of 0 makes the quotient infinite or NaN.
    	return Math.round((float)value * (float)toDPI / (float)fromDPI);
    }
    
    /**
     * This function converts the unit of measurement of a floating point value from
     * the base dpi (160) to another dpi
     * 
     * @param value - the measurement value to convert from
     * @param toDPI - the dpi to convert to
     * @return - the converted value
     */
    public static float convertDPIFromBase(float value, int toDPI) {
    	// DENSITY_DEFAULT is 160, the mdpi baseline.
    	return convertDPI(value, DisplayMetrics.DENSITY_DEFAULT, toDPI);
    }
    
    /**
     * This function converts a height in one coordinate space to a height
     * in another coordinate space. The result has the opposite sign of the
     * scaled input, since the vertical axis is flipped between the spaces.
     * @param value - the height point to convert
     * @param fromCoords - the coordinate space we are converting from
     * @param toCoords - the coordinate space we are converting to
     * @return - the converted value
     */
    public static float convertHeight(float value, RectF fromCoords, RectF toCoords) {
    	// height() is bottom minus top, so it is negative for a y-up rect. For example, from a
    	// 200-high space to a 400-high one, 50 becomes -100.
    	return toCoords.height() * -value / fromCoords.height();
    }
    
    /**
     * This function takes a RectF defined in one coordinate space and converts it
     * to another Rect.
     * 
     * @param rectF - the RectF object to convert
     * @param fromCoords - the coordinate space we are converting from
     * @param toCoords - the coordinate space we are converting to
     * @return - the converted RectF
     */
    public static RectF convertRectF(RectF rectF, RectF fromCoords, RectF toCoords) {
    	RectF result = new RectF();
    	
    	result.left = convertXCoordinate(rectF.left, fromCoords, toCoords);
    	result.top = convertYCoordinate(rectF.top, fromCoords, toCoords);
    	result.right = convertXCoordinate(rectF.right, fromCoords, toCoords);
    	result.bottom = convertYCoordinate(rectF.bottom, fromCoords, toCoords);
    	
    	return result;
    }
    
    /**
     * This function converts a width point in one coordinate space to a width point
     * in another coordinate space.  This corresponds to a positive length in any
     * coordinate space so a simple scale is applied instead of a affine translation like
     * the normal coordinate conversions.
     * @param value - the width to convert
     * @param fromCoords - the coordinate space we are converting from
     * @param toCoords - the coordinate space we are converting to
     * @return - the converted value
     */
    public static float convertWidth(float value, RectF fromCoords, RectF toCoords) {
    	// width() is right minus left. No offset is added, unlike convertXCoordinate.
    	return toCoords.width() * value / fromCoords.width();
    }

	/**
	 * This function converts an x pixel coordinate from one coordinate space to another
	 * 
	 * @param pointX - the x coordinate to convert
	 * @param fromCoords - the coordinate space we are converting from
	 * @param toCoords - the coordinate space we are converting to
	 * @return - the converted x coordinate
	 */
	public static float convertXCoordinate(float pointX, RectF fromCoords, RectF toCoords) {
        // Affine map: from (0,0,100,200) to a space with left -1 and right 1, x 50 gives -1 +
        // 2*50/100 = 0. A zero-width source gives infinity or NaN.
        return toCoords.left + toCoords.width() * (pointX - fromCoords.left) / fromCoords.width();
	}
	
    /**
     * This function converts a y pixel coordinate from one coordinate space to another
     * 
     * @param pointY - the y coordinate to convert
     * @param fromCoords - the coordinate space we are converting from
     * @param toCoords - the coordinate space we are converting to
     * @return - the converted y coordinate
     */
	public static float convertYCoordinate(float pointY, RectF fromCoords, RectF toCoords) {
        // Signed heights let this flip the axis: from top 0, bottom 200 to top 1, bottom -1, y 0
        // maps to 1 and y 200 maps to 1 + (-2)*200/200 = -1.
        return toCoords.top + toCoords.height() * (pointY - fromCoords.top) / fromCoords.height();
	}
	
	/**
	 * Get the next power of 2 input. If the input is already power of 2, then return the input
	 * @param input the value to round up
	 * @return the next power of 2 of the input
	 */
	public static int getNextPowerOfTwo(int input) {
        // Decrementing first keeps exact powers unchanged: 8 becomes 7, the shifts leave it at 7,
        // and the increment gives 8. For 5, it becomes 4, then 7, then 8.
        input --;
        input |= input >> 1;
        input |= input >> 2;
        input |= input >> 4;
        input |= input >> 8;
        input |= input >> 16;
        // An input of 0 returns 0, and inputs above 2^30 wrap to Integer.MIN_VALUE.
        input ++;
        return input;
	}

	/**
	 * This method is used to get the size of the screen.
	 * @param context The current Context or Activity that this method is called from.
	 * @param screenSize Point object that receives the screen size
	 */
    @SuppressWarnings("deprecation")
    public static void getScreenSize(Context context, Point screenSize){
    	WindowManager windowManager = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
    	Display display = windowManager.getDefaultDisplay();
    	
        // Display.getSize exists only from API 13, so older versions use the deprecated getters.
        if (Build.VERSION.SDK_INT < 13){
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }
        else{
        	display.getSize(screenSize);
        }
    }
    
    // Reads the pixels of the given bounds from the current frame buffer and
    // returns them as a bitmap, flipped vertically and with red and blue swapped.
    public static Bitmap renderToBitmap(IRenderable back,
                                         int x, int y,
                                         int w, int h,
                                         GL10 gl) {
        int[] pixels = renderToPixmap(back, x, y, w, h, gl);
        int[] swapped = new int[w * h];
        // glReadPixels fills rows bottom-up, so row h_t is written to row h-h_t-1 to put the top
        // row first.
        for(int h_t = 0; h_t < h; ++h_t) {
            for(int w_t = 0; w_t < w; ++w_t) {
                int c = pixels[h_t * w + w_t];
                // Keeps alpha and green and swaps bits 0-7 with bits 16-23, so an int read as
                // 0xAABBGGRR becomes 0xAARRGGBB. Masking after each shift drops the sign-extended
                // bits from >>.
                swapped[(h-h_t-1) * w + w_t] =
                    (c & 0xff00ff00) |
                    ((c << 16) & 0x00ff0000) |
                    ((c >> 16) & 0x000000ff);
            }
        }
        return Bitmap.createBitmap(swapped, w, h, Bitmap.Config.ARGB_8888);
    }

    public static int[] renderToPixmap(IRenderable renderable, int x, int y, int w, int h, GL10 gl) {
        //Read pixels
        int[] pixels = new int[w * h];
        // Wrapping shares the array, so glReadPixels writes straight into the returned pixels.
        IntBuffer buffer = IntBuffer.wrap(pixels);
        buffer.position(0);

        // x and y are window coordinates with the origin at the bottom-left. Each pixel is four
        // bytes in R, G, B, A order.
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

        return pixels;
    }

    /**
     * The angle is in radians. With these signs the point turns clockwise in a y-up space: (1,0)
     * at pi/2 gives (0,-1).
     */
    public static void rotatePointOverZAxis(PointF point, float angle){
        float cos = (float)Math.cos(angle);
        float sin = (float)Math.sin(angle);

        float rotated_x = cos * point.x + sin * point.y;
        float rotated_y = cos * point.y - sin * point.x;

        point.set(rotated_x, rotated_y);
    }
}
