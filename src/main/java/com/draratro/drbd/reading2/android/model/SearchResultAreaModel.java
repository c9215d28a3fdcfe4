/*
 * Pairs a search result with the rectangles its matched text covers and tests whether a point
 * falls in any of them; both values are set only by the two-argument constructor and never change
 * afterwards.
 */
package com.draratro.drbd.reading2.android.model;

import android.graphics.RectF;

import com.draratro.drbd.reading2.android.interfaces.ISearchResultModel;

import java.util.Iterator;
import java.util.List;

public class SearchResultAreaModel
{
	private ISearchResultModel	searchResultModel;
	private List				textAreas;

	/**
	 * Here textAreas stays null, so a later contains call throws a NullPointerException.
	 */
	public SearchResultAreaModel()
	{}

	public SearchResultAreaModel(ISearchResultModel searchResultModel, List textAreas)
	{
		this.searchResultModel = searchResultModel;
		this.textAreas = textAreas;
	}

	public boolean contains(float x, float y)
	{
		boolean contain = false;

		// Stops at the first rectangle that contains the point, so the list order never changes
		// the answer.
		Iterator iter = textAreas.iterator();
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

	public ISearchResultModel getSearchResultModel()
	{
		return searchResultModel;
	}

	public List getTextAreas()
	{
		return textAreas;
	}
}
