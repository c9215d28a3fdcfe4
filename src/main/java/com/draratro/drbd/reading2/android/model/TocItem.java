package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.ITocItem;
import com.draratro.drbd.reading2.android.utils.HashBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for a TOC item and its child items.
 */
public class TocItem implements ITocItem
{
	/**
	 * This list is never null for this class, but other ITocItem implementations may return null
	 * children, and equals allows for that.
	 */
	private final ArrayList	children;
	private ILocationModel	location	= null;
	private String			name;

	/**
	 * Create a TOC item with no properties.
	 */
	public TocItem()
	{
		children = new ArrayList();
	}

	/**
	 * Create a TOC item with a name and location.
	 * 
	 * @param name
	 *            TOC item name.
	 * @param location
	 *            Location in book.
	 */
	public TocItem(String name, ILocationModel location)
	{
		this.name = name;
		this.location = location;
		this.children = new ArrayList();
	}

	/**
	 * Compare this ITocItem to another.
	 * 
	 * @param that
	 *            The TocItem to compare to this one.
	 * @return -1 if this TocItem is lower, 0 if they are the same, and 1 if this item is higher.
	 *         Note that this is just comparing the location.
	 */
	public int compareTo(ITocItem that)
	{
		// Assume that any item is higher than a null one.
		double thatPosition = (that == null || that.getLocation() == null) ? Double.MIN_VALUE : that.getLocation().getPagePosition();

		// Null is extremely low.
		double thisPosition = (this.location == null) ? Double.MIN_VALUE : this.location.getPagePosition();
		return Double.compare(thisPosition, thatPosition);
	}

	/**
	 * Compare this ITocItem to another item.
	 * 
	 * @param this_
	 *            The TocItem to compare to this TocItem.
	 * @return -1 if this TocItem is less than that one, 0 if they are the same, and 1 if this one
	 *         is higher.
	 */
	public int compareTo(Object this_)
	{
		// Throws ClassCastException unless the argument is an ITocItem or null.
		return compareTo((ITocItem) this_);
	}

    @Override
    public boolean equals(Object other)
    {
		boolean areEqual = false;

		if ( this == other )
		{
			areEqual = true;
		}
		else if ( other instanceof ITocItem )
		{
			ITocItem tocItem = (ITocItem) other;

			// Locations must both be null or be equal.
			if ( (location == null || location.equals(tocItem.getLocation()))
					&& (location != null || tocItem.getLocation() == null) )
			{
				boolean childrenEqual = true;

				// Children are compared in order and recursively. The same items in a different
				// order are not equal.
				if ( children != null && tocItem.getChildren() != null )
				{
					if (children.size() != tocItem.getChildren().size())
					{
						childrenEqual = false;
					}
					else
					{
						for (int i = 0; i < children.size(); i++)
						{
							if ( !((ITocItem) children.get(i)).equals(tocItem.getChildren().get(i)))
							{
								childrenEqual = false;
								break;
							}
						}
					}
				}
				else if ( (children == null && tocItem.getChildren() != null) || (children != null && tocItem.getChildren() == null) )
				{
					childrenEqual = false;
				}

				// Names must both be null or be equal. All three parts must match.
				if ( childrenEqual && (name == null || name.equals(tocItem.getName()))
						&& (name != null || tocItem.getName() == null) )
				{
					areEqual = true;
				}
			}
		}

		return areEqual;
	}

	/**
	 * Get the list of TOC children items. To add children, add them to the list.
	 * 
	 * @return List of child TOC items.
	 */
	public List getChildren()
	{
		return children;
	}

	/**
	 * Get the location.
	 * 
	 * @return Location.
	 */
	public ILocationModel getLocation()
	{
		return location;
	}

	/**
	 * Get the name.
	 * 
	 * @return TOC item name.
	 */
	public String getName()
	{
		return name;
	}

    @Override
    public int hashCode()
    {
    	HashBuilder hashBuilder = new HashBuilder();

    	hashBuilder.append(name);
    	hashBuilder.append(location != null ? location.hashCode() : 0);

    	// Child hashes are appended in list order, matching the ordered comparison in equals.
    	// Adding a child changes this item's hash.
    	for (ITocItem child : (List<ITocItem>) children)
    	{
    		hashBuilder.append(child.hashCode());
    	}

    	return hashBuilder.toHash();
    }

	/**
	 * Set the location.
	 * 
	 * @param location
	 *            Location.
	 */
	public void setLocation(ILocationModel location)
	{
		this.location = location;
	}

	/**
	 * Set the name.
	 * 
	 * @param name
	 *            Name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

}
