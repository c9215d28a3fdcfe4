/*
 * Wraps a Texture with a width and height and picks its OpenGL sampling filters from the texture
 * type when constructed.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.graphics.Texture;

import javax.microedition.khronos.opengles.GL10;

public class TextureResource
{
	public enum TextureType
	{
		Graphic,
		Text
	}

	/**
	 * Width and height are stored apart from the texture and default to 0 until set.
	 */
	private int width;
	private int height;
	private Texture texture = new Texture();

	/**
	 * Sets no filters on the texture; only the typed constructor does.
	 */
	public TextureResource()
	{}

	public TextureResource(TextureType textureType)
	{
		// Text uses nearest sampling so glyph pixels are not blended when scaled, while graphics
		// use linear sampling for smooth scaling; a null type sets neither.
		if (textureType == TextureType.Text)
		{
			texture.setMagnificationFilter(GL10.GL_NEAREST);
			texture.setMinificationFilter(GL10.GL_NEAREST);
		}
		else if (textureType == TextureType.Graphic)
		{
			texture.setMagnificationFilter(GL10.GL_LINEAR);
			texture.setMinificationFilter(GL10.GL_LINEAR);
		}
	}

	public int getHeight()
	{
		return height;
	}

	public Texture getTexture()
	{
		return texture;
	}

	public int getWidth()
	{
		return width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}
}
