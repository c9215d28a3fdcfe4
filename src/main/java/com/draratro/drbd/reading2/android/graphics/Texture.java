/*
 * Wraps one OpenGL ES texture object whose storage has power-of-two sides, while the content
 * placed in it may be smaller. initialize and the three loads (bitmap, raw buffer, framebuffer
 * copy) each create or rebind the GL texture, reallocate storage when format, type or size
 * changes, and rebuild a four-vertex texture-coordinate buffer that covers only the content area.
 * bind uses that buffer and handle for drawing only after content is loaded. destroy deletes the
 * GL texture and clears the state; reset clears the same state without any GL call.
 */
package com.draratro.drbd.reading2.android.graphics;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture
{
	private int minificationFilter;
	private int magnificationFilter;
	private int wrapS;
	private int wrapT;
	/**
	 * One-element array so glGenTextures and glDeleteTextures can write and read the handle; 0
	 * means no texture.
	 */
	private final int[] textureHandle;
	/**
	 * Fraction of the power-of-two storage that the content covers, e.g. 100 pixels in 128 gives
	 * 0.78125.
	 */
	private float scaleX;
	private float scaleY;
	private int textureWidth;
	private int textureHeight;
	private int contentWidth;
	private int contentHeight;
	/**
	 * Estimated storage bytes; a value of 0 also signals that glTexImage2D must allocate storage
	 * again.
	 */
	private int memoryUsed;
	/**
	 * -1 until storage is allocated, so the first format or type always compares as a change.
	 */
	private int pixelType;
	private int internalFormat;
	private boolean empty;
	/**
	 * While true, bind returns false regardless of content.
	 */
	private boolean pendingChange;
	private boolean destroyed;
	/**
	 * Eight floats (four s,t pairs) that bind hands to glTexCoordPointer.
	 */
	private FloatBuffer vertexBuffer;
	private final Color color;
	
	public Texture() 
	{
		minificationFilter = GL10.GL_NEAREST;
		magnificationFilter = GL10.GL_NEAREST;
		wrapS = GL10.GL_CLAMP_TO_EDGE;
		wrapT = GL10.GL_CLAMP_TO_EDGE;
		textureHandle = new int[1];
		scaleX = 1.0f;
		scaleY = 1.0f;
		pixelType = -1;
		internalFormat = -1;
		color = new Color(Color.WHITE);
		
		// Direct, native-order storage for the 8 floats of 4 bytes each, as GL pointer calls read
		// it outside the Java heap.
		final ByteBuffer buffer = ByteBuffer.allocateDirect(8 * 4);
		buffer.order(ByteOrder.nativeOrder());
		vertexBuffer = buffer.asFloatBuffer();
		empty = true;
		// A new texture starts empty and destroyed, so bind returns false until a load succeeds.
		destroyed =  true;
		
		// Full 0..1 coordinates until a load computes the content fraction.
		updateCoordinates(0.0f, 1.0f, 1.0f);
	}
	
	/**
	 * Writes the corners in strip order: x is the left s, s the right s and t the bottom t, with
	 * the top always 0. Rewinding to 0 lets the next call overwrite the same 8 floats.
	 */
	private void updateCoordinates(float x, float s, float t)
	{		
		final float[] vertices = {
			x, 0.0f,	//Top Left
			x, t,		//Bottom Left
			s, 0.0f,	//Top Right
			s, t		//Bottom Right
		};
		
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}
	
	public boolean bind(GL10 gl)
	{
		// Requires a handle, loaded content, no destroy since that load, and no pending change
		// flagged by the caller.
		if(textureHandle[0] != 0 && !empty && !destroyed && !pendingChange)
		{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Deletes the GL texture only if a handle exists, so a second call makes no GL call; the
	 * fields are cleared either way.
	 */
	public void destroy(GL10 gl)
	{
		empty = true;
		destroyed = true;
		
		memoryUsed = 0;
		textureWidth = 0;
		textureHeight = 0;
		contentWidth = 0;
		contentHeight = 0;
		internalFormat = -1;
		pixelType = -1;
		
		if(textureHandle[0] != 0)
		{
			gl.glDeleteTextures(1, textureHandle, 0);
			textureHandle[0] = 0;
		}
	}
	
	/**
	 * Puts scaleX at the left edge and 0 at the right, mirroring the image horizontally, and uses
	 * the full scaleX and scaleY without the half-texel trim.
	 */
	public void flip()
	{
		updateCoordinates(scaleX, 0.0f, scaleY);
	}
	
	public int getContentHeight()
	{
		return contentHeight;
	}
	
	public int getContentWidth()
	{
		return contentWidth;
	}
	
	public int getHandle()
	{
		return textureHandle[0];
	}
	
	public int getMagnificationFilter()
	{
		return magnificationFilter;
	}

	public int getMemoryUsed()
	{
		return memoryUsed;
	}
	
	public int getMinificationFilter()
	{
		return minificationFilter;
	}

	public float getScaleX()
	{
		return scaleX;
	}
	
	public float getScaleY()
	{
		return scaleY;
	}
	
	public int getTextureHeight()
	{
		return textureHeight;
	}
	
	public int getTextureWidth()
	{
		return textureWidth;
	}
	
	public int getWrapS()
	{
		return wrapS;
	}
	
	public int getWrapT()
	{
		return wrapT;
	}
	
	public boolean hasPendingChange()
	{
		return pendingChange;
	}
	
	/**
	 * Prepares storage of the given format and type for a width by height area without uploading
	 * pixels, and leaves empty true. A different format or type deletes the texture; a different
	 * power-of-two size keeps the handle but zeroes the sizes and memoryUsed, so storage is
	 * reallocated below.
	 */
	public void initialize(GL10 gl, int width, int height, int format, int type)
	{
		final int textureWidthTmp = RenderUtils.getNextPowerOfTwo(width);
		final int textureHeightTmp = RenderUtils.getNextPowerOfTwo(height);
		
		if(textureHandle[0] != 0)
		{
			if(internalFormat != format || pixelType != type)
			{
				destroy(gl);
			}
			else if(this.textureWidth != textureWidthTmp || this.textureHeight != textureHeightTmp)
			{
				memoryUsed = 0;
				this.textureWidth = 0;
				this.textureHeight = 0;
			}		
		}
		
		if(textureHandle[0] == 0)
		{
			gl.glGenTextures(1, textureHandle, 0);
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, minificationFilter);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, magnificationFilter);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrapS);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrapT);		
		}
		else
		{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
		}
	
		if(this.textureWidth == 0)
		{
			this.textureWidth = textureWidthTmp;
		}
		
		float sClamp;
		
		if(width == this.textureWidth)
		{
			scaleX = 1.0f;
			sClamp = 0.0f;
		}
		else
		{
			// Half a texel is trimmed from the far edge to keep sampling off the unused padding;
			// e.g. width 100 in 128 gives s up to 0.78125 - 0.00390625 = 0.77734375.
			scaleX = width / (float)this.textureWidth;
			sClamp = 0.5f / this.textureWidth;
		}
		
		if(textureHeight == 0)
		{
			textureHeight = textureHeightTmp;
		}
		
		float tClamp;
		
		if(height == textureHeight)
		{				
			scaleY = 1.0f;
			tClamp = 0.0f;
		}
		else
		{				
			scaleY = height / (float)textureHeight;
			tClamp = 0.5f / textureHeight;
		}				
		
		updateCoordinates(0.0f, scaleX - sClamp, scaleY - tClamp);	
		
		// Storage is allocated only when memoryUsed is 0: on first use, after destroy, or after a
		// size change.
		if(memoryUsed == 0)
		{
	        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, textureWidthTmp, textureHeightTmp, 0, format, type, null);
	        // E.g. 128 by 128 storage is counted as 128 * 128 * 3 = 49152 bytes.
	        memoryUsed = textureWidthTmp * textureHeightTmp * 3;
			
			this.internalFormat = format;
			this.pixelType = type;
		}
		
		destroyed = false;
		// Storage exists but holds no content, so bind still returns false until a load.
		empty = true;		
	}

	public boolean isDestroyed()
	{
		return destroyed;
	}
	
	public boolean isEmpty()
	{
		return empty;
	}
	
	/**
	 * Drops the handle without calling glDeleteTextures, so no GL context is needed;
	 * internalFormat and pixelType keep their values.
	 */
	public void reset()
	{
		empty = true;
		destroyed = true;
		
		memoryUsed = 0;
		textureWidth = 0;
		textureHeight = 0;
		contentWidth = 0;
		contentHeight = 0;
		
		textureHandle[0] = 0;
	}
	
	/**
	 * Uploads a bitmap with GLUtils.texImage2D, which takes the storage size from the bitmap
	 * itself; width and height set the content size used for the coordinates. A null bitmap only
	 * deletes the texture, and a changed power-of-two size deletes the texture and then creates a
	 * new one.
	 */
	public void loadBitmap(GL10 gl, Bitmap bitmap, int width, int height)
	{
		final int textureWidthTmp = RenderUtils.getNextPowerOfTwo(width);
		final int textureHeightTmp = RenderUtils.getNextPowerOfTwo(height);
		
		if(bitmap != null)
		{
			if(textureWidth > 0 && textureHeight > 0 && textureHandle[0] != 0 && (textureWidth != textureWidthTmp || textureHeight != textureHeightTmp))
			{
				destroy(gl);
			}
		}
		else
		{
			// Loading no bitmap releases the texture.
			destroy(gl);
		}
		
		if(bitmap != null)
		{
			if(textureHandle[0] == 0)
			{
				gl.glGenTextures(1, textureHandle, 0);
		        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, minificationFilter);
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, magnificationFilter);
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrapS);
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrapT);		
			}
			else
			{
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
			}
				
			contentWidth = width;
			contentHeight = height;			
			textureWidth = textureWidthTmp;
			textureHeight = textureHeightTmp;
			
			float sClamp;
			
			if(width == textureWidthTmp)
			{
				scaleX = 1.0f;
				sClamp = 0.0f;
			}
			else
			{
				scaleX = width / (float)textureWidthTmp;
				sClamp = 0.5f / textureWidthTmp;
			}
							
			float tClamp;
			
			if(height == textureHeightTmp)
			{				
				scaleY = 1.0f;
				tClamp = 0.0f;
			}
			else
			{				
				scaleY = height / (float)textureHeightTmp;
				tClamp = 0.5f / textureHeightTmp;
			}				
			
			updateCoordinates(0.0f, scaleX - sClamp, scaleY - tClamp);
			
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			// Four bytes per bitmap pixel, e.g. 128 by 64 gives 32768.
			memoryUsed = bitmap.getHeight() * bitmap.getWidth() * 4;
			empty = false;
			destroyed = false;
		}
	}
		
	/**
	 * Copies width by height pixels into the texture's origin corner with glTexSubImage2D, first
	 * allocating power-of-two storage when needed. A null buffer deletes the texture and then
	 * still generates and binds a new handle, which stays empty and destroyed.
	 */
	public void loadBuffer(GL10 gl, Buffer buffer, int format, int type, int width, int height)
	{
		final int textureWidthTmp = RenderUtils.getNextPowerOfTwo(width);
		final int textureHeightTmp = RenderUtils.getNextPowerOfTwo(height);
		final boolean createTexture;
		
		if(buffer != null)
		{
			// A format or type different from the allocated storage, including -1 before the first
			// allocation, forces a new texture.
			if(internalFormat != format || pixelType != type)
			{
				createTexture = true;			
			}
			else if(textureWidth > 0 && textureHeight > 0 && textureHandle[0] != 0 && (textureWidth != textureWidthTmp || textureHeight != textureHeightTmp))
			{
				// Same format but a new power-of-two size: the handle stays, and memoryUsed 0
				// triggers a new glTexImage2D below.
				memoryUsed = 0;
				textureWidth = 0;
				textureHeight = 0;
				createTexture = false;
			}
			else
			{
				createTexture = false;
			}
		}
		else
		{
			createTexture = true;
		}
		
		if(createTexture)
			destroy(gl);
		
		if(textureHandle[0] == 0)
		{
			gl.glGenTextures(1, textureHandle, 0);
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, minificationFilter);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, magnificationFilter);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrapS);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrapT);		
		}
		else
		{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
		}		
		
		if(buffer != null)
		{
			contentWidth = width;			
			textureWidth = textureWidthTmp;
			
			float sClamp;
			
			if(width == textureWidthTmp)
			{
				scaleX = 1.0f;
				sClamp = 0.0f;
			}
			else
			{
				scaleX = width / (float)textureWidthTmp;
				sClamp = 0.5f / textureWidthTmp;
			}
							
			float tClamp;
			
			contentHeight = height;			
			textureHeight = textureHeightTmp;
			
			if(height == textureHeightTmp)
			{				
				scaleY = 1.0f;
				tClamp = 0.0f;
			}
			else
			{				
				scaleY = height / (float)textureHeightTmp;
				tClamp = 0.5f / textureHeightTmp;
			}				
			
			updateCoordinates(0.0f, scaleX - sClamp, scaleY - tClamp);
			
			if(memoryUsed == 0)
			{
		        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, textureWidthTmp, textureHeightTmp, 0, format, type, null);
		        memoryUsed = textureWidthTmp * textureHeightTmp * 3;
				
				this.internalFormat = format;
				this.pixelType = type;
			}
			
			// Unpack alignment follows the format: 1 for tightly packed RGB rows, whose byte
			// length need not be a multiple of 4, and 4 for RGBA.
			if(format == GL10.GL_RGB)
				gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
			else if(format == GL10.GL_RGBA)
				gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
			
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, width, height, format, type, buffer);
			empty = false;
			destroyed = false;
		}
	}
	
	/**
	 * Copies the width by height region at x,y of the current framebuffer into the texture, using
	 * the buffer format and type from RendererConfig. Unlike the other loads, a change in content
	 * size alone, not only in power-of-two size, deletes and recreates the texture.
	 */
	public void loadFrameBuffer(GL10 gl, int x, int y, int width, int height)
	{
		final int textureWidthTmp = RenderUtils.getNextPowerOfTwo(width);
		final int textureHeightTmp = RenderUtils.getNextPowerOfTwo(height);
		final int format = RendererConfig.getBufferFormat();
		final int type = RendererConfig.getBufferType();
		
		if(textureHandle[0] != 0)
		{
			if(pixelType != type || internalFormat != format)
			{
				destroy(gl);
			}
			else if(textureWidth != textureWidthTmp || textureHeight != textureHeightTmp || contentWidth != width || contentHeight != height)
			{
				destroy(gl);
			}
		}
		
		if(textureHandle[0] == 0)
		{
			gl.glGenTextures(1, textureHandle, 0);
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, minificationFilter);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, magnificationFilter);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrapS);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrapT);		
		}
		else
		{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
		}		
		
		contentWidth = width;
		contentHeight = height;
		
		if(textureWidth == 0)
			textureWidth = textureWidthTmp;
	
		float sClamp;
		
		if(width == textureWidth)
		{
			scaleX = 1.0f;
			sClamp = 0.0f;
		}
		else
		{
			scaleX = width / (float)textureWidth;
			sClamp = 0.5f / textureWidth;
		}
		
		if(textureHeight == 0)
		{
			textureHeight = textureHeightTmp;
		}

		float tClamp;
		
		if(height == textureHeight)
		{				
			scaleY = 1.0f;
			tClamp = 0.0f;
		}
		else
		{				
			scaleY = height / (float)textureHeight;
			tClamp = 0.5f / textureHeight;
		}				
		
		updateCoordinates(0.0f, scaleX - sClamp, scaleY - tClamp);		
		
		if(memoryUsed == 0)
		{
	        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, textureWidthTmp, textureHeightTmp, 0, format, type, null);
	        memoryUsed = textureWidthTmp * textureHeightTmp * 3;
			
			pixelType = type;
			internalFormat = format;
		}

		// Runs on every call once storage is in place, so repeated copies of an unchanged size
		// reuse the same storage.
		gl.glCopyTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, x, y, width, height);
		empty = false;
		destroyed = false;
	}
	
	public void setColor(float r, float g, float b, float a)
	{
		color.set(r, g, b, a);
	}
	
	public void setColor(Color color)
	{
		this.color.set(color);
	}
	
	/**
	 * Clears only the content flag; the GL texture and its storage remain, and bind returns false
	 * until the next load.
	 */
	public void setEmpty()
	{
		empty = true;
	}
	
	/**
	 * Filters and wrap modes reach GL only when a new handle is generated, so changes made later
	 * take effect only after the texture is recreated.
	 */
	public void setFilters(int minificationFilter, int magnificationFilter)
	{
		this.minificationFilter = minificationFilter;
		this.magnificationFilter = magnificationFilter;
	}
	
	public void setHasPendingChange(boolean pendingChange)
	{
		this.pendingChange = pendingChange;
	}
	
	public void setMagnificationFilter(int magnificationFilter)
	{
		this.magnificationFilter =  magnificationFilter;
	}
	
	public void setMinificationFilter(int minificationFilter)
	{
		this.minificationFilter = minificationFilter;
	}	
	
	public void setWrap(int s, int t)
	{
		this.wrapS = s;
		this.wrapT = t;
	}
}
