/*
 * Builds the three pages of the goto dialog and keeps each list in step with the document's
 * markup. instantiateItem inflates a page, fills its list adapter from the markup manager and
 * sorts bookmarks and highlights. It then registers a listener that replays later additions,
 * removals and full changes into that adapter. Clicks forward to the dialog's GotoListener and
 * dismiss the dialog, while long-press menus on bookmarks and highlights remove the entry from the
 * list and report it. Listeners are kept in fields so that destroyItem or the dialog's
 * onDestroyView can unregister them.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkEventListener;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IHighlightEventListener;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.ITableOfContentsEventListener;
import com.draratro.drbd.reading2.android.interfaces.ITocItem;
import com.draratro.drbd.reading2.android.model.MarkupManager;

import java.util.Comparator;

/**
 * Pager adapter for the dialog. Position 0 is the table of contents, 1 is bookmarks and 2 is
 * highlights. It also gives the indicator an icon and title per tab. Each page is a new list built
 * in instantiateItem and removed, with its listener, in destroyItem.
 */
class GotoAdapter extends PagerAdapter implements ReadingGotoIndicator$TabInfoProvider {
    /**
     * Supplies the document controller, markup flags, handler, listener and resources to every
     * page.
     */
    final ReadingGotoDialog dialog;
    // The listener each page registered with the markup manager, unregistered with its page.
    private ITableOfContentsEventListener tocListener;
    private IBookmarkEventListener bookmarkListener;
    private IHighlightEventListener highlightListener;

    public GotoAdapter(ReadingGotoDialog dialog) {
        super();
        this.dialog = dialog;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Unregistering first stops markup events from updating the adapter of a page that is
        // leaving.
        unregisterListener(position);
        container.removeView((View) object);
    }

    /**
     * Unregisters the listener of the page at position, if it registered one. Also called for
     * every page when the dialog's view goes.
     */
    void unregisterListener(int position) {
        // Each field holds the last listener its position registered. A null field means that page
        // never registered one, as with bookmarks or highlights when markup is off, or highlights
        // when they are disabled.
        if (position == 0 && tocListener != null)
            dialog.documentController.getState().getMarkupManager().unregisterListener(tocListener);
        else if (position == 1 && bookmarkListener != null)
            dialog.documentController.getState().getMarkupManager().unregisterListener(bookmarkListener);
        else if (position == 2 && highlightListener != null)
            dialog.documentController.getState().getMarkupManager().unregisterListener(highlightListener);
    }

    @Override
    public int getCount() {
        // Fixed at three pages, so positions 0 to 2 are the only ones with an icon, a title or a
        // listener.
        return 3;
    }

    @Override
    public int getResourceId(int position) {
        if (position == 0)
            return DrawableIds.tocTabIcon;
        else if (position == 1)
            return DrawableIds.bookmarksTabIcon;
        else if (position == 2)
            return DrawableIds.highlightsTabIcon;
        // 0 stands for no icon when the position is outside the three tabs.
        return 0;
    }

    @Override
    public String getTitle(int position) {
        // getResources needs the fragment attached, so no title is given while it is not.
        if (!dialog.isAdded())
            return null;

        if (position == 0)
            return dialog.getResources().getString(StringIds.tableOfContents);
        else if (position == 1)
            return dialog.getResources().getString(StringIds.bookmarks);
        else if (position == 2)
            return dialog.getResources().getString(StringIds.highlights);
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater pageInflater;
        View container_layout;
        // Without an activity or its inflater, no page is built and null is returned, with nothing
        // added to the container.
        if (dialog.getSherlockActivity() != null && dialog.getSherlockActivity().getLayoutInflater() != null)
            pageInflater = dialog.getSherlockActivity().getLayoutInflater();
        else
            return null;
        // Inflated with no parent, the page is attached to the container at the end of this
        // method.
        container_layout = pageInflater.inflate(LayoutIds.gotoPage, null);
        ListView listView = (ListView) container_layout.findViewById(ViewIds.gotoList);
        // setOverscrollFooter exists from API 9 on; passing null removes the footer drawn when the
        // list is overscrolled.
        if (null!=listView && Build.VERSION.SDK_INT>=9) {
            listView.setOverscrollFooter(null);
        }
        // The empty view shows a per-page message whenever the list's adapter holds no items.
        TextView emptyView = (TextView) container_layout.findViewById(android.R.id.empty);
        if (position == 0) {
            final TocViewAdapter adapter = new TocViewAdapter(
                    container_layout.getContext(), ViewIds.gotoList, LayoutIds.tocItem);
            final MarkupManager markupManager = dialog.documentController.getState().getMarkupManager();
            // The page starts from the current table of contents, then follows its changes through
            // the listener below.
            ReadingGotoDialog.addAllCompat(adapter, markupManager.getTableOfContents());

            // Assigning inside the call keeps the field pointing at the registered instance, so
            // unregisterListener removes exactly this one. The dialog's handler is passed along
            // with the listener.
            markupManager.registerListener(tocListener = new ITableOfContentsEventListener() {

                @Override
                public void onTableOfContentsChanged() {
                    // A full change clears and reloads the list so it matches getTableOfContents
                    // again.
                    adapter.clear();
                    ReadingGotoDialog.addAllCompat(adapter, markupManager.getTableOfContents());

                }

                @Override
                public void onTableOfContentsItemRemoved(ITocItem item) {
                    adapter.remove(item);
                }

                @Override
                public void onTableOfContentsItemAdded(ITocItem item) {
                    adapter.add(item);
                }
            }, dialog.handler);
            // The empty text is set only while attached; otherwise the empty view keeps the text
            // its layout gave it.
            if (dialog.isAdded())
                emptyView.setText(dialog.getResources().getString(StringIds.noTableOfContents));
            listView.setEmptyView(emptyView);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View view,
                        int position, long id) {
                    // The item is read back through the list's adapter, and the dialog is
                    // dismissed whether or not a listener is set.
                    ITocItem item = (ITocItem) adapter.getItemAtPosition(position);
                    if (null!=dialog.listener)
                    dialog.listener.onVisitToc(item);
                    dialog.dismiss();
                }

            });

        }
        else if (position == 1) {
            final BookmarkViewAdapter adapter = new BookmarkViewAdapter(
                    dialog,
                    container_layout.getContext(), ViewIds.gotoList, LayoutIds.bookmarkItem);
            // With markup off, the bookmark list stays empty and no listener is registered, so
            // only the unavailable message shows.
            if (dialog.markupEnabled) {
                final MarkupManager markupManager = dialog.documentController.getState()
                        .getMarkupManager();
                // Ordering comes entirely from the model's own compareTo, and the same comparator
                // re-sorts after every addition and full reload.
                final Comparator<IBookmarkModel> comparator = new Comparator<IBookmarkModel>() {

                    @Override
                    public int compare(IBookmarkModel lhBookmarkModel,
                            IBookmarkModel rhBookmarkModel) {
                        return lhBookmarkModel
                                .compareTo(rhBookmarkModel);
                    }
                };
                ReadingGotoDialog.addAllCompat(adapter, markupManager.getBookmarks());
                // Sorted once after loading so the list starts in model order.
                adapter.sort(comparator);
                markupManager.registerListener(
                        bookmarkListener = new IBookmarkEventListener() {

                            @Override
                            public void onBookmarkAdded(IBookmarkModel bm) {
                                // add appends at the end, so the list is sorted again to move the
                                // new bookmark into its place.
                                adapter.add(bm);
                                adapter.sort(comparator);
                            }

                            @Override
                            public void onBookmarkRemoved(IBookmarkModel bm) {
                                // Removal keeps the order of the rest, so no sort is needed.
                                adapter.remove(bm);

                            }

                            @Override
                            public void onBookmarksChanged() {
                                adapter.clear();
                                ReadingGotoDialog.addAllCompat(adapter, markupManager.getBookmarks());
                                adapter.sort(comparator);

                            }
                        }, dialog.handler);
                if (dialog.isAdded())
                    emptyView.setText(dialog.getResources().getString(StringIds.noBookmarks));

            } else {
                if (dialog.isAdded())
                    emptyView.setText(dialog.getResources().getString(StringIds.bookmarksUnavailable));
            }

            listView.setEmptyView(emptyView);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View view,
                        int position, long id) {
                    IBookmarkModel item = (IBookmarkModel) adapter.getItemAtPosition(position);
                    if (null != dialog.listener)
                        dialog.listener.onVisitBookmark(item);
                    dialog.dismiss();
                }

            });
            listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu,
                        View v, ContextMenuInfo menuInfo) {
                    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
                    // The row position is captured when the menu opens and used later, when the
                    // option is clicked.
                    final int itemPosition = info.position;
                    // The header and the option take string resource ids, which ContextMenu's int
                    // overloads resolve.
                    menu.setHeaderTitle(StringIds.bookmarks);
                    MenuItem option = menu.add(
                            0, 0, 0, StringIds.removeItem);

                    option.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // The row is removed from the adapter at once, without waiting for a
                            // markup event, and only then is the removal reported to the dialog's
                            // listener.
                            IBookmarkModel bm = adapter.getItem(itemPosition);
                            if (bm != null) {
                                adapter.remove(bm);
                                if (null!=dialog.listener)
                                    dialog.listener.onRemoveBookmark(bm);
                            }
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });
                }
            });

        }
        else if (position == 2) {

            final HighlightViewAdapter adapter = new HighlightViewAdapter(
                    dialog,
                    container_layout.getContext(), ViewIds.gotoList,
                    LayoutIds.highlightItem);
            final MarkupManager markupManager = dialog.documentController.getState()
                    .getMarkupManager();
            // Highlights, like bookmarks, are ordered only by the model's compareTo.
            final Comparator<IHighlightModel> comparator = new Comparator<IHighlightModel>() {

                @Override
                public int compare(IHighlightModel lhHighlightModel,
                        IHighlightModel rhHighlightModel) {
                    return lhHighlightModel.compareTo(rhHighlightModel);
                }
            };

            // When highlightsDisabled is true, markupEnabled is not looked at: the list stays
            // empty, no listener is registered and the disabled message shows.
            if (dialog.highlightsDisabled){
                if (dialog.isAdded())
                    emptyView.setText(dialog.getResources().getString(StringIds.highlightsDisabled));
            }
            else if (dialog.markupEnabled) {
                // Loaded and sorted as bookmarks are, then kept in step by the listener below.
                ReadingGotoDialog.addAllCompat(adapter, markupManager.getHighlights());
                adapter.sort(comparator);
                markupManager.registerListener(
                        highlightListener = new IHighlightEventListener() {

                            @Override
                            public void onHighlightAdded(IHighlightModel hl) {
                                adapter.add(hl);
                                adapter.sort(comparator);
                            }

                            @Override
                            public void onHighlightRemoved(IHighlightModel hl) {
                                adapter.remove(hl);

                            }

                            @Override
                            public void onHighlightsChanged() {
                                adapter.clear();
                                ReadingGotoDialog.addAllCompat(adapter, markupManager.getHighlights());
                                adapter.sort(comparator);

                            }
                        }, dialog.handler);
                if (dialog.isAdded())
                    emptyView.setText(dialog.getResources().getString(StringIds.noHighlights));
            } else {
                if (dialog.isAdded())
                    emptyView.setText(dialog.getResources().getString(StringIds.highlightsUnavailable));
            }
            listView.setEmptyView(emptyView);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View view,
                        int position, long id) {
                    // Reports the highlight, if a listener is set, and dismisses the dialog as the
                    // other pages do.
                    IHighlightModel item = (IHighlightModel) adapter
                            .getItemAtPosition(position);
                    if (null != dialog.listener)
                        dialog.listener.onVisitHighlight(item);
                    dialog.dismiss();
                }

            });
            listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu,
                        View v, ContextMenuInfo menuInfo) {
                    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
                    final int itemPosition = info.position;
                    // The same menu as for bookmarks, but the header names highlights and the
                    // removal is reported as a highlight.
                    menu.setHeaderTitle(StringIds.highlights);
                    MenuItem option = menu.add(
                            0, 0, 0, StringIds.removeItem);

                    option.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            IHighlightModel hl = adapter.getItem(itemPosition);
                            if (hl != null) {
                                adapter.remove(hl);
                                if (null!=dialog.listener)
                                    dialog.listener.onRemoveHighlight(hl);
                            }
                            return true;
                        }
                    });
                }
            });

        }
        // The page joins the container at child index 0, then is returned as the key that
        // isViewFromObject matches against.
        container.addView(container_layout, 0);

        return container_layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so a view matches only its own
        // key.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {}

    @Override
    public Parcelable saveState() {
        return null;
    }
}
