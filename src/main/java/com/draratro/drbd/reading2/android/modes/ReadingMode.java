/*
 * Owns the reading view's scene, its four modes and its two kinds of gesture detector, all built
 * by initialize, which must run before any setter. While activeMode is null, readingGestures
 * interprets touches, and a tap, scroll, fling, double tap or long press hands the input to a mode
 * through enterMode. enterMode swaps the scene to that mode's renderables and gives it a fresh
 * detector. A mode returns control only by exiting: it reports through modeListener, and leaveMode
 * puts the book back into the scene. Setting listeners are recorded in parallel lists, so detach
 * can unregister each one.
 */
package com.draratro.drbd.reading2.android.modes;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.document.DocumentController;
import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.IReadingModeListener;
import com.draratro.drbd.reading2.android.interfaces.IReadingTouchListener;
import com.draratro.drbd.reading2.android.interfaces.IRenderSurfaceListener;
import com.draratro.drbd.reading2.android.interfaces.ITextSelectionEventListener;
import com.draratro.drbd.reading2.android.model.ExternalLinkModel;
import com.draratro.drbd.reading2.android.model.InternalLinkModel;
import com.draratro.drbd.reading2.android.model.MaskLinkAreaModel;
import com.draratro.drbd.reading2.android.model.PageLayoutModel;
import com.draratro.drbd.reading2.android.model.PageMargins;
import com.draratro.drbd.reading2.android.model.PageThemeModel;
import com.draratro.drbd.reading2.android.model.SearchResultAreaModel;
import com.draratro.drbd.reading2.android.model.TouchModel;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;
import com.draratro.drbd.reading2.android.renderables.PageRenderable;
import com.draratro.drbd.reading2.android.renderables.RenderableGroup;
import com.draratro.drbd.reading2.android.renderables.SpriteRenderable;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading view's dispatcher. It starts the document thread, builds the book the renderer
 * draws, hands the reading settings to the document controller and the book, and passes touch and
 * key input on: while reading, taps hit the bookmark corner, links and screen regions, and
 * gestures enter the navigation (page turn), zoom or text selection mode, which then takes the
 * input until it exits. With the comic view on, the comic mode takes all input.
 */
public class ReadingMode {
    /**
     * Set by initialize; the setters below dereference bookRenderable, selectionMode and the other
     * modes without checks, so they assume initialize has already run.
     */
    private ReadingState state;
    private DocumentController controller;
    private BookRenderable bookRenderable;
    /**
     * The root the renderer draws. It holds only bookRenderable while reading and only the active
     * mode's renderables otherwise, and every swap happens under its lock.
     */
    private final RenderableGroup scene = new RenderableGroup();
    /**
     * An overlay on the renderer, hidden from the start until setShowOrientationHint shows it.
     */
    private final SpriteRenderable orientationHint = new SpriteRenderable();

    private NavigationMode navigationMode;
    private ZoomMode zoomMode;
    private SelectionMode selectionMode;
    private ReadingComicMode comicMode;

    // The mode that takes the input: null while reading
    private AbstractMode activeMode;
    /**
     * Built again on every mode entry from the mode's gesture handler and cleared on leaving;
     * readingGestures is built once and used only while no mode is active.
     */
    private GestureDetector modeGestures;
    private GestureDetector readingGestures;

    private IReadingTouchListener touchListener;
    /**
     * Also gates the long press, so without markup support no selection can start.
     */
    private boolean supportsMarkup;

    /**
     * Index i of settings pairs with index i of settingListeners; listen appends to both, and
     * detach unregisters the pairs by index.
     */
    private final List<Setting> settings = new ArrayList<Setting>();
    private final List<SettingListener> settingListeners = new ArrayList<SettingListener>();

    /**
     * Enter events need no handling here because enterMode does that work. An exit from any mode
     * other than the active one is ignored, so a late exit cannot tear down a newer mode.
     */
    private final IReadingModeListener modeListener = new IReadingModeListener() {
        @Override
        public void onEnterModeEvent(IReadingViewMode mode) {
        }

        @Override
        public void onExitModeEvent(IReadingViewMode mode) {
            if (mode == activeMode) {
                leaveMode();
            }
        }
    };

    /**
     * Ignored until the book exists. On a size change, the book takes the new viewport and the
     * pages are laid out again for the new size.
     */
    private final IRenderSurfaceListener surfaceListener = new IRenderSurfaceListener() {
        @Override
        public void onSurfaceChanged(int width, int height) {
            if (bookRenderable != null) {
                bookRenderable.setRectangle(RendererConfig.getViewportRect());
                updatePageLayout();
            }
        }

        @Override
        public void onSurfaceCreated() {
        }
    };

    private final GestureDetector.SimpleOnGestureListener readingGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true lets handleTouchEvent report the press as consumed, so the rest of
            // the gesture keeps arriving.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap is reported only after the double tap timeout, so a double
            // tap never also counts as a tap.
            return tap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The original press is passed in so the navigation mode's new detector sees the whole
            // drag. Later moves reach it through modeGestures in handleTouchEvent.
            enterMode(navigationMode, e1);
            return navigationMode.enterThroughDrag(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            enterMode(navigationMode, null);
            boolean turned = navigationMode.enterThroughFling(e1, e2, velocityX, velocityY);
            if (turned) {
                // The listener hears of a turn only when the fling actually turned the page.
                notifyPageTurned();
            }
            return turned;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            enterMode(zoomMode, null);
            return zoomMode.enterModeThroughDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A double tap's second touch enters the zoom mode, which takes the lifting finger, so
            // the long press it scheduled here comes without one: it is not a long press.
            if (supportsMarkup && activeMode == null) {
                enterMode(selectionMode, null);
                // If the press lands on nothing selectable, the mode exits at once, and its exit
                // event through modeListener returns the view to reading.
                if (!selectionMode.enterModeThroughLongPress(e.getX(), e.getY())) {
                    selectionMode.exitMode();
                }
            }
        }
    };

    /**
     * Builds the book and the modes for state and starts its document thread.
     */
    public void initialize(ReadingState state) {
        this.state = state;
        this.controller = state.documentController;

        // The order matters: the book is sized to the screen and bound to the controller's current
        // pages before it becomes the renderer's scene.
        bookRenderable = new BookRenderable(state.resources);
        bookRenderable.setRectangle(state.renderer.getScreenRect());
        bookRenderable.setPageGroupModel(controller.getState().getPagesCurrent(), state.getHandler());
        scene.add(bookRenderable);
        state.renderer.setRenderable(scene);
        orientationHint.setTextureResource(state.resources.getOrientationHint());
        orientationHint.setVisible(false);
        state.renderer.setOverlayRenderable(orientationHint);
        state.renderer.registerSurfaceListener(surfaceListener, state.getHandler());

        navigationMode = new NavigationMode();
        zoomMode = new ZoomMode();
        selectionMode = new SelectionMode();
        comicMode = new ReadingComicMode();
        AbstractMode[] modes = { navigationMode, zoomMode, selectionMode, comicMode };
        // Every mode gets the same state and reports exits to modeListener on the state's handler.
        for (AbstractMode mode : modes) {
            mode.initialize(state);
            mode.setListener(modeListener, state.getHandler());
        }
        // Taps while reading are hit-tested against the book the navigation mode turns.
        navigationMode.bookRenderable = bookRenderable;
        readingGestures = new GestureDetector(state.getContext(), readingGestureListener);

        listen(state.settings.getFontScaleSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                updatePageLayout();
            }
        });
        listen(state.settings.getPagesVisibleSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                // The controller and the book both hear of the new page count before the layout is
                // recomputed.
                ReadingEnums.PagesVisibleEnum pagesVisible = (ReadingEnums.PagesVisibleEnum) setting.getValue();
                controller.setPagesVisible(pagesVisible);
                bookRenderable.setPagesVisible(pagesVisible);
                // When setPageLayout reports no change, nothing reloads the pages, so reloadPages
                // is called to show the new number of pages.
                if (!updatePageLayout()) {
                    controller.reloadPages();
                }
            }
        });
        listen(state.settings.getMarginSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                controller.setMargins((ReadingEnums.MarginsEnum) setting.getValue());
            }
        });
        listen(state.settings.getLineHeightSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                controller.setLineHeight((ReadingEnums.LineHeightEnum) setting.getValue());
            }
        });
        listen(state.settings.getTextAlignmentSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                controller.setTextAlignment((ReadingEnums.TextAlignmentEnum) setting.getValue());
            }
        });
        listen(state.settings.getPageThemeSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                // The controller always gets the theme. Each null colour is skipped, so the
                // renderer or book keeps the colour it had.
                PageThemeModel theme = (PageThemeModel) setting.getValue();
                controller.setPageTheme(theme);
                if (theme.getBackgroundColor() != null) {
                    state.renderer.setBackgroundColor(theme.getBackgroundColor());
                }
                if (theme.getBindingColor() != null) {
                    bookRenderable.setBindingColor(theme.getBindingColor());
                }
                if (theme.getPaperColor() != null) {
                    bookRenderable.setContentBackgroundColor(theme.getPaperColor());
                }
            }
        });
        listen(state.settings.getPageFlowSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                ReadingEnums.PageFlowEnum pageFlow = (ReadingEnums.PageFlowEnum) setting.getValue();
                controller.setPageFlow(pageFlow);
                // Auto is handled by the controller alone; the book keeps the flow it last got.
                if (pageFlow != ReadingEnums.PageFlowEnum.Auto) {
                    bookRenderable.setPageFlow(pageFlow);
                }
            }
        });
        listen(state.settings.getPageOrientationSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                bookRenderable.setPageOrientation((ReadingEnums.PageOrientationEnum) setting.getValue());
            }
        });
        listen(state.settings.getPageMargins(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                bookRenderable.setPageMargins((PageMargins) setting.getValue());
            }
        });
        listen(state.settings.getHighlightColorSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                bookRenderable.setHighlightColor((Color) setting.getValue());
            }
        });
        listen(state.settings.getLinkHighlightColorSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                bookRenderable.setLinkHighlightColor((Color) setting.getValue());
            }
        });
        listen(state.settings.getSearchHighlightColorSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                bookRenderable.setSearchHighlightColor((Color) setting.getValue());
            }
        });
        listen(state.settings.getComicViewSetting(), new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean isAutoSetting) {
                // enterMode refuses while another mode is active, so choosing Zoomed during a zoom
                // or selection leaves the comic mode out until that mode exits.
                if (setting.getValue() == ReadingEnums.ComicViewEnum.Zoomed) {
                    if (activeMode != comicMode) {
                        enterMode(comicMode, null);
                    }
                } else if (activeMode == comicMode) {
                    comicMode.exitMode();
                }
            }
        });

        // The pages are laid out for the screen before a document opens.
        ReadingEnums.PagesVisibleEnum pagesVisible = (ReadingEnums.PagesVisibleEnum) state.settings.getPagesVisibleSetting().getValue();
        // An unset setting leaves the controller and book at their own defaults.
        if (pagesVisible != null) {
            controller.setPagesVisible(pagesVisible);
            bookRenderable.setPagesVisible(pagesVisible);
        }
        updatePageLayout();

        // Runs last, once the listeners and the first page layout are in place.
        controller.run();
    }

    private void listen(Setting setting, SettingListener listener) {
        setting.registerListener(listener);
        settings.add(setting);
        settingListeners.add(listener);
    }

    /**
     * Lays the pages out for the screen, the pages visible and the font scale. Returns whether the
     * layout changed, in which case the controller lays the pages out again.
     */
    private boolean updatePageLayout() {
        // Falls back to the renderer's rectangle while RendererConfig has no usable size yet.
        RectF screen = RendererConfig.getScreenRect();
        if (screen == null || screen.width() <= 0 || screen.height() <= 0) {
            screen = state.renderer.getScreenRect();
        }
        int pages = state.settings.getPagesVisibleSetting().getValue() == ReadingEnums.PagesVisibleEnum.Two ? 2 : 1;
        Object fontScale = state.settings.getFontScaleSetting().getValue();
        // The cast applies before the division. For example, a width of 1081.5 with two pages
        // gives 1081 / 2 = 540 per page. A font scale that is not an Integer counts as 100.
        return controller.setPageLayout(new PageLayoutModel((int) screen.width() / pages, (int) screen.height(),
                RendererConfig.getDisplayMetrics().densityDpi, fontScale instanceof Integer ? ((Integer) fontScale).intValue() : 100));
    }

    /**
     * Gives the input to mode. When down is given, the mode's gestures start from that press.
     */
    private void enterMode(AbstractMode mode, MotionEvent down) {
        // The first mode to take the input keeps it until it exits. Entering the same mode again
        // is allowed and rebuilds its detector.
        if (activeMode != null && activeMode != mode) {
            return;
        }
        // The outgoing type is taken before activeMode is replaced, so the listener can be told
        // what was left.
        ReadingEnums.ReadingModeEnum leaving = activeMode == null ? ReadingEnums.ReadingModeEnum.Reading : activeMode.getType();
        activeMode = mode;
        // The lock keeps the renderer from drawing the scene between clear and add.
        synchronized (scene) {
            scene.clear();
            scene.add(mode.getModeRenderables());
        }
        mode.enterMode(bookRenderable);
        // A new detector on every entry carries no state over from an earlier gesture.
        modeGestures = new GestureDetector(state.getContext(), mode.getGestureHandler());
        if (down != null) {
            // A copy is fed and recycled, so the caller's event stays untouched and usable.
            MotionEvent press = MotionEvent.obtain(down);
            modeGestures.onTouchEvent(press);
            press.recycle();
        }
        if (touchListener != null) {
            touchListener.onExitMode(leaving);
            touchListener.onEnterMode(mode.getType());
        }
        scene.invalidate();
    }

    /**
     * Back to reading after the active mode has exited.
     */
    private void leaveMode() {
        // activeMode and modeGestures are cleared before the listener is called, so the listener
        // already sees the reading state.
        AbstractMode mode = activeMode;
        activeMode = null;
        modeGestures = null;
        synchronized (scene) {
            scene.clear();
            scene.add(bookRenderable);
        }
        scene.invalidate();
        if (touchListener != null && mode != null) {
            touchListener.onExitMode(mode.getType());
            touchListener.onEnterMode(ReadingEnums.ReadingModeEnum.Reading);
        }
    }

    private void notifyPageTurned() {
        if (touchListener != null) {
            touchListener.onPageTurned();
        }
    }

    /**
     * A tap while reading: the bookmark corner, then internal, external, mask and search links,
     * then the screen regions. The left and right regions turn the page unless the listener takes
     * the tap.
     */
    private boolean tap(MotionEvent e) {
        // The navigation mode maps the screen point to a view point and a page point, and finds
        // the page under it.
        TouchModel touch = navigationMode.buildTouchModel(e.getX(), e.getY());
        IPageModel page = touch.getPageModel();
        PageRenderable pageRenderable = touch.getPageRenderable();
        // The bookmark corner is tested first, so a link beneath it cannot take the tap. Each hit
        // returns the listener's answer without falling through to the regions.
        if (touchListener != null && page != null) {
            if (pageRenderable != null && RenderUtils.containsPoint(touch.getViewX(), touch.getViewY(), pageRenderable.getBookmarkCornerRect())) {
                return touchListener.onTapBookmark(page, page.isRendered());
            }
            InternalLinkModel internalLink = page.getInternalLink(touch.getPageX(), touch.getPageY());
            if (internalLink != null) {
                return touchListener.onTapInternalLink(internalLink);
            }
            ExternalLinkModel externalLink = page.getExternalLink(touch.getPageX(), touch.getPageY());
            if (externalLink != null) {
                return touchListener.onTapExternalLink(externalLink);
            }
            MaskLinkAreaModel maskLink = page.getMaskLink(touch.getPageX(), touch.getPageY());
            if (maskLink != null) {
                return touchListener.onTapMaskLink(maskLink.getMaskLinkModel());
            }
            SearchResultAreaModel searchResult = page.getSearchResult(touch.getPageX(), touch.getPageY());
            if (searchResult != null) {
                return touchListener.onTapSearchResult(searchResult.getSearchResultModel());
            }
        }

        ReadingEnums.TouchRegionEnum region;
        RectF screen = RendererConfig.getScreenRect();
        // The side regions cover a quarter of the width in landscape and a third in portrait. For
        // example, at a portrait width of 1080, x <= 359.64 is Left and x >= 720.36 is Right; at a
        // landscape width of 1920 the bounds are 480 and 1440.
        float edge = RendererConfig.isLandscape() ? 0.25f : 0.333f;
        if (e.getX() <= screen.width() * edge) {
            region = ReadingEnums.TouchRegionEnum.Left;
        } else if (e.getX() >= screen.width() * (1 - edge)) {
            region = ReadingEnums.TouchRegionEnum.Right;
        } else {
            region = ReadingEnums.TouchRegionEnum.Middle;
        }
        if (touchListener != null && touchListener.onTapRegion(region)) {
            return true;
        }
        // A tap in the middle region never turns the page.
        if (region != ReadingEnums.TouchRegionEnum.Middle) {
            enterMode(navigationMode, null);
            if (navigationMode.enterThroughSingleTapConfirmed(e)) {
                notifyPageTurned();
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves the modes, the settings and the renderer; the state is left as it is.
     */
    public void detach() {
        // The listeners are removed pairwise by index, and then both lists are emptied.
        for (int i = 0; i < settings.size(); i++) {
            settings.get(i).unregisterListener(settingListeners.get(i));
        }
        settings.clear();
        settingListeners.clear();
        // The state is null when initialize never ran.
        if (state != null) {
            state.renderer.unregisterSurfaceListener(surfaceListener);
        }
        // The four modes are created together, so one null check covers all of them.
        if (navigationMode != null) {
            navigationMode.detach();
            zoomMode.detach();
            selectionMode.detach();
            comicMode.detach();
        }
        if (bookRenderable != null) {
            bookRenderable.setPageGroupModel(null, null);
        }
        // activeMode is dropped without leaveMode, so the scene keeps its content and the listener
        // is not told of any mode change.
        activeMode = null;
        touchListener = null;
    }

    /**
     * Leaves the active mode, unless it is the comic view.
     */
    public void enterReadingMode() {
        if (activeMode != null && activeMode != comicMode) {
            // exitMode reports through modeListener, and the switch back to reading happens in
            // leaveMode.
            activeMode.exitMode();
        }
    }

    public boolean handleTouchEvent(MotionEvent event) {
        // The comic mode gets raw events rather than going through modeGestures.
        if (activeMode == comicMode && comicMode != null) {
            return comicMode.handleTouchEvent(event);
        }
        if (activeMode != null) {
            // The mode is captured first, so the up event reaches the mode that had the gesture
            // even if that mode exits while handling it.
            AbstractMode mode = activeMode;
            // The zoom mode's scale detector sees every event before the gesture detector does.
            if (mode == zoomMode && zoomMode.getScaleGestureDetector() != null) {
                zoomMode.getScaleGestureDetector().onTouchEvent(event);
            }
            modeGestures.onTouchEvent(event);
            // GestureDetector has no up callback, so lifting is passed on by hand.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mode.getGestureHandler().onUp(event);
            }
            // While a mode is active, every event counts as consumed.
            return true;
        }
        return readingGestures != null && readingGestures.onTouchEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (activeMode != null) {
            return activeMode.onKeyDown(keyCode, event);
        }
        // While reading, the navigation mode answers key presses without being entered.
        return navigationMode != null && navigationMode.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (activeMode != null) {
            return activeMode.onKeyUp(keyCode, event);
        }
        // onKeyDown is used on the up event only to ask whether the navigation mode handles this
        // key; a key it does not handle is left alone and no mode is entered.
        if (navigationMode == null || !navigationMode.onKeyDown(keyCode, event)) {
            return false;
        }
        enterMode(navigationMode, null);
        boolean consumed = navigationMode.onKeyUp(keyCode, event);
        // The listener is told of a turn whatever onKeyUp returned.
        notifyPageTurned();
        return consumed;
    }

    public void setBookTitle(String title) {
        bookRenderable.setTitle(title, state.resources.getGlyphAtlas());
    }

    public void setSelectionListener(ITextSelectionEventListener listener) {
        selectionMode.setListener(listener);
    }

    /**
     * A new listener is told of the mode the view is in.
     */
    public void setTouchListener(IReadingTouchListener listener) {
        touchListener = listener;
        // Only the zoom and comic modes get the listener; the navigation and selection modes do
        // not.
        zoomMode.setTouchListener(listener);
        comicMode.setTouchListener(listener);
        if (listener != null) {
            // The mode is reported at once, so the new listener starts in step with the view.
            listener.onEnterMode(activeMode == null ? ReadingEnums.ReadingModeEnum.Reading : activeMode.getType());
        }
    }

    public void setShowBookmarkHints(boolean showBookmarkHints) {
        // Both pages get the change, and both are expected to exist.
        PageRenderable[] pages = { bookRenderable.getPageRenderableLeft(), bookRenderable.getPageRenderableRight() };
        for (PageRenderable page : pages) {
            if (showBookmarkHints) {
                page.showBookmarkHint();
            } else {
                page.hideBookmarkHint();
            }
        }
    }

    public void setShowLinksEnabled(boolean showLinksEnabled) {
        bookRenderable.setShowLinksEnabled(showLinksEnabled);
    }

    public void setShowOrientationHint(boolean showOrientationHint) {
        // The hint is resized to the current viewport on every call, so it follows orientation
        // changes.
        orientationHint.setRectangle(RendererConfig.getViewportRect());
        orientationHint.setVisible(showOrientationHint);
        orientationHint.invalidate();
    }

    public void setShowPageNumbers(boolean showPageNumbers) {
        bookRenderable.setShowPageNumbers(showPageNumbers);
    }

    public void setSupportsMarkup(boolean supportsMarkup) {
        // The flag is kept here for the long press and also passed on to the book.
        this.supportsMarkup = supportsMarkup;
        bookRenderable.setSupportsMarkup(supportsMarkup);
    }

    public void showLinks() {
        // The active mode also gets the call, because while a mode is active its renderables
        // replace the book in the scene.
        bookRenderable.showLinks();
        if (activeMode != null) {
            activeMode.showLinks();
        }
    }
}
