package com.draratro.drbd.reading2.android.model;

import android.graphics.PointF;
import android.graphics.RectF;

import com.draratro.drbd.reading2.android.ReadingEnums.TextOrientationEnum;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of one text selection. Most accessors are synchronized on this object.
 */
public class TextSelectionModel
{
	private ILocationModel				endLocation;
	private PointF						endPoint;
	private boolean						flipped;
	private ILocationModel				startLocation;
	private PointF						startPoint;
	@SuppressWarnings({ "unchecked" })
	private List						textAreas		= new ArrayList();
	private String						selectedText;
	private List						selectedTextAreas;
	private TextOrientationEnum	textOrientation;

	/**
	 * Constructor.
	 */
	public TextSelectionModel()
	{
		clear();
	}

	/**
	 * Calculates the distance from a point to the nearest point on a rectangle.
	 * 
	 * @param screenX
	 *            Screen x.
	 * @param screenY
	 *            Screen y.
	 * @param rect
	 *            Rectangle.
	 * @return The distance from a point to the nearest point on a rectangle.
	 */
	private static float distanceToRect(float screenX, float screenY, RectF rect)
	{
		// Bound the point by the rectangle.
		float nearX = screenX;
		if (screenX < rect.left)
		{
			nearX = rect.left;
		}
		else if (screenX > rect.right)
		{
			nearX = rect.right;
		}
		float nearY = screenY;
		if (screenY < rect.top)
		{
			nearY = rect.top;
		}
		else if (screenY > rect.bottom)
		{
			nearY = rect.bottom;
		}

		return (float) Math.sqrt(Math.pow(nearX - screenX, 2) + Math.pow(nearY - screenY, 2));
	}

	/**
	 * Copy the contents of another selection into this one.
	 */
	public synchronized void assign(TextSelectionModel model)
	{
		// Assigning a model to itself is a no-op.
		if (model != this)
		{
			selectedText = model.selectedText;
			textOrientation = model.textOrientation;
			// The lists are new containers holding the same rectangle objects. Locations are
			// copied with createCopy, and points are copied into new PointF instances.
			selectedTextAreas = new ArrayList(model.selectedTextAreas);

			if (model.startLocation != null)
			{
				startLocation = model.startLocation.createCopy();
			}
			else
			{
				startLocation = null;
			}

			if (model.endLocation != null)
			{
				endLocation = model.endLocation.createCopy();
			}
			else
			{
				endLocation = null;
			}

			if (model.startPoint != null)
			{
				startPoint = new PointF();
				startPoint.set(model.startPoint);
			}
			else
			{
				startPoint = null;
			}

			if (model.endPoint != null)
			{
				endPoint = new PointF();
				endPoint.set(model.endPoint);
			}
			else
			{
				endPoint = null;
			}

			textAreas = new ArrayList();
			textAreas.addAll(model.textAreas);
			flipped = model.flipped;
		}
	}

	/**
	 * Explicitly clear the data in this object.
	 */
	@SuppressWarnings({ "unchecked" })
	public synchronized void clear()
	{
		// textAreas is deliberately left untouched here. Only the selection itself is reset.
		selectedText = null;
		selectedTextAreas = new ArrayList();
		startLocation = endLocation = null;
		startPoint = endPoint = null;
		flipped = false;
		textOrientation = TextOrientationEnum.Horizontal;
	}

	/**
	 * Get the end location.
	 * 
	 * @return The end location.
	 */
	public synchronized ILocationModel getEndLocation()
	{
		return endLocation;
	}

	/**
	 * Get the end point.
	 * 
	 * @return The end point.
	 */
	public synchronized PointF getEndPoint()
	{
		return endPoint;
	}

	/**
	 * Get the flipped flag.
	 * 
	 * @return The flipped flag true means that the end location is less than the start location.
	 */
	public synchronized boolean getFlipped()
	{
		return flipped;
	}

	/**
	 * Get the selected text.
	 * 
	 * @return The selected text.
	 */
	public synchronized String getSelectedText()
	{
		return selectedText;
	}

	/**
	 * Get the selected text areas.
	 * 
	 * @return The selected text areas.
	 */
	public synchronized List getSelectedTextAreas()
	{
		return selectedTextAreas;
	}

	/**
	 * Get the start location.
	 * 
	 * @return The start location.
	 */
	public synchronized ILocationModel getStartLocation()
	{
		return startLocation;
	}

	/**
	 * Get the start point.
	 * 
	 * @return The start point.
	 */
	public synchronized PointF getStartPoint()
	{
		return startPoint;
	}

	/**
	 * Find the text area that is nearest to the screen point.
	 * 
	 * @param screenX
	 *            Screen x.
	 * @param screenY
	 *            Screen y.
	 * @param maxDistance
	 *            Max distance from the rectangle in pixels. If 0, then the rectangle must contain
	 *            the point.
	 * @return Text area.
	 */
	public RectF getTextArea(float screenX, float screenY, float maxDistance)
	{
		RectF textArea = null;

		// Try first for an exact match.
		for (Object selectTextArea : textAreas)
		{
			RectF rect = (RectF) selectTextArea;
			if (rect.contains(screenX, screenY))
			{
				textArea = rect;
				break;
			}
		}

		// With maxDistance 0 or less, only an exact hit is returned. Otherwise the method returns
		// null when nothing lies within maxDistance.
		if (textArea == null && maxDistance > 0)
		{
			// Find the closest column that is within Y range.
			float minColumnDistance = Float.MAX_VALUE;
			for (Object selectTextArea : textAreas)
			{
				RectF rect = (RectF) selectTextArea;
				// This pass only considers rectangles whose vertical span holds screenY (top
				// inclusive, bottom exclusive), so the same line or column is preferred over a
				// nearer rectangle elsewhere.
				if (rect.top > screenY || rect.bottom <= screenY)
				{
					continue;
				}

				float distance = distanceToRect(screenX, screenY, rect);
				if (distance <= maxDistance && distance < minColumnDistance)
				{
					minColumnDistance = distance;
					textArea = rect;
				}
			}

			// Falls back to the nearest rectangle in any direction, still bounded by maxDistance.
			// Ties keep the earlier rectangle in list order.
			if (textArea == null || minColumnDistance > maxDistance)
			{
				// Find the nearest rectangle.
				float minDistance = Float.MAX_VALUE;
				for (Object selectTextArea : textAreas)
				{
					RectF rect = (RectF) selectTextArea;
					float distance = distanceToRect(screenX, screenY, rect);
					if (distance <= maxDistance && distance < minDistance)
					{
						minDistance = distance;
						textArea = rect;
					}
				}
			}
		}

		return textArea;
	}

	/**
	 * Get the text orientation.
	 * 
	 * @return The textOrientation.
	 */
	public synchronized TextOrientationEnum getTextOrientation()
	{
		return textOrientation;
	}

	/**
	 * Set the end location.
	 * 
	 * @param location
	 *            The end location.
	 */
	public synchronized void setEndLocation(ILocationModel location)
	{
		endLocation = location;
	}

	/**
	 * Set the end point.
	 * 
	 * @param point
	 *            The end point.
	 */
	public synchronized void setEndPoint(PointF point)
	{
		endPoint = point;
	}

	/**
	 * Set the flipped flag.
	 * 
	 * @param flipped
	 *            The flipped flag true means that the end location is less than the start location.
	 */
	public synchronized void setFlipped(boolean flipped)
	{
		this.flipped = flipped;
	}

	/**
	 * Set the selected text.
	 * 
	 * @param selectedText
	 *            The selected text.
	 */
	public synchronized void setSelectedText(String selectedText)
	{
		this.selectedText = selectedText;
	}

	/**
	 * Set the selected text areas.
	 * 
	 * @param selectedTextAreas
	 *            The selected text areas.
	 */
	public synchronized void setSelectedTextAreas(List selectedTextAreas)
	{
		this.selectedTextAreas = selectedTextAreas;
	}

	/**
	 * Set the start location.
	 * 
	 * @param location
	 *            The start location.
	 */
	public synchronized void setStartLocation(ILocationModel location)
	{
		startLocation = location;
	}

	/**
	 * Set the start point.
	 * 
	 * @param point
	 *            The start point.
	 */
	public synchronized void setStartPoint(PointF point)
	{
		startPoint = point;
	}

	/**
	 * Set the text areas.
	 * 
	 * @param textAreas
	 *            Text areas.
	 */
	@SuppressWarnings({ "unchecked" })
	public void setTextAreas(List textAreas)
	{
		// Stores the list by reference, with no copy.
		this.textAreas = textAreas;
	}

	/**
	 * Set the text orientation.
	 * 
	 * @param textOrientation
	 *            The textOrientation to set.
	 */
	public synchronized void setTextOrientation(TextOrientationEnum textOrientation)
	{
		this.textOrientation = textOrientation;
	}

	@Override
	public String toString()
	{
		return "TextSelection - selectedText:" + selectedText + " startPoint:" + startPoint + " endPoint:" + endPoint
				+ " startLocation:" + startLocation + " endLocation:" + endLocation + " flipped:" + flipped;
	}
}
