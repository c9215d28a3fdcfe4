/*
 * Request record that BookShelfView.queueBitmapAsyncObject passes to UpdateViewAsyncTask. It names
 * the holder to update and the item shown in it, and receives the drawable and flags loaded in the
 * background. Each constructor sets one of book, group and recommendation; for groups the task
 * later fills book with the icon book. Both drawable keys start at -1 and become the key of the
 * book whose real cover was loaded.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.graphics.drawable.Drawable;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.Group;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;

/**
 * Holds a view holder together with the item data and the drawable that are
 * loaded for it in the background.
 */

public class BookShelfView$BookViewBitmapAsyncObject{

    /**
     * Cover loaded in the background; if it stays null, updateViewHolder applies nothing.
     */
    public Drawable drawable;

    Book book;

    int bookDrawableKey;

    /**
     * Set while the pending list is locked, when a newer request for the same holder is queued;
     * the background load then drops this one.
     */
    boolean cancelled;

    Group group;

    int groupDrawableKey;

    BookShelfView$ViewHolder holder;

    public boolean isNew;

    public String enhancedContent;

    boolean selected;

    /**
     * mViewSettingsConfig at queue time, which picks updateViewHolder's layout branch. The
     * constructor without this parameter leaves it 0.
     */
    int selectionType;

    Recommendation recommendation;

    public BookShelfView$BookViewBitmapAsyncObject(BookShelfView$ViewHolder holder, Book book, boolean selected) {
        this.isNew = false;
        groupDrawableKey = -1;
        bookDrawableKey = -1;
        cancelled = false;
        this.holder = holder;
        this.book = book;
        this.selected = selected;
    }

    /**
     * @param vh
     * @param book
     * @param selected
     * @param selection_type
     */
    public BookShelfView$BookViewBitmapAsyncObject(BookShelfView$ViewHolder vh, Book book, boolean selected,
            int selection_type) {
        this.isNew = false;
        groupDrawableKey = -1;
        bookDrawableKey = -1;
        cancelled = false;
        this.holder = vh;
        this.book = book;
        this.selected = selected;
        this.selectionType = selection_type;
    }

    /**
     * @param vh
     * @param group
     * @param selected
     * @param selection_type
     */
    public BookShelfView$BookViewBitmapAsyncObject(BookShelfView$ViewHolder vh, Group group, boolean selected,
            int selection_type) {
        this.isNew = false;
        groupDrawableKey = -1;
        bookDrawableKey = -1;
        cancelled = false;
        this.holder = vh;
        this.group = group;
        this.selected = selected;
        this.selectionType = selection_type;
    }

    /**
     * @param vh
     * @param rec
     * @param selected
     * @param selection_type
     */
    public BookShelfView$BookViewBitmapAsyncObject(BookShelfView$ViewHolder vh, Recommendation rec, boolean selected,
            int selection_type) {
        this.isNew = false;
        groupDrawableKey = -1;
        bookDrawableKey = -1;
        this.cancelled = false;
        this.holder = vh;
        this.recommendation = rec;
        this.selected = selected;
        this.selectionType = selection_type;
    }

}
