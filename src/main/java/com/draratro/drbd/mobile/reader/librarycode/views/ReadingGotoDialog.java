/*
 * Hosts the goto dialog: a pager of table of contents, bookmarks and highlights built by
 * GotoAdapter, with ReadingGotoIndicator as its tab strip. Callers create it with newInstance, set
 * a GotoListener and get visit and remove events from the pages, and a click on an entry also
 * dismisses the dialog. The document controller, the two markup flags and the handler are read by
 * the adapter while pages are built. Listeners the pages register with the markup manager are
 * dropped in onDestroyView.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.reading2.android.document.DocumentController;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.ITocItem;

import java.util.ArrayList;
import java.util.List;

public class ReadingGotoDialog extends SherlockDialogFragment {

    /**
     * Receives the user's choices from the pages, and each call is made only while a listener is
     * set.
     */
    public interface GotoListener {
        public void onVisitBookmark(IBookmarkModel bookmark);

        public void onRemoveBookmark(IBookmarkModel bookmark);

        public void onVisitHighlight(IHighlightModel highlight);

        public void onRemoveHighlight(IHighlightModel highlight);

        public void onVisitToc(ITocItem item);
    }

    DocumentController documentController;
    boolean markupEnabled = true;
    boolean highlightsDisabled = false;
    GotoListener listener;
    private GotoAdapter pagerAdapter;
    Handler handler;

    // ArrayAdapter.addAll is only available from API 11 on
    static void addAllCompat(ArrayAdapter adapter, List list) {
        if (Build.VERSION.SDK_INT >= 11) {
            adapter.addAll(list);
        } else {
            for (Object item : new ArrayList<Object>(list)) {
                adapter.add(item);
            }
        }
    }

    /**
     * The controller and flags are set straight on fields, which the pages read when
     * instantiateItem builds them.
     */
    static public ReadingGotoDialog newInstance(DocumentController controller, boolean markupEnabled, boolean highlightsDisabled) {
        ReadingGotoDialog f = new ReadingGotoDialog();
        f.documentController = controller;
        f.markupEnabled = markupEnabled;
        f.highlightsDisabled = highlightsDisabled;

        return f;
    }
    /**
     * new Handler() binds to the Looper of the thread running the constructor; the handler is
     * passed to the markup manager with each page listener.
     */
    public ReadingGotoDialog() {
        this.pagerAdapter = new GotoAdapter(this);
        handler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View layout = inflater.inflate(LayoutIds.readingGotoDialog, container, false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            // requestWindowFeature has to come before the dialog's content is set, which
            // DialogFragment does only after onCreateView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        ViewPager pager = (ViewPager) layout.findViewById(ViewIds.gotoPager);
        pager.setAdapter(pagerAdapter);
        ReadingGotoIndicator indicator = (ReadingGotoIndicator) layout.findViewById(ViewIds.gotoIndicator);
        indicator.setViewPager(pager);
        indicator.setCurrentItem(0);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down for recreation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        // The pager destroys no page when the dialog goes, so the pages' listeners go here.
        for (int i = 0; i < pagerAdapter.getCount(); i++)
            pagerAdapter.unregisterListener(i);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // The page click handlers check for null, so events arriving after detach are dropped.
        this.listener = null;
        super.onDetach();
    }

    public void setDocumentController(DocumentController controller) {
        this.documentController = controller;
    }
    public void setListener(GotoListener gotoListener) {
        this.listener = gotoListener;

    }
}
