/*
 * Declares the callbacks for touch input on the reader: a tap on a screen region, a page turn,
 * taps on a bookmark, an external, internal or mask link, or a search result, and entering or
 * leaving a reading mode. Every tap and page-turn callback returns a boolean, while the two mode
 * callbacks return nothing.
 */
package com.draratro.drbd.reading2.android.interfaces;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.ReadingModeEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TouchRegionEnum;
import com.draratro.drbd.reading2.android.model.ExternalLinkModel;
import com.draratro.drbd.reading2.android.model.InternalLinkModel;
import com.draratro.drbd.reading2.android.model.MaskLinkModel;

public interface IReadingTouchListener {
	boolean onTapRegion(ReadingEnums.TouchRegionEnum touchRegion);
	boolean onPageTurned();
	
	boolean onTapBookmark(IPageModel pageModel, boolean isBookmarked);
	boolean onTapExternalLink(ExternalLinkModel externalLinkModel);
	boolean onTapInternalLink(InternalLinkModel internalLinkModel);
	boolean onTapSearchResult(ISearchResultModel searchResultModel);
	boolean onTapMaskLink(MaskLinkModel maskLinkModel);
	
	void onEnterMode(ReadingEnums.ReadingModeEnum readingMode);
	void onExitMode(ReadingEnums.ReadingModeEnum readingMode);
}
