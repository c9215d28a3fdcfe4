/*
 * Navigation strip for the reading screen that combines a page seek bar, a floating page-number
 * bubble and left/right bookmark toggles. Construction only inflates the layout; initialize must
 * run next, because it binds the child views, stores the settings and controllers, registers
 * setting listeners and the page-model listener, and sets the first icon and seek bar state.
 * Dragging the seek bar turns its progress into a 1-based pageNumber and bubble text. Releasing it
 * reports that page to the OnPageChangedListener and queues a one-second hide. Detaching
 * unregisters the page listener and drops both controllers.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReadingActivity;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PagesVisibleEnum;
import com.draratro.drbd.reading2.android.document.DocumentController;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModelListener;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;
import com.draratro.drbd.reading2.android.settings.Settings;

public class ReadingNavigationBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

	private TextView pageNumberView;
	/**
	 * 1-based page shown in the bubble, while seek bar progress is 0-based, so progress 0 is page
	 * 1; while it is 0, showPageNum and showBubbleLayout do nothing.
	 */
	private int pageNumber = 0;

	Settings settings;
	DocumentController documentController;
	ReadingActivity.IBookmarkController bookmarkController;

	/**
	 * Views for the left and right bookmark icons
	 */
	private View leftBookmarkView, rightBookmarkView;
	private boolean supportsMarkup = true;
	/**
	 * True from hidePageNum queuing hideBubbleTask until that task hides the bubble or showPageNum
	 * removes it.
	 */
	boolean pageNumberHidePending = false;
	/**
	 * Set by showBubbleLayout and cleared by hideBubbleLayout; while true, each page-number text
	 * update flashes the bubble and restarts its hide timer.
	 */
	private boolean bubbleShown = false;

	/**
	 * Bubble layout reference
	 */
	LinearLayout bubbleLayout;

	/**
	 * Handler to manage bubble hiding
	 */
	private Handler handler = new Handler();

	/**
	 * Seekbar reference
	 */
	ReadingSeekBar seekBar;

	/**
	 * Listener for navigation update
	 */
	private OnPageChangedListener pageChangedListener;

	/**
	 * Listener for page changes
	 */
	private IPageModelListener pageModelListener = new IPageModelListener() {

		@Override
		public void onBookmarkChangedEvent(IPageModel page) {
			// The bookmark state of the current pages decides which on/off drawable each icon
			// gets.
			refreshBookmarkIcons();
		}

		@Override
		public void onHighlightChangedEvent(IPageModel page) {
		}

		@Override
		public void onMaskChangedEvent(IPageModel page) {
		}

		@Override
		public void onRenderingChangedEvent(IPageModel page) {
			// Icon visibility depends on isHidden and isCentered of the current pages, so
			// rendering changes recompute it.
			refreshBookmarkIcons();
		}

		@Override
		public void onSearchResultsChangedEvent(IPageModel page) {
		}
	};

	/**
	 * Runnables to hide the bubble
	 */
	private Runnable hideBubbleTask = new Runnable() {

		@Override
		public void run() {
			// The check and flag reset mean a later showPageNum finds no queued hide to cancel.
			if (bubbleLayout.getVisibility() == VISIBLE) {
				bubbleLayout.setVisibility(GONE);
				pageNumberHidePending = false;
			}
		}
	};

	public ReadingNavigationBar(Context context) {
		// Passes null attributes to the main constructor.
		this(context, null);

	}

	/**
	 * Initialise the widget and bind components according to device type
	 * 
	 * @param context
	 *            - Application context
	 * @param attrs
	 *            - View attributes
	 */
	public ReadingNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Either layout must contain every id that initialize looks up.
		if (SessionManager.isS2Device() == false) {
			// Inflate the layout
			inflate(context, LayoutIds.readingNavigationBar, this);
		} else {
			// Inflate the layout
			inflate(context, LayoutIds.readingNavigationBarS2, this);
		}

	}

	/**
	 * Attach the listener for different page model events
	 * 
	 */
	final void attachPageListener() {
		// Does nothing before initialize or after detach, when documentController is null; events
		// arrive through handler.
		if (documentController != null) {
			documentController.getState().getPagesCurrent().registerPageListener(pageModelListener, handler);
		}

	}

	/**
	 * Set the page number text on the bubble layout
	 * 
	 * @param pageNo
	 *            - Page number
	 */
	private void updatePageNumberText(long pageNo) {
		if (pageNumberView != null) {
			String text = getResources().getString(StringIds.pageNumber, pageNo);
			// Smaller text for long numbers: page 998 gets 30sp, while 999 and 1200 get 25sp.
			if (pageNo < 999) {
				pageNumberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			} else {
				pageNumberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			}
			pageNumberView.setText(text);

		}
		// Showing then hiding cancels any queued hide and queues a fresh one, so the new number
		// stays up for one more second.
		if (bubbleShown) {
			showPageNum();
			hidePageNum();
		}
	}

	/**
	 * Set the bookmark icon state based on the current page model
	 */
	final void refreshBookmarkIcons() {
		// Both icons are hidden when markup is off or no controller is set.
		if (!supportsMarkup || documentController == null) {
			leftBookmarkView.setVisibility(GONE);
			rightBookmarkView.setVisibility(GONE);
		} else if (settings.getPagesVisibleSetting().getValue() == PagesVisibleEnum.Two
				&& settings.getPageOrientationSetting().getValue() == PageOrientationEnum.Horizontal) {
			// For a horizontal two-page spread, each icon follows its own page.
			IPageModel pageLeft = documentController.getState().getPagesCurrent().getLeftPage();
			IPageModel pageRight = documentController.getState().getPagesCurrent().getRightPage();
			// A centred page on one side hides the icon on the other side, as does a hidden page
			// on its own side.
			leftBookmarkView.setVisibility((pageLeft.isHidden() || pageRight.isCentered() ? GONE : VISIBLE));
			if (pageLeft.hasBookmark()) {
				leftBookmarkView.setBackgroundResource(DrawableIds.bookmarkLeftOn);
			} else {
				leftBookmarkView.setBackgroundResource(DrawableIds.bookmarkLeftOff);
			}
			rightBookmarkView.setVisibility((pageRight.isHidden() || pageLeft.isCentered() ? GONE : VISIBLE));
			if (pageRight.hasBookmark()) {
				rightBookmarkView.setBackgroundResource(DrawableIds.bookmarkRightOn);
			} else {
				rightBookmarkView.setBackgroundResource(DrawableIds.bookmarkRightOff);
			}
		} else {
			// For one page, or a vertical layout, only the lower page's bookmark is shown, on the
			// right for left-to-right flow and on the left otherwise.
			IPageModel page = documentController.getState().getPagesCurrent().getLowerPage();
			PageFlowEnum pageFlow = (PageFlowEnum) settings.getPageFlowSetting().getValue();

			if (pageFlow == PageFlowEnum.LeftToRight) {
				leftBookmarkView.setVisibility(GONE);
				rightBookmarkView.setVisibility(VISIBLE);
				if (page.hasBookmark()) {
					rightBookmarkView.setBackgroundResource(DrawableIds.bookmarkRightOn);
				} else {
					rightBookmarkView.setBackgroundResource(DrawableIds.bookmarkRightOff);
				}
			} else {
				leftBookmarkView.setVisibility(VISIBLE);
				if (page.hasBookmark()) {
					leftBookmarkView.setBackgroundResource(DrawableIds.bookmarkLeftOn);
				} else {
					leftBookmarkView.setBackgroundResource(DrawableIds.bookmarkLeftOff);
				}
				rightBookmarkView.setVisibility(GONE);
			}
		}

	}

	/**
	 * Hide the bubble layout
	 */
	public void hideBubbleLayout() {
		// The bubble is hidden at once, and later text updates stop flashing it; a hide that is
		// already queued then finds nothing visible and does nothing.
		if (bubbleLayout != null) {
			bubbleShown = false;
			if (bubbleLayout.getVisibility() == VISIBLE) {
				bubbleLayout.setVisibility(GONE);
			}
		}
	}

	/**
	 * Hide the page number bubble with one sec delay
	 */
	public void hidePageNum() {
		// Each call queues another copy of the task; showPageNum's removeCallbacks drops every
		// queued copy.
		pageNumberHidePending = true;
		postDelayed(hideBubbleTask, 1000);
	}

	/**
	 * Initialise the navigation bar components
	 * 
	 * @param readingSettings
	 *            - Settings
	 * @param controller
	 *            - Document controller
	 * @param bookmarkCtrl
	 *            - Bookmark Controller
	 */

	public void initialize(Settings readingSettings, DocumentController controller,
			ReadingActivity.IBookmarkController bookmarkCtrl) {
		// Stored first because the click handlers, setting listeners and refreshBookmarkIcons
		// below all read these fields.
		this.settings = readingSettings;
		this.documentController = controller;
		this.bookmarkController = bookmarkCtrl;

		// Bookmark icon
		leftBookmarkView = findViewById(ViewIds.leftBookmark);
		leftBookmarkView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same layout test as refreshBookmarkIcons, so a tap toggles the page whose icon
				// is on screen.
				if (settings.getPagesVisibleSetting().getValue() == PagesVisibleEnum.Two
						&& settings.getPageOrientationSetting().getValue() == PageOrientationEnum.Horizontal) {
					if (bookmarkController != null) {
						bookmarkController.toggle(documentController.getState().getPagesCurrent().getLeftPage());
					}
				} else {
					if (bookmarkController != null) {
						bookmarkController.toggle(documentController.getState().getPagesCurrent().getLowerPage());
					}
				}
			}
		});

		rightBookmarkView = findViewById(ViewIds.rightBookmark);
		rightBookmarkView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (settings.getPagesVisibleSetting().getValue() == PagesVisibleEnum.Two
						&& settings.getPageOrientationSetting().getValue() == PageOrientationEnum.Horizontal) {
					if (bookmarkController != null) {
						bookmarkController.toggle(documentController.getState().getPagesCurrent().getRightPage());
					}
				} else {
					if (bookmarkController != null) {
						bookmarkController.toggle(documentController.getState().getPagesCurrent().getLowerPage());
					}
				}
			}
		});

		// Attach a settings listener to refresh the bookmark icons
		// when pages are shown/hidden
		this.settings.getPagesVisibleSetting().registerListener(new SettingListener() {

			@Override
			public void onValueChanged(Setting setting, boolean oneTimeSetting) {
				// Icon sides and the pages they track depend on this setting, so the listener is
				// attached again and the icons are recomputed.
				attachPageListener();
				refreshBookmarkIcons();
			}
		});

		this.settings.getPageFlowSetting().registerListener(new SettingListener() {

			@Override
			public void onValueChanged(Setting setting, boolean oneTimeSetting) {
				if (seekBar != null) {
					// The seek bar is reversed exactly when the flow is RightToLeft.
					seekBar.setReversed(setting.getValue() == PageFlowEnum.RightToLeft);
				}

				attachPageListener();
				refreshBookmarkIcons();
			}
		});

		this.settings.getPageOrientationSetting().registerListener(new SettingListener() {
			@Override
			public void onValueChanged(Setting setting, boolean oneTimeSetting) {
				attachPageListener();
				refreshBookmarkIcons();
			}
		});
		// Attach a listener to refresh the bookmark icons
		// when pages are modified
		attachPageListener();
		// Sets the initial icon state.
		refreshBookmarkIcons();

		// Seekbar
		seekBar = (ReadingSeekBar) findViewById(ViewIds.seekBar);
		if (seekBar != null) {
			// Initial range; updatePageCount replaces the maximum with pageCount - 1.
			seekBar.setMax(100);
			seekBar.setProgress(0);

			seekBar.setReversed(this.settings.getPageFlowSetting().getValue() == PageFlowEnum.RightToLeft);
			seekBar.setOnSeekBarChangeListener(this);
		}

		findViewById(ViewIds.navigationBarArea).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// We consume all touches here to prevent them from triggering any action
				return true;
			}
		});

		// Bubble layout
		bubbleLayout = (LinearLayout) findViewById(ViewIds.bubbleLayout);
		// The bubble starts hidden and appears only on drag or showBubbleLayout.
		bubbleLayout.setVisibility(View.GONE);
		pageNumberView = (TextView) findViewById(ViewIds.pageNumberText);
		// When a document is already open, the seek bar and text are filled from the controller's
		// page counts, cast to int.
		if (controller.isOpen() == true) {
			final int currentPage = (int) controller.getState().getCurrentPageNumber();
			final int totalPage = (int) controller.getState().getTotalPageCount();
			updatePageCount(totalPage, currentPage);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering stops page events reaching a detached view; with the controller null,
		// refreshBookmarkIcons hides both icons and attachPageListener does nothing.
		if (documentController != null) {
			documentController.getState().getPagesCurrent().unregisterPageListener(pageModelListener);
			documentController = null;
		}
		bookmarkController = null;

		super.onDetachedFromWindow();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for user drags and for setProgress in updatePageCount alike; for example, progress
		// 41 becomes page 42.
		pageNumber = progress + 1;
		if (pageNumber >= 0) {
			updatePageNumberText(pageNumber);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// A drag shows the bubble at once and cancels any queued hide.
		showPageNum();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The chosen page is reported once, when the drag ends, not on each progress step.
		if (pageChangedListener != null) {
			pageChangedListener.onPageChanged(pageNumber);
		}
		hidePageNum();
	}

	public final void registerListener(OnPageChangedListener listener) {
		// Holds one listener; a new registration replaces the previous one.
		pageChangedListener = listener;
	}

	/**
	 * Set the markup support to true or false
	 * 
	 * @param supported
	 *            - Markup supported status
	 */
	public void setSupportsMarkup(boolean supported) {
		supportsMarkup = supported;
		// Applies the new markup state to the icons at once.
		refreshBookmarkIcons();
	}

	/**
	 * Shows the bubble layout
	 */
	public void showBubbleLayout() {
		// Does nothing until a page number above 0 is known.
		if (bubbleLayout != null && pageNumber > 0) {
			bubbleShown = true;
			if (bubbleLayout.getVisibility() == GONE) {
				bubbleLayout.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Show the page number bubble immediately if it is already fading out
	 */
	public void showPageNum() {
		// Does nothing while pageNumber is 0.
		if (pageNumber > 0) {
			if (pageNumberHidePending) {
				// Cancel the pending hide
				removeCallbacks(hideBubbleTask);
				pageNumberHidePending = false;
			}
			if (bubbleLayout.getVisibility() == GONE) {
				bubbleLayout.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Update the page number and total page count
	 * 
	 * @param pageCount
	 *            - Total page count
	 * @param pageNumber
	 *            - Current page number
	 */
	public final void updatePageCount(int pageCount, int pageNumber) {
		this.pageNumber = pageNumber;
		// Converts to 0-based progress and clamps at 0; with 250 pages, max is 249 and page 250
		// gives progress 249, while page 0 gives progress 0.
		int progress = pageNumber - 1;
		if (progress < 0) {
			progress = 0;
		}
		if (seekBar != null) {
			seekBar.setMax(pageCount - 1);
			seekBar.setProgress(progress);
		}
		// setProgress may already have updated the text through onProgressChanged; this call also
		// covers an unchanged progress.
		updatePageNumberText(pageNumber);
	}

	/**
	 * Receives the 1-based page picked on the seek bar when a drag ends.
	 */
	public interface OnPageChangedListener {
		public void onPageChanged(int pageNo);
	}
}
