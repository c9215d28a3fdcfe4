/*
 * A single page as the view sees it: normal and zoom texture resources, viewport and size, jump id
 * and offset, page flags, loading and render state, start and end locations, and the markup and
 * content items on it. The point lookups take x and y and return the item there, and
 * getNearestHighlight also takes a distance.
 */
package com.draratro.drbd.reading2.android.interfaces;

import android.graphics.RectF;
import android.os.Handler;

import com.draratro.drbd.reading2.android.model.ExternalLinkModel;
import com.draratro.drbd.reading2.android.model.HighlightAreaModel;
import com.draratro.drbd.reading2.android.model.ImageModel;
import com.draratro.drbd.reading2.android.model.InternalLinkModel;
import com.draratro.drbd.reading2.android.model.MaskLinkAreaModel;
import com.draratro.drbd.reading2.android.model.RegionModel;
import com.draratro.drbd.reading2.android.model.SearchResultAreaModel;
import com.draratro.drbd.reading2.android.model.TextSelectionModel;
import com.draratro.drbd.reading2.android.model.TextureResource;

import java.util.Collection;
import java.util.List;

public interface IPageModel {

    TextureResource getTextureResource();
    /**
     * A second texture resource for zoomed rendering, released through releaseZoomTexture.
     */
    TextureResource getZoomTextureResource();

    void setViewportSize(float width, float height);
    boolean hasViewport();
    RectF getViewportSize();

    RectF getSize();

    int getJumpId();

    int getJumpOffset();

    int getPagesTotal();

    boolean isFirstPage();

    boolean isLastPage();

    boolean isCentered();

    boolean isHidden();

    void setHidden(boolean isHidden);




    void registerListener(IPageModelListener inPageModelListener, Handler inHandler);

    void unregisterListener(IPageModelListener inPageModelListener);

    /**
     * isLoading, isLoadRequested and isHidden have setters here; isRendered and isPopulated are
     * read-only.
     */
    boolean isLoading();
    void setLoading(boolean inIsLoading);

    boolean isRendered();

    boolean isPopulated();

    boolean isLoadRequested();
    void setLoadRequested(boolean inLoadRequested);

    ILocationModel getLocationStart();

    ILocationModel getLocationEnd();

    Collection getHighlights();

    void releaseZoomTexture();

    List getInternalLinks();
    /**
     * Internal and external links can be replaced through setters; images, regions, masks and the
     * other lists are read-only here.
     */
    void setInternalLinks(List<InternalLinkModel> inInternalLinks);

    List getExternalLinks();
    void setExternalLinks(List<ExternalLinkModel> inExternalLinks);
    List getImages();

    List getRegions();

    Collection getSearchResults();

    /**
     * The TextSelectionModel provides information about a selection/selectable
     * text of the page. The range of the page is defined by its start and end
     * locations.
     */
    TextSelectionModel getTextSelection();

    List getBookmarks();
    boolean hasBookmark();

    List getMasks();
    /**
     * Changes the visibility of one mask, found by its id.
     */
    void updateMask(String id, boolean newVisible);

    List getMaskLinks();

    ImageModel getImage(float x, float y);

    RegionModel getRegion(float x, float y);

    InternalLinkModel getInternalLink(float x, float y);

    ExternalLinkModel getExternalLink(float x, float y);

    HighlightAreaModel getHighlight(float x, float y);

    /**
     * Two lookups for a highlight area: by point, or by its highlight model.
     */
    HighlightAreaModel getHighlight(IHighlightModel highlightModel);

    SearchResultAreaModel getSearchResult(float x, float y);

    MaskLinkAreaModel getMaskLink(float x, float y);

    HighlightAreaModel getNearestHighlight(float x, float y, float distance );

    /**
     * Gets the zoom scale. Normally this should equal to the max zoom for rendered pages,
     * 1x for other types of rendering.
     */
    float getZoomScale();

    /**
     * Gets the zoom area.
     */
    RectF getZoomArea();

    void assign(IPageModel other);

    boolean canNext();

    boolean canPrevious();

    int getPageNumber();
}
