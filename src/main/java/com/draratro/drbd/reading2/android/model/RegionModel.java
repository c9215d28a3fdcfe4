/*
 * Holds a list of rectangles and tests whether a point lies in any of them; setAreas copies
 * entries into the one list this object owns, and getAreas hands out that same live list.
 */
package com.draratro.drbd.reading2.android.model;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RegionModel
{
	private final List areas = new ArrayList();

	public boolean contains(float x, float y)
	{
		boolean contain = false;

		Iterator iter = areas.iterator();
		while ( iter.hasNext() )
		{
			RectF area = (RectF) iter.next();
			if (area.contains(x, y))
			{
				contain = true;
				break;
			}
		}

		return contain;
	}

	public List getAreas()
	{
		return areas;
	}

	public void setAreas(List areas)
	{
		// Passing back the list from getAreas would otherwise clear it before copying and leave it
		// empty.
		if (areas == this.areas)
		{
			return;
		}
		this.areas.clear();
		// A null argument simply leaves the list empty.
		if (areas != null)
		{
			this.areas.addAll(areas);
		}
	}

}
