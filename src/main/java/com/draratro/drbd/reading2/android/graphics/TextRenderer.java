/*
 * Draws a single line of text into a new ARGB_8888 Android bitmap whose size comes from setSize,
 * with font, color, alignment and elision taken from the setters. createBitmap caps the font size
 * at the bitmap height, shortens over-wide text around an ellipsis according to the elide mode,
 * and computes the drawing origin from the two alignments. It returns null when the text is empty,
 * a dimension is not positive, or the bitmap cannot be allocated.
 */
package com.draratro.drbd.reading2.android.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.draratro.drbd.reading2.android.utils.Logger;

public class TextRenderer
{
	private final String tag;
	private int width;
	private int height;
	private String text;
	private float fontSize;
	private TextRenderer$VerticalAlignment verticalAlignment;
	private TextRenderer$HorizontalAlignment horizontalAlignment;
	private Color textColor;
	private Typeface typeface;
	private TextRenderer$ElideMode elideMode;
	
	public TextRenderer()
	{
		tag = TextRenderer.class.getSimpleName();
		text = "";
		fontSize = 12.0f;
		verticalAlignment = TextRenderer$VerticalAlignment.Top;
		horizontalAlignment = TextRenderer$HorizontalAlignment.Left;
		textColor = Color.BLACK;
		elideMode = TextRenderer$ElideMode.None;
	}

	public Bitmap createBitmap()
	{			
		Bitmap bitmap = null;
		
		if(text != null && text.length() != 0 && width > 0 && height > 0)
		{
			// A size taller than the bitmap is clamped to its height, e.g. size 40 on a 30-pixel
			// bitmap draws at 30.
			final float effectiveFontSize = fontSize > (float)height ? (float)height : fontSize;
			final TextPaint paint = new TextPaint();
			paint.setColor(textColor.toInt());
			paint.setAntiAlias(true);
			paint.setTextSize(effectiveFontSize);
			paint.setTypeface(getTypeface());
			String effectiveText = text;
			float effectiveWidth = paint.measureText(effectiveText);
			
			if((effectiveWidth > (float)width) && elideMode != TextRenderer$ElideMode.None)
			{
				final String ellipsisText = "...";
				final float ellipsisWidth = paint.measureText(ellipsisText);
				// Width left for text once room for the ellipsis is reserved; breakText counts how
				// many characters fit in it.
				final float availableWidth = (float)width - ellipsisWidth;
				
				if(elideMode == TextRenderer$ElideMode.Right)
				{
					effectiveText = effectiveText.substring(0, paint.breakText(effectiveText, true, availableWidth, null)) + ellipsisText;
				}
				else if(elideMode == TextRenderer$ElideMode.Left)
				{
					// Measuring backwards gives the number of trailing characters that fit, so the
					// tail of the text is kept.
					final int lastIndex = paint.breakText(effectiveText, false, availableWidth, null);
					effectiveText = ellipsisText + effectiveText.substring(effectiveText.length() - lastIndex);
				}
				else if(elideMode == TextRenderer$ElideMode.Center)
				{
					// Each side gets half the space: the head is measured forwards and the tail
					// backwards, joined by the ellipsis.
					final float halfAvailableWidth = availableWidth / 2.0f;
					effectiveText = effectiveText.substring(0, paint.breakText(effectiveText, true, halfAvailableWidth, null)) +
									ellipsisText +
									effectiveText.substring(effectiveText.length() - paint.breakText(effectiveText, false, halfAvailableWidth, null));
				}
				
				// Elided text is treated as exactly filling the bitmap, so Right and Center both
				// place it at x 0.
				effectiveWidth = width;
			}			
			
			final float x;
			final float y;
			
			if(horizontalAlignment == TextRenderer$HorizontalAlignment.Left) {
				x = 0.0f;
			} else if(horizontalAlignment == TextRenderer$HorizontalAlignment.Right) {
				x = (float)width - effectiveWidth; 
			} else {
				x = ((float)width - effectiveWidth) / 2.0f;
			}
			
			if(verticalAlignment == TextRenderer$VerticalAlignment.Top) {
				// Android reports ascent as negative, so negating it lowers the baseline just
				// enough for the tallest glyphs to start at the top edge.
				y = -paint.ascent();
			} else if(verticalAlignment == TextRenderer$VerticalAlignment.Middle) {
				// E.g. height 30 and ascent -10 put the baseline at (30 + 10) / 2 = 20.
				y = ((float)height - paint.ascent()) / 2.0f;
			} else {
				// Raising the baseline by the descent keeps descenders inside the bottom edge.
				y = (float)height - paint.descent();
			}
			
			// A failed allocation is logged and reported as a null bitmap instead of propagating
			// the error.
			try
			{
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				canvas.drawText(effectiveText, x, y, paint);
			} 
			catch (OutOfMemoryError o) 
			{
				Logger.w(tag, "Unable to create text bitmap, out of memory.");
				bitmap = null;
			}
		}
		
		return bitmap;
	}	
	
	public TextRenderer$ElideMode getElideMode()
	{
		return elideMode;
	}
	
	public float getFontSize()
	{
		return fontSize;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public TextRenderer$HorizontalAlignment getHorizontalAlignment()
	{
		return horizontalAlignment;
	}
	
	public String getText()
	{
		return text;
	}
	
	public Color getTextColor()
	{
		return textColor;
	}	
	
	public Typeface getTypeface()
	{
		// A null typeface, the default until setTypeface is called, falls back to serif and is
		// stored.
		if(typeface == null)
			typeface = Typeface.SERIF;
		
		return typeface;
	}	
	
	public TextRenderer$VerticalAlignment getVerticalAlignment()
	{
		return verticalAlignment;
	}
	
	public int getWidth()
	{
		return width;
	}	
	
	public void setElideMode(TextRenderer$ElideMode elideMode)
	{
		this.elideMode = elideMode;
	}
	
	public void setFontSize(float fontSize)
	{
		// Zero or negative sizes become 1.
		this.fontSize = fontSize <= 0.0f ? 1.0f : fontSize;
	}
	
	public void setHorizontalAlignment(TextRenderer$HorizontalAlignment alignment)
	{
		this.horizontalAlignment = alignment;
	}
	
	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	public void setText(String text)
	{
		// Null is ignored so text never becomes null; an empty string still makes createBitmap
		// return null.
		if(text != null)
			this.text = text;
	}
	
	public void setTextColor(Color color)
	{
		this.textColor = color;
	}
	
	public void setTypeface(Typeface typeface)
	{
		this.typeface = typeface;
	}
	
	public void setVerticalAlignment(TextRenderer$VerticalAlignment alignment)
	{
		this.verticalAlignment = alignment;
	}	
}
