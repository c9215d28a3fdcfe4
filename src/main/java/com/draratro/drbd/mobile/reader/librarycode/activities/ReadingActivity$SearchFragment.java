/*
 * Keeps the query text and the listener in a retained fragment and rebuilds a ReadingSearchView
 * from them for each new activity. Setters store the value first and apply it to the view only
 * when one exists. Calls made while no view exists therefore take effect in the next onCreateView.
 * The keyboard and caret methods do nothing without a view.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSearchView;

/**
 * Holds the search field shown as the action view of the search menu item (see ReadingActivity$19).
 * It is retained, so the query survives recreation of the activity; the view itself is made anew
 * for each activity.
 */
public class ReadingActivity$SearchFragment extends Fragment {
    private ReadingSearchView searchView;
    private ReadingSearchView.OnQueryTextListener queryListener;
    private String searchText;

    public ReadingActivity$SearchFragment() {
        super();
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is made from the current activity and is never reused across instances.
        this.searchView = new ReadingSearchView(getActivity());
        if (this.searchText != null) {
            this.searchView.setQuery(this.searchText);
        }
        // A listener set earlier is attached again; it is null when none was ever set.
        this.searchView.setOnSearchViewQuery(this.queryListener);
        return this.searchView;
    }

    @Override
    public void onDestroyView() {
        // The query is kept for the view of the next activity instance.
        if (this.searchView != null) {
            this.searchText = this.searchView.getQuery();
        }
        // The reference is dropped so the retained fragment does not hold on to the old activity's
        // view.
        this.searchView = null;
        super.onDestroyView();
    }

    final void hideIME() {
        if (this.searchView != null) {
            this.searchView.hideIME();
        }
    }

    final void showIME() {
        if (this.searchView != null) {
            this.searchView.showIME();
        }
    }

    final void setCaretToEnd() {
        if (this.searchView != null) {
            this.searchView.setCaretToEnd();
        }
    }

    /**
     * Stored even without a view, so onCreateView can apply it later.
     */
    final void setSearchText(String text) {
        this.searchText = text;
        if (this.searchView != null) {
            this.searchView.setQuery(text);
        }
    }

    final void setOnQueryTextListener(ReadingSearchView.OnQueryTextListener listener) {
        this.queryListener = listener;
        if (this.searchView != null) {
            this.searchView.setOnSearchViewQuery(listener);
        }
    }
}
