/*
 * Holds layout integers and pixel dimensions read from the app's resources. The constructor only
 * keeps the context's Resources, so every field reads zero until readCurrentScreenParameters2
 * runs, which delegates to readValuesFromXml. The getters return the cached values and do not
 * re-read resources; the values change only when the read method is called again.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.content.Context;
import android.content.res.Resources;

import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * ScreenDimensions:
 * Contains layout-related parameters read from resources.
 */
public class ScreenDimensions
{
	private static final String TAG = ScreenDimensions.class.getSimpleName();

	private int rowCount;
	private int maxItems;
	private int pageSize;
	private int headerRows;
	private int footerRows;
	private int gutterWidth;
	private int cellSpacing;
	private int basePadding;
	private int startInset;
	private int endInset;
	private int totalRows;
	private int bottomInset;
	private int cornerRadius;
	private int borderWidth;
	private int strokeWidth;
	
    /**
     * Set once in the constructor; every later read in readValuesFromXml goes through it.
     */
    private Resources resources;
	
	public final int getCellSpacing()
	{
		return cellSpacing;
	}
	
	public final int getGutterWidth()
	{
		return gutterWidth;
	}
	
	public final int getStartInset()
	{
		return startInset;
	}
	
	public final int getEndInset()
	{
		return endInset;
	}
	
	public final int getBottomInset()
	{
		return bottomInset;
	}

	public final int getCornerRadius()
	{
		return cornerRadius;
	}
	
	public final int getBorderWidth()
	{
		return borderWidth;
	}
	
	public final int getStrokeWidth()
	{
		return strokeWidth;
	}
	
	public final int getMaxItems()
	{
		return maxItems;
	}

	public final int getRowCount()
	{
		return rowCount;
	}

	public final int getHeaderRows()
	{
		return headerRows;
	}

	public final int getFooterRows()
	{
		return footerRows;
	}

	public final int getTotalRows()
	{
		return totalRows;
	}

	public final int getPageSize()
	{
		return pageSize;
	}

	/**
	 * Reads current screen parameters from XML.
	 */
	public final void readCurrentScreenParameters2()
	{
		// The logged name differs from the method name, so search logs for
		// "readCurrentScreenParameters()".
		LogAdapter.verbose(TAG,"readCurrentScreenParameters()");

		readValuesFromXml();
	}
	
	/**
	 * Updates layout-related properties from values defined in 
	 * res\values\dimens.xml and res\values\integers.xml.
	 */
	private void readValuesFromXml()
	{
		LogAdapter.verbose(TAG,"readValuesFromXml");

		rowCount = resources.getInteger(IntegerResources.rowCount);
		maxItems = resources.getInteger(IntegerResources.maxItems);
		headerRows = resources.getInteger(IntegerResources.headerRows);
		footerRows = resources.getInteger(IntegerResources.footerRows);
		// headerRows must be assigned before this line. Footer rows are not counted: contentRows 4
		// and headerRows 1 give totalRows 5.
		totalRows = resources.getInteger(IntegerResources.contentRows) + headerRows;
		pageSize = resources.getInteger(IntegerResources.pageSize); 	
		
		// Only basePadding is rounded up with ceil; the others are truncated by the int cast. A
		// 7.5px value gives basePadding 8 but cellSpacing 7.
		basePadding = (int)Math.ceil(resources.getDimension(DimenRes.basePadding));
		cellSpacing = (int)resources.getDimension(DimenRes.cellSpacing);
		gutterWidth = (int)resources.getDimension(DimenRes.gutterWidth);
	    cornerRadius = (int)resources.getDimension(DimenRes.cornerRadius);
	    borderWidth = (int)resources.getDimension(DimenRes.borderWidth);
	    strokeWidth = (int)resources.getDimension(DimenRes.strokeWidth);
	    
	    // basePadding must already be set here. Each inset is its truncated dimension plus
	    // basePadding: startInset 12.6px with basePadding 8 gives 20.
	    startInset = (int)resources.getDimension(DimenRes.startInset) + basePadding;
	    endInset = (int)resources.getDimension(DimenRes.endInset) + basePadding;
	    bottomInset = (int)resources.getDimension(DimenRes.bottomInset) + basePadding;
	}
	
	/**
	 * Constructor:
	 * Keeps the context's resources for later reads.
	 * 
	 * @param context  A {@link Context}.
	 */
	ScreenDimensions(final Context context)
	{
	    // Package-private, so only classes in this package can construct it.
	    resources = context.getResources();
	}
	
}
