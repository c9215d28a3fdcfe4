/*
 * Wraps a native EPUB document and adds EPUB 3 package handling on top of the shared document
 * base. On the first successful open it reads orientation, rendition, spread and a fixed viewport
 * from the package file, and it forces that viewport into the layout. For fixed-layout books it
 * builds a NavigationMap, and populatePageViews then pairs native views into left and right pages
 * by chapter side and screen-number parity. Location conversions and table-of-contents reads turn
 * CFI bookmarks off around the base call and back on afterwards. renderPage draws a page's view
 * into an RGB buffer, re-laying out the navigator first when the page's viewport differs from the
 * document's.
 */
package com.draratro.drbd.reading2.android.document;

import android.opengl.GLES20;

import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.document.epub3.EpubFile;
import com.draratro.drbd.reading2.android.document.epub3.model.EpubPackage;
import com.draratro.drbd.reading2.android.document.epub3.model.EpubPackage.PageProgressionEnum;
import com.draratro.drbd.reading2.android.document.epub3.model.NavigationMap;
import com.draratro.drbd.reading2.android.graphics.RenderBuffer;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;
import com.draratro.drbd.reading2.android.model.LocationModel;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.PageLayoutModel;
import com.draratro.drbd.reading2.android.model.PageModel;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.zennevex.base.BytePointer;
import org.zennevex.core.data.Iproperty;
import org.zennevex.core.data.property;
import org.zennevex.core.data.propertyKind;
import org.zennevex.core.data.rectangle;
import org.zennevex.core.document.Ilocation;
import org.zennevex.core.document.Iview;
import org.zennevex.core.document.layout;
import org.zennevex.core.document.pixelLayout;
import org.zennevex.core.utility.texture_surface;

/**
 * Fixed-layout spreads are handled here; every other case is passed to the superclass. The
 * navigationMap field decides which of the two paths is taken.
 */
public class Epub3Document extends RMSDKDocument {
	private static String TAG = Epub3Document.class.getSimpleName();
	
	/**
	 * Parsed package from the first successful open; null until then, and also null if the EPUB
	 * file could not be parsed.
	 */
	private EpubPackage epubPackage;
	/**
	 * Non-null only for fixed-layout content whose map could be generated. The spread-pairing
	 * paths in both populatePageNavigationInfo overloads run only when it is set.
	 */
	private NavigationMap navigationMap;
	private ReadingEnums.ContentOrientationEnum contentOrientation;
	private ReadingEnums.ContentLayoutEnum contentLayout;
	private ReadingEnums.ContentSpreadEnum contentSpread;
	/**
	 * Document viewport in pixels, taken from the package or from the first view. A value of 0
	 * means unknown, and every consumer checks both dimensions for being above zero before using
	 * them.
	 */
	private int viewportWidth;
	private int viewportHeight;

    /**
     * Set after the first open that returns no error, so package parsing and viewport discovery
     * run only once. A failed open leaves it false, so the next attempt parses again.
     */
    private boolean opened;
    
	/**
	 * Defaults stay in effect until open reads the package: no orientation, reflowable layout,
	 * automatic spread.
	 */
	public Epub3Document(ReadingEnums.DocumentType documentType, ReadingEnums.DocumentType mimeDocumentType) {
		super(documentType, mimeDocumentType);

        contentOrientation = ReadingEnums.ContentOrientationEnum.None;
        contentLayout = ReadingEnums.ContentLayoutEnum.Reflow;
        contentSpread = ReadingEnums.ContentSpreadEnum.Auto;
	}

	/**
	 * Writes the native "use_cfi_bookmarks" parameter. Callers bracket a base-class call with
	 * false and then true, so locations made in between come out in the non-CFI form, while open
	 * makes CFI the normal setting.
	 */
	private void setCfiBookmarksEnabled(boolean enabled) {
		nativeDocument.set_parameter("use_cfi_bookmarks", enabled ? "1" : "0");
	}
	
	/**
	 * Fills pageGroup's left and right pages starting from previousView. It first steps one view
	 * toward the group if ppLocationOffset (the jump offset previousView belongs to) lies outside
	 * it. It then decides which side the current view sits on, fetches the neighbouring view as
	 * its spread partner, and keeps that partner only if its chapter side and screen parity allow
	 * the opposite slot. Returns false when no usable view or chapter exists. previousView itself
	 * is not released here.
	 */
	private boolean populatePageViews(PageGroupModel pageGroup, Iview previousView, int ppLocationOffset) {
		Iview currentView = null;
		
		if (previousView == null) {
			Logger.e(TAG, "Could not populate:"+pageGroup.getLowerPage().getJumpOffset()+", passed previous view is null");
			return false;
		}

		// Start with assumption that the input was available
		currentView = previousView.next(0);

		// Example with lower and higher offsets 4 and 5: ppLocationOffset 3 gives 4-3=1, a step
		// forward; 6 gives 5-6=-1, a step back; 5 gives 5-5=0, no step, because the source already
		// belongs to the group.
		int shiftForChapterChange = 0;
		if (ppLocationOffset < pageGroup.getLowerPage().getJumpOffset())
			shiftForChapterChange = pageGroup.getLowerPage().getJumpOffset() - ppLocationOffset;
		else if (ppLocationOffset > pageGroup.getLowerPage().getJumpOffset())
			shiftForChapterChange = pageGroup.getHigherPage().getJumpOffset() - ppLocationOffset;

		// Only a single step of one view is taken whatever the size of the shift. Each step
		// releases the old view and fails if the document has no view in that direction.
		if (shiftForChapterChange > 0) {
			if (currentView.is_last_view() == false) {
				Iview iv2 = currentView.next(1);
				Logger.v(TAG, "shift:1 originalView:" + getChapterForView(currentView) + " screenNumber:" + getScreenNumberForView(currentView) + " --> " + getChapterForView(iv2) + " screenNumber:" + getScreenNumberForView(iv2));
				currentView.release();
				currentView = iv2;
				if (currentView == null)
				{
					// Unable to shift view "forward"
					Logger.v(TAG, "Could not populate:"+pageGroup.getLowerPage().getJumpOffset()+", unable to shift view");
					return false;
				}
			} else {
				// Unable to shift view "forward"
				return false;
			}
		} else if (shiftForChapterChange < 0) {
			if (currentView.is_first_view() == false) {
				Iview iv2 = currentView.next(-1);
				Logger.v(TAG, "shift:-1 originalView:" + getChapterForView(currentView) + " screenNumber:" + getScreenNumberForView(currentView) + " --> " + getChapterForView(iv2) + " screenNumber:" + getScreenNumberForView(iv2));
				currentView.release();
				currentView = iv2;
				if (currentView == null)
				{
					// Unable to shift view "backward"
					Logger.v(TAG, "Could not populate:"+pageGroup.getLowerPage().getJumpOffset()+", unable to shift view");
					return false;
				}
			} else {
				// Unable to shift view "backward"
				return false;
			}
		}
		
		if (currentView == null)
			return false;

		// The chapter comes from the view's start location, matched through getLocationKey against
		// the navigation map; a view outside every mapped chapter cannot be placed.
		NavigationMap.Chapter currentChapter = getChapterForView(currentView);
		
		if (currentChapter == null)
		{
			return false;
		}
		
		int currentScreenNumber = getScreenNumberForView(currentView);

		// Default: nothing on the right
		Iview rightPageView = null;
		boolean centered = false;

		// For a centered chapter the only view goes in the right slot and currentView is cleared,
		// so the left page ends up hidden and the right page is flagged centered further down.
		if (currentChapter.getSide() == NavigationMap.PageSide.Center) {
			// A centered view goes on the right and the left stays empty
			centered = true;
			rightPageView = currentView;
			currentView = null;
		} else {
            NavigationMap.PageSide adjustedCurrentViewSide;
            // The chapter's side applies to its even screen numbers and flips on odd ones.
            // Example: in a chapter that starts Left, screen 0 is Left, screen 1 Right and screen
            // 2 Left again. A missing screen number (-1) takes the odd branch, because in Java -1
            // % 2 is -1.
            if (currentChapter.getSide() == NavigationMap.PageSide.Left) {
				if (currentScreenNumber % 2 == 0) {
					adjustedCurrentViewSide = NavigationMap.PageSide.Left;
				} else {
					adjustedCurrentViewSide = NavigationMap.PageSide.Right;
				}
			} else if (currentChapter.getSide() == NavigationMap.PageSide.Right) {
				if (currentScreenNumber % 2 == 0) {
					adjustedCurrentViewSide = NavigationMap.PageSide.Right;
				} else {
					adjustedCurrentViewSide = NavigationMap.PageSide.Left;
				}
			} else if (currentChapter.getSide() == NavigationMap.PageSide.Center) {
				adjustedCurrentViewSide = NavigationMap.PageSide.Center;
			} else {
				adjustedCurrentViewSide = NavigationMap.PageSide.None;
			}
			
			NavigationMap.PageSide currentViewSide = adjustedCurrentViewSide;
			int nextDirectionAdjustment;

			// The partner of a view is the next view (+1) when that view's side is the one the
			// page progression starts on: Left under left-to-right, Right under right-to-left.
			// Otherwise the partner is the previous view (-1).
			if (adjustedCurrentViewSide == NavigationMap.PageSide.Left) {
				if (navigationMap.getPageProgression() == EpubPackage.PageProgressionEnum.LeftToRight) {
					Logger.v(TAG, "dd1 currentViewSide"+currentViewSide+" nextDirection:"+1+" offset:"+shiftForChapterChange);
					nextDirectionAdjustment = 1;
				} else {
					Logger.v(TAG, "dd2 currentViewSide"+currentViewSide+" nextDirection:"+(-1)+" offset:"+shiftForChapterChange);
					nextDirectionAdjustment = -1;
				}
			} else if (adjustedCurrentViewSide == NavigationMap.PageSide.Right) {
				if (navigationMap.getPageProgression() == EpubPackage.PageProgressionEnum.RightToLeft) {
					Logger.v(TAG, "dd3 currentViewSide"+currentViewSide+" nextDirection:"+1+" offset:"+shiftForChapterChange);
					nextDirectionAdjustment = 1;
				} else {
					Logger.v(TAG, "dd4 currentViewSide"+currentViewSide+" nextDirection:"+(-1)+" offset:"+shiftForChapterChange);
					nextDirectionAdjustment = -1;
				}
			} else {
				// With no side from the chapter, the direction of the shift decides. Moving
				// forward (or not moving) puts the current view on the progression's starting side
				// and takes the next view as its partner; moving back puts it on the other side
				// and takes the previous view.
				if (navigationMap.getPageProgression() == EpubPackage.PageProgressionEnum.LeftToRight) {
					if (shiftForChapterChange >= 0) {
						nextDirectionAdjustment = 1;
						currentViewSide = NavigationMap.PageSide.Left;
					} else {
						nextDirectionAdjustment = -1;
						currentViewSide = NavigationMap.PageSide.Right;
					}
					Logger.v(TAG, "dd5 currentViewSide:"+currentViewSide+" nextDirection:"+nextDirectionAdjustment+" offset:"+shiftForChapterChange);
				} else {
					if (shiftForChapterChange >= 0) {
						nextDirectionAdjustment = 1;
						currentViewSide = NavigationMap.PageSide.Right;
					} else {
						nextDirectionAdjustment = -1;
						currentViewSide = NavigationMap.PageSide.Left;
					}
					Logger.v(TAG, "dd6 currentViewSide:"+currentViewSide+" nextDirection:"+nextDirectionAdjustment+" offset:"+shiftForChapterChange);
				}
			}

			// A partner in the opposite direction to the shift would come from the group just left
			// behind. Example: shift -1 with direction +1. Setting the direction to 0 fetches no
			// partner and leaves that slot blank.
			if (shiftForChapterChange != 0) {
				final boolean directionMismatch =
						((shiftForChapterChange < 0)	& (nextDirectionAdjustment > 0)) ||
						((nextDirectionAdjustment < 0)	& (shiftForChapterChange > 0));
				if (directionMismatch) {
					Logger.v(TAG, "dd@ direction mismatch, allowing blank screen");
					nextDirectionAdjustment = 0;
				} else {
					// No mismatch; allow selected direction
				}
			} else {
				// Currently on the cutoff; allow selected direction
			}
			
			// Make a tentative adjacent view, then test it for validity.
			Iview leftPageView = null;
			
			// A direction of 0, or a document edge in the chosen direction, leaves leftPageView
			// null. That null counts as an acceptable blank partner in the placement tests below.
			int direction = nextDirectionAdjustment;
			
			if (direction > 0 && currentView.is_last_view() == false) {
				Iview tempLeftPageView = currentView.next(1);
				leftPageView = tempLeftPageView;
			} else if (direction < 0 && currentView.is_first_view() == false) {
				Iview tempLeftPageView = currentView.next(-1);
				leftPageView = tempLeftPageView;
			}
			
			// The adjacent view goes on the side opposite the current view
			NavigationMap.PageSide associatedSide = currentViewSide == NavigationMap.PageSide.Left ? NavigationMap.PageSide.Right : NavigationMap.PageSide.Left;
			
			// From here on currentView holds whatever ends up on the left and rightPageView what
			// ends up on the right; leftPageView is only the candidate partner.
			if (associatedSide == NavigationMap.PageSide.Left) {
				boolean couldBeOnLeft = false;
				
				// A partner may sit on the left when its chapter has no side, when its chapter
				// starts Left and its screen number is even, or when its chapter starts Right and
				// its screen number is odd. This is the same parity rule used for the current
				// view.
				if (leftPageView == null) {
					couldBeOnLeft = true;
					Logger.v(TAG, "canViewBePlacedOnLeft c0:true null");
				} else {
					NavigationMap.Chapter leftchapter = getChapterForView(leftPageView);
					
					final int screenNumber = getScreenNumberForView(leftPageView);
					
					if (leftchapter == null) {
						Logger.v(TAG, "canViewBePlacedOnLeft c4: false null chapter screenNumber:" + screenNumber);
					} else if (leftchapter.getSide() == NavigationMap.PageSide.None) {
						couldBeOnLeft = true;
						Logger.v(TAG, "canViewBePlacedOnLeft c1: true " + leftchapter + " screenNumber:" + screenNumber);
					} else if (leftchapter.getSide() == NavigationMap.PageSide.Left) {
						if (screenNumber % 2 == 0) {
							couldBeOnLeft = true;
						}
						Logger.v(TAG, "canViewBePlacedOnLeft c2:"+couldBeOnLeft+" " + leftchapter + " screenNumber:" + screenNumber);
					} else if (leftchapter.getSide() == NavigationMap.PageSide.Right) {
						if (screenNumber % 2 == 1) {
							couldBeOnLeft = true;
						}
						Logger.v(TAG, "canViewBePlacedOnLeft c3:"+couldBeOnLeft+" " + leftchapter + " screenNumber:" + screenNumber);
					} else {
						Logger.v(TAG, "canViewBePlacedOnLeft c4: false " + leftchapter + " screenNumber:" + screenNumber);
					}
				}

				// On acceptance the current view moves to the right and the partner takes the
				// left. On rejection the partner is released and the left slot stays empty, so no
				// fetched view is left unreleased.
				if (couldBeOnLeft) {
					rightPageView = currentView;
					currentView = leftPageView;
					leftPageView = null;
				} else {
					leftPageView.release();
					leftPageView = null;
					rightPageView = currentView;
					currentView = null;
				}
			} else {
				// Mirror of the left test: a partner fits on the right when its chapter has no
				// side, starts Right with an even screen, or starts Left with an odd screen.
				// currentView stays on the left in both outcomes.
				boolean couldBeOnRight = false;
				
				if (leftPageView == null) {
					couldBeOnRight = true;
					Logger.v(TAG, "canViewBePlacedOnRight c0:true null");
				} else {
					NavigationMap.Chapter leftchapter = getChapterForView(leftPageView);
					
					final int screenNumber = getScreenNumberForView(leftPageView);

					if (leftchapter == null) {
						Logger.v(TAG, "canViewBePlacedOnRight c4: false null chapter screenNumber:" + screenNumber);
					} else if (leftchapter.getSide() == NavigationMap.PageSide.None) {
						couldBeOnRight = true;
						Logger.v(TAG, "canViewBePlacedOnRight c1:true " + leftchapter + " screenNumber:" + screenNumber);
					} else if (leftchapter.getSide() == NavigationMap.PageSide.Right) {
						if (screenNumber % 2 == 0) {
							couldBeOnRight = true;
						}
						Logger.v(TAG, "canViewBePlacedOnRight c2:"+couldBeOnRight+" " + leftchapter + " screenNumber:" + screenNumber);
					} else if (leftchapter.getSide() == NavigationMap.PageSide.Left) {
						if (screenNumber % 2 == 1) {
							couldBeOnRight = true;
						}
						Logger.v(TAG, "canViewBePlacedOnRight c3:"+couldBeOnRight+" " + leftchapter + " screenNumber:" + screenNumber);
					} else {
						Logger.v(TAG, "canViewBePlacedOnRight c4: false " + leftchapter + " screenNumber:" + screenNumber);
					}
				}

				if (couldBeOnRight) {
					rightPageView = leftPageView;
					leftPageView = null;
				} else {
					leftPageView.release();
					leftPageView = null;
				}
			}
		}

		// End of populate; just need to set the PageModel objects
		Logger.v(TAG, "left:" + getChapterForView(currentView) + " leftScreen:" + getScreenNumberForView(currentView) + " right:" + getChapterForView(rightPageView) + " rightScreen:" + getScreenNumberForView(rightPageView));

		((PageModel) pageGroup.getLeftPage()).setNativeView(currentView);
		((PageModel) pageGroup.getRightPage()).setNativeView(rightPageView);

		// The native views are assigned to the pages before populatePage runs. Pages without a
		// viewport of their own get the document viewport, which renderPage later uses as the
		// render size for fixed layout.
		PageModel lowerPage = ((PageModel) pageGroup.getLowerPage());
		PageModel higherPage = ((PageModel) pageGroup.getHigherPage());
		
		populatePage(lowerPage);
		if (!lowerPage.hasViewport())
			lowerPage.setViewportSize(viewportWidth, viewportHeight);
		populatePage(higherPage);
		if (!higherPage.hasViewport())
			higherPage.setViewportSize(viewportWidth, viewportHeight);

		// An empty page is marked hidden and populated, and copies next/previous availability from
		// its neighbour so navigation still works from either page. The neighbour is flagged
		// centered only when the single view came from a centered chapter.
		if (lowerPage.getNativeView() == null) {
			lowerPage.setHidden(true);
			lowerPage.setPopulated(true);
			lowerPage.setCanNext(higherPage.canNext());
			lowerPage.setCanPrevious(higherPage.canPrevious());
			higherPage.setCentered(centered);
		}

		if (higherPage.getNativeView() == null) {
			higherPage.setHidden(true);
			higherPage.setPopulated(true);
			higherPage.setCanNext(lowerPage.canNext());
			higherPage.setCanPrevious(lowerPage.canPrevious());
			lowerPage.setCentered(centered);
		}

		return true;
	 }

    /**
     * Returns the serialized bytes of a location, or null when there is no location. A location
     * containing "#epubcfi" is first parsed again with CFI bookmarks off, so the result is always
     * in the non-CFI form that getLocationKey can cut up.
     */
    private byte[] getSerializedLocation(ILocationModel locationModel) {
		byte[] location = null;

		if ((locationModel != null) && (locationModel.getSerialized() != null)) {
			String locationString = "";
			try {
				locationString = new String(locationModel.getSerialized(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			if (locationString.contains("#epubcfi")) {
				setCfiBookmarksEnabled(false);
				nativeDocument.set_parameter("use_cfi_bookmarks", "0");
				ILocationModel locationModelXPointer = getLocationFromSerialized(locationModel.getSerialized());
				setCfiBookmarksEnabled(true);
				if (locationModelXPointer != null) {
					location = locationModelXPointer.getSerialized();
				} else {
					location = null;
				}
			} else {
				location = locationModel.getSerialized();
			}
		}

		return location;
	}

    /**
     * Turns a location into the key used for chapter lookup. The string is cut before the last
     * "#point", or at the first NUL character if there is no "#point", and then URL-decoded.
     * Example: "a%20b.xhtml#point(…)" becomes "a b.xhtml". Returns null only for a null location.
     */
    private String getLocationKey(ILocationModel locationModel) {
		if (locationModel == null) {
			return null;
		}

		String key = "";
		
		try {
			key = new String(getSerializedLocation(locationModel), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		final String start = "#point";
		int startLocation = key.lastIndexOf(start);
		
		if (startLocation < 0) {
			startLocation = key.indexOf(0);
		}
		
		if (startLocation >= 0) {
			key = key.substring(0, startLocation);
		}
		
		try {
			return URLDecoder.decode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return key;
	}

    /**
     * Width of a fixed-layout view from its "epub:viewportWidth" property. Returns 0 for a null
     * view or a non-EPUB type, and falls back to the document viewport when the property is empty
     * or not a number.
     */
    @Override
	protected final int getViewportWidthFor(Iview nativeView) {
		if ((nativeView == null) || (documentType != ReadingEnums.DocumentType.EPUB)) {
			return 0;
		}

        Iproperty n_property = new property();
        nativeView.get_property(n_property, "epub:viewportWidth", 0L);

		String epubViewportWidthString = n_property.getvalue();
		if (epubViewportWidthString != null) {
			try {
				if (epubViewportWidthString.length() > 0) {
					return Integer.parseInt(epubViewportWidthString);
				}
			} catch (NumberFormatException e) {
			}
		}

		return viewportWidth;
	}

    /**
     * Same lookup for height through "epub:viewportHeight", with the same 0 result and the same
     * fallback to the document viewport.
     */
    @Override
	protected final int getViewportHeightFor(Iview nativeView) {
		if ((nativeView == null) || (documentType != ReadingEnums.DocumentType.EPUB)) {
			return 0;
		}

        Iproperty n_property = new property();
        nativeView.get_property(n_property, "epub:viewportHeight", 0L);

		String epubViewportHeightString = n_property.getvalue();
		if (epubViewportHeightString != null) {
			try {
				if (epubViewportHeightString.length() > 0) {
					return Integer.parseInt(epubViewportHeightString);
				}
			} catch (NumberFormatException e) {
			}
		}

		return viewportHeight;
	}

    /**
     * Finds the navigation-map chapter containing the start of a view. The native start location
     * is released right after conversion. Returns null for a null view, a missing location, or a
     * key the map does not know.
     */
    public NavigationMap.Chapter getChapterForView(Iview nativeView) {
		NavigationMap.Chapter ch = null;
		
		if (nativeView != null) {
            Ilocation nativeLocation = nativeView.begin();
            if (nativeLocation != null) {
                LocationModel locationModel = createLocationModel(nativeLocation);
                nativeLocation.release();
				if (locationModel != null) {
					String key = getLocationKey(locationModel);
					if (key != null) {
						ch = navigationMap.getChapter(key);
					}
				}
			}
		}
		
		return ch;
	}

    @Override
	public ReadingEnums.ContentLayoutEnum getContentLayout() {
		return contentLayout;
	}

    @Override
	public ReadingEnums.ContentOrientationEnum getContentOrientation() {
		return contentOrientation;
	}

    @Override
	public ReadingEnums.ContentSpreadEnum getContentSpread() {
		return contentSpread;
	}

    /**
     * The position is resolved with CFI bookmarks switched off, so the returned location is in the
     * non-CFI form.
     */
    @Override
    public ILocationModel getLocationFromPagePosition(double position) {
        setCfiBookmarksEnabled(false);
        ILocationModel locationModel = super.getLocationFromPagePosition(position);
        setCfiBookmarksEnabled(true);
        return locationModel;
    }

    /**
     * Snaps a location to the start of the view that contains it; a null location or null bytes
     * mean the start of the document. This moves the shared navigator as a side effect. Both
     * native objects are released, and null is returned when either the location or the view
     * cannot be made.
     */
    public ILocationModel getLocationModel(ILocationModel locationModel) {
        byte[] location = (locationModel != null) ? locationModel.getSerialized() : null;
        Ilocation nativeLocation = (location != null) ? deserializeLocation(location) : nativeDocument.begin();
        if (nativeLocation != null) {
            navigator.go(nativeLocation);
            ILocationModel locationModelResult = null;
            Iview nativeView = navigator.make_view();
            if (nativeView != null) {
                Ilocation viewLocation = nativeView.begin();
                if (viewLocation != null) {
                    locationModelResult = createLocationModel(viewLocation);
                    viewLocation.release();
                    viewLocation = null;
                }
                nativeView.release();
                nativeView = null;
            }
            nativeLocation.release();
            return locationModelResult;
        } else {
            return null;
        }
    }

    /**
     * Table-of-contents entries are built with CFI bookmarks off, so their locations use the
     * non-CFI form.
     */
    @Override
    public List getTableOfContents() {
        setCfiBookmarksEnabled(false);
        List tableOfContents = super.getTableOfContents();
        setCfiBookmarksEnabled(true);
        return tableOfContents;
    }

    @Override
	public int getViewportHeight() {
		return viewportHeight;
	}

    @Override
	public int getViewportWidth() {
		return viewportWidth;
	}

    /**
     * Reads the view's "epub:screenNumber" property, the index that the parity rules in
     * populatePageViews use. Returns -1 for a null view or an empty or unparseable value.
     */
    public int getScreenNumberForView(Iview nativeView) {
		int screenNumber = -1;
		
		if (nativeView != null) {
            Iproperty n_property = new property();
            nativeView.get_property(n_property, "epub:screenNumber", 0L);
			try {
				String epubScreenNumberString = n_property.getvalue();
				if ((epubScreenNumberString != null) && (epubScreenNumberString.length() > 0)) {
					screenNumber = Integer.parseInt(n_property.getvalue());
				}
			} catch (NumberFormatException e) {
				Logger.e(TAG, "Unable to parse screen number");
			}
		}
		
		return screenNumber;
	}

    @Override
	public ReaderErrors.DocumentOpenErrors open(String filename, IPageLayoutModel layoutModel, Map properties) {
		
		// "use_cfi_bookmarks" is forced to "1" for every open, in a new map when none is given and
		// otherwise in the caller's own map.
		if (properties == null) {
			properties = new TreeMap<String, String>();
		}
		
		properties.put("use_cfi_bookmarks", "1");

        if (!opened) {
            EpubFile epubFile = new EpubFile();
            // Center spreads are supported unless the property is exactly the string "false"; a
            // missing property leaves them on.
            epubFile.setSupportCenterSpread(!"false".equals((String) properties.get("supportCenterSpread")));
            if (epubFile.open(filename) == true) {
                epubPackage = epubFile.getPackage();

                viewportWidth = epubPackage.getViewportWidth();
                viewportHeight = epubPackage.getViewportHeight();

            switch (epubPackage.getOrientation()) {
                case Landscape:
                    contentOrientation = ReadingEnums.ContentOrientationEnum.Landscape;
                    break;
                case Portrait:
                    contentOrientation = ReadingEnums.ContentOrientationEnum.Portrait;
                    break;
                default:
                    contentOrientation = ReadingEnums.ContentOrientationEnum.None;
                    break;
            }

            switch (epubPackage.getRendition()) {
                case Fixed:
                    contentLayout = ReadingEnums.ContentLayoutEnum.Fixed;
                    break;
                default:
                    contentLayout = ReadingEnums.ContentLayoutEnum.Reflow;
                    break;
            }

            switch (epubPackage.getPageSpread()) {
                case Full:
                    contentSpread = ReadingEnums.ContentSpreadEnum.Full;
                    break;
                case Double:
                    contentSpread = ReadingEnums.ContentSpreadEnum.Double;
                    break;
                default:
                    contentSpread = ReadingEnums.ContentSpreadEnum.Auto;
                    break;
            }
            epubFile.close();

                // A viewport declared in the package replaces the requested layout size before the
                // base open, so the native document is first laid out at the book's own size.
                if ((viewportHeight > 0) && (viewportWidth > 0)) {
                    PageLayoutModel helper = new PageLayoutModel(layoutModel);
                    helper.setHeight(viewportHeight);
                    helper.setWidth(viewportWidth);

                    layoutModel = helper;
                }
            }
        }

        // The base open runs on every call. The package parsing above and the fixed-layout setup
        // below only happen until a first successful open.
        ReaderErrors.DocumentOpenErrors err = super.open(filename, layoutModel, properties);

        if (err == ReaderErrors.DocumentOpenErrors.None) {
            if (!opened) {
                // A fixed-layout book without a viewport in its package takes the viewport from
                // the first view the navigator makes. setLayout then applies it through the
                // override below.
                if (contentLayout == ReadingEnums.ContentLayoutEnum.Fixed) {
                    if ((viewportHeight > 0) && (viewportWidth > 0)) {

                    } else {
                        Iview documentStartView = null;

                        documentStartView = navigator.make_view();
                        if (documentStartView != null) {
                            viewportWidth = getViewportWidthFor(documentStartView);
                            viewportHeight = getViewportHeightFor(documentStartView);
                            documentStartView.release();
                            documentStartView = null;
                        }
                    }

                    if ((viewportHeight > 0) && (viewportWidth > 0)) {
                        PageLayoutModel helper = new PageLayoutModel(layoutModel);
                        helper.setHeight(viewportHeight);
                        helper.setWidth(viewportWidth);

                        setLayout(layoutModel);
                    }
                }

                Logger.v(TAG, "layoutInfo width: " + layoutModel.getWidth()
                                + " height:" + layoutModel.getHeight()
                                + " dpi:" + layoutModel.getDPI()
                                + " fontScale:" + layoutModel.getFontScale());
                Logger.v(TAG, "packageInfo contentOrientation:" + contentOrientation
                                + " contentLayout:" + contentLayout
                                + " contentSpread:" + contentSpread
                                + " viewportWidth:" + viewportWidth
                                + " viewportHeight:" + viewportHeight);

                if (epubPackage != null) {
                    // When the package lacks its OPF directory, it is taken from the native
                    // "epub:opfPath" metadata, keeping the part up to and including the last
                    // slash. Example: "OEBPS/content.opf" gives "OEBPS/", and "content.opf" gives
                    // "".
                    if (((epubPackage.getOPFRelativePath() == null) || (epubPackage.getOPFRelativePath().length() == 0)) && (nativeDocument != null)) {
                        Iproperty n_property = new property();
                        nativeDocument.get_metadata(n_property, "epub:opfPath", 0L);
                        if (n_property.getkind() == propertyKind.PK_STRING) {
                            String opfPath = n_property.getvalue();

                            if (opfPath != null) {
                                int slashPos = opfPath.lastIndexOf('/');
                                if (slashPos == -1) {
                                    epubPackage.setOPFRelativePath("");
                                } else {
                                    epubPackage.setOPFRelativePath(opfPath.substring(0, slashPos + 1));
                                }
                            }
                        }
                    }

                    // Only fixed layout gets a navigation map. If one cannot be built the layout
                    // is downgraded to reflow, so later population and rendering take the base
                    // paths.
                    if (contentLayout == ReadingEnums.ContentLayoutEnum.Fixed) {
                        navigationMap = NavigationMap.generate(epubPackage);
                        // If no map, fall back to reflow
                        if (navigationMap == null) {
                            contentLayout = ReadingEnums.ContentLayoutEnum.Reflow;
                            Logger.e(TAG, "Unable to produce navigation map, falling back to epub2 navigation logic.");
                        }
                    }
                }
            }
            opened = true;
        }

		return err;
	}

    @Override
    public boolean populatePageNavigationInfo(PageGroupModel pageGroup, ILocationModel locationModel, int chapterOffset) {
        boolean isOk = false;
        if ((navigationMap != null) && (pageGroup.count() != 1)) {
            boolean success = false;
            Ilocation nativeLocation = deserializeLocation(locationModel.getSerialized());
            if (nativeLocation == null) {
                Logger.e(TAG, "Could not populate:"+chapterOffset+", unable to deserialize");
            } else {
                success = jumpToLocation(nativeLocation);
                nativeLocation.release();
                if (!success) {
                    Logger.e(TAG, "Could not populate:"+chapterOffset+", unable to jump");
                } else {
                    Iview sourceView = null;
                    sourceView = navigator.make_view();
                    if (sourceView == null) {
                        Logger.e(TAG, "Could not populate:"+chapterOffset+", unable to make view");
                    } else {
                        isOk = populatePageViews(pageGroup, sourceView, chapterOffset);
                        sourceView.release();
                    }
                }
            }
        }
        else {
            isOk = super.populatePageNavigationInfo(pageGroup, locationModel, chapterOffset);
        }
        return isOk;
    }

    @Override
    public boolean populatePageNavigationInfo(PageGroupModel pageGroup, IPageGroupModel pageGroupModel) {
        boolean isOk = false;
        if ((navigationMap != null) && (pageGroup.count() != 1)) {
            Iview sourceView = null;
            int offsetAdjustment = 0;
            if (pageGroup.getLowerPage().getJumpOffset() > pageGroupModel.getLowerPage().getJumpOffset()) {
                sourceView = ((PageModel) pageGroupModel.getHigherPage()).getNativeView();
                if (sourceView != null) {
                    offsetAdjustment = pageGroupModel.getHigherPage().getJumpOffset();
                } else {
                    sourceView = ((PageModel) pageGroupModel.getLowerPage()).getNativeView();
                    offsetAdjustment = pageGroupModel.getLowerPage().getJumpOffset();
                }
            } else {
                sourceView = ((PageModel) pageGroupModel.getLowerPage()).getNativeView();
                if (sourceView != null) {
                    offsetAdjustment = pageGroupModel.getLowerPage().getJumpOffset();
                } else {
                    sourceView = ((PageModel) pageGroupModel.getHigherPage()).getNativeView();
                    offsetAdjustment = pageGroupModel.getHigherPage().getJumpOffset();
                }
            }
            if (sourceView == null) {
                Logger.e(TAG, "Could not populate:"+pageGroup.getLowerPage().getJumpOffset()+", unable to make view");
            } else {
                isOk = populatePageViews(pageGroup, sourceView, offsetAdjustment);
            }
        } else {
            isOk = super.populatePageNavigationInfo(pageGroup, pageGroupModel);
        }
        return isOk;
    }

    @Override
	public ReaderErrors.DocumentRenderErrors renderPage(PageModel page, RenderBuffer buffer) {
		if (buffer == null) {
			return ReaderErrors.DocumentRenderErrors.NoBuffer;
		}

        Iview nativeView = page.getNativeView();
		if (nativeView == null) {
			Logger.e(TAG, "Unable to render, page is not populated");
			return ReaderErrors.DocumentRenderErrors.ViewNotPopulated;
		}

		boolean setLayoutRequired = false;

		int width = page.width();
		int height = page.height();

        Iview renderView;

		// For fixed layout the page's own viewport is the render size. When it differs from the
		// document viewport, the navigator is reconfigured to that rectangle at the view's start
		// and a fresh view is made. setLayoutRequired records that the layout must be restored and
		// that view released after drawing.
		if (contentLayout == ReadingEnums.ContentLayoutEnum.Fixed) {
			width = (int) page.getViewportSize().width();
			height = (int) page.getViewportSize().height();

            if (width > 0 && height > 0) {
                if ((viewportWidth != width) || (viewportHeight != height)) {
                    rectangle rect = new rectangle(0L, 0L, width, height);
                    layout l = new layout(rect, 160L, 100L, "", setLayoutRequired);

                    Ilocation checkLocation = nativeView.begin();
                    if (checkLocation != null) {
                        navigator.go(checkLocation);
                        navigator.configure(l);
                        renderView = navigator.make_view();
						if (renderView != null) {
							setLayoutRequired = true;
						} else {
							renderView = nativeView;
							setLayoutRequired = false;
						}
                        checkLocation.release();
                        checkLocation = null;
                    } else {
                        renderView = nativeView;
                    }
                } else {
                    renderView = nativeView;
                }
            } else {
				// A fixed page without its own viewport is drawn at the document viewport with its
				// existing view.
				width = viewportWidth;
				height = viewportHeight;
				renderView = nativeView;
			}
		} else {
			renderView = nativeView;
		}

        if ((width == 0) || (height == 0)) {
            Logger.e(TAG, "Unable to render, width and height must be non-zero");
            return ReaderErrors.DocumentRenderErrors.InvalidDimensions;
        }

		boolean success = false;

        // The buffer is sized by the native surface for an RGB layout of width by height. The
        // surface is erased to 255 before drawing, and the buffer is tagged GL_RGB /
        // GL_UNSIGNED_BYTE for upload.
        int bufferSize = (int)texture_surface.get_buffer_size_needed(width, height, pixelLayout.PL_RGB, true);

        if (!buffer.prepare(bufferSize)) {
            return ReaderErrors.DocumentRenderErrors.NoMemory;
        }

        BytePointer internalBufferPtr = (BytePointer)buffer.getBytePointer();
        texture_surface surface = new texture_surface(internalBufferPtr, bufferSize, width, height, pixelLayout.PL_RGB, true);
        surface.erase(255);

        buffer.setContentHeight(height);
        buffer.setContentWidth(width);
        buffer.setFormat(GLES20.GL_RGB);
        buffer.setType(GLES20.GL_UNSIGNED_BYTE);

        success = renderView.render(surface);
        // The texture data is fetched before the native surface is deleted.
        surface.get_texture_data();
        surface.delete();

        // The document layout is restored and the temporary view released whether or not drawing
        // succeeded.
        if (setLayoutRequired) {
            setLayout(pageLayout);
			renderView.release();
        }

        if (!success) {
            Logger.e(TAG, "Unable to render page, failed");
            return ReaderErrors.DocumentRenderErrors.PluginFailed;
        } else {
            return ReaderErrors.DocumentRenderErrors.None;
        }
	}

    @Override
	public boolean setLayout(IPageLayoutModel layoutModel) {
		PageLayoutModel pageLayout = new PageLayoutModel(layoutModel);

		if ((viewportHeight > 0) && (viewportWidth > 0)) {
			pageLayout.setHeight(viewportHeight);
			pageLayout.setWidth(viewportWidth);
			pageLayout.setFontScale(100);
		}

		return super.setLayout(pageLayout);
	}

    @Override
	public void setPageFlow(ReadingEnums.PageFlowEnum pageFlow) {
		this.pageFlow = pageFlow;
		PageProgressionEnum pageProgression = (pageFlow == ReadingEnums.PageFlowEnum.LeftToRight) ?
				PageProgressionEnum.LeftToRight :
				PageProgressionEnum.RightToLeft;
		
		if ((epubPackage != null) && (epubPackage.getPageProgression() != pageProgression)) {
			epubPackage.setPageProgression(pageProgression);
			if (contentLayout == ReadingEnums.ContentLayoutEnum.Fixed) {
				navigationMap = NavigationMap.generate(epubPackage);
			} else {
				navigationMap = null;
			}
		}
	}
}
