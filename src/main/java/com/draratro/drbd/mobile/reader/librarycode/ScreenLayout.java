/*
 * Computes grid layout sizes scaled to a given screen width. The constructor keeps the context and
 * its Resources. setCurrentScreenParameters reads the base integer values and picks the column
 * count by device type. It derives widthScale so that the whole unscaled grid (columns, gaps and
 * both edge paddings) fills screenWidth, and sets densityScale to widthScale times densityRatio.
 * Horizontal spacing uses widthScale, while heights and icon sizes use densityScale. All getters
 * return zero until that method has run.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.content.Context;
import android.content.res.Resources;

import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * ScreenLayout:
 * Contains layout-related parameters scaled to the current screen.
 */
public class ScreenLayout
{  
	private static final String TAG = ScreenLayout.class.getSimpleName();

	private int gridColumnCount;
	private int columnWidth;
	private int thumbnailWidth;
	private int thumbnailHeight;
	private int labelHeight;
	private int titleHeight;
	private int gridSpacing;
	private int topMargin;
	private int edgePadding;
	private int horizontalMargin;
	private int verticalMargin;
	private int badgeSize;
	private int iconSize;
	private int shadowSize;
	private int innerPadding;

	Context context;
    private Resources resources;
 
    /**
     * Kept only from the last setCurrentScreenParameters call; no getter exposes either scale.
     */
    private float widthScale;
	private float densityScale;

	public final int getGridColumnCount()
	{
		return gridColumnCount;
	}
	
	public final void setCurrentScreenParameters(float screenWidth, float densityRatio)
	{	        
		LogAdapter.verbose(TAG,"setCurrentScreenParameters: Screen Width: " + screenWidth +
				", Density Ratio: " + densityRatio);

		/**
		 * Retrieve column count from resources.
		 */
		if (SessionManager.isS2Device())
		{
			// S2 devices read a separate column-count resource. isS2Device caches its answer, so
			// the branch is fixed for the process.
			gridColumnCount = resources.getInteger(IntegerResources.gridColumnCountS2);
		}
		else
		{
			gridColumnCount = resources.getInteger(IntegerResources.gridColumnCount);
		}
		
		LogAdapter.verbose("ScreenConfiguration","Gridview column count: " + gridColumnCount);

		/**
		 * Retrieve values from resources.
		 */
		columnWidth = resources.getInteger(IntegerResources.columnWidth);
		// These are unscaled base values. They are overwritten in place below, so calling the
		// method again re-reads them rather than compounding the scaling.
		thumbnailHeight = resources.getInteger(IntegerResources.thumbnailHeight);
		labelHeight = resources.getInteger(IntegerResources.labelHeight);
		edgePadding = resources.getInteger(IntegerResources.edgePadding);
		gridSpacing = resources.getInteger(IntegerResources.gridSpacing);
		topMargin = resources.getInteger(IntegerResources.topMargin);
		titleHeight = resources.getInteger(IntegerResources.titleHeight);
		// innerPadding is never scaled, so getInnerPadding returns the raw resource value.
		innerPadding = resources.getInteger(IntegerResources.innerPadding);
		
		horizontalMargin = resources.getInteger(IntegerResources.horizontalMargin);
		verticalMargin = resources.getInteger(IntegerResources.verticalMargin);
		
		badgeSize = resources.getInteger(IntegerResources.badgeSize);
		iconSize = resources.getInteger(IntegerResources.iconSize);
		shadowSize = resources.getInteger(IntegerResources.shadowSize);
		
		// Thumbnail width follows its height
		thumbnailWidth = thumbnailHeight;

		// Layout is scaled with respect to screen width
		float totalGridWidth = columnWidth * gridColumnCount + gridSpacing * (gridColumnCount - 1)	+ (edgePadding * 2);		
		// Worked example: columnWidth 100, 3 columns, gridSpacing 10 and edgePadding 20 give 300 +
		// 20 + 40 = 360. A screenWidth of 720 then gives widthScale 2.0, and densityRatio 1.5
		// gives densityScale 3.0.
		widthScale = screenWidth / totalGridWidth;

		// Density scale is computed from width scale
		densityScale = widthScale * densityRatio;
		
		// Scale variables with widthScale
		columnWidth = (int)(columnWidth * widthScale);
		// The int casts truncate, so for example 15 × 1.7 = 25.5 becomes 25. The scaled columns
		// plus gaps can therefore fall a few pixels short of screenWidth.
		edgePadding = (int)(edgePadding * widthScale);
		gridSpacing = (int)(gridSpacing * widthScale); 	

		// Scale variables with densityScale
		topMargin = (int)(topMargin * densityScale);
		titleHeight = (int)(titleHeight * densityScale);
		thumbnailHeight = (int)(thumbnailHeight * densityScale);
		labelHeight = (int)(labelHeight * densityScale);
		
		// Margins and shadowSize use widthScale even though they sit among the density-scaled
		// values. Only the sizes listed under densityScale grow with densityRatio.
		horizontalMargin = (int)(horizontalMargin * widthScale);
		verticalMargin = (int)(verticalMargin * widthScale);
		
		badgeSize = (int)(badgeSize * densityScale);
		iconSize = (int)(iconSize * densityScale);
		shadowSize = (int)(shadowSize * widthScale);
		
		// Scale thumbnails with height
		thumbnailWidth = thumbnailHeight;
	}

	public final int getGridSpacing()
	{
		return gridSpacing;
	}

	public final int getEdgePadding()
	{
		return edgePadding;
	}
	
	public final int getColumnWidth()
	{
		return columnWidth;
	}
	
	public final int getThumbnailWidth()
	{
		return thumbnailWidth;
	}

	public final int getThumbnailHeight()
	{
		return thumbnailHeight;
	}
	
	public final int getLabelHeight()
	{
		return labelHeight;
	}
	
	public final int getTitleHeight()
	{
		return titleHeight;
	}

	public final int getTopMargin()
	{
		return topMargin;
	}

	public final int getHorizontalMargin()
	{
		return horizontalMargin;
	}
	
	/**
	 * Returns the same horizontalMargin as getHorizontalMargin.
	 */
	public final int getSecondaryHorizontalMargin()
	{
		return horizontalMargin;
	}

	public final int getBadgeSize()
	{
		return badgeSize;
	}
	
	public final int getIconSize()
	{
		return iconSize;
	}
	
	public final int getShadowSize()
	{
		return shadowSize;
	}
	
	public final int getInnerPadding()
	{
		return innerPadding;
	}
	
	/**
	 * Class constructor: Initializes class variables.
	 *
	 * @param context  A {@link Context}.
	 *
	 */
	public ScreenLayout(final Context context)
	{
		LogAdapter.verbose(TAG,"Constructor");
		this.context = context;
	    // Resources are taken once here and used by every later setCurrentScreenParameters call.
	    this.resources = context.getResources();
	}
}
