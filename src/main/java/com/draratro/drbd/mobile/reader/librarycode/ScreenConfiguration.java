/*
 * Computes the library grid's pixel dimensions for the current screen. setScreenParameters reads
 * base sizes from integer resources, taking device-specific column count and icon sizes on S2
 * devices. It then scales them so that the columns, the gaps between them and the padding on both
 * sides add up to the given screen width. Sizes along the row use that plain scale, while item,
 * cover, icon and badge sizes also multiply in the density ratio. Every getter returns 0 until
 * setScreenParameters has run.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.content.Context;
import android.content.res.Resources;

import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class ScreenConfiguration{

    
    /**
     * Kept from the constructor; resources are taken from it once.
     */
    Context context;
    private static final String TAG = ScreenConfiguration.class.getSimpleName();
	/*
	 * Customized dimensions based on current device.
	 */
	private int columnCount;
	private int gridSpacing;
	private int gridPadding;
	private int itemWidth;
	private int itemHeight;
	private int itemMargin;
	private int coverWidth;
	private int coverHeight;
	private int titleHeight;
	private int titleWidth;
	private int titleMargin;
	private int iconWidth;
	private int iconHeight;
	private int iconMargin;
	private int badgeWidth;
	private int badgeHeight;
	private int badgeMargin;
	private int shelfWidth;
	private int shelfHeight;
	private int progressWidth;
	private int progressHeight;
	private int progressMargin;
	private int bottomBarHeight;
	
	private Resources resources;
	
	/**
	 * Width-only scale from the last setScreenParameters call; densityScale is this multiplied by
	 * the density ratio.
	 */
	private float scale;
    private float densityScale;
	
    public ScreenConfiguration(Context c){
    	
    	LogAdapter.verbose(TAG, "Constructor");
    	context = c;
    	resources = context.getResources();
    }
    
    public final int getColumnCount() {
		return columnCount;
	}
    
	/**
	 * Must be called before the getters are used; each call reloads the base values from
	 * resources, so repeated calls do not compound the scaling.
	 */
	public final void setScreenParameters(float screenWidth, float densityRatio) {
		
		
		LogAdapter.verbose(TAG, "setCurrentScreenParameters: Screen Width: " +
				screenWidth + ", Density Ratio: " + densityRatio);
	    
	    // Only column count and icon sizes differ on S2 devices; every other base value comes from
	    // the same resources on all devices.
	    if(true == SessionManager.isS2Device()){
		    	columnCount = resources.getInteger(IntegerResources.columnCountS2);
		    	iconMargin = resources.getInteger(IntegerResources.iconMarginS2);
		    	iconWidth = resources.getInteger(IntegerResources.iconWidthS2);
		    	iconHeight = resources.getInteger(IntegerResources.iconHeightS2);
	    
	    }else{
		    	columnCount = resources.getInteger(IntegerResources.columnCount);
		       	iconMargin = resources.getInteger(IntegerResources.iconMargin);
	        	iconWidth = resources.getInteger(IntegerResources.iconWidth);
	        	iconHeight = resources.getInteger(IntegerResources.iconHeight);
	    }
	    
    	LogAdapter.verbose("ScreenConfiguration", "Gridview column count: " + columnCount);
	    
	    itemWidth = resources.getInteger(IntegerResources.itemWidth);
	    itemHeight = resources.getInteger(IntegerResources.itemHeight);
	    itemMargin = resources.getInteger(IntegerResources.itemMargin);
		gridPadding = resources.getInteger(IntegerResources.gridPadding);
	    gridSpacing = resources.getInteger(IntegerResources.gridSpacing);
		coverHeight = resources.getInteger(IntegerResources.coverHeight);
	    coverWidth = resources.getInteger(IntegerResources.coverWidth);
		titleHeight = resources.getInteger(IntegerResources.titleHeight);
		titleWidth = resources.getInteger(IntegerResources.titleWidth);
		titleMargin = resources.getInteger(IntegerResources.titleMargin);
		badgeWidth = resources.getInteger(IntegerResources.badgeWidth);
		badgeHeight = resources.getInteger(IntegerResources.badgeHeight);
		badgeMargin = resources.getInteger(IntegerResources.badgeMargin);
		shelfWidth = resources.getInteger(IntegerResources.shelfWidth);
		shelfHeight = resources.getInteger(IntegerResources.shelfHeight);
		progressWidth = resources.getInteger(IntegerResources.progressWidth);
		progressHeight = resources.getInteger(IntegerResources.progressHeight);
		// The margin includes the unscaled progress width, so a base margin of 4 with width 10
		// becomes 14, which is then scaled by the vertical factor.
		progressMargin = resources.getInteger(IntegerResources.progressMargin) + progressWidth;
		bottomBarHeight = resources.getInteger(IntegerResources.bottomBarHeight);

		
		// Example: 3 columns of base width 100 with spacing 10 and padding 20 give a base row of
		// 300 + 20 + 40 = 360; a 720 px screen gives scale 2, and a density ratio of 1.5 makes
		// densityScale 3. The scaled itemWidth 200, spacing 20 and padding 40 again total 720,
		// though the int casts below truncate, so the parts can fall a few pixels short.
		scale = screenWidth / ((columnCount * itemWidth) + ((columnCount-1) * gridSpacing) + (2*gridPadding)); //correction for grid specs
		densityScale = scale * densityRatio;
		
		/*
		 * update all dimensions based on computed scale
		 */	
		float horizontalScale = scale;
		// verticalScale is applied to icon, badge and cover widths as well as their heights, and
		// to progressWidth; titleHeight, shelfHeight and progressHeight keep their raw resource
		// values.
		float verticalScale = densityScale;
		itemWidth = (int)(itemWidth * horizontalScale);
		gridPadding = (int)(gridPadding * horizontalScale);
		gridSpacing = (int)(gridSpacing * horizontalScale);
		
		titleWidth = (int)(titleWidth * horizontalScale);  
		titleMargin = (int)(titleMargin * horizontalScale);
		
		iconWidth = (int)(iconWidth * verticalScale);
		iconHeight = (int)(iconHeight * verticalScale);
		iconMargin = (int)(iconMargin * verticalScale);
		badgeWidth = (int)(badgeWidth * verticalScale);
		badgeHeight = (int)(badgeHeight * verticalScale);
		badgeMargin = (int)(badgeMargin * horizontalScale);
		
		coverHeight = (int)(coverHeight * verticalScale);
		coverWidth = (int)(coverWidth * verticalScale);
		itemHeight = (int)(itemHeight * verticalScale);
		itemMargin = (int)(itemMargin * verticalScale); 
		
		shelfWidth = (int)(shelfWidth * horizontalScale);
		
		progressWidth = (int)(progressWidth * verticalScale);
		progressMargin = (int)(progressMargin * verticalScale);
		// bottomBarHeight is scaled by the width-only factor, so it tracks screen width, not
		// density.
		bottomBarHeight = (int)(bottomBarHeight * horizontalScale);
		
	}
	
	public final int getGridSpacing(){
		return gridSpacing;
	}
	
	public final int getGridPadding(){
		return gridPadding;
	}
	
	public final int getItemWidth(){
		return itemWidth;
	}
	
	public final int getItemHeight(){
		return itemHeight;
	}
	
	public final int getItemMargin(){
		return itemMargin;
	}
	
	public final int getCoverWidth(){
		return coverWidth;
	}
	
	public final int getCoverHeight(){
		return coverHeight;
	}
	
	public final int getTitleHeight(){
		return titleHeight;
	}
	
	public final int getIconWidth(){
		return iconWidth;
	}
	
	public final int getIconHeight(){
		return iconHeight;
	}
	
	public final int getTitleWidth(){
		return titleWidth;
	}
	
	public final int getTitleMargin(){
		return titleMargin;
	}
	
	public final int getIconMargin(){
		return iconMargin;
	}
	
	public final int getBadgeWidth(){
		return badgeWidth;
	}
	
	public final int getBadgeHeight(){
		return badgeHeight;
	}
	
	public final int getBadgeMargin(){
		return badgeMargin;
	}
	
	public final int getShelfWidth(){
		return shelfWidth;
	}
	
	public final int getShelfHeight(){
		return shelfHeight;
	}
	
	public final int getProgressWidth(){
		return progressWidth;
	}
	
	public final int getProgressHeight(){
		return progressHeight;
	}
	
	public final int getProgressMargin(){
		return progressMargin;
	}
	
	public final int getBottomBarHeight(){
		return bottomBarHeight;
	}
}
