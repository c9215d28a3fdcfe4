package com.draratro.drbd.reading2.android.renderables;

import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.animation.AnimationSequence;
import com.draratro.drbd.reading2.android.animation.OpacityAnimation;
import com.draratro.drbd.reading2.android.animation.easing.LinearEasingFunction;
import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.graphics.GlyphAtlas;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModelListener;
import com.draratro.drbd.reading2.android.model.ExternalLinkModel;
import com.draratro.drbd.reading2.android.model.HighlightAreaModel;
import com.draratro.drbd.reading2.android.model.InternalLinkModel;
import com.draratro.drbd.reading2.android.model.MaskAreaModel;
import com.draratro.drbd.reading2.android.model.SearchResultAreaModel;
import com.draratro.drbd.reading2.android.model.TextureResource;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderable that renders a single page.
 * 
 */
public class PageRenderable extends Renderable {

	private static final String TAG = PageRenderable.class.getSimpleName();

	protected IPageModel pageModel;
	private WeakReference pageModelListenerRef;
	protected IPageGroupModel pageGroup;

	/**
	 * A set of PageSide values that may combine, such as Left with Top. Left and Right pick the
	 * bookmark corner. Top uses the group's bookmark. Bottom shows the group's page range and
	 * never a bookmark or title.
	 */
	EnumSet side;
	private RectF margins = new RectF();
	private boolean showPageNumbers;
	private boolean marginsCentered;
	private boolean bookmarkWithinContent;
	private boolean showLinksEnabled;

	private Color highlightColor;
	private Color searchHighlightColor;
	private Color linkHighlightColor;

	private boolean supportsMarkup;
	private boolean bookmarkHintShown;
	/**
	 * Scale applied to the title and page number text.
	 */
	private float scale;

	/*
	 * Child renderables.
	 */
	SpriteRenderable contentSprite;
	private SpriteRenderable zoomSprite;
	private SpriteRenderable bookmarkSprite;
	private SurfaceRenderable backgroundSurface;
	private RenderableGroup highlightGroup;
	private RenderableGroup searchHighlightGroup;
	private RenderableGroup linkHighlightGroup;
	private RenderableGroup maskGroup;
	private TextRenderable titleText;
	private TextRenderable pageNumberText;

	private Handler handler;

	/**
	 * Integer.MIN_VALUE marks that no page range is cached; onPageNotRendered restores it.
	 */
	private int cachedPageStart = Integer.MIN_VALUE;
	private int cachedPageEnd = Integer.MIN_VALUE;
	private AnimationSequence linkHighlightAnimation;

	/**
	 * Listener for updates to the page group.
	 */
	private IPageModelListener pageGroupListener = new IPageModelListener() {

		@Override
		public void onBookmarkChangedEvent(IPageModel model) {
			// Only the Top layer shows a bookmark taken from the group, so other sides ignore
			// group bookmark changes.
			if (side.contains(PageRenderable$PageSide.Top)) {
				updateBookmarkVisibility(pageModel);
				invalidate();
			}

		}

		@Override
		public void onHighlightChangedEvent(IPageModel model) {
			// Do nothing
		}

		@Override
		public void onMaskChangedEvent(IPageModel model) {
			// Do nothing
		}

		@Override
		public void onRenderingChangedEvent(IPageModel model) {
			// The event's model can be any page of the group, so the refresh uses this
			// renderable's own pageModel. Top refreshes bookmark and loading state; Bottom
			// refreshes the spread's page range.
			if (side.contains(PageRenderable$PageSide.Top)) {
				updateBookmarkVisibility(pageModel);
				updateLoadingIndicator(pageModel);
				invalidate();
			} else if (side.contains(PageRenderable$PageSide.Bottom)) {
				updatePageNumberText(pageModel);
				invalidate();
			}
		}

		@Override
		public void onSearchResultsChangedEvent(IPageModel model) {
			// Do nothing
		}

	};

	/**
	 * The listener that is used to handle updates to the page model.
	 */
	private IPageModelListener pageModelListener = new IPageModelListener() {

		public void onBookmarkChangedEvent(IPageModel model) {
			updateBookmarkVisibility(model);
			invalidate();
		}

		public void onSearchResultsChangedEvent(IPageModel model) {
			updateSearchHighlights(model);
			invalidate();
		}

		public void onHighlightChangedEvent(IPageModel model) {
			updateHighlights(model);
			invalidate();
		}

		public void onMaskChangedEvent(IPageModel model) {
			updateMaskAreas(model);
			invalidate();
		}

		public void onRenderingChangedEvent(IPageModel model) {

			synchronized (PageRenderable.this) {
				// The order matters here. updateLayout sets the content rectangle first, because
				// the zoom, highlight and mask updates below map model coordinates into that
				// rectangle.
				contentSprite.setTextureResource(model.getTextureResource());
				updateLayout();
				updateZoomArea(model);
				updateBookmarkVisibility(model);
				updateLoadingIndicator(model);
				updatePageNumberText(model);

				updateLinkHighlights(model);
				updateHighlights(model);
				updateSearchHighlights(model);
				updateMaskAreas(model);

				onPageNotRendered(model);
			}

			// The external listener is told only after every child has been rebuilt, so it sees
			// the final state.
			notifyModelChanged(model);

			invalidate();

		}
	};

	/**
	 * Creates a new PageRenderable.
	 * 
	 * @param side
	 *            The side of the page group that should be displayed.
	 */
	public PageRenderable(EnumSet side, GlyphAtlas atlas) {
		this.side = side;
		scale = 1.0f;
		bookmarkHintShown = false;
		supportsMarkup = true;
		showPageNumbers = false;
		marginsCentered = false;
		bookmarkWithinContent = false;

		contentSprite = new SpriteRenderable(this);
		zoomSprite = new SpriteRenderable(this);
		bookmarkSprite = new SpriteRenderable(this);
		// The bookmark starts fully transparent; updateBookmarkVisibility sets its real alpha.
		bookmarkSprite.setAlpha(0.0f);

		backgroundSurface = new SurfaceRenderable(this);

		highlightGroup = new RenderableGroup(this);
		searchHighlightGroup = new RenderableGroup(this);
		linkHighlightGroup = new RenderableGroup(this);
		// Link highlights start invisible. Only the fade animation set up below brings them into
		// view.
		linkHighlightGroup.setAlpha(0.0f);

		maskGroup = new RenderableGroup(this);

		titleText = new TextRenderable(this);
		titleText.setElideMode(TextRenderable.ElideMode.Middle);
		titleText.setAtlas(atlas);
		titleText.setVerticalAlignment(TextRenderable.VerticalAlignment.Middle);
		titleText.setHorizontalAlignment(TextRenderable.HorizontalAlignment.Center);

		pageNumberText = new TextRenderable(this);
		pageNumberText.setElideMode(TextRenderable.ElideMode.None);
		pageNumberText.setAtlas(atlas);
		pageNumberText.setVerticalAlignment(TextRenderable.VerticalAlignment.Middle);
		pageNumberText.setHorizontalAlignment(TextRenderable.HorizontalAlignment.Center);

		OpacityAnimation linkFadeIn = new OpacityAnimation(new LinearEasingFunction());
		linkFadeIn.setDuration(1000);
		linkFadeIn.setStartValue(0.0f);
		linkFadeIn.setEndValue(1.0f);

		OpacityAnimation linkFadeOut = new OpacityAnimation(new LinearEasingFunction());
		linkFadeOut.setDuration(1000);
		linkFadeOut.setStartValue(1.0f);
		linkFadeOut.setEndValue(0.0f);

		// One full pass is a linear fade from 0 to 1 over 1000 ms, then back to 0 over another
		// 1000 ms.
		linkHighlightAnimation = new AnimationSequence();
		linkHighlightAnimation.append(linkFadeIn);
		linkHighlightAnimation.append(linkFadeOut);

		// Colors are "#AARRGGBB". For example, alpha 0x3f is 63/255, about 0.25, and 0x66 is
		// 102/255, about 0.4.
		searchHighlightColor = Color.parseColor("#3fFF4CC3");

		highlightColor = Color.parseColor("#66ffe400");

		linkHighlightColor = Color.parseColor("#66ff0000");
	}

	/**
	 * Positions the bookmark sprite in the page corner.
	 */
	private void notifyChanged() {
		// Places the bookmark sprite rather than notifying anyone. The Bottom side never shows a
		// bookmark, so it is skipped. Y grows upward here, so the sprite's bottom is its top minus
		// its height.
		if (pageModel != null && !side.contains(PageRenderable$PageSide.Bottom)) {
			RectF contentRect = getContentRect();

			// The bookmark texture size is mapped from page units into the content rectangle. abs
			// keeps width and height positive whatever direction the conversion's axes run.
			float width = Math.abs(RenderUtils.convertWidth(bookmarkSprite.getResourceWidth(), pageModel.getSize(), contentRect));
			float height = Math.abs(RenderUtils.convertHeight(bookmarkSprite.getResourceHeight(), pageModel.getSize(), contentRect));

			if (side.contains(PageRenderable$PageSide.Left)) {
				float x = bookmarkWithinContent ? contentRect.left : rectangle.left;
				float y = bookmarkWithinContent ? contentRect.top : rectangle.top;

				bookmarkSprite.setRectangle(x, y, x + width, y - height);
			} else if (side.contains(PageRenderable$PageSide.Right)) {
				float x = bookmarkWithinContent ? contentRect.right : rectangle.right;
				float y = bookmarkWithinContent ? contentRect.top : rectangle.top;

				bookmarkSprite.setRectangle(x - width, y, x, y - height);
			} else {
				// A side with neither Left nor Right, such as Top alone, has no corner to anchor
				// to, so the bookmark is hidden.
				bookmarkSprite.setVisible(false);
			}
		}
	}

	/**
	 * Convenience method for notifying interested parties that this renderable's model changed.
	 */
	final void notifyModelChanged(IPageModel model) {
		// The listener is held weakly and may already have been collected, so a null referent is
		// skipped quietly.
		if (pageModelListenerRef != null) {
			PageRenderable$OnPageModelChangedListener listener = (PageRenderable$OnPageModelChangedListener) pageModelListenerRef.get();
			if (listener != null) {
				listener.onPageModelChanged(this, model);
			}
		}

	}

	/**
	 * The page number fills the band between the content bottom and the renderable bottom.
	 */
	private synchronized void updatePageNumberRect() {
		if (pageModel == null) {
			pageNumberText.setVisible(false);
		} else {
			float top = getContentRect().bottom;
			float left = getContentRect().left;
			float bottom = rectangle.bottom;
			float right = getContentRect().right;
			pageNumberText.setRectangle(left, top, right, bottom);
		}
	}

	/**
	 * Update the location of the zoom area.
	 */
	final synchronized void updateZoomArea(IPageModel model) {
		// When the model is missing or not rendered, the zoom texture is cleared. The old zoom
		// rectangle is left in place and draws nothing.
		if (model != null && model.isRendered()) {

			// Set zoom texture resource
			zoomSprite.setTextureResource(model.getZoomTextureResource());

			if (model.getZoomArea() != null) {
				// Get relative sizes
				RectF refRect = getReferenceSize(model);
				RectF contentRect = getContentRect();

				// Scale the zoom rectangle correctly
				float left = RenderUtils.convertXCoordinate(model.getZoomArea().left, refRect, contentRect);
				float top = RenderUtils.convertYCoordinate(model.getZoomArea().top, refRect, contentRect);
				float right = RenderUtils.convertXCoordinate(model.getZoomArea().right, refRect, contentRect);
				float bottom = RenderUtils.convertYCoordinate(model.getZoomArea().bottom, refRect, contentRect);

				zoomSprite.setRectangle(left, top, right, bottom);
			}
		} else {
			zoomSprite.setTextureResource(null);
		}
	}

	/**
	 * The title fills the band between the renderable top and the content top.
	 */
	private synchronized void updateTitleRect() {
		if (pageModel == null) {
			titleText.setVisible(false);
		} else {
			float top = rectangle.top;
			float left = getContentRect().left;
			float bottom = getContentRect().top;
			float right = getContentRect().right;
			titleText.setRectangle(left, top, right, bottom);
		}
	}

	/**
	 * The group is always cleared first, so a null or unrendered model leaves no link highlights.
	 * Each new highlight copies the group's current offset and alpha, so it matches a fade already
	 * in progress.
	 */
	final void updateLinkHighlights(IPageModel model) {
		linkHighlightGroup.clear();

		if (model != null && model.isRendered()) {
			List<RectF> linkAreas = new ArrayList<RectF>();
			// Add the internal link rects
			Collection<InternalLinkModel> internalLinks = model.getInternalLinks();
			if (internalLinks != null) {
				for (InternalLinkModel link : internalLinks) {
					linkAreas.addAll(link.getAreas());
				}
			}

			// Add the external link rects
			Collection<ExternalLinkModel> externalLinks = model.getExternalLinks();
			if (externalLinks != null) {
				for (ExternalLinkModel link : externalLinks) {
					linkAreas.addAll(link.getAreas());
				}
			}

			// Reference size comes from the model. Content rect comes from us.
			RectF relativeSize = getReferenceSize(model);
			RectF contentRect = getContentRect();

			// Add a highlight renderable to the group
			for (RectF charRect : linkAreas) {
				HighlightRenderable hr = new HighlightRenderable();
				hr.setOffset(linkHighlightGroup.offsetX(), linkHighlightGroup.offsetY());
				hr.setAlpha(linkHighlightGroup.alpha());
				hr.setColor(linkHighlightColor);
				float left = RenderUtils.convertXCoordinate(charRect.left, relativeSize, contentRect);
				float top = RenderUtils.convertYCoordinate(charRect.top, relativeSize, contentRect);
				float right = RenderUtils.convertXCoordinate(charRect.right, relativeSize, contentRect);
				float bottom = RenderUtils.convertYCoordinate(charRect.bottom, relativeSize, contentRect);
				hr.setRectangle(left, top, right, bottom);
				linkHighlightGroup.add(hr);
			}
		}
	}

	/**
	 * Update the layout to account for margin size changes.
	 */
	final void updateLayout() {
		// The background covers the whole renderable; only the content sprite is inset by the
		// margins.
		backgroundSurface.setRectangle(rectangle);

		RectF screenRect = getScreenRect();

		// Convert margins from screen to renderable coordinates
		float leftMargin = Math.abs(RenderUtils.convertWidth(margins.left, screenRect, rectangle));
		float topMargin = Math.abs(RenderUtils.convertHeight(margins.top, screenRect, rectangle));
		float rightMargin = Math.abs(RenderUtils.convertWidth(margins.right, screenRect, rectangle));
		float bottomMargin = Math.abs(RenderUtils.convertHeight(margins.bottom, screenRect, rectangle));

		// With only one horizontal margin set, half of it goes to each side. For example, a right
		// margin of 40 and a left margin of 0 become 20 and 20.
		if (marginsCentered) {
			if (rightMargin > 0 && leftMargin == 0) {
				leftMargin = rightMargin / 2;
				rightMargin = leftMargin;
			} else if (leftMargin > 0 && rightMargin == 0) {
				rightMargin = leftMargin / 2;
				leftMargin = rightMargin;
			}
		}

		float leftOffset = rectangle.left + leftMargin;
		// Top and bottom move inward in opposite directions because y grows upward.
		float topOffset = rectangle.top - topMargin;
		float rightOffset = rectangle.right - rightMargin;
		float bottomOffset = rectangle.bottom + bottomMargin;

		contentSprite.setRectangle(leftOffset, topOffset, rightOffset, bottomOffset);

		// The bookmark, title and page number all depend on the new content rectangle, so they are
		// placed after it.
		notifyChanged();

		updateTitleRect();

		updatePageNumberRect();
	}

	final void onPageNotRendered(IPageModel model) {
		// A page that is missing or not yet rendered drops the cached range and stops any running
		// link fade.
		if (model == null || !model.isRendered()) {
			cachedPageStart = Integer.MIN_VALUE;
			cachedPageEnd = Integer.MIN_VALUE;
			stopLinkHighlightAnimation();
		}
	}

	final void updateHighlights(IPageModel model) {
		List<HighlightAreaModel> highlights;

		highlightGroup.clear();
		if (model != null && model.isRendered()) {
			// Synchronize so that we do not get ConcurrentModificationExceptions from other threads.
			synchronized (model) {
				highlights = new ArrayList<HighlightAreaModel>(model.getHighlights());
			}

			// Reference size comes from the model. Content rect comes from us.
			RectF relativeSize = getReferenceSize(model);
			RectF contentRect = getContentRect();

			// The loop iterates the copy, so changes the model makes in the meantime do not affect
			// this pass.
			for (HighlightAreaModel harm : highlights) {
				List<RectF> rects = harm.getTextAreas();

				// Add a highlight renderable to the group
				for (RectF charRect : rects) {
					HighlightRenderable hr = new HighlightRenderable();
					hr.setOffset(offsetX, offsetY);
					hr.setAlpha(alpha);
					hr.setColor(highlightColor);

					float left = RenderUtils.convertXCoordinate(charRect.left, relativeSize, contentRect);
					float top = RenderUtils.convertYCoordinate(charRect.top, relativeSize, contentRect);
					float right = RenderUtils.convertXCoordinate(charRect.right, relativeSize, contentRect);
					float bottom = RenderUtils.convertYCoordinate(charRect.bottom, relativeSize, contentRect);
					hr.setRectangle(left, top, right, bottom);
					highlightGroup.add(hr);
				}
			}
		}
	}

	final void updateSearchHighlights(IPageModel model) {
		List<SearchResultAreaModel> searchHighlights;
		searchHighlightGroup.clear();
		if (model != null && model.isRendered()) {

			// Synchronize so that we do not get ConcurrentModificationExceptions from other threads.
			synchronized (model) {
				searchHighlights = new ArrayList<SearchResultAreaModel>(model.getSearchResults());
			}

			// Reference size comes from the model. Content rect comes from us.
			RectF relativeSize = getReferenceSize(model);
			RectF contentRect = getContentRect();

			for (SearchResultAreaModel harm : searchHighlights) {
				List<RectF> rects = harm.getTextAreas();

				// Add a highlight renderable to the group
				for (RectF charRect : rects) {
					HighlightRenderable hr = new HighlightRenderable();
					hr.setOffset(offsetX, offsetY);
					hr.setAlpha(alpha);
					hr.setColor(searchHighlightColor);

					float left = RenderUtils.convertXCoordinate(charRect.left, relativeSize, contentRect);
					float top = RenderUtils.convertYCoordinate(charRect.top, relativeSize, contentRect);
					float right = RenderUtils.convertXCoordinate(charRect.right, relativeSize, contentRect);
					float bottom = RenderUtils.convertYCoordinate(charRect.bottom, relativeSize, contentRect);
					hr.setRectangle(left, top, right, bottom);
					searchHighlightGroup.add(hr);
				}
			}
		}
	}

	/**
	 * Bottom always hides the bookmark. Top with a group shows it only after the group has
	 * populated and reports a bookmark. Any other side uses the model's own bookmark flag.
	 */
	final void updateBookmarkVisibility(IPageModel model) {
		if (side.contains(PageRenderable$PageSide.Bottom)) {
			bookmarkSprite.setVisible(false);
		} else {
			boolean hasBookmark = false;
			if (model != null && model.isRendered()) {
				if (side.contains(PageRenderable$PageSide.Top) && pageGroup != null) {
					// If populated, use the group's bookmark status.
					if (pageGroup.hasPopulated() && pageGroup.hasBookmark()) {
						hasBookmark = true;
					}
				} else {

					// General case. If we are rendered and we have a bookmark, show the bookmark.
					if (model.isRendered() && model.hasBookmark()) {
						hasBookmark = true;
					}
				}

			}

			// With markup supported, a real bookmark shows at full opacity and the hint shows at
			// 0.2. Without markup support, nothing is shown.
			if (hasBookmark && supportsMarkup) {
				bookmarkSprite.setVisible(true);
				bookmarkSprite.setAlpha(1.0f);
			} else if (bookmarkHintShown && supportsMarkup) {
				bookmarkSprite.setVisible(true);
				bookmarkSprite.setAlpha(0.2f);
			} else {
				bookmarkSprite.setVisible(false);
			}
			// The sprite is placed again, because its texture or corner may have changed since the
			// last layout.
			notifyChanged();
		}
	}

	/**
	 * Update the page number text to display the correct page numbers based on the page side and the state of the pages
	 * 
	 */
	final synchronized void updatePageNumberText(IPageModel model) {
		// The text is hidden when numbers are off, when there is no model, or on the Top side. An
		// unrendered page is hidden too, except on Bottom, which reads its numbers from the group.
		if (!showPageNumbers || model == null || side.contains(PageRenderable$PageSide.Top) || !(model.isRendered() || side.contains(PageRenderable$PageSide.Bottom))) {
			pageNumberText.setVisible(false);
		} else {
			pageNumberText.setVisible(true);

			int startNumber = -1;
			int endNumber = -1;

			// Bottom shows the spread's range. It spans both pages when both are rendered, or only
			// the rendered page when the other is hidden. In any other state it keeps -1, which
			// shows "...".
			if (side.contains(PageRenderable$PageSide.Bottom)) {
				if (pageGroup != null) {
					if (pageGroup.getLowerPage().isRendered() && pageGroup.getHigherPage().isRendered()) {
						startNumber = pageGroup.getLowerPage().getLocationStart().getIntrinsicPage();
						endNumber = pageGroup.getHigherPage().getLocationEnd().getIntrinsicPage();
					} else if (pageGroup.getLowerPage().isHidden() && pageGroup.getHigherPage().isRendered()) {
						startNumber = pageGroup.getHigherPage().getLocationStart().getIntrinsicPage();
						endNumber = pageGroup.getHigherPage().getLocationEnd().getIntrinsicPage();
					} else if (pageGroup.getLowerPage().isRendered() && pageGroup.getHigherPage().isHidden()) {
						startNumber = pageGroup.getLowerPage().getLocationStart().getIntrinsicPage();
						endNumber = pageGroup.getLowerPage().getLocationEnd().getIntrinsicPage();
					}
				}
			} else {
				startNumber = model.getPageNumber();
				endNumber = model.getLocationEnd().getIntrinsicPage();
			}

			StringBuilder sb = new StringBuilder();

			// A total of 0 or less, or Integer.MAX_VALUE, counts as not yet known. For example, a
			// range of 10 to 13 out of 200 reads "10-13 / 200", and a single page 12 reads "12 /
			// 200".
			if (model.getPagesTotal() > 0 && model.getPagesTotal() != Integer.MAX_VALUE) {
				if (startNumber != -1 && endNumber != -1) {
					sb.append(startNumber);
					if (startNumber != endNumber) {
						sb.append("-");
						sb.append(endNumber);
					}
					sb.append(" / ");
					sb.append(model.getPagesTotal());
				} else {
					// If page numbers are not known yet
					sb.append("...");
				}
			} else {
				// If page total has not been set yet.
				sb.append("...");
			}
			pageNumberText.setText(sb.toString());
		}

		updatePageNumberRect();

	}

	/**
	 * Update the loading indicator visibility
	 */
	final synchronized void updateLoadingIndicator(IPageModel model) {
		// The title is shown only for a rendered page whose load was requested and is not in
		// progress, and never on Bottom.
		if (model == null || !model.isLoadRequested() || model.isLoading() || !model.isRendered() || side.contains(PageRenderable$PageSide.Bottom)) {
			titleText.setVisible(false);
		} else {
			titleText.setVisible(true);
		}

		updateTitleRect();
	}

	/**
	 * A viewport size, when the model has one, takes precedence over the page size as the source
	 * coordinate space. A null model gives null.
	 */
	private static RectF getReferenceSize(IPageModel model) {
		// Model might contain a viewport size for this page.
		RectF refRect = null;
		if (model == null) {
			refRect = null;
		} else if (model.hasViewport()) {
			refRect = model.getViewportSize();
		} else {
			refRect = model.getSize();
		}
		return refRect;
	}

	final void updateMaskAreas(IPageModel model) {
		maskGroup.clear();
		// Unlike the other highlight groups, masks are built even when the page is not rendered.
		// Each rectangle takes its color and visibility from its mask's model.
		if (model != null) {
			List<MaskAreaModel> models = model.getMasks();
			if (models != null) {

				// Reference size comes from the model. Content rect comes from us.
				RectF relativeSize = getReferenceSize(model);
				RectF contentRect = getContentRect();

				for (MaskAreaModel currentMask : models) {
					List<RectF> rects = currentMask.getTextAreas();
					Color color = currentMask.getMaskModel().getColor();
					boolean visible = currentMask.getMaskModel().isVisible();
					// Add a highlight renderable to the group
					for (RectF charRect : rects) {
						HighlightRenderable hr = new HighlightRenderable();
						hr.setOffset(offsetX, offsetY);
						hr.setAlpha(alpha);
						hr.setColor(color);
						hr.setVisible(visible);

						float left = RenderUtils.convertXCoordinate(charRect.left, relativeSize, contentRect);
						float top = RenderUtils.convertYCoordinate(charRect.top, relativeSize, contentRect);
						float right = RenderUtils.convertXCoordinate(charRect.right, relativeSize, contentRect);
						float bottom = RenderUtils.convertYCoordinate(charRect.bottom, relativeSize, contentRect);
						hr.setRectangle(left, top, right, bottom);
						maskGroup.add(hr);
					}
				}
			}
		}
	}

	/**
	 * The model is attached last. By then the copy already has the final rectangle, margins and
	 * colors, and it registers its own listeners when its children are built.
	 */
	public synchronized PageRenderable createCopy() {
		PageRenderable renderable = new PageRenderable(this.side, titleText.getAtlas());
		renderable.setAlpha(alpha);
		renderable.setChangeListener(changeListener);
		renderable.setOffset(offsetX, offsetY);
		renderable.setMargins(margins);
		renderable.setRectangle(rectangle);
		renderable.setVisible(visible);
		renderable.setMarginsCentered(marginsCentered);
		renderable.setBookmarkWithinContent(bookmarkWithinContent);
		renderable.setBackgroundColor(backgroundSurface.getColor());
		renderable.setBackgroundVisible(backgroundSurface.isVisible());
		renderable.setContentBackgroundColor(contentSprite.getBackgroundColor());
		renderable.setHighlightColor(highlightColor);
		renderable.setSearchHighlightColor(searchHighlightColor);
		renderable.setLinkHighlightColor(linkHighlightColor);
		renderable.setBookmarkResource(bookmarkSprite.getTextureResouce());
		renderable.titleText.setText(titleText.getText());
		renderable.showPageNumbers = showPageNumbers;
		renderable.supportsMarkup = supportsMarkup;
		renderable.visible = visible;
		renderable.setPageModel(pageModel, pageGroup, handler);
		return renderable;

	}

	@Override
	public synchronized void detach() {
		super.detach();
		if (pageModel != null) {
			pageModel.unregisterListener(pageModelListener);
			pageModel = null;
		}
		if (pageGroup != null) {
			pageGroup.unregisterPageListener(pageGroupListener);
			pageGroup = null;
		}
	}

	@Override
	public synchronized void draw(GL10 gl, EnumSet cullFace) {
		// Children are drawn back to front, so highlights sit over the content and masks are drawn
		// on top of everything.
		if (isVisible()) {
			super.draw(gl, cullFace);
			backgroundSurface.draw(gl, cullFace);
			contentSprite.draw(gl, cullFace);
			zoomSprite.draw(gl, cullFace);
			titleText.draw(gl, cullFace);
			pageNumberText.draw(gl, cullFace);
			bookmarkSprite.draw(gl, cullFace);

			linkHighlightGroup.draw(gl, cullFace);
			highlightGroup.draw(gl, cullFace);
			searchHighlightGroup.draw(gl, cullFace);

			maskGroup.draw(gl, cullFace);
		}
	}

	/**
	 * Returns the current background color of the page. Note that the background of the page will only be visible if {@link #isBackgroundVisible()} returns true.
	 */
	public synchronized Color getBackgroundColor() {
		return backgroundSurface.getColor();
	}

	/**
	 * Returns the rectangle defining the page corner where we render the bookmark. The rectangle is defined relative to this object's offset. This method returns a new RectF object.
	 */
	public synchronized RectF getBookmarkCornerRect() {
		RectF bookmarkCornerRect = new RectF();
		if (pageModel != null) {

			// The corner is a 47-unit square at default density, scaled to the display density and
			// then mapped from page size into the content rectangle. The result stays empty when
			// there is no model, or when the side is neither Left nor Right.
			float width = Math.abs(RenderUtils.convertWidth(RenderUtils.convertDPI(47.0f, DisplayMetrics.DENSITY_DEFAULT, RendererConfig.getDisplayMetrics().densityDpi),
					pageModel.getSize(), getContentRect()));
			float height = Math.abs(RenderUtils.convertHeight(RenderUtils.convertDPI(47.0f, DisplayMetrics.DENSITY_DEFAULT, RendererConfig.getDisplayMetrics().densityDpi),
					pageModel.getSize(), getContentRect()));

			if (side.contains(PageRenderable$PageSide.Left)) {
				bookmarkCornerRect.left = bookmarkWithinContent ? contentSprite.left() : left();
				bookmarkCornerRect.top = bookmarkWithinContent ? contentSprite.top() : top();
				bookmarkCornerRect.right = bookmarkCornerRect.left + width;
				bookmarkCornerRect.bottom = bookmarkCornerRect.top - height;
			} else if (side.contains(PageRenderable$PageSide.Right)) {
				bookmarkCornerRect.right = bookmarkWithinContent ? contentSprite.right() : right();
				bookmarkCornerRect.top = bookmarkWithinContent ? contentSprite.top() : top();
				bookmarkCornerRect.left = bookmarkCornerRect.right - width;
				bookmarkCornerRect.bottom = bookmarkCornerRect.top - height;
			}
		}

		return bookmarkCornerRect;
	}

	/**
	 * Returns the current background color of the page content.
	 */
	public synchronized Color getContentBackgroundColor() {
		return contentSprite.getBackgroundColor();
	}

	/**
	 * Returns the content height of the page if it is rendered with this renderable's current dimensions.
	 */
	public synchronized int getContentHeight() {
		RectF screen = getScreenRect();
		// The content rectangle is mapped back into screen space, then rounded and made positive.
		RectF largeRect = RenderUtils.convertRectF(contentSprite.rectangle, rectangle, screen);
		return Math.abs(Math.round(largeRect.height()));
	}

	/**
	 * Returns the rectangle defining the visible content area of this page. The rectangle is defined relative to this object's offset.
	 */
	public synchronized RectF getContentRect() {
		return contentSprite.rectangle();
	}

	/**
	 * Returns the content width of the page if it is rendered with this renderable's current dimensions.
	 */
	public synchronized int getContentWidth() {
		RectF screen = getScreenRect();
		RectF largeRect = RenderUtils.convertRectF(contentSprite.rectangle, rectangle, screen);
		return Math.abs(Math.round(largeRect.width()));
	}

	/**
	 * Return the current color of the highlights.
	 */
	public synchronized Color getHighlightColor() {
		return highlightColor;
	}

	/**
	 * Return the current color of the link highlights.
	 */
	public synchronized Color getLinkHighlightColor() {
		return linkHighlightColor;
	}

	/**
	 * Returns the group model associated with this renderable.
	 */
	public synchronized IPageGroupModel getPageGroup() {
		return pageGroup;
	}

	/**
	 * Returns the page model associated with this renderable.
	 */
	public synchronized IPageModel getPageModel() {
		return pageModel;
	}

	/**
	 * Returns the current scale of the title and page number text.
	 */
	public synchronized float getScale() {
		return scale;
	}

	/**
	 * The screen size.
	 */
	RectF screenRect = new RectF();

	/**
	 * This method is not synchronized, and the rectangle is returned and stored by reference.
	 */
	public RectF getScreenRect() {
		return screenRect;
	}

	/**
	 * Return the current color of the search highlights.
	 */
	public synchronized Color getSearchHighlightColor() {
		return searchHighlightColor;
	}

	/**
	 * Return the side that this page exists on.
	 */
	public synchronized EnumSet getSide() {
		return side;
	}

	/**
	 * Hide the bookmark hint.
	 */
	public synchronized void hideBookmarkHint() {
		// The bookmark is refreshed only when the hint state actually changes.
		if (bookmarkHintShown) {
			bookmarkHintShown = false;
			updateBookmarkVisibility(pageModel);
		}
	}

	/**
	 * Returns whether or not the background behind the page is visible.
	 */
	public synchronized boolean isBackgroundVisible() {
		return backgroundSurface.isVisible();
	}

	/**
	 * Release the renderable.
	 */
	public synchronized void release() {

	}

	/**
	 * Revert all changes made to the renderable.
	 */
	@Override
	public synchronized void reset() {
		super.reset();
	}

	/**
	 * Set the alpha of the renderable.
	 */
	@Override
	public synchronized void setAlpha(float alpha) {
		// The link highlight group is not touched here. Its alpha is set in the constructor and by
		// the animation started on it.
		super.setAlpha(alpha);
		backgroundSurface.setAlpha(alpha);
		contentSprite.setAlpha(alpha);
		zoomSprite.setAlpha(alpha);
		titleText.setAlpha(alpha);
		pageNumberText.setAlpha(alpha);
		highlightGroup.setAlpha(alpha);
		searchHighlightGroup.setAlpha(alpha);
		maskGroup.setAlpha(alpha);
		bookmarkSprite.setAlpha(alpha);
	}

	/**
	 * Set the background color of the page. Note that the background of the page will only be visible if {@link isBackgroundVisible} returns true.
	 */
	public synchronized void setBackgroundColor(float red, float green, float blue, float alpha) {
		backgroundSurface.setColor(red, green, blue, alpha);
	}

	/**
	 * Set the background color of the page. Note that the background of the page will only be visible if {@link isBackgroundVisible} returns true.
	 */
	public synchronized void setBackgroundColor(Color color) {
		setBackgroundColor(color.red(), color.green(), color.blue(), color.alpha());
	}

	/**
	 * Set whether or not the background behind the page is visible.
	 */
	public synchronized void setBackgroundVisible(boolean visible) {
		backgroundSurface.setVisible(visible);
	}

	/**
	 * Changes the bookmark resource.
	 * 
	 * @param resource
	 *            The texture resource that will become the bookmark.
	 */
	public synchronized void setBookmarkResource(TextureResource resource) {
		bookmarkSprite.setTextureResource(resource);
		notifyChanged();
	}

	/**
	 * Shifts bookmark renderer representation from outside the page content to inside it.
	 * 
	 * @param bookmarkWithinContent
	 */
	public synchronized void setBookmarkWithinContent(boolean bookmarkWithinContent) {
		this.bookmarkWithinContent = bookmarkWithinContent;
		notifyChanged();
	}

	/**
	 * Set the background color of the page content.
	 * 
	 * @param color
	 *            The color to set the page content to.
	 */

	public synchronized void setContentBackgroundColor(Color color) {
		contentSprite.setBackgroundColor(color);
	}

	/**
	 * Set the color of any highlights that are rendered.
	 */
	public synchronized void setHighlightColor(Color color) {
		// Existing highlights are rebuilt so the new color applies to rectangles that are already
		// on screen.
		highlightColor.set(color);
		updateHighlights(pageModel);
	}

	/**
	 * Set the color of any link highlights that are rendered.
	 */
	public synchronized void setLinkHighlightColor(Color color) {
		linkHighlightColor.set(color);
		updateLinkHighlights(pageModel);
	}

	/**
	 * 
	 * Set the size of the renderable's margins in density independent pixels. Margins are unique to the content area of the page.
	 */
	public synchronized void setMargins(float left, float top, float right, float bottom) {
		margins.set(left, top, right, bottom);
		updateLayout();
		// Margins influence the location of all renderables so we need to update them all.
		updateLinkHighlights(pageModel);
		updateMaskAreas(pageModel);
		updateSearchHighlights(pageModel);
		updateHighlights(pageModel);

	}

	/**
	 * Set the size of the renderable's margins in density independent pixels. Margins are unique to the content area of the page.
	 */
	public synchronized void setMargins(RectF margins) {
		setMargins(margins.left, margins.top, margins.right, margins.bottom);
	}

	/**
	 * Set the margins to be "centered". If only one horizontal margin is set, half of it is used on both sides.
	 * 
	 * @param centered
	 */
	public synchronized void setMarginsCentered(boolean centered) {
		this.marginsCentered = centered;
		updateLayout();
	}

	/**
	 * Sets the offset of the renderable. Offsets are used during drawing to move the renderable.
	 */
	@Override
	public synchronized void setOffset(float x, float y) {
		super.setOffset(x, y);
		backgroundSurface.setOffset(x, y);
		contentSprite.setOffset(x, y);
		zoomSprite.setOffset(x, y);
		titleText.setOffset(x, y);
		pageNumberText.setOffset(x, y);
		linkHighlightGroup.setOffset(x, y);
		highlightGroup.setOffset(x, y);
		searchHighlightGroup.setOffset(x, y);
		maskGroup.setOffset(x, y);
		bookmarkSprite.setOffset(x, y);
	}

	/**
	 * Set a weakly referenced listener for any changes to the model.
	 * 
	 * @param listener
	 */
	public void setOnPageModelChangedListener(PageRenderable$OnPageModelChangedListener listener) {
		if (listener == null) {
			pageModelListenerRef = null;
		} else {
			// Only a weak reference is kept, so the caller must hold the listener strongly or its
			// callbacks stop.
			pageModelListenerRef = new WeakReference(listener);
		}
	}

	/**
	 * Set the page model for the renderable. Modifying the page model automatically updates the renderable. Setting these models to null will cause the renderable to be blank.
	 * 
	 * @param model
	 *            The model to render.
	 * @param pageGroup
	 *            The group which may be subscribed for bookmark updates.
	 * @param handler
	 *            The handler notifications should be sent on.
	 */
	public synchronized void setPageModel(IPageModel model, IPageGroupModel pageGroup, Handler handler) {
		// The old model and group are unregistered before they are replaced, so stale pages stop
		// invalidating this renderable.
		if (pageModel != null) {
			pageModel.unregisterListener(pageModelListener);
		}
		if (this.pageGroup != null) {
			this.pageGroup.unregisterPageListener(pageGroupListener);
		}

		this.handler = handler;

		pageModel = model;

		if (pageModel != null) {
			contentSprite.setTextureResource(model.getTextureResource());
			// Callbacks are delivered through the given handler.
			model.registerListener(pageModelListener, handler);
		} else {
			// A null model clears the content texture. The updates below then hide or empty every
			// child that depends on the model.
			contentSprite.setTextureResource(null);
		}

		this.pageGroup = pageGroup;
		if (this.pageGroup != null) {
			pageGroup.registerPageListener(pageGroupListener, handler);
		}

		updateLayout();
		updateZoomArea(model);
		updateBookmarkVisibility(model);
		updateLoadingIndicator(model);
		updatePageNumberText(model);

		updateLinkHighlights(model);
		updateHighlights(model);
		updateSearchHighlights(model);
		updateMaskAreas(model);

		onPageNotRendered(model);

		notifyModelChanged(model);

		invalidate();

	}

	/**
	 * Set the rectangle defining this renderable's width, height and position.
	 */
	@Override
	public synchronized void setRectangle(float left, float top, float right, float bottom) {
		RectF newRect = new RectF(left, top, right, bottom);

		// Update the children
		linkHighlightGroup.changeScale(rectangle, newRect);
		highlightGroup.changeScale(rectangle, newRect);
		searchHighlightGroup.changeScale(rectangle, newRect);
		maskGroup.changeScale(rectangle, newRect);
		zoomSprite.changeScale(rectangle, newRect);

		// Update myself
		super.setRectangle(left, top, right, bottom);
		updateLayout();
	}

	/**
	 * Set the scale of the text being rendered to the screen.
	 * 
	 * @param scale
	 */
	public synchronized void setScale(float scale) {
		this.scale = scale;
		titleText.setScale(scale);
		pageNumberText.setScale(scale);
	}

	public void setScreenRect(RectF screen) {
		this.screenRect = screen;
	}

	/**
	 * Set the color of any search highlights that are rendered.
	 */
	public synchronized void setSearchHighlightColor(Color color) {
		searchHighlightColor.set(color);
		updateSearchHighlights(pageModel);
	}

	/**
	 * Set whether the link highlight animation is enabled.
	 */
	public synchronized void setShowLinksEnabled(boolean showLinksEnabled) {
		this.showLinksEnabled = showLinksEnabled;
	}

	/**
	 * Set when the page number text should be shown at the bottom of the page.
	 * 
	 * @param visible
	 */
	public synchronized void setShowPageNumbers(boolean visible) {
		showPageNumbers = visible;
		updatePageNumberText(pageModel);
	}

	/**
	 * Set the side that this page exists on.
	 */
	public synchronized void setSide(EnumSet side) {
		this.side = side;
		notifyChanged();
		updateTitleRect();
		updatePageNumberRect();
	}

	public synchronized void setSupportsMarkup(boolean supported) {
		if (supportsMarkup != supported) {
			supportsMarkup = supported;
			updateBookmarkVisibility(pageModel);
		}
	}

	/**
	 * Set the title text of the renderable.
	 */
	public synchronized void setTitle(String title, GlyphAtlas atlas) {
		titleText.setAtlas(atlas);
		pageNumberText.setAtlas(atlas);

		titleText.setText(title);
		titleText.invalidate();
	}

	/**
	 * Show the bookmark hint.
	 */
	public synchronized void showBookmarkHint() {
		// The bookmark is refreshed only when the hint is newly shown.
		if (!bookmarkHintShown) {
			bookmarkHintShown = true;
			updateBookmarkVisibility(pageModel);
		}
	}

	/**
	 * Start the highlight animation
	 */
	public synchronized void startLinkHighlightAnimation() {
		// The animation starts only when links are enabled and the current page has at least one
		// link area.
		if (showLinksEnabled && linkHighlightGroup.size() > 0) {
			linkHighlightGroup.startAnimation(linkHighlightAnimation);
		}
	}

	/**
	 * Stop the highlight animation
	 */
	public synchronized void stopLinkHighlightAnimation() {
		if (showLinksEnabled) {
			linkHighlightGroup.stopAnimation();
		}
	}

	/**
	 * Return a string representation of the object.
	 */
	@Override
	public String toString() {
		return "PageRenderable { pageModel:" + pageModel + "} ";
	}
}
