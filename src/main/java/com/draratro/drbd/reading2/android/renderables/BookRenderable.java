/*
 * Lays out an open-book view built from two page renderables and a binding strip inside one
 * rectangle: a single page, two pages side by side, or two pages stacked. setLayoutState stores
 * the visible page count, orientation and flow, and sets each page's visibility, side and bookmark
 * corner. It then calls notifyChanged, which computes each child's rectangle, screen rect and
 * margins. Page models report centered or hidden flags. Model changes come back through
 * onPageModelChanged, and refreshPageVisibility caches those flags and reruns the layout. Most
 * public methods are synchronized on the instance, and most style setters forward the same value
 * to both pages.
 */
package com.draratro.drbd.reading2.android.renderables;

import static com.draratro.drbd.reading2.android.renderables.PageRenderable$PageSide.Bottom;
import static com.draratro.drbd.reading2.android.renderables.PageRenderable$PageSide.Left;
import static com.draratro.drbd.reading2.android.renderables.PageRenderable$PageSide.Right;
import static com.draratro.drbd.reading2.android.renderables.PageRenderable$PageSide.Top;

import android.graphics.RectF;
import android.os.Handler;

import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PagesVisibleEnum;
import com.draratro.drbd.reading2.android.ReadingResources;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.graphics.GlyphAtlas;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.model.PageMargins;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.util.EnumSet;

/**
 * Registered as the listener of both page renderables, so a model change on either page reaches
 * refreshPageVisibility through onPageModelChanged.
 */
public class BookRenderable extends RenderableGroup implements PageRenderable$OnPageModelChangedListener {
	
	/**
	 * In one-page layouts the left renderable is hidden and the right renderable serves as the
	 * single page, whatever the flow.
	 */
	private final PageRenderable pageRenderableLeft;
	private final PageRenderable pageRenderableRight;
	/**
	 * Strip between the two pages; shown only in two-page layouts when bindingVisible is set and
	 * both pages are visible.
	 */
	private final BindingRenderable bindingRenderable;

	private ReadingResources resources;
	private PageMargins pageMargins = new PageMargins();
	/**
	 * Preference for the binding only; whether the strip is actually visible also depends on the
	 * page count and on centered or hidden pages.
	 */
	private boolean bindingVisible = true;
	/**
	 * When true, notifyChanged sizes margins from computeAspectInset instead of pageMargins; the
	 * stacked-page branch does not read it.
	 */
	private boolean maintainAspectRatio = false;
	
	private PageFlowEnum pageFlow;
	private PagesVisibleEnum pagesVisible;
	private PageOrientationEnum pageOrientation;
	/**
	 * Last centered and hidden flags read from the page models by refreshPageVisibility, which
	 * compares against them to detect a change; setLayoutState and notifyChanged read them to
	 * decide visibility and placement.
	 */
	private boolean leftCentered = false;
	private boolean rightCentered = false;
	private boolean leftHidden = false;
	private boolean rightHidden = false;
	/**
	 * Chooses between comic zoom, where one page fills the whole rectangle, and spread zoom, where
	 * a centered page slides to the middle.
	 */
	private boolean comicZoomMode = false;

	public BookRenderable(ReadingResources resources) {
		super();
		this.resources = resources;
		// Both pages share the glyph atlas from the resources and start with a white background.
		pageRenderableLeft = new PageRenderable(EnumSet.of(Left), this.resources.getGlyphAtlas());
		pageRenderableLeft.setBackgroundColor(Color.WHITE);
		pageRenderableLeft.setOnPageModelChangedListener(this);
		add(pageRenderableLeft);

		pageRenderableRight = new PageRenderable(EnumSet.of(Right), this.resources.getGlyphAtlas());
		pageRenderableRight.setBackgroundColor(Color.WHITE);
		pageRenderableRight.setOnPageModelChangedListener(this);
		add(pageRenderableRight);

		bindingRenderable = new BindingRenderable();
		bindingRenderable.setColor(Color.GRAY);
		add(bindingRenderable);
		// Default layout is two side-by-side pages reading left to right; this call also runs the
		// first notifyChanged.
		setLayoutState(PagesVisibleEnum.Two, PageOrientationEnum.Horizontal, PageFlowEnum.LeftToRight);
	}

	/**
	 * Builds an independent copy: the children are copied with createCopy and this instance
	 * becomes their listener, so model changes in the copy refresh the copy, not the source.
	 */
	private BookRenderable(BookRenderable source) {
		super();
		this.resources = source.resources;
		this.bindingVisible = source.bindingVisible;
		this.leftCentered = source.leftCentered;
		this.rightCentered = source.rightCentered;
		this.leftHidden = source.leftHidden;
		this.rightHidden = source.rightHidden;
		this.comicZoomMode = source.comicZoomMode;

		pageRenderableLeft = source.pageRenderableLeft.createCopy();
		pageRenderableLeft.setOnPageModelChangedListener(this);
		add(pageRenderableLeft);

		pageRenderableRight = source.pageRenderableRight.createCopy();
		pageRenderableRight.setOnPageModelChangedListener(this);
		add(pageRenderableRight);

		bindingRenderable = source.bindingRenderable.createCopy();
		add(bindingRenderable);
		
		// pagesVisible is still null here, so the notifyChanged runs triggered by setPageMargins
		// and setRectangle match no branch and lay out nothing; the final setLayoutState applies
		// visibility and geometry once every field is in place.
		setMaintainAspectRatio(source.maintainAspectRatio);
		setPageMargins(source.pageMargins);
		setRectangle(source.rectangle);
		setLayoutState(source.pagesVisible, source.pageOrientation, source.pageFlow);
	}

	// The page floats inside a box of the given size; computes how much space
	// is left on the top/bottom or on the left/right when the page's aspect ratio is kept.
	private static RectF computeAspectInset(PageRenderable pageRenderable, float width, float height) {
		IPageModel pageModel = pageRenderable.getPageModel();
		float pageWidth = 0;
		float pageHeight = 0;
		RectF aspectInset = new RectF();
		if (pageModel != null) {
			pageWidth =  pageModel.getViewportSize().width();
			pageHeight = pageModel.getViewportSize().height();
		}
		
		// Without a model, or with a zero viewport dimension, there is no ratio, so the inset
		// stays empty and the page fills its box.
		if (pageWidth == 0 || pageHeight == 0) {
			return aspectInset;
		}
		
		float areaRatio = width / height;
		float pageRatio = pageWidth / pageHeight;
		// Ratios within 0.001 are treated as equal, leaving no inset.
		if (Math.abs(areaRatio - pageRatio) < 0.001) {
			return aspectInset;
		}
		
		// Example: a box of 800x600 (ratio 1.33) and a page of 600x800 (0.75). Scaled to height
		// 600, the page is 450 wide, so 350 of width is spare and goes to left and right; a
		// relatively wider page instead leaves spare height for top and bottom.
		if (pageRatio < areaRatio)
		{
			float diffInScreenWidth =  Math.abs(width - (pageWidth * height / pageHeight));
			// The spare amount is converted by RenderUtils between the viewport and screen rects
			// from RendererConfig before it is stored.
			float diffInWebWidth = RenderUtils.convertWidth(diffInScreenWidth, 
					RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
			// Both sides carry the full spare amount; callers decide whether to halve it or give
			// it to one side.
			aspectInset.set(diffInWebWidth, 0, diffInWebWidth, 0);
		}
		else
		{
			float diffInScreenHeight =  Math.abs(height - (pageHeight * width / pageWidth));
			float diffInWebHeight =  Math.abs(RenderUtils.convertHeight(diffInScreenHeight, 
					RendererConfig.getViewportRect(), RendererConfig.getScreenRect()));
			aspectInset.set(0, diffInWebHeight, 0, diffInWebHeight);
		}
		
		return aspectInset;
	}
	
	/**
	 * Computes child geometry from the rectangle, layout state, margins and centered or hidden
	 * flags; setRectangle, setPageMargins and setLayoutState all end by calling it.
	 */
	private synchronized void notifyChanged()
	{
		// The rectangle may have right below left or bottom below top, so the absolute difference
		// gives the extent.
		float targetWidth_possibleNegative = Math.abs(rectangle.right - rectangle.left);
		float targetHeight_possibleNegative = Math.abs(rectangle.bottom - rectangle.top);
		// Margins are stored in base units and scaled to this density by
		// RenderUtils.convertDPIFromBase.
		int density = RendererConfig.getDisplayMetrics().densityDpi;
		if (pagesVisible == PagesVisibleEnum.One) {
						
			// Only the right renderable is placed in the one-page branch, because setLayoutState
			// hides the left one; it always gets the whole rectangle.
			if (maintainAspectRatio == false) {
				RectF margins = (RendererConfig.isLandscape()) ? 
						pageMargins.getOnePageLandscapeMargins() : pageMargins.getOnePagePortraitMargins();
				float l = RenderUtils.convertDPIFromBase(margins.left, density);
				float t = RenderUtils.convertDPIFromBase(margins.top, density);
				float r = RenderUtils.convertDPIFromBase(margins.right, density);
				float b = RenderUtils.convertDPIFromBase(margins.bottom, density);
				pageRenderableRight.setMargins(l, t, r, b);
			} else {
				float boxWidth = Math.abs(RendererConfig.getViewportRect().width());
				float boxHeight = Math.abs(RendererConfig.getViewportRect().height());
				RectF aspectInset = computeAspectInset(pageRenderableRight, boxWidth, boxHeight);
				// Halving puts half the spare space on each side, which centers the page: a 350
				// inset gives 175 per side.
				pageRenderableRight.setMargins(aspectInset.left / 2, aspectInset.top / 2, aspectInset.right / 2, aspectInset.bottom / 2);
			}
			
			pageRenderableRight.setScreenRect(RendererConfig.getScreenRect());
			pageRenderableRight.setRectangle(rectangle);
			
		} else if (pagesVisible == PagesVisibleEnum.Two) {
			
			if (pageOrientation == PageOrientationEnum.Horizontal) {
				// Each side-by-side page gets half the target width.
				float pageTargetWidth = targetWidth_possibleNegative / 2;

				if (maintainAspectRatio == false) {
					RectF margins = pageMargins.getTwoPageLandscapeMargins();
					// Both pages receive identical margins, with the stored left and right values
					// doubled and top and bottom used as stored.
					float l = RenderUtils.convertDPIFromBase(margins.left * 2, density);
					float t = RenderUtils.convertDPIFromBase(margins.top, density);
					float r = RenderUtils.convertDPIFromBase(margins.right * 2, density);
					float b = RenderUtils.convertDPIFromBase(margins.bottom, density);
					pageRenderableLeft.setMargins(l, t, r, b);
					pageRenderableRight.setMargins(l, t, r, b);
				} else {
					// Each page's box is half the viewport width. The full horizontal inset goes
					// only on the outer edge, left of the left page and right of the right page,
					// so both pages sit against the binding. The vertical inset is halved to
					// center them.
					float boxWidth = Math.abs(RendererConfig.getViewportRect().width() / 2);
					float boxHeight = Math.abs(RendererConfig.getViewportRect().height());
					RectF aspectInset = computeAspectInset(pageRenderableLeft, boxWidth, boxHeight);
					pageRenderableLeft.setMargins(aspectInset.left, aspectInset.top / 2, 0, aspectInset.bottom / 2);
					aspectInset = computeAspectInset(pageRenderableRight, boxWidth, boxHeight);
					pageRenderableRight.setMargins(0, aspectInset.top / 2, aspectInset.right, aspectInset.bottom / 2);
				}
				// binderX splits the rectangle in half; for left 0 and right 1000 it is 500.
				float binderX = rectangle.left + pageTargetWidth;
				
				// Left page
				RectF pageInnerScreenRectLeft = new RectF(RendererConfig.getScreenRect());
				pageRenderableLeft.setScreenRect(pageInnerScreenRectLeft);
				pageRenderableLeft.setRectangle(rectangle.left, rectangle.top, binderX, rectangle.bottom);
				
				// Binder
				bindingRenderable.setOrientation(BindingRenderable.Orientation.Horizontal);
				// The binding is one screen unit wide, converted into the rectangle's units, and
				// its rectangle is given from binderX to binderX minus that width.
				float binderWidth = Math.abs(RenderUtils.convertWidth(1, RendererConfig.getScreenRect(), RendererConfig.getViewportRect()));
				bindingRenderable.setRectangle(binderX, rectangle.top, binderX - binderWidth, rectangle.bottom);

				// Right page
				RectF pageInnerScreenRectRight = new RectF(RendererConfig.getScreenRect());
				pageRenderableRight.setScreenRect(pageInnerScreenRectRight);
				pageRenderableRight.setRectangle(binderX, rectangle.top, rectangle.right, rectangle.bottom);
				
				// The centered and hidden flags then override the plain half-and-half split set
				// above.
				if (comicZoomMode) {
					// comic zoom mode
					if (leftHidden | rightCentered) {
						pageRenderableRight.setScreenRect(RendererConfig.getScreenRect());
						pageRenderableRight.setRectangle(rectangle);
						pageRenderableLeft.setVisible(false);
						
					} else if (rightHidden | leftCentered) {
						pageRenderableLeft.setScreenRect(RendererConfig.getScreenRect());
						pageRenderableLeft.setRectangle(rectangle);
						pageRenderableRight.setVisible(false);
						
					}
				} else {
					// spread zoom mode
					if (leftCentered) {
					
						// Spread zoom: a centered left page shifts right by a quarter of the width
						// so it sits mid-rectangle; for left 0 and right 1000 it moves from 0..500
						// to 250..750.
						pageRenderableLeft.setRectangle(
								rectangle.left + pageTargetWidth / 2, rectangle.top,
								binderX + pageTargetWidth / 2, rectangle.bottom);
						
						pageRenderableRight.setVisible(false);
						
					} else if (rightCentered) {
						
						// Likewise, a centered right page shifts left by a quarter, from 500..1000
						// to 250..750.
						pageRenderableRight.setRectangle(
								binderX - pageTargetWidth / 2, rectangle.top,
								rectangle.right - pageTargetWidth / 2, rectangle.bottom);
						
						pageRenderableLeft.setVisible(false);
					}
				}
				
			} else if (pageOrientation == PageOrientationEnum.Vertical) {
				
				// Stacked pages always use the two-page portrait margins, whatever
				// maintainAspectRatio says.
				RectF margins = pageMargins.getTwoPagePortraitMargins();
				float l = RenderUtils.convertDPIFromBase(margins.left, density);
				// Each margin whose integer part is odd drops by one, e.g. 13.6 becomes 12.6; a
				// negative value is left as is, since Java's % then yields -1 rather than 1.
				l = ( (int)l % 2 == 1) ? l - 1 : 
							l;
				float t = RenderUtils.convertDPIFromBase(margins.top, density);
				t = ( (int)t % 2 == 1) ? t - 1 : t;
				float r = RenderUtils.convertDPIFromBase(margins.right, density);
				r = ( (int)r % 2 == 1) ? r - 1 : r;
				float b = RenderUtils.convertDPIFromBase(margins.bottom, density);
				b = ( (int)b % 2 == 1) ? b - 1 : b;
				// Top and bottom margins are converted from screen to rectangle units before the
				// height is divided.
				float screenTopHeight = Math.abs(RenderUtils.convertHeight(t, 
						RendererConfig.getScreenRect(), RendererConfig.getViewportRect()));
				float screenBottomHeight = Math.abs(RenderUtils.convertHeight(b, 
						RendererConfig.getScreenRect(), RendererConfig.getViewportRect()));
				
				// Both pages share the same middle height, with the margins around them. Example:
				// height 1000, top 20, bottom 10 gives a box of 950 and a middle of 475. The top
				// page spans 20+475+10 = 505 and the bottom page 475+10+10 = 495.
				float boxHeight = targetHeight_possibleNegative - screenTopHeight - 3 * screenBottomHeight;
				float screenMiddleHeight = boxHeight / 2;
				// binderY is found by subtracting from rectangle.top, so this branch expects top
				// to hold the larger y value.
				float binderY = rectangle.top - (screenMiddleHeight + screenTopHeight + screenBottomHeight);

				PageRenderable pageRenderableTop;
				PageRenderable pageRenderableBottom;
				// With left-to-right flow the left renderable goes on top; otherwise the right one
				// does.
				if (pageFlow == PageFlowEnum.LeftToRight) {
					pageRenderableTop = pageRenderableLeft;
					pageRenderableBottom = pageRenderableRight;
				} else {
					pageRenderableTop = pageRenderableRight;
					pageRenderableBottom = pageRenderableLeft;
				}
				
				// Top page
				RectF pageInnerScreenRectTop = new RectF(RendererConfig.getScreenRect());
				// The top page's screen rect keeps the screen top and is cut to the height of its
				// share, converted back into screen units.
				pageInnerScreenRectTop.bottom = pageInnerScreenRectTop.top + Math.abs(
						RenderUtils.convertHeight(screenTopHeight + screenMiddleHeight + screenBottomHeight, 
								RendererConfig.getViewportRect(), RendererConfig.getScreenRect()));

				pageRenderableTop.setScreenRect(pageInnerScreenRectTop);
				pageRenderableTop.setMargins(l, t, r, b);
				pageRenderableTop.setRectangle(rectangle.left, rectangle.top, rectangle.right, binderY);
				
				// Binder
				bindingRenderable.setOrientation(BindingRenderable.Orientation.Vertical);
				float binderHeight = Math.abs(RenderUtils.convertHeight(1, RendererConfig.getScreenRect(), RendererConfig.getViewportRect()));
				bindingRenderable.setRectangle(rectangle.left, binderY, rectangle.right, binderY - binderHeight);

				// Bottom page
				RectF pageInnerScreenRectBottom = new RectF(RendererConfig.getScreenRect());
				// The bottom page's screen rect is anchored to the screen bottom, with the height
				// of its share.
				pageInnerScreenRectBottom.top = pageInnerScreenRectBottom.bottom - Math.abs(
						RenderUtils.convertHeight(screenMiddleHeight + screenBottomHeight + screenBottomHeight, 
								RendererConfig.getViewportRect(), RendererConfig.getScreenRect()));
				
				pageRenderableBottom.setScreenRect(pageInnerScreenRectBottom);
				// The bottom page uses the bottom margin for its top edge as well.
				pageRenderableBottom.setMargins(l, b, r, b);
				pageRenderableBottom.setRectangle(rectangle.left, binderY, rectangle.right, rectangle.bottom);

			}
		}
	}

	// Applies the visible page count, orientation and flow to the pages and the binding.
	private synchronized void setLayoutState(PagesVisibleEnum pagesVisible, PageOrientationEnum pageOrientation,
			PageFlowEnum pageFlow) {
		// The fields are stored first because notifyChanged reads them.
		this.pagesVisible = pagesVisible;
		this.pageOrientation = pageOrientation;
		this.pageFlow = pageFlow;

		// One page: the left page and the binding are hidden, and the right renderable takes the
		// side and bookmark corner that match the flow.
		if (pagesVisible == PagesVisibleEnum.One) {
			pageRenderableLeft.setVisible(false);
			pageRenderableLeft.setBookmarkResource(null);
			bindingRenderable.setVisible(false);
			
			if (pageFlow == PageFlowEnum.LeftToRight) {
				pageRenderableRight.setSide(EnumSet.of(Right));
				pageRenderableRight.setBookmarkResource(resources.getBookmarkRightCorner());
			} else {
				pageRenderableRight.setSide(EnumSet.of(Left));
				pageRenderableRight.setBookmarkResource(resources.getBookmarkLeftCorner());
			}
			pageRenderableRight.setVisible(true);

		} else if (pagesVisible == PagesVisibleEnum.Two) {
			// A page is hidden when the other page is centered, or in comic zoom when its own
			// model is hidden; otherwise it is shown.
			boolean pageLeftVisible = (rightCentered) ? false : (comicZoomMode && leftHidden) ? false : true;
			boolean pageRightVisible = (leftCentered) ? false : (comicZoomMode && rightHidden) ? false : true;

			pageRenderableLeft.setVisible(pageLeftVisible);
			// The binding appears only when both pages are visible and bindingVisible is set.
			bindingRenderable.setVisible((bindingVisible && pageLeftVisible && pageRightVisible));
			pageRenderableRight.setVisible(pageRightVisible);

			// Side-by-side pages keep fixed sides regardless of flow.
			if (pageOrientation == PageOrientationEnum.Horizontal) {
				pageRenderableLeft.setSide(EnumSet.of(Left));
				pageRenderableLeft.setBookmarkResource(resources.getBookmarkLeftCorner());
				pageRenderableRight.setSide(EnumSet.of(Right));
				pageRenderableRight.setBookmarkResource(resources.getBookmarkRightCorner());

			} else if (pageFlow == PageFlowEnum.LeftToRight) {
				// Stacked pages: the page that notifyChanged puts on top for this flow gets Top
				// plus the outer side and the bookmark, and the bottom page gets no bookmark.
				pageRenderableLeft.setSide(EnumSet.of(Top, Right));
				pageRenderableLeft.setBookmarkResource(resources.getBookmarkRightCorner());
				pageRenderableRight.setSide(EnumSet.of(Bottom));
				pageRenderableRight.setBookmarkResource(null);
			} else {
				pageRenderableRight.setSide(EnumSet.of(Top, Left));
				pageRenderableRight.setBookmarkResource(resources.getBookmarkLeftCorner());
				pageRenderableLeft.setSide(EnumSet.of(Bottom));
				pageRenderableLeft.setBookmarkResource(null);
			}
		}
		// Geometry is recomputed after every call, even when nothing differs.
		notifyChanged();
	}

	/**
	 * Reads centered and hidden from both page models, treating a missing model as neither. Only
	 * when a flag differs from the cached one does it update the cache and the margin centering,
	 * but it always reruns setLayoutState.
	 */
	private void refreshPageVisibility() {
		// Having both the centeredness of the left and right pages and if either is hidden or not,
		// adjust visibility of each page, and also in some cases update margins for both pages.
		boolean leftPageIsCentered = false;
		boolean leftPageIsHidden = false;
		IPageModel leftPageModel = pageRenderableLeft.getPageModel();
		if (leftPageModel != null && leftPageModel.isCentered()) {
			leftPageIsCentered = true;
		}
		if (leftPageModel != null && leftPageModel.isHidden()) {
			leftPageIsHidden = true;
		}

		boolean rightPageIsCentered = false;
		boolean rightPageIsHidden = false;
		IPageModel rightPageModel = pageRenderableRight.getPageModel();
		if (rightPageModel != null && rightPageModel.isCentered()) {
			rightPageIsCentered = true;
		}
		if (rightPageModel != null && rightPageModel.isHidden()) {
			rightPageIsHidden = true;
		}

		// The cached flags are replaced first so that the setLayoutState call below sees the new
		// values.
		if (leftCentered != leftPageIsCentered || rightCentered != rightPageIsCentered 
				|| leftHidden != leftPageIsHidden || rightHidden != rightPageIsHidden) {
			
			leftCentered = leftPageIsCentered;
			rightCentered = rightPageIsCentered;
			leftHidden = leftPageIsHidden;
			rightHidden = rightPageIsHidden;

			// Cases are checked in order, so a hidden page in comic zoom wins over centering: with
			// the left page hidden and the right centered, the first branch runs.
			if (leftPageIsHidden && comicZoomMode) {
				// comic book, left page hidden
				synchronized (this) {
					pageRenderableLeft.setVisible(false);
					pageRenderableLeft.setMarginsCentered(false);
					bindingRenderable.setVisible(false);
					pageRenderableRight.setVisible(true);
					pageRenderableRight.setMarginsCentered(false);
				}
			} else if (rightPageIsHidden && comicZoomMode) {
				// comic book, right page hidden
				synchronized (this) {
					pageRenderableLeft.setVisible(true);
					pageRenderableLeft.setMarginsCentered(false);
					bindingRenderable.setVisible(false);
					pageRenderableRight.setVisible(false);
					pageRenderableRight.setMarginsCentered(false);
				}
			} else if (leftPageIsCentered | rightPageIsCentered) {

				// Make page margins centered so pages show at their perfect
				// center
				// alignment.
				synchronized (this) {
					pageRenderableLeft.setMarginsCentered(true);
					pageRenderableRight.setMarginsCentered(true);
					bindingRenderable.setVisible(false);
				}
			} else {
				// Make page margins non-centered so pages show as the center of
				// the
				// open book alignment.
				synchronized (this) {
					pageRenderableLeft.setMarginsCentered(false);
					pageRenderableRight.setMarginsCentered(false);
					bindingRenderable.setVisible(bindingVisible);
				}
			}
		}
		// Runs even when no flag changed, recomputing visibility and geometry from the cached
		// flags; the margin centering set above is not touched by it.
		setLayoutState(pagesVisible, pageOrientation, pageFlow);
	}

	@Override
	public synchronized float bottom() {
		return rectangle.bottom;
	}

	/**
	 * Deep copy through the private constructor, taken while holding this instance's lock.
	 */
	public synchronized BookRenderable createCopy() {
		return new BookRenderable(this);
	}

	/**
	 * Two pages: the union of both content rects, built on a copy because RectF.union changes its
	 * receiver. One page: the right page's rect, as returned.
	 */
	public synchronized RectF getContentRect() {
		if (pagesVisible == PagesVisibleEnum.Two) {
			RectF leftContentRect = new RectF(pageRenderableLeft.getContentRect());
			leftContentRect.union(pageRenderableRight.getContentRect());
			return leftContentRect;
		} else {
			return pageRenderableRight.getContentRect();
		}
	}

	/**
	 * Measured on the right renderable, which is the shown page in every one-page layout.
	 */
	public synchronized int getPageContentHeight() {
		return pageRenderableRight.getContentHeight();
	}

	/**
	 * Side-by-side pages each report half the right renderable's content width, using integer
	 * division (1001 gives 500).
	 */
	public synchronized int getPageContentWidth() {
		if (pagesVisible == PagesVisibleEnum.Two && pageOrientation == PageOrientationEnum.Horizontal) {
			return pageRenderableRight.getContentWidth() / 2;
		} else {
			return pageRenderableRight.getContentWidth();
		}
	}

	public synchronized PageFlowEnum getPageFlow() {
		return pageFlow;
	}

	/**
	 * Page dimensions come from the right renderable, like the content size getters.
	 */
	public synchronized float getPageHeight() {
		return pageRenderableRight.height();
	}

	public synchronized PageMargins getPageMargins() {
		return pageMargins;
	}

	public synchronized IPageModel getPageModelLeft() {
		return pageRenderableLeft.getPageModel();
	}

	public synchronized IPageModel getPageModelRight() {
		return pageRenderableRight.getPageModel();
	}

	public synchronized PageOrientationEnum getPageOrientation() {
		return pageOrientation;
	}

	public synchronized PageRenderable getPageRenderableLeft() {
		return pageRenderableLeft;
	}

	public synchronized PageRenderable getPageRenderableRight() {
		return pageRenderableRight;
	}

	public synchronized float getPageWidth() {
		return pageRenderableRight.width();
	}

	public synchronized PagesVisibleEnum getPagesVisible() {
		return pagesVisible;
	}

	/**
	 * Stops the link highlight animation on both pages; showLinks starts it.
	 */
	public synchronized void hideLinks() {
		pageRenderableLeft.stopLinkHighlightAnimation();
		pageRenderableRight.stopLinkHighlightAnimation();
	}

	public boolean isMaintainingAspectRatio() {
		return maintainAspectRatio;
	}

	@Override
	public synchronized float left(){
		return rectangle.left;
	}

	/**
	 * Not synchronized itself; refreshPageVisibility takes the lock in its synchronized blocks and
	 * through setLayoutState.
	 */
	@Override
	public void onPageModelChanged(PageRenderable renderable, IPageModel pageModel) {
		refreshPageVisibility();
	}

	@Override
	public synchronized float right() {
		return rectangle.right;
	}

	public synchronized void setBackgroundColor(Color color) {
		pageRenderableLeft.setBackgroundColor(color);
		pageRenderableRight.setBackgroundColor(color);
	}

	public synchronized void setBindingColor(Color color) {
		bindingRenderable.setColor(color);
	}

	/**
	 * In two-page layouts the binding shows only when neither page is centered; otherwise the
	 * value is just stored for later layout passes.
	 */
	public synchronized void setBindingVisible(boolean bindingVisible) {
		if (this.bindingVisible != bindingVisible) {
			this.bindingVisible = bindingVisible;
			if (pagesVisible == PagesVisibleEnum.Two) {
				bindingRenderable.setVisible(bindingVisible && !rightCentered && !leftCentered);
			}
		}
	}

	public void setBookmarkWithinContent(boolean bookmarkWithinContent) {
		pageRenderableLeft.setBookmarkWithinContent(bookmarkWithinContent);
		pageRenderableRight.setBookmarkWithinContent(bookmarkWithinContent);
	}

	/**
	 * comicZoomModeEnabled
	 * <li>When true the zoom is just one page writ large in a fixed position
	 * left or right.
	 * <li>When false, the zoom is 2 pages written large as a spread in the
	 * center of the screen.
	 */
	public synchronized void setComicZoomMode(boolean comicZoomModeEnabled) {
		comicZoomMode = comicZoomModeEnabled;
		// Reapplies the layout so page visibility and placement follow the new mode.
		setLayoutState(pagesVisible, pageOrientation, pageFlow);
	}

	public synchronized void setContentBackgroundColor(Color color) {
		pageRenderableLeft.setContentBackgroundColor(color);
		pageRenderableRight.setContentBackgroundColor(color);
	}

	public synchronized void setHighlightColor(Color color) {
		pageRenderableLeft.setHighlightColor(color);
		pageRenderableRight.setHighlightColor(color);
	}

	public synchronized void setLinkHighlightColor(Color highlightColor) {
		pageRenderableLeft.setLinkHighlightColor(highlightColor);
		pageRenderableRight.setLinkHighlightColor(highlightColor);
	}

	/**
	 * Triggers no relayout; the new value is used by the next notifyChanged, such as one from
	 * setRectangle or setPageMargins.
	 */
	public void setMaintainAspectRatio(boolean maintainAspectRatio) {
		this.maintainAspectRatio = maintainAspectRatio;
	}

	public synchronized void setPageFlow(PageFlowEnum pageFlow) {
		// The layout is reapplied only when the value actually changes; the orientation and
		// page-count setters follow the same rule.
		if (this.pageFlow != pageFlow) {
			setLayoutState(pagesVisible, pageOrientation, pageFlow);
		}
	}

	/**
	 * Models are picked by the current pagesVisible. Two pages take the group's left and right
	 * pages; one page clears the left renderable and gives the right one the group's lower page.
	 * Set the page count first, since changing it later does not reassign models; a null group
	 * clears both pages.
	 */
	public synchronized void setPageGroupModel(IPageGroupModel pageGroupModel, Handler handler) {
		if (pagesVisible == PagesVisibleEnum.Two) {
			pageRenderableLeft.setPageModel((pageGroupModel != null) ? pageGroupModel.getLeftPage() : null, pageGroupModel, handler);
			pageRenderableRight.setPageModel((pageGroupModel != null) ? pageGroupModel.getRightPage() : null, pageGroupModel, handler);
		} else {
			pageRenderableLeft.setPageModel(null, null, null);
			pageRenderableRight.setPageModel((pageGroupModel != null) ? pageGroupModel.getLowerPage() : null, pageGroupModel, handler);
		}
		refreshPageVisibility();
	}

	public synchronized void setPageMargins(PageMargins pageMargins) {
		// The field stores the same PageMargins object that was passed in, and the geometry is
		// recomputed at once.
		this.pageMargins = pageMargins;
		notifyChanged();
	}

	public synchronized void setPageModelLeft(IPageModel pageModel, Handler handler) {
		// A single-page assignment passes no group model.
		pageRenderableLeft.setPageModel(pageModel, null, handler);
		refreshPageVisibility();
	}

	public synchronized void setPageModelRight(IPageModel pageModel, Handler handler) {
		pageRenderableRight.setPageModel(pageModel, null, handler);
		refreshPageVisibility();
	}

	public synchronized void setPageOrientation(PageOrientationEnum pageOrientation) {
		if (this.pageOrientation != pageOrientation) {
			setLayoutState(pagesVisible, pageOrientation, pageFlow);
		}
	}

	public synchronized void setPagesVisible(PagesVisibleEnum pagesVisible) {
		if (this.pagesVisible != pagesVisible) {
			setLayoutState(pagesVisible, pageOrientation, pageFlow);
		}
	}

	@Override
	// TODO rectangle isn't against the Android rectangle contract of
	// guaranteeing left less than right etc.
	public synchronized void setRectangle(float left, float top, float right, float bottom) {
		// Stores the corners as given, without reordering, then recomputes the children.
		rectangle.set(left, top, right, bottom);
		notifyChanged();
	}

	@Override
	public synchronized void setRectangle(RectF rect) {
		setRectangle(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * The scale goes to the two pages only; the binding is not given it here.
	 */
	public synchronized void setScale(float scale) {
		pageRenderableLeft.setScale(scale);
		pageRenderableRight.setScale(scale);
	}

	public synchronized void setSearchHighlightColor(Color color) {
		pageRenderableLeft.setSearchHighlightColor(color);
		pageRenderableRight.setSearchHighlightColor(color);
	}

	public synchronized void setShowLinksEnabled(boolean linksEnabled) {
		pageRenderableLeft.setShowLinksEnabled(linksEnabled);
		pageRenderableRight.setShowLinksEnabled(linksEnabled);
	}

	public synchronized void setShowPageNumbers(boolean showPageNumbers) {
		pageRenderableLeft.setShowPageNumbers(showPageNumbers);
		pageRenderableRight.setShowPageNumbers(showPageNumbers);
	}

	public synchronized void setSupportsMarkup(boolean supportsMarkup) {
		pageRenderableLeft.setSupportsMarkup(supportsMarkup);
		pageRenderableRight.setSupportsMarkup(supportsMarkup);
	}

	public synchronized void setTitle(String title, GlyphAtlas glyphAtlas) {
		pageRenderableLeft.setTitle(title, glyphAtlas);
		pageRenderableRight.setTitle(title, glyphAtlas);
	}

	public synchronized void showLinks() {
		pageRenderableLeft.startLinkHighlightAnimation();
		pageRenderableRight.startLinkHighlightAnimation();
	}

	@Override
	public synchronized float top() {
		return rectangle.top;
	}

	@Override
	public synchronized String toString() {
		return (" PageRenderable { mPagesVisible:" + pagesVisible + " mPageOrientation:" + pageOrientation + " mPageFlow:" + pageFlow + " mPagesVisible:"
				+ pagesVisible + "\n\t\tmPageRenderableLeft:" + pageRenderableLeft + "\n\t\tmBindingRenderable:" + bindingRenderable
				+ "\n\t\tmPageRenderableRight:" + pageRenderableRight + "} ");
	}

}
