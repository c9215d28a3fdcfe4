/*
 * Holds per-book reading state in a fragment without a view that asks to be retained. The same
 * object therefore survives activity recreation, together with its book, load state, overlay and
 * action bar state, pending dialogs and sync tasks. Its fields are package-private, so code in the
 * same package reads and writes them directly; setBook is the only setter.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.draratro.drbd.mobile.reader.librarycode.common.DeferredDialog;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ThumbMeta$Metadata;
import com.draratro.drbd.reading2.android.interfaces.IPersistentReadingViewState;

import java.util.ArrayList;

/**
 * Per-book state of the reading screen. The fragment has no view and is retained, so it carries
 * over when the activity is recreated (see the loadState description on ReadingActivity).
 */
public class ReadingActivity$RetainedStateFragment extends Fragment {
    Book book;
    /**
     * Starts at 0 in a fresh fragment; a retained one keeps the value it had.
     */
    int loadState = 0;
    IPersistentReadingViewState persistentState;
    ReadingEnums.DocumentType fileType;
    ReadingEnums.DocumentType documentType;
    int epubVersion;
    ReadingEnums.DocumentConfiguration documentConfiguration;
    ThumbMeta$Metadata epubMetadata;
    boolean launchedFromBookInfo;
    boolean isComicBook;
    /**
     * Only EPUB 3 fixed layouts of OMF version above 0 let the user pick the zoom view.
     */
    boolean forceNormalZoom = true;
    boolean pagesVisibleHidden;
    boolean spreadEnabled;
    String title;
    String author;
    /**
     * Both overlay and action bar state start Gone in a fresh fragment.
     */
    ReadingActivity$OverlayState overlayState = ReadingActivity$OverlayState.Gone;
    ReadingActivity$ActionBarState actionBarState = ReadingActivity$ActionBarState.Gone;
    /**
     * The list object is final and only its contents change, so pending entries outlive each
     * activity instance.
     */
    final ArrayList<DeferredDialog> deferredDialogs = new ArrayList<DeferredDialog>();
    /**
     * Tasks referenced here stay reachable across recreation along with the fragment.
     */
    ReadingActivity$SyncMarkupTask syncMarkupTask;
    ReadingActivity$SyncPagePositionTask syncPagePositionTask;

    public ReadingActivity$RetainedStateFragment() {
        super();
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    final void setBook(Book book) {
        this.book = book;
    }
}
