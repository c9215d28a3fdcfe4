/*
 * Keeps four in-memory lists of reader markup (bookmarks, highlights, search results and
 * table-of-contents items) and tells registered listeners whenever one of them changes. Each list
 * is an ArrayList guarded by its own monitor and paired with its own EventListenerCollection of
 * listener and optional Handler pairs. Single-item add and remove calls change the list under its
 * lock, release it, and only then notify listeners with that item, so a list lock and a listener
 * lock are never held at the same time. Bulk add, bulk remove and clear calls fire one changed
 * event with no payload instead. A listener registered with a Handler gets its callbacks posted to
 * that Handler; one registered without a Handler is called inline on the thread that made the
 * change.
 */
package com.draratro.drbd.reading2.android.model;

import android.os.Handler;

import com.draratro.drbd.reading2.android.Utility;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkEventListener;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IHighlightEventListener;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.IMarkupManager;
import com.draratro.drbd.reading2.android.interfaces.ISearchResultEventListener;
import com.draratro.drbd.reading2.android.interfaces.ISearchResultModel;
import com.draratro.drbd.reading2.android.interfaces.ITableOfContentsEventListener;
import com.draratro.drbd.reading2.android.interfaces.ITocItem;
import com.draratro.drbd.reading2.android.utils.EventListener;
import com.draratro.drbd.reading2.android.utils.EventListenerCollection;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * All eight collections are final and created once, so each one can serve as the lock object for
 * its own contents.
 */
public class MarkupManager implements IMarkupManager {

    /**
     * Log tag passed to Logger.e when a listener callback throws during a notification loop.
     */
    private final String tag = MarkupManager.class.getSimpleName();

    // Bookmarks
    private final List bookmarks = new ArrayList();
    /**
     * Listeners for bookmark events; its monitor is held for a whole notification loop, so
     * callbacks made without a Handler run while it is held.
     */
    private final EventListenerCollection bookmarkListeners = new EventListenerCollection();

    // Highlights
    private final List highlights = new ArrayList();
    private final EventListenerCollection highlightListeners = new EventListenerCollection();

    // Search Results
    private final List searchResults = new ArrayList();
    private final EventListenerCollection searchResultListeners = new EventListenerCollection();

    // Table Of Contents
    private final List tocItems = new ArrayList();
    /**
     * Listeners for table-of-contents events, reached only through the three emitTableOfContents
     * methods.
     */
    private final EventListenerCollection tocListeners = new EventListenerCollection();

    @Override
    public void addBookmark(final IBookmarkModel bookmark) {
        // Add bookmark
        boolean haveAdded = false;

        // ArrayList.add always returns true, so each call stores the bookmark and notifies
        // listeners; the same bookmark added twice is stored twice and announced twice.
        synchronized (bookmarks) {
            haveAdded = bookmarks.add(bookmark);
        }

        // Inform listeners
        if (haveAdded) {
            // The bookmarks lock is already released here, so other threads can read or change the
            // list while listeners are being told.
            synchronized (bookmarkListeners) {
                // The size is read again on each pass, and an entry that comes back null is
                // skipped.
                for (int i = 0; i < bookmarkListeners.size(); i++) {
                    // Each listener has its own try, so an exception from one callback or from the
                    // cast is logged and the loop goes on to the next listener.
                    try {
                        final EventListener eventListener = bookmarkListeners.get(i);
                        if (eventListener != null) {
                            final Handler handler = eventListener.getHandler();
                            final IBookmarkEventListener listener = (IBookmarkEventListener) eventListener.getListener();
                            // Without a Handler the callback runs now, on this thread, inside the
                            // bookmarkListeners lock; with one it is queued to the Handler's
                            // Looper and may run after this method returns. Example: listener A
                            // with no Handler and listener B with a main-thread Handler; A is
                            // called before addBookmark returns, B on a later pass of the main
                            // loop.
                            if (handler == null) {
                                listener.onBookmarkAdded(bookmark);
                            } else {
                                // An exception thrown inside this Runnable happens later on the
                                // Handler's thread, so the surrounding try does not catch it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onBookmarkAdded(bookmark);
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e(tag, Utility.stack2string(ex));
                    }
                }
            }
        }
    }

    /**
     * Appends all elements in order under one lock, then fires a single onBookmarksChanged instead
     * of per-item onBookmarkAdded events; the event fires even for an empty list, and a null list
     * makes addAll throw NullPointerException before any event.
     */
    public void addBookmarks(List bookmarks) {
        synchronized (this.bookmarks) {
            this.bookmarks.addAll(bookmarks);
        }

        emitBookmarksChanged();
    }

    /**
     * Same flow as addBookmark: store under the highlights lock, release it, then call
     * onHighlightAdded on each listener inline or through its Handler.
     */
    @Override
    public void addHighlight(final IHighlightModel highlight) {
        // Add highlight
        boolean haveAdded = false;

        synchronized (highlights) {
            haveAdded = highlights.add(highlight);
        }

        // Inform listeners
        if (haveAdded) {
            synchronized (highlightListeners) {
                for (int i = 0; i < highlightListeners.size(); i++) {
                    try {
                        final EventListener eventListener = highlightListeners.get(i);
                        if (eventListener != null) {
                            final Handler handler = eventListener.getHandler();
                            final IHighlightEventListener listener = (IHighlightEventListener) eventListener.getListener();
                            if (handler == null) {
                                listener.onHighlightAdded(highlight);
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onHighlightAdded(highlight);
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e(tag, Utility.stack2string(ex));
                    }
                }
            }
        }
    }

    /**
     * Bulk counterpart of addHighlight: one lock, one onHighlightsChanged, no per-item events,
     * fired even when the given list is empty.
     */
    public void addHighlights(List highlights) {
        synchronized (this.highlights) {
            this.highlights.addAll(highlights);
        }

        emitHighlightsChanged();
    }

    /**
     * Same flow as addBookmark, using the searchResults lock and onSearchResultAdded.
     */
    @Override
    public void addSearchResult(final ISearchResultModel searchResult) {
        // Add search result
        boolean haveAdded = false;

        synchronized (searchResults) {
            haveAdded = searchResults.add(searchResult);
        }

        // Inform listeners
        if (haveAdded) {
            synchronized (searchResultListeners) {
                for (int i = 0; i < searchResultListeners.size(); i++) {
                    try {
                        final EventListener eventListener = searchResultListeners.get(i);
                        if (eventListener != null) {
                            final Handler handler = eventListener.getHandler();
                            final ISearchResultEventListener listener = (ISearchResultEventListener) eventListener.getListener();
                            if (handler == null) {
                                listener.onSearchResultAdded(searchResult);
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSearchResultAdded(searchResult);
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e(tag, Utility.stack2string(ex));
                    }
                }
            }
        }
    }

    /**
     * Like addBookmarks, this fires onSearchResultsChanged even for an empty list, and a null list
     * throws from addAll.
     */
    public void addSearchResults(List searchResults) {
        synchronized (this.searchResults) {
            this.searchResults.addAll(searchResults);
        }

        emitSearchResultsChanged();
    }

    /**
     * Stores the item and leaves notification to emitTableOfContentsItemAdded, which uses the same
     * inline-or-post rule as the other add methods.
     */
    @Override
    public void addTableOfContentsItem(final ITocItem tocItem) {
        boolean haveAdded = false;

        synchronized (tocItems) {
            haveAdded = tocItems.add(tocItem);
        }

        // Inform listeners
        if (haveAdded) {
            // Called after the tocItems lock is released, so the list lock and the tocListeners
            // lock are never nested.
            emitTableOfContentsItemAdded(tocItem);
        }
    }

    /**
     * A null list is ignored entirely: nothing is stored and no event fires; any non-null list,
     * even an empty one, fires onTableOfContentsChanged.
     */
    public void addTableOfContentsItems(List tocItems) {
        if (tocItems != null) {
            synchronized (this.tocItems) {
                this.tocItems.addAll(tocItems);
            }

            emitTableOfContentsChanged();
        }
    }

    /**
     * Empties the list and fires onBookmarksChanged even if it was already empty; listeners get no
     * per-item removal events for the bookmarks dropped.
     */
    public void clearBookmarks() {
        synchronized (bookmarks) {
            bookmarks.clear();
        }

        emitBookmarksChanged();
    }

    public void clearHighlights() {
        synchronized (highlights) {
            highlights.clear();
        }

        emitHighlightsChanged();
    }

    public void clearSearchResults() {
        synchronized (searchResults) {
            searchResults.clear();
        }

        emitSearchResultsChanged();
    }

    /**
     * Same as the other clear methods: listeners get onTableOfContentsChanged, not
     * onTableOfContentsItemRemoved for each item.
     */
    public void clearTableOfContents() {
        synchronized (tocItems) {
            tocItems.clear();
        }

        emitTableOfContentsChanged();
    }

    /**
     * Sends the bookmarks-changed signal with no payload, so a listener has to read the list
     * again, for example through getBookmarks, to learn what changed.
     */
    public void emitBookmarksChanged() {
        synchronized (bookmarkListeners) {
            for (int i = 0; i < bookmarkListeners.size(); i++) {
                try {
                    final EventListener eventListener = bookmarkListeners.get(i);
                    if (eventListener != null) {
                        final Handler handler = eventListener.getHandler();
                        final IBookmarkEventListener listener = (IBookmarkEventListener) eventListener.getListener();
                        if (handler == null) {
                            listener.onBookmarksChanged();
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onBookmarksChanged();
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Logger.e(tag, Utility.stack2string(ex));
                }
            }
        }
    }

    /**
     * Same loop as emitBookmarksChanged over highlightListeners, used by addHighlights,
     * removeHighlights and clearHighlights.
     */
    public void emitHighlightsChanged() {
        synchronized (highlightListeners) {
            for (int i = 0; i < highlightListeners.size(); i++) {
                try {
                    final EventListener eventListener = highlightListeners.get(i);
                    if (eventListener != null) {
                        final Handler handler = eventListener.getHandler();
                        final IHighlightEventListener listener = (IHighlightEventListener) eventListener.getListener();
                        if (handler == null) {
                            listener.onHighlightsChanged();
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onHighlightsChanged();
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Logger.e(tag, Utility.stack2string(ex));
                }
            }
        }
    }

    /**
     * Same loop over searchResultListeners, fired by addSearchResults and clearSearchResults.
     */
    public void emitSearchResultsChanged() {
        synchronized (searchResultListeners) {
            for (int i = 0; i < searchResultListeners.size(); i++) {
                try {
                    final EventListener eventListener = searchResultListeners.get(i);
                    if (eventListener != null) {
                        final Handler handler = eventListener.getHandler();
                        final ISearchResultEventListener listener = (ISearchResultEventListener) eventListener.getListener();
                        if (handler == null) {
                            listener.onSearchResultsChanged();
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSearchResultsChanged();
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Logger.e(tag, Utility.stack2string(ex));
                }
            }
        }
    }

    /**
     * Fired by the bulk add and clear methods for tocItems; single-item changes go through the two
     * methods below instead.
     */
    public void emitTableOfContentsChanged() {
        synchronized (tocListeners) {
            for (int i = 0; i < tocListeners.size(); i++) {
                try {
                    final EventListener eventListener = tocListeners.get(i);
                    if (eventListener != null) {
                        final Handler handler = eventListener.getHandler();
                        final ITableOfContentsEventListener listener = (ITableOfContentsEventListener) eventListener.getListener();
                        if (handler == null) {
                            listener.onTableOfContentsChanged();
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onTableOfContentsChanged();
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Logger.e(tag, Utility.stack2string(ex));
                }
            }
        }
    }

    /**
     * Public, so it can be called without changing tocItems; addTableOfContentsItem calls it after
     * every add.
     */
    public void emitTableOfContentsItemAdded(final ITocItem tocItem) {
        synchronized (tocListeners) {
            for (int i = 0; i < tocListeners.size(); i++) {
                try {
                    final EventListener eventListener = tocListeners.get(i);
                    if (eventListener != null) {
                        final Handler handler = eventListener.getHandler();
                        final ITableOfContentsEventListener listener = (ITableOfContentsEventListener) eventListener.getListener();
                        if (handler == null) {
                            listener.onTableOfContentsItemAdded(tocItem);
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onTableOfContentsItemAdded(tocItem);
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Logger.e(tag, Utility.stack2string(ex));
                }
            }
        }
    }

    /**
     * removeTableOfContentsItem calls this only when the item was found and removed.
     */
    public void emitTableOfContentsItemRemoved(final ITocItem tocItem) {
        synchronized (tocListeners) {
            for (int i = 0; i < tocListeners.size(); i++) {
                try {
                    final EventListener eventListener = tocListeners.get(i);
                    if (eventListener != null) {
                        final Handler handler = eventListener.getHandler();
                        final ITableOfContentsEventListener listener = (ITableOfContentsEventListener) eventListener.getListener();
                        if (handler == null) {
                            listener.onTableOfContentsItemRemoved(tocItem);
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onTableOfContentsItemRemoved(tocItem);
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Logger.e(tag, Utility.stack2string(ex));
                }
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy, so the caller sees later changes, and changes
     * made through the returned list fire no events.
     */
    public List getBookmarks() {
        return bookmarks;
    }

    public List getHighlights() {
        return highlights;
    }

    public List getSearchResults() {
        return searchResults;
    }

    public List getTableOfContents() {
        return tocItems;
    }

    /**
     * ArrayList.contains compares with equals, so an equal but distinct bookmark object counts as
     * present; the list lock is held only for the lookup.
     */
    @Override
    public boolean hasBookmark(IBookmarkModel bookmark) {
        boolean result = false;

        synchronized (bookmarks) {
            result = bookmarks.contains(bookmark);
        }

        return result;
    }

    @Override
    public boolean hasHighlight(IHighlightModel highlight) {
        boolean result = false;

        synchronized (highlights) {
            result = highlights.contains(highlight);
        }

        return result;
    }

    @Override
    public boolean hasSearchResult(ISearchResultModel searchResult) {
        boolean result = false;

        synchronized (searchResults) {
            result = searchResults.contains(searchResult);
        }

        return result;
    }

    @Override
    public boolean hasTableOfContentsItem(ITocItem tocItem) {
        boolean result = false;
        synchronized (tocItems) {
            result = tocItems.contains(tocItem);
        }

        return result;
    }

    /**
     * The Handler given here decides delivery for this listener: null means inline calls on the
     * changing thread, non-null means each callback is posted to it.
     */
    @Override
    public void registerListener(IBookmarkEventListener listener, Handler handler) {
        bookmarkListeners.add(listener, handler);
    }

    @Override
    public void registerListener(IHighlightEventListener listener, Handler handler) {
        highlightListeners.add(listener, handler);
    }

    @Override
    public void registerListener(ISearchResultEventListener listener, Handler handler) {
        searchResultListeners.add(listener, handler);
    }

    @Override
    public void registerListener(ITableOfContentsEventListener listener, Handler handler) {
        tocListeners.add(listener, handler);
    }

    /**
     * ArrayList.remove(Object) drops only the first equal element, so a bookmark added twice needs
     * two calls; when nothing equal is present it returns false and no listener is told.
     */
    @Override
    public void removeBookmark(final IBookmarkModel bookmark) {
        // Remove bookmark
        boolean haveRemoved = false;

        synchronized (bookmarks) {
            haveRemoved = bookmarks.remove(bookmark);
        }

        // Inform listeners
        if (haveRemoved) {
            synchronized (bookmarkListeners) {
                for (int i = 0; i < bookmarkListeners.size(); i++) {
                    try {
                        final EventListener eventListener = bookmarkListeners.get(i);
                        if (eventListener != null) {
                            final Handler handler = eventListener.getHandler();
                            final IBookmarkEventListener listener = (IBookmarkEventListener) eventListener.getListener();
                            if (handler == null) {
                                listener.onBookmarkRemoved(bookmark);
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onBookmarkRemoved(bookmark);
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e(tag, Utility.stack2string(ex));
                    }
                }
            }
        }
    }

    /**
     * removeAll drops every element equal to any in the given list, duplicates included, then
     * fires onBookmarksChanged whether or not anything was removed.
     */
    public void removeBookmarks(List bookmarks) {
        synchronized (this.bookmarks) {
            this.bookmarks.removeAll(bookmarks);
        }

        emitBookmarksChanged();
    }

    /**
     * Mirror of removeBookmark: only the first equal highlight is removed, and listeners get
     * onHighlightRemoved only when one was found.
     */
    @Override
    public void removeHighlight(final IHighlightModel highlight) {
        // Remove highlight
        boolean haveRemoved = false;

        synchronized (highlights) {
            haveRemoved = highlights.remove(highlight);
        }

        // Inform listeners
        if (haveRemoved) {
            synchronized (highlightListeners) {
                for (int i = 0; i < highlightListeners.size(); i++) {
                    try {
                        final EventListener eventListener = highlightListeners.get(i);
                        if (eventListener != null) {
                            final Handler handler = eventListener.getHandler();
                            final IHighlightEventListener listener = (IHighlightEventListener) eventListener.getListener();
                            if (handler == null) {
                                listener.onHighlightRemoved(highlight);
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onHighlightRemoved(highlight);
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e(tag, Utility.stack2string(ex));
                    }
                }
            }
        }
    }

    /**
     * Like removeBookmarks: every equal occurrence goes, and onHighlightsChanged fires even when
     * none matched.
     */
    public void removeHighlights(List highlights) {
        synchronized (this.highlights) {
            this.highlights.removeAll(highlights);
        }

        emitHighlightsChanged();
    }

    /**
     * Mirror of removeBookmark for search results; a search result not in the list changes nothing
     * and fires nothing.
     */
    @Override
    public void removeSearchResult(final ISearchResultModel searchResult) {
        // Remove searchResult
        boolean haveRemoved = false;

        synchronized (searchResults) {
            haveRemoved = searchResults.remove(searchResult);
        }

        // Inform listeners
        if (haveRemoved) {
            synchronized (searchResultListeners) {
                for (int i = 0; i < searchResultListeners.size(); i++) {
                    try {
                        final EventListener eventListener = searchResultListeners.get(i);
                        if (eventListener != null) {
                            final Handler handler = eventListener.getHandler();
                            final ISearchResultEventListener listener = (ISearchResultEventListener) eventListener.getListener();
                            if (handler == null) {
                                listener.onSearchResultRemoved(searchResult);
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSearchResultRemoved(searchResult);
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e(tag, Utility.stack2string(ex));
                    }
                }
            }
        }
    }

    /**
     * Only a found item triggers emitTableOfContentsItemRemoved; a missing item is a silent no-op.
     */
    @Override
    public void removeTableOfContentsItem(final ITocItem tocItem) {
        boolean haveRemoved = false;

        synchronized (tocItems) {
            haveRemoved = tocItems.remove(tocItem);
        }

        // Inform listeners
        if (haveRemoved) {
            emitTableOfContentsItemRemoved(tocItem);
        }
    }

    /**
     * Drops the registration from bookmarkListeners so later loops skip it; nothing here withdraws
     * callbacks already posted to its Handler.
     */
    @Override
    public void unregisterListener(IBookmarkEventListener listener) {
        bookmarkListeners.remove(listener);
    }

    @Override
    public void unregisterListener(IHighlightEventListener listener) {
        highlightListeners.remove(listener);
    }

    @Override
    public void unregisterListener(ISearchResultEventListener listener) {
        searchResultListeners.remove(listener);
    }

    @Override
    public void unregisterListener(ITableOfContentsEventListener listener) {
        tocListeners.remove(listener);
    }

}
