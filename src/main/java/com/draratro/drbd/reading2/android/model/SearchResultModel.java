package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.ISearchResultModel;
import com.draratro.drbd.reading2.android.utils.HashBuilder;

public class SearchResultModel implements ISearchResultModel
{
	private ILocationModel	locationEnd;
	private ILocationModel	locationStart;
	private String			matchedText;

	/**
	 * Compare this search result to another.
	 * 
	 * @param that
	 *            The search result to compare to this one.
	 * @return -1 if this search result is lower, 0 if they are the same, and 1 if this one is higher.
	 *         Note that this is just comparing the start location on the page.
	 */
	public int compareTo(ISearchResultModel that)
	{
		// Assume that any item is higher than a null one.
		double thatPosition = (that == null || that.getLocationStart() == null) ? Double.MIN_VALUE : that
				.getLocationStart().getPagePosition();

		// Null is extremely low.
		double thisPosition = (this.locationStart == null) ? Double.MIN_VALUE : this.locationStart
				.getPagePosition();
		return Double.compare(thisPosition, thatPosition);
	}

	/**
	 * Compare this search result to another item.
	 * 
	 * @param this_
	 *            The search result to compare to this one.
	 * @return -1 if this search result is less than that one, 0 if they are the same, and 1 if this one
	 *         is higher.
	 */
	public int compareTo(Object this_)
	{
		// Throws ClassCastException unless the argument is an ISearchResultModel or null.
		return compareTo((ISearchResultModel) this_);
	}

	@Override
	public boolean equals(Object other)
	{
		// Equality uses the ISearchResultModel getters, not the concrete class. Two nulls in the
		// same field count as equal.
		boolean areEqual = true;

		if (this == other)
		{
			areEqual = true;
		}
		else if (other instanceof ISearchResultModel == false)
		{
			areEqual = false;
		}
		else
		{
			ISearchResultModel resultModel = (ISearchResultModel) other;
			if (locationStart != null && !locationStart.equals(resultModel.getLocationStart()))
			{
				areEqual = false;
			}
			else if (locationStart == null && resultModel.getLocationStart() != null)
			{
				areEqual = false;
			}
			else if (locationEnd != null && !locationEnd.equals(resultModel.getLocationEnd()))
			{
				areEqual = false;
			}
			else if (locationEnd == null && resultModel.getLocationEnd() != null)
			{
				areEqual = false;
			}
			else if (matchedText != null && !matchedText.equals(resultModel.getMatchedText()))
			{
				areEqual = false;
			}
			else if (matchedText == null && resultModel.getMatchedText() != null)
			{
				areEqual = false;
			}
		}

		return areEqual;
	}

	/**
	 * @return the locationEnd
	 */
	public ILocationModel getLocationEnd()
	{
		return locationEnd;
	}

	/**
	 * @return the locationStart
	 */
	public ILocationModel getLocationStart()
	{
		return locationStart;
	}

	/**
	 * @return the matchedText
	 */
	public String getMatchedText()
	{
		return matchedText;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three fields that equals compares, which keeps the two consistent.
		HashBuilder hashBuilder = new HashBuilder();

		hashBuilder.append(locationStart != null ? locationStart.hashCode() : 0);
		hashBuilder.append(locationEnd != null ? locationEnd.hashCode() : 0);
		hashBuilder.append(matchedText);

		return hashBuilder.toHash();
	}

	/**
	 * @param locationEnd
	 *            the locationEnd to set
	 */
	public void setLocationEnd(ILocationModel locationEnd)
	{
		this.locationEnd = locationEnd;
	}

	/**
	 * @param locationStart
	 *            the locationStart to set
	 */
	public void setLocationStart(ILocationModel locationStart)
	{
		this.locationStart = locationStart;
	}

	/**
	 * @param matchedText
	 *            the matchedText to set
	 */
	public void setMatchedText(String matchedText)
	{
		this.matchedText = matchedText;
	}
}
