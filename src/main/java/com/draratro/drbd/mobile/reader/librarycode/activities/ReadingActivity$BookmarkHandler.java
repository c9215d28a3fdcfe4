/*
 * Connects the document controller's markup events to the book's stored annotations. Toggle
 * requests go to the controller, and bookmark events that arrive through IMarkupListener update
 * storage. Only events flagged persist change anything. An addition builds a new type-1 annotation
 * from the bookmark's serialized location. A removal looks up the stored annotation whose start
 * position equals that location. A book with a sync id gets each change flagged for posting, and
 * highlight events are ignored.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.IMarkupListener;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Toggles bookmarks for the navigation bar and the bookmark tap region, and keeps the book's
 * bookmark annotations (type 1) in the database in step with the document controller.
 */
class ReadingActivity$BookmarkHandler implements IMarkupListener, ReadingActivity.IBookmarkController {
    final ReadingActivity activity;
    Toast toast;

    private ReadingActivity$BookmarkHandler(ReadingActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte argument is never read; this constructor only forwards to the private one, so the
     * handler can be created from outside the class.
     */
    ReadingActivity$BookmarkHandler(ReadingActivity activity, byte ignored) {
        this(activity);
    }

    /**
     * Does nothing while toast is null, so it can be called before any toast has been assigned.
     */
    final void hideToast() {
        if (this.toast != null) {
            this.toast.cancel();
        }
    }

    /**
     * Removes the bookmarks of the page, or adds one at its start when it has none.
     */
    @Override
    public void toggle(IPageModel page) {
        // A null page or a missing controller makes the toggle a no-op.
        if (page != null && this.activity.documentController != null) {
            this.activity.documentController.toggleBookmark(page, null, true);
        }
    }

    /** Finds the stored bookmark annotation whose start position matches the bookmark's location. */
    private Annotation getBookmarkFromDatabase(IBookmarkModel bookmark) {
        // A bookmark with no location or no serialized form cannot be matched, so null is returned
        // before the book is read.
        if (bookmark.getLocation() == null || bookmark.getLocation().getSerialized() == null) {
            return null;
        }
        // Only markups of type 1, the bookmarks, are searched; a book with no such vector yields
        // null.
        ArrayList markups = this.activity.retainedState.book.getMarkupVector(1);
        if (markups == null) {
            return null;
        }
        Iterator iterator = markups.iterator();
        while (iterator.hasNext()) {
            Annotation annotation = (Annotation) iterator.next();
            // Matching is done by byteArraysMatch. When several annotations match, the first in
            // vector order wins, and annotations without a start position are skipped.
            if (annotation.getStartPos() != null && this.activity.byteArraysMatch(bookmark.getLocation().getSerialized(), annotation.getStartPos())) {
                return annotation;
            }
        }
        return null;
    }

    @Override
    public void onBookmarkAddedEvent(IBookmarkModel bookmark, boolean persist) {
        // Events with persist false are neither tracked nor stored.
        if (persist) {
            EasyTracker.getTracker().sendEvent("ReadingView", "Add_Markup", "Bookmark", Long.valueOf(0L));
            try {
                // Any failure from here on, such as a null location, is caught below and only
                // logged, so the bookmark is then not stored.
                Annotation annotation = new Annotation(bookmark.getLocation().getSerialized(), bookmark.getLocation().getIntrinsicPage(), 1, this.activity.retainedState.book.getStorage_path());
                annotation.setBookmark_title(bookmark.getTitle());
                annotation.setBookmark_comment(bookmark.getComment());
                // As for highlights, a book with a sync id gets the markup flagged for posting.
                if (!TextUtils.isEmpty(this.activity.retainedState.book.getSyncBookId())) {
                    annotation.setTo_be_posted("true");
                    this.activity.retainedState.book.addMarkup(annotation, true);
                } else {
                    this.activity.retainedState.book.addMarkup(annotation, false);
                }
                // The book record is written after addMarkup, and only then is the follow-up
                // runnable posted to the UI thread.
                BookDbOperation.getInstance().update(this.activity.retainedState.book, false);
                this.activity.runOnUiThread(new ReadingActivity$BookmarkHandler$1(this));
            } catch (Exception exception) {
                LogAdapter.error(ReadingActivity.TAG, "addBookmark:" + exception.getMessage());
            }
        }
    }

    @Override
    public void onBookmarkRemovedEvent(IBookmarkModel bookmark, boolean persist) {
        if (persist) {
            try {
                // A bookmark with no stored match is left alone; flagging and deletion follow the
                // same sync-id rule as additions.
                Annotation annotation = getBookmarkFromDatabase(bookmark);
                if (annotation != null) {
                    if (!TextUtils.isEmpty(this.activity.retainedState.book.getSyncBookId())) {
                        annotation.setTo_be_posted("true");
                        this.activity.retainedState.book.deleteMarkup(annotation, true);
                    } else {
                        this.activity.retainedState.book.deleteMarkup(annotation, false);
                    }
                }
            } catch (Exception exception) {
                LogAdapter.error(ReadingActivity.TAG, "removeBookmark: " + exception.getMessage());
            }
        }
    }

    @Override
    public void onHighlightAddedEvent(IHighlightModel highlight, boolean persist) {
    }

    @Override
    public void onHighlightRemovedEvent(IHighlightModel highlight, boolean persist) {
    }
}
