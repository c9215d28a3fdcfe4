/*
 * Drives a paged reader document for the app. Public calls update the shared
 * DocumentControllerState under its lock and queue ReadingTask runnables for the document thread,
 * which does the slow work: opening, laying out and populating pages, selecting text, searching
 * and placing markup. Pages are kept in previous, current and next page groups. Each group is
 * populated on a copy, gets the bookmarks, highlights and search results that overlap it by page
 * position, and is then handed back to the state. Results go to listeners held in three
 * collections, either called directly or posted to each listener's Handler. The document thread is
 * built in the constructor but only started by run.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReadingEnums;
import android.graphics.RectF;
import android.os.Handler;

import com.draratro.drbd.reading2.android.ReaderErrors.DocumentOpenErrors;
import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.ReadingEnums.LineHeightEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.MarginsEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageShiftEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PagesVisibleEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TextAlignmentEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TextType;
import com.draratro.drbd.reading2.android.Utility;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.ICheckLocationIsVisibleListener;
import com.draratro.drbd.reading2.android.interfaces.IDocumentController;
import com.draratro.drbd.reading2.android.interfaces.IDocumentControllerState;
import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IMarkupListener;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.ISearchListener;
import com.draratro.drbd.reading2.android.interfaces.ISearchResultModel;
import com.draratro.drbd.reading2.android.interfaces.ITextSelectionListener;
import com.draratro.drbd.reading2.android.interfaces.ITocItem;
import com.draratro.drbd.reading2.android.model.BookmarkModel;
import com.draratro.drbd.reading2.android.model.MarkupManager;
import com.draratro.drbd.reading2.android.model.MaskLinkModel;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.PageLayoutModel;
import com.draratro.drbd.reading2.android.model.PageModel;
import com.draratro.drbd.reading2.android.model.PageThemeModel;
import com.draratro.drbd.reading2.android.model.ReadingTask;
import com.draratro.drbd.reading2.android.model.SearchResultModel;
import com.draratro.drbd.reading2.android.model.TocItem;
import com.draratro.drbd.reading2.android.utils.EventListener;
import com.draratro.drbd.reading2.android.utils.EventListenerCollection;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Many paths hold the state lock and then take a listener collection lock, for example
 * updatePageGroup emitting jump begin. Code that holds a listener collection lock should not then
 * wait for the state lock, or the two orders can deadlock.
 */
public class DocumentController implements IDocumentController {

	/**
	 * Tag used for every Logger.e call made when a listener throws during dispatch.
	 */
	static final String logTag = DocumentController.class.getSimpleName();

	private boolean busy = false;

	/**
	 * A single runnable instance, reused for every GenerateViewCache task that
	 * enqueueGenerateViewCache queues.
	 */
	final Runnable generateViewCacheTask = new UpdateViewCacheTask(this);

	/**
	 * Holds the open document (state.document), the page groups, the markup manager and the
	 * display settings. Almost every method here locks on this object, and queued tasks read it
	 * when they run rather than when they are queued.
	 */
	final DocumentControllerState state;

	/**
	 * Each listener collection is also its own lock. Registering, unregistering and every emit
	 * loop synchronize on it, so the list cannot change during a dispatch loop.
	 */
	final EventListenerCollection markupListeners = new EventListenerCollection();

	final EventListenerCollection documentStateListeners = new EventListenerCollection();

	final EventListenerCollection textSelectionListeners = new EventListenerCollection();

	/**
	 * Holds the pending ReadingTasks. The document thread is built over its queue, and the queue
	 * is set as the thread's listener.
	 */
	final DocumentController$TaskQueueManager taskQueue;

	final DocumentThread documentThread;

	/**
	 * Creates a new document controller.
	 */
	public DocumentController() {
		// The queue is created first because the document thread is built over its queue and
		// reports back to it.
		taskQueue = new DocumentController$TaskQueueManager(this);
		documentThread = new DocumentThread(taskQueue.queue);
		documentThread.setListener(taskQueue);
		// Open, ChangePage, ChangePageLayout and PopulateCurrentPageGroup are registered as long
		// task types. Other types used here, such as SetParameter, Search, RenderPageArea and the
		// markup updates, are not.
		taskQueue.addLongTaskType(DocumentController$ReadingTaskType.Open);
		taskQueue.addLongTaskType(DocumentController$ReadingTaskType.ChangePage);
		taskQueue.addLongTaskType(DocumentController$ReadingTaskType.ChangePageLayout);
		taskQueue.addLongTaskType(DocumentController$ReadingTaskType.PopulateCurrentPageGroup);
		// The thread is not started here. Tasks queued before run is called have to wait for it.
		state = new DocumentControllerState();
	}

	/**
	 * Stores the value in the state at once, so the state always holds the latest setting. The
	 * document receives the value only through a queued SetParameter task, and only when
	 * restoreState is false. For example, open reaches this with restoreState true through
	 * restoreStyleTemplates, so no task is queued and only the state changes.
	 */
	private void applyParameter(final String key, final String value, final boolean restoreState) {

		synchronized (state) {
			state.setParameter(key, value);

			// we do not apply parameters if in the middle of restoring state
			if (!restoreState) {
				// The runnable reads state.document when it runs on the document thread, so it
				// applies to whichever document is open at that moment.
				ReadingTask rTask = new ReadingTask(new Runnable() {
					@Override
					public void run() {
						state.document.setParameter(key, value);
					}
				}, DocumentController$ReadingTaskType.SetParameter);
				this.taskQueue.enqueue(rTask);
			}
		}
	}

	/**
	 * Emits nothing until a page number is known. If the lower page is populated, its number is
	 * used. In a group of two or more pages, the higher page's number is used only when that page
	 * is populated and the lower page will not arrive soon. Total pages are rounded up, so a total
	 * of 241.3 is reported as 242.
	 */
	final void emitCurrentPageCount() {
		int currentPage = 0;
		int pageCount = 0;

		synchronized (state) {
			IPageModel lowerPage = state.getPagesCurrent().getLowerPage();

			boolean readyToEmit = false;

			if (lowerPage.isPopulated()) {
				currentPage = lowerPage.getPageNumber();
				readyToEmit = true;
			} else if (state.getPagesCurrent().count() > 1) {
				IPageModel higherPage = state.getPagesCurrent().getHigherPage();
				if (higherPage.isPopulated()
						&& (!lowerPage.isLoadRequested() || (lowerPage.isLoadRequested() && !lowerPage.isLoading()))) {
					currentPage = higherPage.getPageNumber();
					readyToEmit = true;
				}
			}

			if (!readyToEmit) {
				return;
			}

			pageCount = (int) Math.ceil(state.getTotalPageCount());
		}

		// Called after the state lock is released, so a listener without a Handler runs its
		// callback without holding the state lock.
		emitPageCountChanged(currentPage, pageCount);
	}

	/**
	 * Each emit method follows the same dispatch. Null entries are skipped. A listener without a
	 * Handler is called on the emitting thread while the collection lock is held. Otherwise the
	 * call is posted and runs later on the Handler's thread. An exception from a direct call is
	 * logged and the loop moves on to the next listener. An exception thrown in a posted runnable
	 * happens later on the Handler's thread and is not caught here.
	 */
	private void emitPageCountChanged(final int currentPage, final int pageCount) {

		synchronized (documentStateListeners) {
			for (int i = 0; i < documentStateListeners.size(); ++i) {
				try {
					EventListener tempListener = documentStateListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IDocumentStateListener listener = (IDocumentStateListener) tempListener.getListener();
						if (handler == null) {
							listener.onPageCountChangedEvent(currentPage, pageCount);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onPageCountChangedEvent(currentPage, pageCount);
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * Carries the error that state.loadDocument returned. The open task sends it whether or not
	 * the document ended up open.
	 */
	private void emitOpenEvent(final ReaderErrors.DocumentOpenErrors error) {
		synchronized (documentStateListeners) {
			for (int i = 0; i < documentStateListeners.size(); ++i) {
				try {
					EventListener tempListener = documentStateListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IDocumentStateListener listener = (IDocumentStateListener) tempListener.getListener();
						if (handler == null) {
							listener.onOpenEvent(error);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onOpenEvent(error);
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * Reports a newly added bookmark to the markup listeners. The report flag is passed through
	 * unchanged.
	 */
	void emitBookmarkAdded(final IBookmarkModel bookmark, final boolean report) {
		synchronized (markupListeners) {
			for (int i = 0; i < markupListeners.size(); ++i) {
				try {
					EventListener tempListener = markupListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IMarkupListener listener = (IMarkupListener) tempListener.getListener();
						if (handler == null) {
							listener.onBookmarkAddedEvent(bookmark, report);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onBookmarkAddedEvent(bookmark, report);
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * Called at the end of the AddHighlight task, after the three cached page groups have been
	 * checked. It is called even when the highlight lies on none of their pages.
	 */
	private void emitHighlightAdded(final IHighlightModel highlight, final boolean report) {
		synchronized (markupListeners) {
			for (int i = 0; i < markupListeners.size(); ++i) {
				try {
					EventListener tempListener = markupListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IMarkupListener listener = (IMarkupListener) tempListener.getListener();
						if (handler == null) {
							listener.onHighlightAddedEvent(highlight, report);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onHighlightAddedEvent(highlight, report);
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * updatePageGroup calls this while holding the state lock, so direct listeners (those without
	 * a Handler) run inside that lock.
	 */
	private void emitJumpBegin() {
		synchronized (documentStateListeners) {
			for (int i = 0; i < documentStateListeners.size(); ++i) {
				try {
					EventListener tempListener = documentStateListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IDocumentStateListener listener = (IDocumentStateListener) tempListener.getListener();
						if (handler == null) {
							listener.onJumpBeginEvent();
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onJumpBeginEvent();
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * Called by the jump tasks after updatePageGroup returns, including when updatePageGroup
	 * returned early because no document was open.
	 */
	private void emitJumpFinish(final ILocationModel location) {
		synchronized (documentStateListeners) {
			for (int i = 0; i < documentStateListeners.size(); ++i) {
				try {
					EventListener tempListener = documentStateListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IDocumentStateListener listener = (IDocumentStateListener) tempListener.getListener();
						if (handler == null) {
							listener.onJumpFinishEvent(location);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onJumpFinishEvent(location);
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * Moves the document to the given location and queues the population of the current, next and previous page
	 * groups around it.
	 */
	private void updatePageGroup(ILocationModel location, boolean addToPastLocations) {
		// The state lock is released around the document call below, so a long page lookup does
		// not block callers that need the state.
		ILocationModel pageLocation;

		synchronized (state) {
			if (!state.isDocumentOpen()) {
				return;
			}

			// Listeners learn of the jump first. The cached pages are then reset so that stale
			// pages are not shown while the new groups load.
			emitJumpBegin();
			clearPages();

			// The location being left is pushed only if one exists. Jumps back through
			// jumpToPreviousLocation pass false, so they do not push it again.
			if (addToPastLocations) {
				ILocationModel currentLocation = state.getCurrentLocation();
				if (currentLocation != null) {
					state.addPastLocation(currentLocation);
				}
			}

			// Only EPUB version 3 documents convert the requested location through Epub3Document.
			// Every other type uses the location as given.
			if (state.getDocumentType() == ReadingEnums.DocumentType.EPUB && state.getDocumentVersion() == 3) {
				pageLocation = ((Epub3Document) state.document).getLocationModel(location);
			} else {
				pageLocation = location;
			}
		}

		state.document.updatePageLocation(pageLocation);

		synchronized (state) {
			// Checked again because the lock was released for the document call above.
			if (!state.isDocumentOpen()) {
				return;
			}

			// A null location counts as intrinsic page 0.
			int intrinsicPage = pageLocation != null ? pageLocation.getIntrinsicPage() : 0;

			// For a spread of left and right pages, the parity of the page plus the shift picks
			// the side. Example: shift Off, page 4 gives (0+4)%2 == 0, so the groups shift
			// backward and the higher page becomes active. Page 5 gives 1, so the lower page
			// becomes active. With shift On, page 5 gives 6, which is even, so it takes the first
			// branch. Single-page layouts clear the active page.
			if (state.document.hasLeftRightPages() && state.getPagesCurrent().count() > 1) {
				int shift = state.getPageShift() == ReadingEnums.PageShiftEnum.On ? 1 : 0;
				if ((shift + intrinsicPage) % 2 == 0) {
					state.shiftBackward();
					state.setActivePage(state.getPagesCurrent().getHigherPage());
				} else {
					state.setActivePage(state.getPagesCurrent().getLowerPage());
				}
			} else {
				state.setActivePage(null);
			}

			state.updateMostRecentLocation(pageLocation);

			// Any flow other than LeftToRight populates in reverse.
			boolean reversePopulate = state.getPageFlow() != ReadingEnums.PageFlowEnum.LeftToRight;

			// Three tasks are queued in order: current, then next, then previous. Only the current
			// group's task emits the page count and visited page and queues a view cache. Next and
			// previous are populated relative to the current group with opposite reverse flags.
			// For LeftToRight, next gets false and previous gets true.
			enqueuePageGroupTask(pageLocation, 0, state.getPagesCurrent(), null,
					DocumentController$ReadingTaskType.PopulateCurrentPageGroup, false);
			enqueuePageGroupTask(pageLocation, 0, state.getPagesNext(), state.getPagesCurrent(),
					DocumentController$ReadingTaskType.PopulateBackgroundPageGroup, reversePopulate);
			enqueuePageGroupTask(pageLocation, 0, state.getPagesPrevious(), state.getPagesCurrent(),
					DocumentController$ReadingTaskType.PopulateBackgroundPageGroup, !reversePopulate);
		}

		// Sent after the lock is released, and only when this jump pushed a history entry.
		if (addToPastLocations) {
			emitJumpHistoryChanged(hasPreviousJumpLocation());
		}
	}

	/**
	 * Fetches text areas from the document for the lower page and, if it is a different object,
	 * for the higher page. The identity check stops a one-page group from getting the highlight
	 * twice. Nothing is added when the document returns null or no areas.
	 */
	void addHighlightToPageGroup(IPageGroupModel pageGroup, IHighlightModel highlight) {
		PageModel lowerPage = (PageModel) pageGroup.getLowerPage();
		if (isHighlightOnPage(lowerPage, highlight)) {
			List textAreas = state.document.getTextAreas(lowerPage, highlight.getLocationStart(),
					highlight.getLocationEnd());
			if (textAreas != null && !textAreas.isEmpty()) {
				lowerPage.addHighlight(highlight, textAreas);
			}
		}

		PageModel higherPage = (PageModel) pageGroup.getHigherPage();
		if (lowerPage != higherPage && isHighlightOnPage(higherPage, highlight)) {
			List textAreas = state.document.getTextAreas((PageModel) pageGroup.getHigherPage(),
					highlight.getLocationStart(), highlight.getLocationEnd());
			if (textAreas != null && !textAreas.isEmpty()) {
				higherPage.addHighlight(highlight, textAreas);
			}
		}
	}

	/**
	 * Same placement as addHighlightToPageGroup, but for one search result. It uses the same
	 * overlap test and the same skipping of null or empty text areas.
	 */
	private void addSearchResultToPageGroup(IPageGroupModel pageGroup, ISearchResultModel result) {
		PageModel lowerPage = (PageModel) pageGroup.getLowerPage();
		if (isSearchResultOnPage(lowerPage, result)) {
			List textAreas = state.document.getTextAreas(lowerPage, result.getLocationStart(),
					result.getLocationEnd());
			if (textAreas != null && !textAreas.isEmpty()) {
				lowerPage.addSearchResult(result, textAreas);
			}
		}

		PageModel higherPage = (PageModel) pageGroup.getHigherPage();
		if (lowerPage != higherPage && isSearchResultOnPage(higherPage, result)) {
			List textAreas = state.document.getTextAreas((PageModel) pageGroup.getHigherPage(),
					result.getLocationStart(), result.getLocationEnd());
			if (textAreas != null && !textAreas.isEmpty()) {
				higherPage.addSearchResult(result, textAreas);
			}
		}
	}

	/**
	 * Goes to the single listener passed to startSearch, using that listener's own Handler. A null
	 * listener means the result is dropped silently.
	 */
	private void emitSearchProgress(final ISearchListener listener, final SearchResultModel result) {
		if (listener != null) {
			try {
				Handler handler = listener.getHandler();
				if (handler == null) {
					listener.onSearchProgress(result);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onSearchProgress(result);
						}
					});
				}
			} catch (Exception exception) {
				Logger.e(logTag, Utility.stack2string(exception));
			}
		}
	}

	/**
	 * Receives the full list collected by the search task. It can be empty when nothing matched or
	 * resultCount was 0.
	 */
	private void emitSearchComplete(final ISearchListener listener, final List results) {
		if (listener != null) {
			try {
				Handler handler = listener.getHandler();
				if (handler == null) {
					listener.onSearchComplete(results);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onSearchComplete(results);
						}
					});
				}
			} catch (Exception exception) {
				Logger.e(logTag, Utility.stack2string(exception));
			}
		}
	}

	/**
	 * Checks every highlight in the snapshot list against one page. A null list adds nothing.
	 */
	private void addHighlightsToPage(PageModel page, List highlights) {
		if (highlights != null) {
			for (IHighlightModel highlight : (List<IHighlightModel>) highlights) {
				if (isHighlightOnPage(page, highlight)) {
					List textAreas = state.document.getTextAreas(page, highlight.getLocationStart(),
							highlight.getLocationEnd());
					if (textAreas != null && !textAreas.isEmpty()) {
						page.addHighlight(highlight, textAreas);
					}
				}
			}
		}
	}

	/**
	 * Carries whether the document accepted the selection. It is sent after every selectText task,
	 * true or false.
	 */
	private void emitSelectText(final boolean selected) {
		synchronized (textSelectionListeners) {
			for (int i = 0; i < textSelectionListeners.size(); ++i) {
				try {
					EventListener tempListener = textSelectionListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final ITextSelectionListener listener = (ITextSelectionListener) tempListener.getListener();
						if (handler == null) {
							listener.onSelectTextEvent(selected);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onSelectTextEvent(selected);
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * The groups are copied now, so the task populates and marks up its own copies. The state sees
	 * the result only through state.updatePageGroup at the end, and a group that is half-filled is
	 * never visible in the state.
	 */
	final void enqueuePageGroupTask(final ILocationModel anchorLocation, final int offset,
			final IPageGroupModel newPageGroup, final IPageGroupModel oldPageGroup,
			final DocumentController$ReadingTaskType taskType, final boolean reversePopulate) {

		// the task works on copies of the page groups
		final PageGroupModel newPageGroupCopy = new PageGroupModel(newPageGroup);
		final PageGroupModel oldPageGroupCopy = oldPageGroup != null ? new PageGroupModel(oldPageGroup) : null;

		Runnable populateTask = new Runnable() {
			@Override
			public void run() {
				// The new copy is filled from the document around the anchor location moved by
				// offset. The old copy, or null for the current group, is passed to populate along
				// with the reverse flag.
				newPageGroupCopy.populate(state.document, anchorLocation, offset, reversePopulate, oldPageGroupCopy);

				MarkupManager markupManager = state.getMarkupManager();
				List bookmarks;
				List highlights;
				List searchResults;
				// The markup lists are copied under the state lock. Attaching markup below can
				// then run outside the lock while other threads add or remove markup.
				synchronized (state) {
					bookmarks = new ArrayList<IBookmarkModel>(markupManager.getBookmarks());
					highlights = new ArrayList<IHighlightModel>(markupManager.getHighlights());
					searchResults = new ArrayList<ISearchResultModel>(markupManager.getSearchResults());
				}

				for (IPageModel page : (Iterable<IPageModel>) newPageGroupCopy) {
					addBookmarksToPage((PageModel) page, bookmarks);
					addHighlightsToPage((PageModel) page, highlights);
					addSearchResultsToPage((PageModel) page, searchResults);
				}

				// The group goes into the state only after its pages carry their markup.
				state.updatePageGroup(newPageGroupCopy, oldPageGroupCopy);

				// Only the current group affects what the reader sees, so only its task reports
				// the page count and the visited page and queues a new view cache.
				if (taskType == DocumentController$ReadingTaskType.PopulateCurrentPageGroup) {
					emitCurrentPageCount();
					emitVisitedPage();
					enqueueGenerateViewCache();
				}
			}
		};

		ReadingTask rTask = new ReadingTask(populateTask, taskType);
		this.taskQueue.enqueue(rTask);
	}

	/**
	 * Walks the tree depth first and adds one indent per level. Example: with an indent of four
	 * spaces, "Part 1" with child "Chapter 1" gives "Part 1" then "    Chapter 1". A null flat
	 * list or sublist returns at once, and items with null children are not descended into.
	 */
	final void flattenToc(List<TocItem> flatList, List<? extends ITocItem> subList, String textPrefix,
			String indentText) {
		if (flatList == null || subList == null) {
			return;
		}

		for (ITocItem item : subList) {
			flatList.add(new TocItem(textPrefix + item.getName(), item.getLocation()));
			List<? extends ITocItem> children = item.getChildren();
			if (children != null) {
				flattenToc(flatList, children, textPrefix + indentText, indentText);
			}
		}
	}

	/**
	 * Tells listeners whether jumpToPreviousLocation has anything to go back to.
	 */
	final void emitJumpHistoryChanged(final boolean historyAvailable) {
		synchronized (documentStateListeners) {
			for (int i = 0; i < documentStateListeners.size(); ++i) {
				try {
					EventListener tempListener = documentStateListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IDocumentStateListener listener = (IDocumentStateListener) tempListener.getListener();
						if (handler == null) {
							listener.onJumpHistoryChangedEvent(historyAvailable);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onJumpHistoryChangedEvent(historyAvailable);
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * A cheap position filter runs before the document is asked. Page positions are widened to
	 * whole numbers plus one on each side. Example: a page spanning 12.4 to 13.2 becomes 11 to 14,
	 * so a bookmark at 15.0 is rejected at once, while one at 12.9 is passed to isLocationInPage.
	 * Null inputs, an unpopulated page or a closed document give false, and so does any exception.
	 */
	boolean isBookmarkOnPage(IPageModel page, IBookmarkModel bookmark) {
		boolean isOnPage = false;

		if (page != null && page.isPopulated() && bookmark != null && bookmark.getLocation() != null
				&& state.isDocumentOpen()) {
			try {
				// check for raw page position out of bounds
				double pageStart = page.getLocationStart().getPagePosition();
				double pageEnd = page.getLocationEnd().getPagePosition();
				pageStart = Math.floor(pageStart) - 1;
				pageEnd = Math.ceil(pageEnd) + 1;
				if (bookmark.getLocation().getPagePosition() >= pageStart
						&& bookmark.getLocation().getPagePosition() <= pageEnd) {
					isOnPage = state.document.isLocationInPage((PageModel) page, bookmark.getLocation());
				}
			} catch (Exception dye) {
				// swallow exception
			}
		}

		return isOnPage;
	}

	/**
	 * A range overlap test on page positions. It is true if the highlight starts inside the page,
	 * ends inside it, or covers it completely. Example: page 10.0 to 10.5 and highlight 9.8 to
	 * 10.9 fail the first two tests but match the third. The page must not be null, and
	 * unpopulated pages always give false.
	 */
	private static boolean isHighlightOnPage(IPageModel page, IHighlightModel highlight) {
		if (!page.isPopulated()) {
			return false;
		}

		double pageStart = page.getLocationStart().getPagePosition();
		double pageEnd = page.getLocationEnd().getPagePosition();
		double highlightStart = highlight.getLocationStart().getPagePosition();
		double highlightEnd = highlight.getLocationEnd().getPagePosition();

		return (pageStart <= highlightStart && highlightStart <= pageEnd)
				|| (pageStart <= highlightEnd && highlightEnd <= pageEnd)
				|| (highlightStart <= pageStart && highlightEnd >= pageEnd);
	}

	/**
	 * The same overlap test as isHighlightOnPage, applied to a search result's start and end
	 * positions.
	 */
	private static boolean isSearchResultOnPage(IPageModel page, ISearchResultModel result) {
		if (!page.isPopulated()) {
			return false;
		}

		double pageStart = page.getLocationStart().getPagePosition();
		double pageEnd = page.getLocationEnd().getPagePosition();
		double resultStart = result.getLocationStart().getPagePosition();
		double resultEnd = result.getLocationEnd().getPagePosition();

		return (pageStart <= resultStart && resultStart <= pageEnd) || (pageStart <= resultEnd && resultEnd <= pageEnd)
				|| (resultStart <= pageStart && resultEnd >= pageEnd);

	}

	/**
	 * The flags are computed once before the loop, so every listener gets the same values. A group
	 * counts as being at the first or last page if either of its pages is.
	 */
	final void emitVisitedPage() {
		final boolean atFirstPage = state.getPagesCurrent().getLowerPage().isFirstPage()
				|| state.getPagesCurrent().getHigherPage().isFirstPage();
		final boolean atLastPage = state.getPagesCurrent().getLowerPage().isLastPage()
				|| state.getPagesCurrent().getHigherPage().isLastPage();
		final boolean hasLink = state.getPagesCurrent().hasLink();

		synchronized (documentStateListeners) {
			for (int i = 0; i < documentStateListeners.size(); ++i) {
				try {
					EventListener tempListener = documentStateListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IDocumentStateListener listener = (IDocumentStateListener) tempListener.getListener();
						if (handler == null) {
							listener.onVisitedPage(atFirstPage, atLastPage, hasLink);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onVisitedPage(atFirstPage, atLastPage, hasLink);
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * Rebuilds the templates with restoreState true, so the values are only stored in the state
	 * and no SetParameter tasks are queued.
	 */
	private void restoreStyleTemplates() {
		updateStyleTemplates(true);
	}

	/**
	 * Sent from the RemoveBookmark task after the bookmark has left the three cached groups.
	 */
	private void emitBookmarkRemoved(final IBookmarkModel bookmark, final boolean report) {
		synchronized (markupListeners) {
			for (int i = 0; i < markupListeners.size(); ++i) {
				try {
					EventListener tempListener = markupListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IMarkupListener listener = (IMarkupListener) tempListener.getListener();
						if (handler == null) {
							listener.onBookmarkRemovedEvent(bookmark, report);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onBookmarkRemovedEvent(bookmark, report);
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * Sent from the RemoveHighlight task after the highlight has left the three cached groups.
	 */
	private void emitHighlightRemoved(final IHighlightModel highlight, final boolean report) {
		synchronized (markupListeners) {
			for (int i = 0; i < markupListeners.size(); ++i) {
				try {
					EventListener tempListener = markupListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IMarkupListener listener = (IMarkupListener) tempListener.getListener();
						if (handler == null) {
							listener.onHighlightRemovedEvent(highlight, report);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onHighlightRemovedEvent(highlight, report);
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * Checks every search result in the snapshot list against one page. A null list adds nothing.
	 */
	private void addSearchResultsToPage(PageModel page, List results) {
		if (results != null) {
			for (ISearchResultModel result : (List<ISearchResultModel>) results) {
				if (isSearchResultOnPage(page, result)) {
					List textAreas = state.document.getTextAreas(page, result.getLocationStart(),
							result.getLocationEnd());
					if (textAreas != null && !textAreas.isEmpty()) {
						page.addSearchResult(result, textAreas);
					}
				}
			}
		}
	}

	/**
	 * Has an effect only for EPUB documents. For other types the setting stays in the state and
	 * nothing is built. The CSS and the page template are built from the current margins, line
	 * height, theme and alignment, then stored through applyParameter under the names "css" and
	 * "xpgtTemplate".
	 */
	final void updateStyleTemplates(boolean restoreState) {
		String textColor = null;

		synchronized (state) {
			//
			// update css to allow for widows and orphans
			//
			if (state.getDocumentType() == ReadingEnums.DocumentType.EPUB) {
				StringBuilder css = new StringBuilder();
				// The CSS imports the template by file name and sets widows and orphans to 1.
				css.append("@import url(\"template.xpgt\"); ");
				css.append("html { widows:1; orphans:1; } ");
				//
				// update template for margins
				//
				StringBuilder template = new StringBuilder();
				template.append("<ade:template xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:ade=\"http://ns.adobe.com/2006/ade\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">");
				template.append("<fo:layout-master-set>");
				template.append("    <fo:simple-page-master master-name=\"single_column\">");

				// Narrow gives 0% on every side and Wide gives 12%. Any other value, including the
				// default, gives 5%.
				switch (state.getMargins()) {
				case Narrow:
					template.append("        <fo:region-body margin-bottom=\"0%\" margin-top=\"0%\" margin-left=\"0%\" margin-right=\"0%\" />");
					break;

				case Wide:
					template.append("        <fo:region-body margin-bottom=\"12%\" margin-top=\"12%\" margin-left=\"12%\" margin-right=\"12%\" />");
					break;

				default:
					template.append("        <fo:region-body margin-bottom=\"5%\" margin-top=\"5%\" margin-left=\"5%\" margin-right=\"5%\" />");
					break;
				}

				template.append("    </fo:simple-page-master>");
				template.append("    <fo:page-sequence-master>");
				template.append("        <fo:repeatable-page-master-alternatives>");
				template.append("            <fo:conditional-page-master-reference master-reference=\"single_column\"/>");
				template.append("        </fo:repeatable-page-master-alternatives>");
				template.append("    </fo:page-sequence-master>");
				template.append("</fo:layout-master-set>");

				//
				// update template for line height
				//
				template.append("<ade:style>");

				// Tight sets 102% and Loose sets 180% on body, span, p and div. Any other value
				// adds no rule and leaves the document's own line height.
				switch (state.getLineHeight()) {
				case Tight:
					template.append("<ade:styling-rule selector=\"body\" line-height=\"102%\" />");
					template.append("<ade:styling-rule selector=\"span\" line-height=\"102%\" />");
					template.append("<ade:styling-rule selector=\"p\" line-height=\"102%\" />");
					template.append("<ade:styling-rule selector=\"div\" line-height=\"102%\" />");
					break;

				case Loose:
					template.append("<ade:styling-rule selector=\"body\" line-height=\"180%\" />");
					template.append("<ade:styling-rule selector=\"span\" line-height=\"180%\" />");
					template.append("<ade:styling-rule selector=\"p\" line-height=\"180%\" />");
					template.append("<ade:styling-rule selector=\"div\" line-height=\"180%\" />");
					break;

				default:
					break;
				}

				//
				// update template for page theme
				//
				PageThemeModel pageTheme = state.getPageTheme();
				String paperColor = null;

				// Colors are taken only when the theme does not use document defaults. They are
				// written using their toString form.
				if (pageTheme.getUseDocumentDefaults() == false && pageTheme.getPaperColor() != null) {
					paperColor = pageTheme.getPaperColor().toString();
				}

				if (pageTheme.getUseDocumentDefaults() == false && pageTheme.getTextColor() != null) {
					textColor = pageTheme.getTextColor().toString();
				}

				// A "*" rule carries the text color. Then body, p, span, td, tr and table each get
				// a rule with only the attributes that are set. Example: a paper color with no
				// text color gives no "*" rule and background-color alone on each of the six
				// selectors.
				if (paperColor != null || textColor != null) {
					if (textColor != null) {
						template.append("<ade:styling-rule selector=\"*\" color=\"");
						template.append(textColor);
						template.append("\" />");
					}

					template.append("<ade:styling-rule selector=\"body\" ");
					if (paperColor != null) {
						template.append("background-color=\"");
						template.append(paperColor);
						template.append("\" ");
					}

					if (textColor != null) {
						template.append("color=\"");
						template.append(textColor);
						template.append("\" ");
					}
					template.append(" />");

					template.append("<ade:styling-rule selector=\"p\" ");
					if (paperColor != null) {
						template.append("background-color=\"");
						template.append(paperColor);
						template.append("\" ");
					}

					if (textColor != null) {
						template.append("color=\"");
						template.append(textColor);
						template.append("\" ");
					}
					template.append(" />");

					template.append("<ade:styling-rule selector=\"span\" ");
					if (paperColor != null) {
						template.append("background-color=\"");
						template.append(paperColor);
						template.append("\" ");
					}

					if (textColor != null) {
						template.append("color=\"");
						template.append(textColor);
						template.append("\" ");
					}
					template.append(" />");

					template.append("<ade:styling-rule selector=\"td\" ");
					if (paperColor != null) {
						template.append("background-color=\"");
						template.append(paperColor);
						template.append("\" ");
					}

					if (textColor != null) {
						template.append("color=\"");
						template.append(textColor);
						template.append("\" ");
					}
					template.append(" />");

					template.append("<ade:styling-rule selector=\"tr\" ");
					if (paperColor != null) {
						template.append("background-color=\"");
						template.append(paperColor);
						template.append("\" ");
					}

					if (textColor != null) {
						template.append("color=\"");
						template.append(textColor);
						template.append("\" ");
					}
					template.append(" />");

					template.append("<ade:styling-rule selector=\"table\" ");
					if (paperColor != null) {
						template.append("background-color=\"");
						template.append(paperColor);
						template.append("\" ");
					}

					if (textColor != null) {
						template.append("color=\"");
						template.append(textColor);
						template.append("\" ");
					}
					template.append(" />");
				}

				// The link color applies even when the theme uses document defaults.
				if (pageTheme.getLinkColor() != null) {
					String linkColor = pageTheme.getLinkColor().toString();
					if (linkColor != null) {
						template.append("<ade:styling-rule selector=\"a\" color=\"");
						template.append(linkColor);
						template.append("\" />");
					}
				}

				//
				// update template for text alignment
				//
				switch (state.getTextAlignment()) {
				case Left:
					template.append("<ade:styling-rule selector=\"body\" text-align=\"left\" />");
					break;

				case Center:
					template.append("<ade:styling-rule selector=\"body\" text-align=\"center\" />");
					break;

				case Justify:
					template.append("<ade:styling-rule selector=\"body\" text-align=\"justify\" />");
					break;

				case Right:
					template.append("<ade:styling-rule selector=\"body\" text-align=\"right\" />");
					break;

				default:
					break;
				}

				template.append("</ade:style>");
				template.append("</ade:template>");

				// Both parameters go through applyParameter. It takes the state lock again, which
				// is allowed because Java monitors are reentrant.
				applyParameter("css", css.toString(), restoreState);
				applyParameter("xpgtTemplate", template.toString(), restoreState);
			}
		}
	}

	/**
	 * Refreshes the table of contents and the locations of all bookmarks, highlights and search results.
	 */
	private void updateMarkupLocations() {
		// Runs only while a document is open. The table of contents is read and flattened outside
		// the lock with a four-space indent, and then swapped into the manager under the lock. For
		// bookmarks, highlights and search results, a copy is taken under the lock and the
		// document refreshes each location (both ends for ranges). One changed event then follows
		// for each kind.
		if (state.isDocumentOpen()) {
			MarkupManager markupManager = state.getMarkupManager();
			List tableOfContents = state.document.getTableOfContents();
			List<TocItem> tocItems = new ArrayList<TocItem>();
			flattenToc(tocItems, tableOfContents, "", "    ");

			synchronized (state) {
				markupManager.clearTableOfContents();
				markupManager.addTableOfContentsItems(tocItems);
			}

			List<IBookmarkModel> bookmarks;
			synchronized (state) {
				bookmarks = new ArrayList<IBookmarkModel>(markupManager.getBookmarks());
			}
			for (IBookmarkModel bookmark : bookmarks) {
				state.document.updateMarkupLocation(bookmark.getLocation());
			}
			markupManager.emitBookmarksChanged();

			List<IHighlightModel> highlights;
			synchronized (state) {
				highlights = new ArrayList<IHighlightModel>(markupManager.getHighlights());
			}
			for (IHighlightModel highlight : highlights) {
				state.document.updateMarkupLocation(highlight.getLocationStart());
				state.document.updateMarkupLocation(highlight.getLocationEnd());
			}
			markupManager.emitHighlightsChanged();

			List<ISearchResultModel> searchResults;
			synchronized (state) {
				searchResults = new ArrayList<ISearchResultModel>(markupManager.getSearchResults());
			}
			for (ISearchResultModel searchResult : searchResults) {
				state.document.updateMarkupLocation(searchResult.getLocationStart());
				state.document.updateMarkupLocation(searchResult.getLocationEnd());
			}
			markupManager.emitSearchResultsChanged();
		}
	}

	/**
	 * Attaches every bookmark from the snapshot that isBookmarkOnPage places on the page. A null
	 * list attaches nothing.
	 */
	private void addBookmarksToPage(PageModel page, List bookmarks) {
		if (bookmarks != null) {
			for (IBookmarkModel bookmark : (List<IBookmarkModel>) bookmarks) {
				if (isBookmarkOnPage(page, bookmark)) {
					page.addBookmark(bookmark);
				}
			}
		}
	}

	/**
	 * Each call queues another task built on the same runnable.
	 */
	private void enqueueGenerateViewCache() {
		synchronized (state) {
			this.taskQueue.enqueue(new ReadingTask(generateViewCacheTask,
					DocumentController$ReadingTaskType.GenerateViewCache));
		}
	}

	/**
	 * Sent from the Close task after the state has reset the document.
	 */
	private void emitCloseEvent() {
		synchronized (documentStateListeners) {
			for (int i = 0; i < documentStateListeners.size(); ++i) {
				try {
					EventListener tempListener = documentStateListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IDocumentStateListener listener = (IDocumentStateListener) tempListener.getListener();
						if (handler == null) {
							listener.onCloseEvent();
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCloseEvent();
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * Adds a bookmark.
	 * 
	 * @param bookmark
	 *            The bookmark.
	 */
	@Override
	public void addBookmark(final IBookmarkModel bookmark, final boolean report) {
		// Bookmarks without a location are ignored. The manager gets the bookmark immediately,
		// while AddBookmarkTask attaches it to pages and reports it when it runs on the document
		// thread.
		if (bookmark == null || bookmark.getLocation() == null) {
			return;
		}

		synchronized (state) {
			state.getMarkupManager().addBookmark(bookmark);
			ReadingTask rTask = new ReadingTask(new AddBookmarkTask(this, bookmark, report),
					DocumentController$ReadingTaskType.AddBookmark);
			this.taskQueue.enqueue(rTask);
		}
	}

	/**
	 * Adds a highlight.
	 * 
	 * @param highlight
	 *            The highlight
	 */
	@Override
	public void addHighlight(final IHighlightModel highlight, final boolean report) {
		// Both ends are required because the overlap tests read both page positions. The manager
		// is updated now. The task then attaches the highlight to previous, current and next in
		// turn and emits the added event.
		if (highlight == null || highlight.getLocationStart() == null || highlight.getLocationEnd() == null) {
			return;
		}

		synchronized (state) {
			state.getMarkupManager().addHighlight(highlight);
			Runnable parseTask = new Runnable() {
				@Override
				public void run() {
					addHighlightToPageGroup(state.getPagesPrevious(), highlight);
					addHighlightToPageGroup(state.getPagesCurrent(), highlight);
					addHighlightToPageGroup(state.getPagesNext(), highlight);
					emitHighlightAdded(highlight, report);
				}
			};
			ReadingTask rTask = new ReadingTask(parseTask, DocumentController$ReadingTaskType.AddHighlight);
			this.taskQueue.enqueue(rTask);
		}
	}

	@Override
	public void addSearchResult(final ISearchResultModel searchResult) {
		// Same flow as addHighlight, but queued as UpdateMarkup and with no event once the result
		// is attached.
		if (searchResult == null || searchResult.getLocationStart() == null || searchResult.getLocationEnd() == null) {
			return;
		}

		synchronized (state) {
			state.getMarkupManager().addSearchResult(searchResult);
			Runnable parseTask = new Runnable() {
				@Override
				public void run() {
					addSearchResultToPageGroup(state.getPagesPrevious(), searchResult);
					addSearchResultToPageGroup(state.getPagesCurrent(), searchResult);
					addSearchResultToPageGroup(state.getPagesNext(), searchResult);
				}
			};
			ReadingTask rTask = new ReadingTask(parseTask, DocumentController$ReadingTaskType.UpdateMarkup);
			this.taskQueue.enqueue(rTask);
		}
	}

	/**
	 * Checks whether we can turn back another page.
	 * 
	 * @return True if we can turn this page, false otherwise.
	 */
	@Override
	public boolean canTurnBackward() {
		// In LeftToRight flow, backward means the lower page has a previous page. In RightToLeft
		// flow it means the higher page has a next page. Either way that page must be populated.
		// Any other flow, or a closed document, gives false.
		synchronized (state) {
			boolean canTurn = false;

			if (state.isDocumentOpen()) {

				IPageGroupModel activePageGroup = state.getPagesCurrent();
				if (state.getPageFlow() == ReadingEnums.PageFlowEnum.LeftToRight) {
					if (activePageGroup.getLowerPage().isPopulated() && activePageGroup.getLowerPage().canPrevious()) {
						canTurn = true;
					}
				} else if (state.getPageFlow() == ReadingEnums.PageFlowEnum.RightToLeft) {
					if (activePageGroup.getHigherPage().isPopulated() && activePageGroup.getHigherPage().canNext()) {
						canTurn = true;
					}
				}
			}

			return canTurn;
		}
	}

	/**
	 * Checks whether we can turn forward another page.
	 * 
	 * @return True if we can turn this page, false otherwise.
	 */
	@Override
	public boolean canTurnForward() {
		// The mirror of canTurnBackward. Forward in LeftToRight checks the higher page's next
		// page, and in RightToLeft the lower page's previous page.
		synchronized (state) {
			boolean canTurn = false;

			if (state.isDocumentOpen()) {

				IPageGroupModel activePageGroup = state.getPagesCurrent();

				if (state.getPageFlow() == ReadingEnums.PageFlowEnum.LeftToRight) {
					if (activePageGroup.getHigherPage().isPopulated() && activePageGroup.getHigherPage().canNext()) {
						canTurn = true;
					}
				} else if (state.getPageFlow() == ReadingEnums.PageFlowEnum.RightToLeft) {
					if (activePageGroup.getLowerPage().isPopulated() && activePageGroup.getLowerPage().canPrevious()) {
						canTurn = true;
					}
				}
			}

			return canTurn;
		}
	}

	/**
	 * Cancels pending rendering; page area renderings are also removed from the task queue.
	 * 
	 * @param renderState
	 *            The kind of rendering to cancel, or {@code null}.
	 */
	@Override
	public void cancelRender(DocumentControllerState$RenderState renderState) {
		// Only PageArea also removes the queued RenderPageArea tasks. The state is told to cancel
		// for every value, including the null that clearPages passes.
		synchronized (state) {

			if (renderState == DocumentControllerState$RenderState.PageArea) {
				this.taskQueue.removeType(DocumentController$ReadingTaskType.RenderPageArea);
			}

			state.cancelRender(renderState);
		}
	}

	@Override
	public void clearPages() {
		// Runs on the caller's thread. The jump methods call it before queuing, so old pages
		// disappear before the new ones load.
		synchronized (state) {
			cancelRender(null);
			state.resetPages();
		}
	}

	/**
	 * Clears the search results from all cached page models.
	 */
	@Override
	public void clearSearchResults() {
		// Runs synchronously, with no task. The manager and all three cached groups are cleared
		// together.
		synchronized (state) {
			state.getMarkupManager().clearSearchResults();
			((PageGroupModel) state.getPagesPrevious()).clearSearchResults();
			((PageGroupModel) state.getPagesCurrent()).clearSearchResults();
			((PageGroupModel) state.getPagesNext()).clearSearchResults();
		}
	}

	/**
	 * Queues a task to close the document.
	 */
	@Override
	public void close() {
		// Pages and their textures are destroyed at once on the caller's thread. The document
		// reset and the close event happen only when the queued Close task runs.
		synchronized (state) {
			destroyPages();
			Runnable parseTask = new Runnable() {
				@Override
				public void run() {
					state.resetDocument();
					emitCloseEvent();
				}
			};
			ReadingTask rTask = new ReadingTask(parseTask, DocumentController$ReadingTaskType.Close);
			this.taskQueue.enqueue(rTask);
		}
	}

	@Override
	public void destroyPages() {
		// Same as clearPages, plus releasing the page textures.
		synchronized (state) {
			cancelRender(null);
			state.resetPages();
			state.releasePageTextures();
		}
	}

	/**
	 * Same dispatch as the other document state events, sent when preparing a book begins.
	 */
	@Override
	public void emitBeginPreparingBook() {
		synchronized (documentStateListeners) {
			for (int i = 0; i < documentStateListeners.size(); ++i) {
				try {
					EventListener tempListener = documentStateListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IDocumentStateListener listener = (IDocumentStateListener) tempListener.getListener();
						if (handler == null) {
							listener.onBeginPreparingBook();
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onBeginPreparingBook();
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	/**
	 * The matching end event for emitBeginPreparingBook.
	 */
	@Override
	public void emitEndPreparingBook() {
		synchronized (documentStateListeners) {
			for (int i = 0; i < documentStateListeners.size(); ++i) {
				try {
					EventListener tempListener = documentStateListeners.get(i);
					if (tempListener != null) {
						Handler handler = tempListener.getHandler();
						final IDocumentStateListener listener = (IDocumentStateListener) tempListener.getListener();
						if (handler == null) {
							listener.onEndPreparingBook();
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onEndPreparingBook();
								}
							});
						}
					}
				} catch (Exception exception) {
					Logger.e(logTag, Utility.stack2string(exception));
				}
			}
		}
	}

	@Override
	public IDocumentControllerState getState() {
		// Returns the live state object itself, the same one this controller locks on.
		return state;
	}

	@Override
	public boolean hasPreviousJumpLocation() {
		// True while at least one past location remains to jump back to.
		synchronized (state) {
			return !state.getPastLocations().isEmpty();
		}
	}

	/**
	 * Checks if a location is currently visible on the screen.
	 * 
	 * @param location
	 *            Serialized location.
	 * @param listener
	 *            Listener to get result.
	 */
	@Override
	public void isLocationVisible(final byte[] location, final ICheckLocationIsVisibleListener listener) {
		// The check runs on the document thread against whatever group is current at that time.
		// The listener is called directly on that thread with the result, whether the current
		// group is completely populated, and the same location array.
		synchronized (state) {
			Runnable checkLocationTask = new Runnable() {
				@Override
				public void run() {
					boolean result = state.isVisible(location);
					listener.onChecked(result, ((PageGroupModel) state.getPagesCurrent()).isCompletelyPopulated(), location);
				}
			};
			this.taskQueue.enqueue(new ReadingTask(checkLocationTask,
					DocumentController$ReadingTaskType.CheckLocationVisibility));
		}
	}

	/**
	 * @return true if the document is open, false otherwise
	 */
	@Override
	public boolean isOpen() {
		// Reads the open flag without taking the state lock.
		return state.isDocumentOpen();
	}

	/**
	 * Checks if the document controller is up and running.
	 * 
	 * @return {@code true} if the document controller is running.
	 */
	@Override
	public boolean isRunning() {
		// True only while the document thread is alive, which is after run has started it and
		// before it ends.
		return this.documentThread.isAlive();
	}

	/**
	 * Queues a task to load a page based on the page index.
	 * 
	 * @param page
	 *            The page index.
	 */
	@Override
	public void jumpToIntrinsicPage(final int page, final boolean addToPastLocations) {
		// The page index is turned into a location only on the document thread. The task then
		// repopulates the groups around it and reports the jump finished with that location.
		clearPages();
		Runnable jumpToReflowablePageTask = new Runnable() {
			@Override
			public void run() {
				ILocationModel location = state.document.getLocationFromIntrinsicPage(page);
				updatePageGroup(location, addToPastLocations);
				emitJumpFinish(location);
			}
		};
		this.taskQueue.enqueue(new ReadingTask(jumpToReflowablePageTask, DocumentController$ReadingTaskType.ChangePage));
	}

	/**
	 * Queues a task to load a specific page.
	 * 
	 * @param location
	 *            The location to jump to.
	 */
	@Override
	public void jumpToLocation(final ILocationModel location, final boolean addToPastLocations) {
		// A null location returns before any page is cleared.
		if (location == null) {
			return;
		}

		clearPages();
		Runnable setLocationTask = new Runnable() {
			@Override
			public void run() {
				updatePageGroup(location, addToPastLocations);
				emitJumpFinish(location);
			}
		};
		this.taskQueue.enqueue(new ReadingTask(setLocationTask, DocumentController$ReadingTaskType.ChangePage));
	}

	/**
	 * Queues a task to go to a specific position within the book.
	 * 
	 * @param percentage
	 *            The position inside the book to go to.
	 */
	@Override
	public void jumpToPagePosition(final double percentage, final boolean addToPastLocations) {
		// The percentage is passed to the document unchanged for conversion to a location.
		clearPages();
		Runnable jumpToPercentageTask = new Runnable() {
			@Override
			public void run() {
				ILocationModel location = state.document.getLocationFromPagePosition(percentage);
				updatePageGroup(location, addToPastLocations);
				emitJumpFinish(location);
			}
		};
		this.taskQueue.enqueue(new ReadingTask(jumpToPercentageTask, DocumentController$ReadingTaskType.ChangePage));
	}

	/**
	 * Jumps to the previously stored location in the stack.
	 */
	@Override
	public void jumpToPreviousLocation() {
		// The popped location is jumped to with addToPastLocations false, so the location being
		// left is not pushed. The history event is sent after the lock is released, even when
		// nothing was popped.
		synchronized (state) {
			if (hasPreviousJumpLocation()) {
				jumpToLocation(state.takePastLocation(), false);
			}
		}

		emitJumpHistoryChanged(hasPreviousJumpLocation());
	}

	/**
	 * Queues a task to load a page based on the serialized location.
	 * 
	 * @param location
	 *            The serialized location.
	 */
	@Override
	public void jumpToSerializedLocation(final byte[] location, final boolean addToPastLocations) {
		// The byte array is passed to the document unchanged when the task runs. It is not copied.
		clearPages();
		Runnable jumpToLocationTask = new Runnable() {
			@Override
			public void run() {
				ILocationModel target = state.document.getLocationFromSerialized(location);
				updatePageGroup(target, addToPastLocations);
				emitJumpFinish(target);
			}
		};
		this.taskQueue.enqueue(new ReadingTask(jumpToLocationTask, DocumentController$ReadingTaskType.ChangePage));
	}

	/**
	 * Queues a task to open the document.
	 * 
	 * @param path
	 *            Absolute filesystem path to the document.
	 * @param documentType
	 *            Type of document (epub, pdf, etc).
	 * @param secondaryDocumentType
	 *            Alternate type.
	 * @param rotation
	 *            Rotation.
	 * @param serializedLocation
	 *            Serialized location to open to.
	 * @param percentageComplete
	 *            Position within the book.
	 * @param overrideLabel
	 *            Alternate label.
	 */
	@Override
	public void open(final String path, final ReadingEnums.DocumentType documentType,
			final ReadingEnums.DocumentType secondaryDocumentType, final int rotation, final byte[] serializedLocation,
			final float percentageComplete, final String overrideLabel) {
		// Nothing is opened on the caller's thread. The whole sequence runs as one Open task.
		synchronized (state) {
			Runnable openTask = new Runnable() {
				@Override
				public void run() {
					// Style templates are restored with restoreState true, then markup is
					// refreshed and the pages around the restored location are populated, only if
					// the document opened. The open event is sent either way, with the error from
					// loadDocument.
					ReaderErrors.DocumentOpenErrors error = state.loadDocument(path, documentType,
							secondaryDocumentType, rotation, serializedLocation, overrideLabel, percentageComplete);
					if (state.isDocumentOpen()) {
						restoreStyleTemplates();
						updateMarkupLocations();
						updatePageGroup(state.getCurrentLocation(), false);
					}
					emitOpenEvent(error);
				}
			};
			this.taskQueue.enqueue(new ReadingTask(openTask, DocumentController$ReadingTaskType.Open));
		}
	}

	@Override
	public void registerListener(final IDocumentStateListener listener, final Handler handler) {
		// The Handler may be null. Events then reach the listener on whatever thread emits them,
		// which for most events is the document thread.
		synchronized (documentStateListeners) {
			documentStateListeners.add(listener, handler);
		}
	}

	@Override
	public void registerListener(final IMarkupListener listener, final Handler handler) {
		synchronized (markupListeners) {
			markupListeners.add(listener, handler);
		}
	}

	@Override
	public void registerListener(final ITextSelectionListener listener, final Handler handler) {
		synchronized (textSelectionListeners) {
			textSelectionListeners.add(listener, handler);
		}
	}

	/**
	 * Releases the zoom textures of the cached page models.
	 */
	@Override
	public void releaseZoomTextures() {
		// Delegates to the state without taking its lock.
		state.releaseZoomTextures();
	}

	@Override
	public void reloadPages() {
		// Pages clear now. The ChangePage task later repopulates around the current location
		// without adding to the jump history.
		clearPages();

		synchronized (state) {
			Runnable reloadTask = new Runnable() {
				@Override
				public void run() {
					updatePageGroup(state.getCurrentLocation(), false);
				}
			};
			this.taskQueue.enqueue(new ReadingTask(reloadTask, DocumentController$ReadingTaskType.ChangePage));
		}
	}

	/**
	 * Removes a bookmark from a page.
	 * 
	 * @param bookmark
	 *            The bookmark.
	 */
	@Override
	public void removeBookmark(final IBookmarkModel bookmark, final boolean report) {
		// The manager forgets the bookmark immediately. The task later removes it from the three
		// cached groups and emits the removed event.
		synchronized (state) {
			state.getMarkupManager().removeBookmark(bookmark);
			Runnable parseTask = new Runnable() {
				@Override
				public void run() {
					// A one-element list lets the group method built for many bookmarks handle a
					// single one.
					List<IBookmarkModel> removed = Collections.singletonList(bookmark);
					((PageGroupModel) state.getPagesPrevious()).removeBookmarks(removed);
					((PageGroupModel) state.getPagesCurrent()).removeBookmarks(removed);
					((PageGroupModel) state.getPagesNext()).removeBookmarks(removed);
					emitBookmarkRemoved(bookmark, report);
				}
			};
			ReadingTask rTask = new ReadingTask(parseTask, DocumentController$ReadingTaskType.RemoveBookmark);
			this.taskQueue.enqueue(rTask);
		}
	}

	/**
	 * Removes a highlight from a page.
	 * 
	 * @param highlight
	 *            The highlight.
	 */
	@Override
	public void removeHighlight(final IHighlightModel highlight, final boolean report) {
		synchronized (state) {
			state.getMarkupManager().removeHighlight(highlight);
			Runnable parseTask = new Runnable() {
				@Override
				public void run() {
					List<IHighlightModel> removed = Collections.singletonList(highlight);
					((PageGroupModel) state.getPagesPrevious()).removeHighlights(removed);
					((PageGroupModel) state.getPagesCurrent()).removeHighlights(removed);
					((PageGroupModel) state.getPagesNext()).removeHighlights(removed);
					emitHighlightRemoved(highlight, report);
				}
			};
			ReadingTask rTask = new ReadingTask(parseTask, DocumentController$ReadingTaskType.RemoveHighlight);
			this.taskQueue.enqueue(rTask);
		}
	}

	/**
	 * Queues a task to render an area of a page.
	 * 
	 * @param page
	 *            Page model.
	 * @param pageAreaRect
	 *            Area of the page to render.
	 * @param highResOverPreviewZoom
	 *            Zoom factor.
	 */
	@Override
	public void renderPageArea(final IPageModel page, final RectF pageAreaRect, final float highResOverPreviewZoom) {
		// Queued as RenderPageArea, so cancelRender with PageArea can remove it before it runs.
		synchronized (state) {
			// The rectangle and page are copied now. The render fills the copy, and the result is
			// handed to the caller's page only while that page is still current.
			final RectF areaRect = new RectF(pageAreaRect);
			final PageModel userPage = new PageModel(page);
			ReadingTask rendertask = new ReadingTask(new RenderPageAreaTask(this, userPage, areaRect,
					highResOverPreviewZoom, page), DocumentController$ReadingTaskType.RenderPageArea);

			this.taskQueue.enqueue(rendertask);
		}
	}

	/**
	 * Replaces all of the bookmarks in the model.
	 * 
	 * @param bookmarks
	 *            A list of bookmarks.
	 */
	@Override
	public void replaceBookmarks(List<? extends IBookmarkModel> bookmarks, final boolean report) {
		// Lists are compared with contains, so equality is by equals. Removed bookmarks leave the
		// manager and cached pages at once. Added ones have their locations refreshed and are
		// attached on the document thread, and only when there are any, followed by a bookmarks
		// changed event. bookmarks must not be null.
		synchronized (state) {
			// Example: current {A, B} and new {B, C} give removed {A} and added {C}. Each contains
			// call scans a list, so the cost grows with the product of the two sizes.
			final List<IBookmarkModel> added = new ArrayList<IBookmarkModel>();
			List<IBookmarkModel> removed = new ArrayList<IBookmarkModel>();
			List<IBookmarkModel> current = new ArrayList<IBookmarkModel>(state.getMarkupManager().getBookmarks());

			for (IBookmarkModel bookmark : current) {
				if (!bookmarks.contains(bookmark)) {
					removed.add(bookmark);
				}
			}

			state.getMarkupManager().removeBookmarks(removed);
			((PageGroupModel) state.getPagesPrevious()).removeBookmarks(removed);
			((PageGroupModel) state.getPagesCurrent()).removeBookmarks(removed);
			((PageGroupModel) state.getPagesNext()).removeBookmarks(removed);

			for (IBookmarkModel bookmark : bookmarks) {
				if (!current.contains(bookmark)) {
					added.add(bookmark);
				}
			}

			state.getMarkupManager().addBookmarks(added);

			if (!added.isEmpty()) {
				ReadingTask rTask = new ReadingTask(new AddBookmarksTask(this, added),
						DocumentController$ReadingTaskType.UpdateMarkup);
				this.taskQueue.enqueue(rTask);
			}
		}
	}

	/**
	 * Replaces all of the highlights in the model.
	 * 
	 * @param highlights
	 *            A list of highlights.
	 */
	@Override
	public void replaceHighlights(List<? extends IHighlightModel> highlights, final boolean report) {
		// Same diffing as replaceBookmarks. Added highlights have their locations refreshed and are
		// attached only to the previous, current and next groups, followed by a highlights
		// changed event.
		synchronized (state) {
			// Example: current {H1, H2} and new {H2} give removed {H1} and nothing added. No task
			// is queued in that case.
			final List<IHighlightModel> added = new ArrayList<IHighlightModel>();
			List<IHighlightModel> removed = new ArrayList<IHighlightModel>();
			List<IHighlightModel> current = new ArrayList<IHighlightModel>(state.getMarkupManager().getHighlights());

			for (IHighlightModel highlight : current) {
				if (!highlights.contains(highlight)) {
					removed.add(highlight);
				}
			}

			state.getMarkupManager().removeHighlights(removed);
			((PageGroupModel) state.getPagesPrevious()).removeHighlights(removed);
			((PageGroupModel) state.getPagesCurrent()).removeHighlights(removed);
			((PageGroupModel) state.getPagesNext()).removeHighlights(removed);

			for (IHighlightModel highlight : highlights) {
				if (!current.contains(highlight)) {
					added.add(highlight);
				}
			}

			state.getMarkupManager().addHighlights(added);

			if (!added.isEmpty()) {
				ReadingTask rTask = new ReadingTask(new AddHighlightsTask(this, added),
						DocumentController$ReadingTaskType.UpdateMarkup);
				this.taskQueue.enqueue(rTask);
			}
		}
	}

	/**
	 * Replaces all of the search results in the model.
	 * 
	 * @param results
	 *            A list of search results.
	 */
	@Override
	public void replaceSearchResults(List<? extends ISearchResultModel> results) {
		// There is no diff here. Every result is cleared and then re-added. An empty list clears
		// without queuing, and a null list throws at isEmpty. The task iterates the caller's list
		// when it runs, so changes made to that list before then change what is attached.
		synchronized (state) {
			state.getMarkupManager().clearSearchResults();
			state.getMarkupManager().addSearchResults(results);
			((PageGroupModel) state.getPagesPrevious()).clearSearchResults();
			((PageGroupModel) state.getPagesCurrent()).clearSearchResults();
			((PageGroupModel) state.getPagesNext()).clearSearchResults();

			if (!results.isEmpty()) {
				final List<? extends ISearchResultModel> searchResults = results;
				Runnable parseTask = new Runnable() {
					@Override
					public void run() {
						for (ISearchResultModel searchResult : searchResults) {
							addSearchResultToPageGroup(state.getPagesPrevious(), searchResult);
							addSearchResultToPageGroup(state.getPagesCurrent(), searchResult);
							addSearchResultToPageGroup(state.getPagesNext(), searchResult);
						}
					}
				};
				ReadingTask rTask = new ReadingTask(parseTask, DocumentController$ReadingTaskType.UpdateMarkup);
				this.taskQueue.enqueue(rTask);
			}
		}
	}

	/**
	 * Starts the thread.
	 */
	@Override
	public void run() {
		// Starts the thread only when it is not alive. An IllegalThreadStateException from start
		// is caught and ignored, which covers a second call racing past the isAlive check.
		try {
			if (!this.documentThread.isAlive()) {
				this.documentThread.start();
			}
		} catch (IllegalThreadStateException itse) {
			// the thread may already have been started
		}
	}

	@Override
	public void selectText(final IPageGroupModel selectedPageGroup, final IPageModel lowerSelectionPage,
			final int rawSelectionStart, final int rawSelectionEnd, final IPageModel higherSelectionPage,
			final ILocationModel firstParagraphLocation) {
		// The pages are copied now. If both are the same page or the higher one is null, a single
		// copy serves as both ends. The document selects on the copies, and only a successful
		// selection is copied back to the caller's page objects. The task goes into the queue
		// through replace rather than enqueue.
		synchronized (state) {
			final PageModel originalSelectedPage = (PageModel) lowerSelectionPage;
			final PageModel originalSelectedPage2 = (PageModel) higherSelectionPage;
			final PageModel lowerPage;
			final PageModel higherPage;

			if (originalSelectedPage == originalSelectedPage2 || originalSelectedPage2 == null) {
				lowerPage = new PageModel(lowerSelectionPage);
				higherPage = lowerPage;
			} else {
				lowerPage = new PageModel(lowerSelectionPage);
				higherPage = new PageModel(originalSelectedPage2);
			}

			Runnable selectTextTask = new Runnable() {
				@Override
				public void run() {
					boolean selected = state.document.selectText(lowerPage, rawSelectionStart, rawSelectionEnd,
							higherPage, firstParagraphLocation);
					if (selected) {
						originalSelectedPage.setSelection(lowerPage);
						if (originalSelectedPage2 != null) {
							originalSelectedPage2.setSelection(higherPage);
						}
					}
					emitSelectText(selected);
				}
			};

			ReadingTask rTask = new ReadingTask(selectTextTask, DocumentController$ReadingTaskType.GetText);
			this.taskQueue.replace(rTask);
		}
	}

	@Override
	public void setFontScale(int scale) {
		// Builds a changed copy of the current layout. setPageLayout reloads only if the copy
		// differs by equals.
		synchronized (state) {
			PageLayoutModel styleOverrides = new PageLayoutModel(state.getPageLayout());
			styleOverrides.setFontScale(scale);
			setPageLayout(styleOverrides);
		}
	}

	/**
	 * Sets the line height.
	 * 
	 * @param lineHeight
	 *            Height of a line.
	 */
	@Override
	public void setLineHeight(ReadingEnums.LineHeightEnum lineHeight) {
		// Nothing happens when the value is unchanged. Otherwise the templates are rebuilt with
		// restoreState false, which queues SetParameter tasks for EPUB documents.
		synchronized (state) {
			if (state.getLineHeight() != lineHeight) {
				state.setLineHeight(lineHeight);
				updateStyleTemplates(false);
			}
		}
	}

	/**
	 * Sets the margins.
	 * 
	 * @param margins
	 *            Margins size.
	 */
	@Override
	public void setMargins(ReadingEnums.MarginsEnum margins) {
		// Same pattern as setLineHeight, applied to the margins.
		synchronized (state) {
			if (state.getMargins() != margins) {
				state.setMargins(margins);
				updateStyleTemplates(false);
			}
		}
	}

	/**
	 * @param flow
	 *            Direction of the page flow.
	 */
	@Override
	public void setPageFlow(ReadingEnums.PageFlowEnum flow) {
		// The state changes under the lock. The document gets the new flow through a SetParameter
		// task, and the page count is emitted at once from the current state.
		synchronized (state) {
			state.setPageFlow(flow);
		}
		final ReadingEnums.PageFlowEnum finalFlow = flow;
		ReadingTask pageFlowTask = new ReadingTask(new Runnable() {
			@Override
			public void run() {
				state.document.setPageFlow(finalFlow);
			}
		}, DocumentController$ReadingTaskType.SetParameter);
		this.taskQueue.enqueue(pageFlowTask);
		emitCurrentPageCount();
	}

	/**
	 * Sets the page layout and reloads the pages if it changed.
	 * 
	 * @param layout
	 *            The page layout model.
	 * @return true if the layout was changed
	 */
	@Override
	public boolean setPageLayout(IPageLayoutModel layout) {
		// A null or equal layout returns false and changes nothing. On a change the pages are
		// cleared and the layout is stored now. The document gets the layout in the
		// ChangePageLayout task.
		synchronized (state) {
			if (layout != null && !layout.equals(state.getPageLayout())) {
				clearPages();
				state.setPageLayout(layout);

				Runnable setPageLayoutTask = new Runnable() {
					@Override
					public void run() {
						// The document takes the new layout first; it can change the page count.
						if (state.isDocumentOpen() && state.document.setLayout(state.getPageLayout())) {
							// The document's total page count is copied into the state only when
							// setLayout reports a change.
							state.setTotalPageCount(state.document.getTotalPageCount());
						}
						// Repopulates around the current location even when the document is
						// closed. In that case updatePageGroup returns at its own open check.
						updatePageGroup(state.getCurrentLocation(), false);
					}
				};
				this.taskQueue.enqueue(new ReadingTask(setPageLayoutTask,
						DocumentController$ReadingTaskType.ChangePageLayout));

				return true;
			}
		}
		return false;
	}

	@Override
	public void setPageShift(ReadingEnums.PageShiftEnum pageShift) {
		// The state returns the group that must be refilled after the shift, or null if none does.
		// The group is populated relative to the current group at the most recent offset.
		synchronized (state) {
			IPageGroupModel backgroundPageGroup = state.setPageShift(pageShift);
			if (backgroundPageGroup != null) {
				// populate the page group returned by the shift
				enqueuePageGroupTask(state.getCurrentLocation(), state.getMostRecentOffset(), backgroundPageGroup,
						state.getPagesCurrent(), DocumentController$ReadingTaskType.PopulateBackgroundPageGroup, false);
			}
		}

		emitCurrentPageCount();
	}

	@Override
	public void setPageTheme(PageThemeModel pageTheme) {
		synchronized (state) {
			// This compares by reference. Passing the same theme object again, even after changing
			// it, does not rebuild the templates.
			if (state.getPageTheme() != pageTheme) {
				state.setPageTheme(pageTheme);
				updateStyleTemplates(false);
			}
		}
	}

	@Override
	public void setPagesVisible(ReadingEnums.PagesVisibleEnum paneType) {
		// Only the state is updated. No task is queued and no pages are reloaded here.
		synchronized (state) {
			state.updatePagesVisible(paneType);
		}
	}

	/**
	 * Sets a parameter.
	 * 
	 * @param name
	 *            Name of the parameter.
	 * @param value
	 *            Value of the parameter.
	 */
	@Override
	public void setParameter(String name, String value) {
		// Always queues a SetParameter task, because restoreState is false.
		applyParameter(name, value, false);
	}

	/**
	 * Sets the text alignment.
	 * 
	 * @param textAlignment
	 *            Type of text alignment.
	 */
	@Override
	public void setTextAlignment(ReadingEnums.TextAlignmentEnum textAlignment) {
		// Same pattern as setLineHeight, applied to the text alignment.
		synchronized (state) {
			if (state.getTextAlignment() != textAlignment) {
				state.setTextAlignment(textAlignment);
				updateStyleTemplates(false);
			}
		}
	}

	@Override
	public void startSearch(final String query, final boolean forward, final ILocationModel startLocation,
			boolean matchDiacritics, final ISearchListener searchListener, final ReadingEnums.TextType searchType,
			final int startBookIndex, final int startPercent, final int resultCount) {

		// Any running search is stopped before the new one is queued.
		synchronized (this.state) {
			if (state.isSearching()) {
				stopSearch();
			}
			Runnable beginSearchTask = new Runnable() {
				@Override
				public void run() {
					state.setSearching(true);
					// Each search call finds the next match, going on from the end of the last one (or its
					// start when searching backward), until resultCount matches or a stop.
					List<SearchResultModel> results = new ArrayList<SearchResultModel>();
					ILocationModel location = startLocation;
					// The searching flag is the loop's stop signal, and stopSearch clears it.
					// Example: resultCount 3, forward, matches m1 and m2, then null. The loop
					// leaves with two results and the second search started at m1's end. A
					// resultCount of 0 runs no search.
					while (results.size() < resultCount && state.isSearching()) {
						SearchResultModel result = state.document.search(query, forward, location, searchType,
								startBookIndex, startPercent);
						if (result == null) {
							break;
						}
						location = forward ? result.getLocationEnd() : result.getLocationStart();
						results.add(result);
					}
					// Progress events are sent only after the loop, one per result, followed by
					// the complete event with the same list.
					state.setSearching(false);
					if (results != null) {
						for (SearchResultModel result : results) {
							emitSearchProgress(searchListener, result);
						}
					}
					emitSearchComplete(searchListener, results);
				}
			};
			this.taskQueue.enqueue(new ReadingTask(beginSearchTask, DocumentController$ReadingTaskType.Search));

		}
	}

	@Override
	public void stopSearch() {
		// Acts only while searching with an open document. The flag is cleared first, and then the
		// document is asked to cancel its running search.
		synchronized (state) {
			if (state.isSearching() && state.isDocumentOpen()) {
				state.setSearching(false);
				state.document.cancelSearch();
			}
		}
	}

	/**
	 * Removes the bookmarks of the given page group, or of the given page if there is no group. If no bookmark was
	 * removed, a bookmark is added at the start of the given page.
	 * 
	 * @return true if a bookmark was removed or added
	 */
	@Override
	public boolean toggleBookmark(IPageModel currentPage, IPageGroupModel currentPageGroup, boolean report) {
		// With a group, every page is checked, and once any page has had bookmarks the flag stays
		// set through the OR. Example: P1 with no bookmarks and P2 with two gives a false flag on
		// P1 and true on P2, so both of P2's bookmarks are removed and true is returned. Removal
		// goes from the last index down through removeBookmark. When nothing is removed,
		// currentPage must not be null.
		synchronized (state) {

			boolean removedBookmark = false;

			if (currentPageGroup != null) {
				for (IPageModel page : (Iterable<IPageModel>) currentPageGroup) {
					List<? extends IBookmarkModel> pageBookmarks = page.getBookmarks();

					removedBookmark |= pageBookmarks.size() > 0;

					if (removedBookmark) {
						for (int i = pageBookmarks.size() - 1; i >= 0; --i) {
							removeBookmark(pageBookmarks.get(i), report);
						}
					}
				}

				if (removedBookmark) {
					return true;
				}
			} else {
				List<? extends IBookmarkModel> pageBookmarks = currentPage.getBookmarks();

				removedBookmark = pageBookmarks.size() > 0;

				if (removedBookmark) {
					for (int i = pageBookmarks.size() - 1; i >= 0; --i) {
						removeBookmark(pageBookmarks.get(i), report);
					}

					return true;
				}
			}

			// If no bookmark was removed, we add a new one at the start of the page.
			if (!removedBookmark && currentPage.isPopulated()) {
				BookmarkModel bookmark = new BookmarkModel();
				bookmark.setLocation(currentPage.getLocationStart());
				this.addBookmark(bookmark, report);
				return true;
			}

			return false;
		}
	}

	/**
	 * Toggles a maskLink.
	 * 
	 * @param maskLink
	 *            Model of the maskLink.
	 */
	@Override
	public void toggleMaskLink(MaskLinkModel maskLink) {

		// The toggle and the mask updates run synchronously on the caller's thread. Every page in
		// every group from the state's iterator gets the link id and the new toggled state.
		synchronized (this.state) {
			maskLink.toggle();

			// iterate through pagegroups, updating masks on the pages in each
			Iterator pageGroupIterator = state.getPageGroupIterator();
			while (pageGroupIterator.hasNext()) {
				IPageGroupModel currentPageGroup = (IPageGroupModel) pageGroupIterator.next();
				for (IPageModel page : (Iterable<IPageModel>) currentPageGroup) {
					page.updateMask(maskLink.getId(), maskLink.isToggled());
				}
			}
		}
	}

	/**
	 * Moves forwards or backwards in the list of pages using a shift of 1.
	 * 
	 * @param forward
	 *            True means forward, false means backward.
	 */
	@Override
	public void turnPage(boolean forward) {
		// The state returns the group that now needs refilling. The group that was current before
		// the turn is kept as the anchor for that refill.
		synchronized (state) {
			if (!state.isDocumentOpen()) {
				return;
			}

			IPageGroupModel pageGroup = state.getPagesCurrent();

			IPageGroupModel backgroundPageGroup = state.turnPage(forward);

			// in a left-to-right flow turning forward follows the reading direction, in a right-to-left flow it
			// goes against it
			if (!(state.getPageFlow() == ReadingEnums.PageFlowEnum.LeftToRight ? forward : !forward)) {
				state.setActivePage(state.getPagesCurrent().getHigherPage());
			} else {
				state.setActivePage(state.getPagesCurrent().getLowerPage());
			}

			// update most recent locations
			state.updateMostRecentLocation();
			state.updateMostRecentSyncLocation();

			// The refill runs in reverse when the turn went against the reading direction. It is
			// anchored on the group that was current before the turn.
			enqueuePageGroupTask(state.getCurrentLocation(), state.getMostRecentOffset(), backgroundPageGroup,
					pageGroup, DocumentController$ReadingTaskType.PopulateBackgroundPageGroup,
					!(state.getPageFlow() == ReadingEnums.PageFlowEnum.LeftToRight ? forward : !forward));
		}

		// Both events are emitted after the state lock is released, from the groups as they stand
		// after the turn.
		emitVisitedPage();
		emitCurrentPageCount();
	}

	@Override
	public void unregisterListener(IDocumentStateListener listener) {
		// Same locking as registration, so a dispatch loop in progress finishes before the
		// listener is removed.
		synchronized (documentStateListeners) {
			documentStateListeners.remove(listener);
		}
	}

	@Override
	public void unregisterListener(IMarkupListener listener) {
		synchronized (markupListeners) {
			markupListeners.remove(listener);
		}
	}

	@Override
	public void unregisterListener(ITextSelectionListener listener) {
		synchronized (textSelectionListeners) {
			textSelectionListeners.remove(listener);
		}
	}

}
