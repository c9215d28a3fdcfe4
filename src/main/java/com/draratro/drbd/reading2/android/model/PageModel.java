/*
 * PageModel holds the state of one reader page: its identity (jump id and offset), layout size and
 * viewport, navigation and loading flags, overlay lists (highlights, bookmarks, search results,
 * links, images, regions, masks), a page texture and a separate zoom texture with its surface and
 * area. Changes to highlights, bookmarks, search results, masks and rendering go through private
 * notify methods that call each registered IPageModelListener, either directly or posted to that
 * listener's Handler. reset returns the page to an unpopulated state and frees its native view and
 * zoom resources. assign copies another PageModel by reference, so both share lists and textures;
 * setSelection and updateRendering take only the selection or zoom state from another instance.
 */
package com.draratro.drbd.reading2.android.model;

import android.graphics.RectF;
import android.os.Handler;
import android.util.FloatMath;

import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.Utility;
import com.draratro.drbd.reading2.android.graphics.RenderBuffer;
import com.draratro.drbd.reading2.android.graphics.TextureManager;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IMaskModel;
import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModelListener;
import com.draratro.drbd.reading2.android.interfaces.ISearchResultModel;
import com.draratro.drbd.reading2.android.utils.EventListener;
import com.draratro.drbd.reading2.android.utils.EventListenerCollection;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zennevex.core.document.Iview;

/**
 * Most overlay methods lock on this and then also on the list object itself, so a caller iterating
 * a returned list can lock that list to exclude concurrent adds and removes done here.
 */
public class PageModel implements IPageModel {
	
	//--------------------
	// Constants
	//--------------------
	private static final String TAG = PageModel.class.getSimpleName();

	//--------------------
	// Fields
	//--------------------
	// private member
	private final EventListenerCollection listeners = new EventListenerCollection();
	
	/**
	 * Page bounds with origin 0,0, set by setPageLayout; width() and height() truncate these
	 * floats to int.
	 */
	private final RectF size = new RectF();
	/**
	 * Stays empty until setViewportSize is called; hasViewport needs both width and height above
	 * zero.
	 */
	private final RectF viewportSize = new RectF();
	
	private ILocationModel locationStart;
	private ILocationModel locationEnd;
	
	/**
	 * Together with jumpOffset this pair is the page's identity for equals and hashCode;
	 * reset(int) changes only the offset.
	 */
	private int jumpId;
	private int jumpOffset;
	/**
	 * reset sets this to Integer.MAX_VALUE, so an unpaged page is distinguishable until
	 * setPageNumber is called.
	 */
	private int pageNumber;
	private int pagesTotal;
	
	private boolean firstPage;
	private boolean lastPage;

	private boolean canNext;
	private boolean canPrevious;
	
	/**
	 * These flags are cleared by reset and otherwise only set through their setters; nothing here
	 * changes them on its own.
	 */
	private boolean populated;
	private boolean rendered;
	private boolean hidden;
	private boolean centered;
	private boolean loadRequested;
	private boolean loading;
	
	/**
	 * Created once in the constructor; clearTexture empties it in place, while releaseTexture
	 * destroys it through TextureManager.
	 */
	private TextureResource textureResource;
	/**
	 * The clear methods replace these lists with new ones instead of emptying them, so a list a
	 * caller got earlier keeps its old contents.
	 */
	private List<HighlightAreaModel> highlights;
	private List<SearchResultAreaModel> searchResults;
	private List<IBookmarkModel> bookmarks;
	
	/**
	 * Released either by releaseZoomTexture or when setZoomSurface is passed null; replacing it
	 * with another non-null surface does not release the old one.
	 */
	private ZoomSurfaceGuard zoomSurface;
	/**
	 * Null until the first setZoomArea call creates it; releaseZoomTexture only empties it, so it
	 * stays non-null afterwards.
	 */
	private RectF zoomArea;
	private float zoomScale;
	private TextureResource zoomTextureResource;
	
	private TextSelectionModel textSelection;
	
	/**
	 * Owned by this page: reset releases it, and setNativeView releases the previous one when a
	 * different view is set.
	 */
	private Iview nativeView;
	
	/**
	 * These lists stay null until their setters run; the point lookups and hasLink treat null as
	 * having no entries.
	 */
	private List<RegionModel> regions;
	private List<ImageModel> images;
	
	private List<InternalLinkModel> internalLinks;
	private List<ExternalLinkModel> externalLinks;
	
	/**
	 * Masks change visibility through updateMask; setMasks and setMaskLinks decide whether to
	 * notify listeners.
	 */
	private List<MaskAreaModel> masks;
	private List<MaskLinkAreaModel> maskLinks;
	
	//--------------------
	// Constructor
	//--------------------	
	public PageModel(int jumpId) {
		// reset runs before the textures exist, so its clearTexture and releaseZoomTexture skip
		// their null checks; the lists it creates are then replaced again below.
		reset(jumpId, 0);
		textureResource = new TextureResource(RendererConfig.getPageType());
		zoomTextureResource = new TextureResource(RendererConfig.getPageType());
		highlights = new ArrayList<HighlightAreaModel>();
		bookmarks = new ArrayList<IBookmarkModel>();
		searchResults = new ArrayList<SearchResultAreaModel>();
		textSelection = new TextSelectionModel();
	}
	
	public PageModel(IPageModel source) {
		// The new instance starts with its own empty listener collection, since listeners are not
		// copied by assign; source must be a PageModel because assign casts it.
		assign(source);
	}
	
	//--------------------
	// Helper functions
	//--------------------
	private void notifyMaskChanged() {
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); i++) {
				try {
					final PageModel pageModel = this;
					final EventListener listener = this.listeners.get(i);
					if (listener != null) {
						Handler handler = listener.getHandler();
						final IPageModelListener iListener = (IPageModelListener) listener.getListener();
						if (handler == null) {
							iListener.onMaskChangedEvent(pageModel);
						} else {
							handler.post(new Runnable() {
								public void run() {
									iListener.onMaskChangedEvent(pageModel);
								}
							});
						}
					}
				} catch (Exception e) {
					Logger.e(PageModel.TAG, Utility.stack2string(e));
				}
			}
		}
	}

	/**
	 * Same dispatch as notifyMaskChanged, calling onBookmarkChangedEvent.
	 */
	private void notifyBookmarkChanged() {
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); i++) {
				try {
					final PageModel pageModel = this;					
					final EventListener listener = this.listeners.get(i);
					if (listener != null) {
						Handler handler = listener.getHandler();
						final IPageModelListener iListener = (IPageModelListener) listener.getListener();
						if (handler == null) {
							iListener.onBookmarkChangedEvent(pageModel);
						} else {
							handler.post(new Runnable() {
								public void run() {
									iListener.onBookmarkChangedEvent(pageModel);
								}
							});
						}
					}
				} catch (Exception e) {
					Logger.e(PageModel.TAG, Utility.stack2string(e));
				}
			}
		}
	}
	
	/**
	 * Same dispatch as notifyMaskChanged, calling onHighlightChangedEvent.
	 */
	private void notifyHighlightChanged() {
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); i++) {
				try {
					final PageModel pageModel = this;
					final EventListener listener = this.listeners.get(i);
					if (listener != null) {
						Handler handler = listener.getHandler();
						final IPageModelListener iListener = (IPageModelListener) listener.getListener();
						if (handler == null) {
							iListener.onHighlightChangedEvent(pageModel);
						} else {
							handler.post(new Runnable() {
								public void run() {
									iListener.onHighlightChangedEvent(pageModel);
								}
							});
						}
					}
				} catch (Exception e) {
					Logger.e(PageModel.TAG, Utility.stack2string(e));
				}
			}
		}
	}

	/**
	 * Same dispatch as notifyMaskChanged, calling onSearchResultsChangedEvent.
	 */
	private void notifySearchResultsChanged() {
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); i++) {
				try {
					final PageModel pageModel = this;
					final EventListener listener = this.listeners.get(i);
					if (listener != null) {
						Handler handler = listener.getHandler();
						final IPageModelListener iListener = (IPageModelListener) listener.getListener();
						if (handler == null) {
							iListener.onSearchResultsChangedEvent(pageModel);
						} else {
							handler.post(new Runnable() {
								public void run() {
									iListener.onSearchResultsChangedEvent(pageModel);
								}
							});
						}
					}
				} catch (Exception e) {
					Logger.e(PageModel.TAG, Utility.stack2string(e));
				}
			}
		}
	}

	/**
	 * Same dispatch as notifyMaskChanged, calling onRenderingChangedEvent; it is used by assign,
	 * reset and applyZoomedRenderBuffer.
	 */
	private void notifyRenderingChanged() {
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); i++) {
				try {
					final PageModel pageModel = this;
					final EventListener listener = this.listeners.get(i);
					if (listener != null) {
						Handler handler = listener.getHandler();
						final IPageModelListener iListener = (IPageModelListener) listener.getListener();
						if (handler == null) {
							iListener.onRenderingChangedEvent(pageModel);
						} else {
							handler.post(new Runnable() {
								public void run() {
									iListener.onRenderingChangedEvent(pageModel);
								}
							});
						}
					}
				} catch (Exception e) {
					Logger.e(PageModel.TAG, Utility.stack2string(e));
				}
			}
		}
	}
	
	//--------------------
	// Implement IPageModel
	//--------------------	
	public synchronized void addBookmark(IBookmarkModel bookmark) {
		synchronized (this.bookmarks) {
			for (IBookmarkModel existingBookmark : this.bookmarks) {
				// A duplicate is one with an equal non-null id; a bookmark with a null id is
				// always added, and a duplicate returns early without notifying.
				if (existingBookmark.getId() != null && bookmark.getId() != null && existingBookmark.getId().equals(bookmark.getId())) {
					return;
				}
			}
			this.bookmarks.add(bookmark);
		}
		
		// Runs after the list lock is dropped but still under the lock on this.
		notifyBookmarkChanged();
	}

	public synchronized void addHighlight(IHighlightModel highlight, List<RectF> rectfs) {
		synchronized (this.highlights) {
			for (HighlightAreaModel highlightAreaModel : this.highlights) {
				IHighlightModel existingHighlight = highlightAreaModel.getHighlightModel();
				// Same id rule as addBookmark; the rectangles are wrapped together with the model
				// in a HighlightAreaModel.
				if (existingHighlight.getId() != null && highlight.getId() != null && existingHighlight.getId().equals(highlight.getId())) {
					return;
				}
			}
			this.highlights.add(new HighlightAreaModel(highlight, rectfs));
		}
		
		this.notifyHighlightChanged();
	}
	
	public synchronized void addSearchResult(ISearchResultModel searchResult, List<RectF> rectfs) {
		synchronized (this.searchResults) {
			// No duplicate check here, so adding the same result twice creates two areas.
			this.searchResults.add(new SearchResultAreaModel(searchResult, rectfs));
		}
		
		this.notifySearchResultsChanged();
	}
	
	/**
	 * A null buffer empties the page texture and onCompleted is not run; otherwise the size comes
	 * from the buffer's content size and TextureManager receives onCompleted. Unlike the zoom
	 * variant, no rendering event is sent here.
	 */
	public void applyRenderBuffer(RenderBuffer pageBuffer, Runnable onCompleted) {
	    if ( this.textureResource != null ) {
            if (pageBuffer == null) {
                this.clearTexture();
            } else {
                this.textureResource.setWidth( pageBuffer.getContentWidth() );
                this.textureResource.setHeight( pageBuffer.getContentHeight() );
                
                // update texture
                TextureManager.instance().updateTexture( this.textureResource.getTexture(), pageBuffer, onCompleted );
            }
        }
	}

    public void applyZoomedRenderBuffer(RenderBuffer pageBuffer, Runnable onCompleted ) {
        if ( this.zoomTextureResource != null ) {
            if (pageBuffer == null) {
                // A null buffer releases the whole zoom state (area, surface and texture), not
                // only the texture.
                this.releaseZoomTexture();
            } else {
                this.zoomTextureResource.setWidth( pageBuffer.getContentWidth() );
                this.zoomTextureResource.setHeight( pageBuffer.getContentHeight() );
                
                // update texture
                TextureManager.instance().updateTexture( this.zoomTextureResource.getTexture(), pageBuffer, onCompleted );
            }
        }
        
        // Sent on every call, including when the zoom texture resource is null and nothing
        // changed.
        this.notifyRenderingChanged();
    }

	@Override
	public void assign(IPageModel source) {
		// A source that is not a PageModel makes this cast throw.
		PageModel sourcePageModel = (PageModel) source;
		if (this != source) {
			this.jumpId = sourcePageModel.jumpId;
			this.jumpOffset = sourcePageModel.jumpOffset;
			this.firstPage = sourcePageModel.firstPage;
			this.lastPage = sourcePageModel.lastPage;
			this.canNext = sourcePageModel.canNext;
			this.canPrevious = sourcePageModel.canPrevious;
			this.locationStart = sourcePageModel.locationStart;
			this.locationEnd = sourcePageModel.locationEnd;
			this.populated = sourcePageModel.populated;
			this.rendered = sourcePageModel.rendered;
			this.hidden = sourcePageModel.hidden;
			this.centered = sourcePageModel.centered;
			// Textures, zoom surface, zoom area and every list are shared with source from here
			// on, so a change through either page is seen by both.
			this.textureResource = sourcePageModel.textureResource;
			this.zoomScale = sourcePageModel.zoomScale;
			this.zoomSurface = sourcePageModel.zoomSurface;
			this.zoomArea = sourcePageModel.zoomArea;
			this.zoomTextureResource = sourcePageModel.zoomTextureResource;
			this.images = sourcePageModel.images;
			this.regions = sourcePageModel.regions;
			this.internalLinks = sourcePageModel.internalLinks;
			this.externalLinks = sourcePageModel.externalLinks;
			this.highlights = sourcePageModel.highlights;
			this.bookmarks = sourcePageModel.bookmarks;
			this.searchResults = sourcePageModel.searchResults;
			this.masks = sourcePageModel.masks;
			this.maskLinks = sourcePageModel.maskLinks;
			this.nativeView = sourcePageModel.nativeView;
			// size and viewportSize are final RectF fields, so their values are copied into this
			// page's own rectangles.
			this.size.set(sourcePageModel.size);
			this.viewportSize.set(sourcePageModel.viewportSize);
			this.pageNumber = sourcePageModel.pageNumber;
			this.pagesTotal = sourcePageModel.pagesTotal;
			// The selection is copied into a new model so selection changes on one page do not
			// reach the other.
			this.textSelection = new TextSelectionModel();
			this.textSelection.assign(sourcePageModel.textSelection);
			this.loadRequested = sourcePageModel.loadRequested;
			this.loading = sourcePageModel.loading;
		}

		// Sent even when source is this page and nothing was copied.
		this.notifyRenderingChanged();
	}
	
	@Override
	public boolean canNext() {
		return this.canNext;
	}

	@Override
	public boolean canPrevious() {
		return this.canPrevious;
	}

	public synchronized void clearBookmarks() {
		// Listeners hear about it only when the page had bookmarks to drop.
		if (this.bookmarks.size() > 0) {
			this.bookmarks = new ArrayList<IBookmarkModel>();
			this.notifyBookmarkChanged();
		}
	}

	public synchronized void clearHighlights() {
		if (!this.highlights.isEmpty()) {
			this.highlights = new ArrayList<HighlightAreaModel>();
			this.notifyHighlightChanged();
		}
	}

	public synchronized void clearSearchResults() {
		if (!this.searchResults.isEmpty()) {
			this.searchResults = new ArrayList<SearchResultAreaModel>();
			this.notifySearchResultsChanged();
		}
	}

	public void clearTexture() {
	    if ( this.textureResource != null ) {
	        this.textureResource.setWidth(0);
	        this.textureResource.setHeight(0);
	        
	        // The texture object is kept and only emptied, so the page can be drawn into again
	        // without a new texture.
	        this.textureResource.getTexture().setEmpty();
	    }
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			if (obj == this) {
				result = true;
			}
			else if (obj instanceof IPageModel) {
				IPageModel pageModel = (IPageModel) obj;
				if (this.jumpId == pageModel.getJumpId()
						&& this.jumpOffset == pageModel.getJumpOffset()) {
					return true;
				}
			}
		}
		
		return result;
	}

	//--------------------
	// Getter & setter
	//--------------------
	@Override
	public synchronized List<IBookmarkModel> getBookmarks() {
		return this.bookmarks;
	}

	@Override
	public ExternalLinkModel getExternalLink(float x, float y) {
		if (this.externalLinks != null) {
			for (ExternalLinkModel externalLink : this.externalLinks) {
				if (externalLink.contains(x, y)) {
					return externalLink;
				}
			}
		}
		return null;
	}

	@Override
	public List<ExternalLinkModel> getExternalLinks() {
		return this.externalLinks;
	}

	@Override
	public synchronized HighlightAreaModel getHighlight(float x, float y) {
		if (this.highlights != null) {
			synchronized (this.highlights) {
				for (HighlightAreaModel highlightArea : this.highlights) {
					if (highlightArea.contains(x, y)) {
						return highlightArea;
					}
				}
			}
		}
		return null;
	}

	@Override
	public synchronized HighlightAreaModel getHighlight(IHighlightModel hightlight) {
		if (this.highlights != null) {
			synchronized (this.highlights) {
				for (HighlightAreaModel highlightArea : this.highlights) {
					if (highlightArea.getHighlightModel() == hightlight) {
						return highlightArea;
					}
				}
			}
		}
		return null;
	}

	@Override
	public Collection<HighlightAreaModel> getHighlights() {
		return this.highlights;
	}

	@Override
	public ImageModel getImage(float x, float y) {
		if (this.images != null) {
			for (ImageModel image : this.images) {
				if (image.contains(x, y)) {
					return image;
				}
			}
		}
		return null;
	}
	
	@Override
	public List<ImageModel> getImages() {
		return this.images;
	}
	
	@Override
	public InternalLinkModel getInternalLink(float x, float y) {
		if (this.internalLinks != null) {
			for (InternalLinkModel internalLink : this.internalLinks) {
				if (internalLink.contains(x, y)) {
					return internalLink;
				}
			}
		}
		return null;
	}
	
	@Override
	public List<InternalLinkModel> getInternalLinks() {
		return this.internalLinks;
	}

	@Override
	public int getJumpId() {
		return this.jumpId;
	}

	@Override
	public int getJumpOffset() {
		return this.jumpOffset;
	}

	@Override
	public ILocationModel getLocationEnd() {
		return this.locationEnd;
	}

	@Override
	public ILocationModel getLocationStart() {
		return this.locationStart;
	}

	@Override
	public MaskLinkAreaModel getMaskLink(float x, float y) {
		if (this.maskLinks != null) {
			synchronized(this.maskLinks) {
				for (MaskLinkAreaModel maskLinkAreaModel : this.maskLinks) {
					if (maskLinkAreaModel.contains(x, y)) {
						return maskLinkAreaModel;
					}
				}
			}
		}
		return null;
	}

	@Override
	public List<MaskLinkAreaModel> getMaskLinks() {
		return this.maskLinks;
	}

	@Override
	public List<MaskAreaModel> getMasks() {
		return this.masks;
	}

	public Iview getNativeView() {
		return this.nativeView;
	}

	@Override
	public synchronized HighlightAreaModel getNearestHighlight(float x, float y, float tolerance) {
		HighlightAreaModel nearestHighlight = null;
		if (this.highlights != null) {
			float nearestDist = Float.MAX_VALUE;
			synchronized (this.highlights) {
				for (HighlightAreaModel highlightArea : this.highlights) {
					if (highlightArea.contains(x, y)) {
						return highlightArea;
					} else {
						for (RectF rectf : highlightArea.getTextAreas()) {
							// Calculate distance.
							float dx = 0;
							if (x < rectf.left) {
								dx = rectf.left - x; 
							} else if (x > rectf.right) {
								dx = x - rectf.right;
							}
							
							float dy = 0;
							if (y < rectf.top) {
								dy = rectf.top - y; 
							} else if (y > rectf.bottom) {
								dy = y - rectf.bottom;
							}
							
							float dist = FloatMath.sqrt(dx * dx + dy * dy);
							if (dist < nearestDist && dist <= tolerance) {
								nearestDist = dist;
								nearestHighlight = highlightArea;
							}
						}
					}
				}
			}
		}
		return nearestHighlight;
	}
	
	@Override
	public int getPageNumber() {
		return this.pageNumber;
	}
	
	@Override
	public int getPagesTotal() {
		return this.pagesTotal;
	}
	
	@Override
	public RegionModel getRegion(float x, float y) {
		if (this.regions != null) {
			for (RegionModel region : this.regions) {
				if (region.contains(x, y)) {
					return region;
				}
			}
		}
		return null;
	}

	@Override
	public List<RegionModel> getRegions() {
		return this.regions;
	}

	@Override
	public synchronized SearchResultAreaModel getSearchResult(float x, float y) {
		if (this.searchResults != null) {
			synchronized (this.searchResults) {
				for (SearchResultAreaModel searchResultArea : this.searchResults) {
					if (searchResultArea.contains(x, y)) {
						return searchResultArea;
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public synchronized List<SearchResultAreaModel> getSearchResults() {
		return this.searchResults;
	}
	
	@Override
	public RectF getSize() {
		return this.size;
	}
	
	@Override
	public TextSelectionModel getTextSelection() {
		return this.textSelection;
	}
	
	@Override
	public TextureResource getTextureResource() {
		return this.textureResource;
	}
	
	@Override
	public synchronized RectF getViewportSize() {
		return this.viewportSize;
	}
	
	@Override
	public synchronized RectF getZoomArea() {
		return this.zoomArea;
	}

	@Override
    public synchronized float getZoomScale() {
        return zoomScale;
    }

	public synchronized ZoomSurfaceGuard getZoomSurface() {
        return zoomSurface;
    }

	@Override
	public TextureResource getZoomTextureResource() {
		return this.zoomTextureResource;
	}

	@Override
	public synchronized boolean hasBookmark() {
		synchronized (this.bookmarks) {
			return !this.bookmarks.isEmpty();
		}
	}
	
	public synchronized boolean hasHighlight() {
		return !this.highlights.isEmpty();
	}
	
	public synchronized boolean hasLink() {
		return (this.internalLinks != null && !this.internalLinks.isEmpty())
				|| (this.externalLinks != null && !this.externalLinks.isEmpty());
	}
	
	@Override
	public synchronized boolean hasViewport() {
		return this.viewportSize.width() > 0f && this.viewportSize.height() > 0f;
	}
	
	@Override
	public int hashCode() {
		return ((this.jumpId << 16) + this.jumpOffset);
	}
	
	public int height() {
		return (int) this.size.height();
	}
	
	@Override
	public boolean isCentered() {
		return this.centered;
	}
	
	@Override
	public boolean isFirstPage() {
		return this.firstPage;
	}
	
	@Override
	public boolean isHidden() {
		return this.hidden;
	}
	
	@Override
	public boolean isLastPage() {
		return this.lastPage;
	}
	
	@Override
	public boolean isLoadRequested() {
		return this.loadRequested;
	}
	
	@Override
	public boolean isLoading() {
		return this.loading;
	}
	
	@Override
	public boolean isPopulated() {
		return this.populated;
	}

	@Override
	public boolean isRendered() {
		return this.rendered;
	}
	
	@Override
	public void registerListener(IPageModelListener listener, Handler handler) {
		this.listeners.add(listener, handler);
	}

	/**
	 * Unlike clearTexture this destroys the texture through TextureManager; the TextureResource
	 * object itself stays referenced.
	 */
	public void releaseTexture() {
		if (this.textureResource != null) {
			this.textureResource.setWidth( 0 );
			this.textureResource.setHeight( 0 );
			
			// release texture
			TextureManager.instance().destroyTexture( this.textureResource.getTexture() );
		}
	}
	
	@Override
	public void releaseZoomTexture() {
		if (this.zoomArea != null) 
			this.zoomArea.setEmpty();

		if (this.zoomSurface != null) {
		    this.zoomSurface.release();
		    this.zoomSurface = null;
		}
		
		if (this.zoomTextureResource != null) {
		    this.zoomTextureResource.setWidth(0);
		    this.zoomTextureResource.setHeight(0);
            
            TextureManager.instance().destroyTexture( this.zoomTextureResource.getTexture() );
		}
	}
	
	public synchronized void removeBookmark(IBookmarkModel bookmark) {
		synchronized (this.bookmarks) {
			// List.remove matches by equals, so this depends on how the bookmark type defines
			// equality.
			if (this.bookmarks.remove(bookmark)) {
				this.notifyBookmarkChanged();
			}
		}
	}
	
	public synchronized void removeBookmarks(List<IBookmarkModel> bookmarkList) {
		synchronized (this.bookmarks) {
			if (this.bookmarks.removeAll(bookmarkList)) {
				this.notifyBookmarkChanged();
			}
		}
	}
	
	public synchronized void removeHighlight(IHighlightModel highlight) {
		boolean highlightChanged = false;
		synchronized (this.highlights) {
			// Walks backwards so removing by index does not skip the element that moves into the
			// freed slot, and every entry holding this exact model is removed.
			for (int i = this.highlights.size() - 1; i >= 0 ; i--) {
				HighlightAreaModel areaModel = this.highlights.get(i);
				if (areaModel.getHighlightModel() == highlight) {
					this.highlights.remove(i);
					highlightChanged = true;
				}
			}
		}
		
		if (highlightChanged) {
			this.notifyHighlightChanged();
		}
	}
	
	/**
	 * Each removeHighlight call may notify on its own, and one more highlight event follows
	 * whenever the list was non-empty at the start, even if nothing matched. The nested calls
	 * re-enter the lock on this, which Java monitors allow.
	 */
	public synchronized void removeHighlights(List<IHighlightModel> highlightList) {
		if (!this.highlights.isEmpty()) {
			for (IHighlightModel highlight : highlightList) {
				this.removeHighlight(highlight);
			}
			this.notifyHighlightChanged();
		}
	}

	public synchronized void removeSearchResult(SearchResultModel searchResult) {
		boolean changed = false;
		synchronized (this.searchResults) {
			// Same backward, identity-based removal as removeHighlight.
			for (int i = this.searchResults.size() - 1; i >= 0 ; i--) {
				SearchResultAreaModel areaModel = this.searchResults.get(i);
				if (areaModel.getSearchResultModel() == searchResult) {
					this.searchResults.remove(i);
					changed = true;
				}
			}
		}
		
		if (changed) {
			this.notifySearchResultsChanged();
		}
	}
	
	/**
	 * Reset page, keeping the current jump id and jump offset
	 */
	public void reset() {
		this.reset(this.jumpId, this.jumpOffset);
	}
	
	public void reset(int jumpOffset) {
		this.reset(this.jumpId, jumpOffset);
	}
	
	/**
	 * Returns the page to its unloaded state under the given identity. images, regions, size,
	 * viewportSize, pagesTotal and zoomScale are not touched.
	 */
	public void reset(int jumpId, int jumpOffset) {
		this.pageNumber = Integer.MAX_VALUE;
		this.jumpId = jumpId;
		this.jumpOffset = jumpOffset;
		this.firstPage = false;
		this.lastPage = false;
		this.canNext = false;
		this.canPrevious = false;
		this.locationStart = null;
		this.locationEnd = null;
		this.hidden = false;
		this.centered = false;
		this.internalLinks = null;
		this.externalLinks = null;
		this.masks = null;
		this.maskLinks = null;
		this.highlights = new ArrayList<HighlightAreaModel>();
		this.bookmarks = new ArrayList<IBookmarkModel>();
		this.searchResults = new ArrayList<SearchResultAreaModel>();
		this.textSelection = new TextSelectionModel();
		this.populated = false;
		this.rendered = false;
		this.loading = false;
		this.loadRequested = false;
		
		// The view is released before the reference is dropped, so it is not left unreleased.
		if (this.nativeView != null) {
            this.nativeView.release();
            this.nativeView = null;
        }
		
		// The page texture is only emptied while zoom resources are destroyed; listeners hear one
		// rendering event after both steps.
		this.clearTexture();
		this.releaseZoomTexture();
		this.notifyRenderingChanged();
	}
	
	public void setCanNext(boolean canNext) {
		this.canNext = canNext;
	}
	
	public void setCanPrevious(boolean canPrevious) {
		this.canPrevious = canPrevious;
	}
	
	public void setCentered( boolean centered ) {
		this.centered = centered;
	}
	
	@Override
	public void setExternalLinks(List<ExternalLinkModel> externalLinks) {
		this.externalLinks = externalLinks;
	}
	
	public void setFirstPage(boolean firstPage) {
		this.firstPage = firstPage;
	}
	
	@Override
	public void setHidden( boolean hidden ) {
		this.hidden = hidden;
	}

	public void setImages(List<ImageModel> images) {
		this.images = images;
	}
	
	@Override
	public void setInternalLinks(List<InternalLinkModel> internalLinks) {
		this.internalLinks = internalLinks;
	}
	
	public void setLastPage(boolean lastPage) {
		this.lastPage = lastPage;
	}
	
	@Override
	public void setLoadRequested(boolean loadRequested) {
		this.loadRequested = loadRequested;
	}

	@Override
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setLocationEnd(ILocationModel locationEnd) {
		this.locationEnd = locationEnd;
	}
	
	public void setLocationStart(ILocationModel locationStart) {
		this.locationStart = locationStart;
	}

	public void setMaskLinks(List<MaskLinkAreaModel> maskLinks) {
		this.maskLinks = maskLinks;
		// Listeners are notified on every call, even when the list did not change.
		notifyMaskChanged();
	}

	public void setMasks(List<MaskAreaModel> masks) {
		// Notifies only when there were masks before and either the old or the new list is
		// non-empty; the first assignment from null stays silent, and empty replaced by empty
		// sends nothing.
		boolean maskChanged = (this.masks != null && (this.masks.size() != 0 || masks.size() != 0));
		this.masks = masks;
		
		if (maskChanged) {
			notifyMaskChanged();
		}
	}

	public void setNativeView(Iview nativeView) {
		// Setting the view it already holds does not release it.
		if (this.nativeView != null && this.nativeView != nativeView) 
			this.nativeView.release(); 
		this.nativeView = nativeView;
	}

	public void setPageLayout(IPageLayoutModel pageLayout) {
		// Only the layout's width and height are used, with the origin fixed at 0,0.
		this.size.set(0, 0, pageLayout.getWidth(), pageLayout.getHeight());
	}
	
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	public void setPagesTotal(int pagesTotal) {
		this.pagesTotal = pagesTotal;
	}
	
	public void setPopulated(boolean populated) {
		this.populated = populated;
	}

	public void setRegions(List<RegionModel> regions) {
		this.regions = regions;
	}

	public void setRendered( boolean rendered ) {
		this.rendered = rendered;
	}
	
	/**
	 * Takes over the text selection of source, a copy of this page that a selection was made on.
	 */
	public void setSelection(PageModel source) {
		// A fresh copy is taken so later edits to the source's selection do not change this page.
		TextSelectionModel selection = new TextSelectionModel();
		selection.assign(source.getTextSelection());
		this.textSelection = selection;
	}

	/**
	 * Takes over the zoom render of source, a copy of this page that area was rendered for at
	 * higher resolution: the zoom area, scale and surface.
	 */
	public synchronized void updateRendering(PageModel source, RectF area) {
		// If the source has no zoom surface, setZoomSurface releases this page's current surface
		// before clearing it.
		setZoomArea(area);
		setZoomScale(source.getZoomScale());
		setZoomSurface(source.getZoomSurface());
	}

	public void setTextureResource( TextureResource textureResource ) {
		this.textureResource = textureResource;
	}
	
	@Override
	public synchronized void setViewportSize(float viewportWidth, float viewportHeight) {
		this.viewportSize.set(0, 0, viewportWidth, viewportHeight);
	}
	
	public synchronized void setZoomArea( float zoomLeft, float zoomTop, float zoomRight, float zoomBottom ) {
        // Created on first use so the area stays null until some zoom is set; later calls reuse
        // the same rectangle.
        if ( this.zoomArea == null )
            this.zoomArea = new RectF();
        this.zoomArea.set(zoomLeft, zoomTop, zoomRight, zoomBottom);
    }
	
	public synchronized void setZoomArea( RectF area ) {
        if ( this.zoomArea == null )
            this.zoomArea = new RectF();
        this.zoomArea.set( area );
    }
	
    public synchronized void setZoomScale(float zoomScale) {
	    this.zoomScale = zoomScale;
	}
	
    public synchronized void setZoomSurface(ZoomSurfaceGuard zoomSurface) {
        // The old surface is released only when it is being cleared; a different non-null surface
        // replaces it without release.
        if ( this.zoomSurface != null && zoomSurface==null )
            this.zoomSurface.release();
        
        this.zoomSurface = zoomSurface;
    }
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// The texture part reports only whether a texture resource exists, not its size.
		result.append( "PageModel - jumpId: " ).append( this.getJumpId() ).append( " offset:" ).append( this.getJumpOffset() )
		      .append( " pageNumber:" ).append( this.getPageNumber() )
		      .append( " texture:" ).append( this.textureResource != null )
		      .append( " populated:" ).append( this.populated );
		return result.toString();
	}
	
	@Override
	public void unregisterListener(IPageModelListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	public void updateMask(String pageElementId, boolean isMaskTapped) {
		if (this.masks != null) {
			boolean maskChanged = false;
			synchronized (this.masks) {
				for (MaskAreaModel maskArea : this.masks) {
					IMaskModel maskModel = maskArea.getMaskModel();
					if (maskModel.getId().equals(pageElementId)) {
						if (isMaskTapped) {
							((MaskModel) maskModel).setVisible(!maskModel.wasInitiallyVisible());
						} else {
							((MaskModel) maskModel).setVisible(maskModel.wasInitiallyVisible());
						}
						
						maskChanged = true;
					}
				}
			}
			
			if (maskChanged) {
				notifyMaskChanged();
			}
		}
	}
	
	/**
	 * Truncates the float width, so 99.9 becomes 99.
	 */
	public int width() {
		return (int) this.size.width();
	}

}
