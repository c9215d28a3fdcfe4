/*
 * Builds a two-pane settings screen in code: a list of page titles on the left and a container for
 * the chosen page's fragment on the right. The six page fragments are created once in onCreate,
 * and each list position is the index of its fragment in pages. showPage keeps three things in
 * step: shownIndex, the checked list row and the fragment in the container. shownIndex is saved in
 * onSaveInstanceState and read back in onCreate, because the fragment manager restores the shown
 * page on its own.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.fragments.AboutFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.ActivationsFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.GeneralFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.GlobalSettingsBaseFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.LegalFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.ReaderStoreRegionFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.SignOutFragment;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;

/**
 * Settings screen opened from the library's action bar (MenuItemHandlerGeneral). A list of the
 * settings pages, each named by its fragment's title, sits beside the page that is shown; tapping
 * an entry shows that page. Home closes the screen.
 */
public class GlobalSettingsActivity extends SonyActivity implements AdapterView.OnItemClickListener
{
    private static final String TAG = "GlobalSettingsActivity";
    private static final String SHOWN_INDEX_KEY = "shown.index";

    /**
     * List position equals index here, so the order of the adds in onCreate is the order of the
     * titles on screen.
     */
    final ArrayList<GlobalSettingsBaseFragment> pages = new ArrayList<GlobalSettingsBaseFragment>();
    ListView pageList;
    /**
     * Index of the page in the container; starts at 0, the first page added.
     */
    private int shownIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogAdapter.verbose(TAG, "onCreate");

        pages.add(new AboutFragment());
        pages.add(new LegalFragment());
        pages.add(new GeneralFragment());
        pages.add(new ReaderStoreRegionFragment());
        pages.add(new ActivationsFragment());
        pages.add(new SignOutFragment());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        pageList = new ListView(this);
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < pages.size(); ++i)
        {
            // Tells each fragment its own position before any page is shown.
            pages.get(i).setShownIndex(i);
            titles.add(getString(pages.get(i).getNameResourceId()));
        }
        // The activated row layout lets the checked row stay highlighted, which marks the page
        // being shown.
        pageList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
        pageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        pageList.setOnItemClickListener(this);
        // Widths are 0 with weights 1 and 2, so the list gets one third of the width and the page
        // two thirds.
        layout.addView(pageList, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        FrameLayout container = new FrameLayout(this);
        container.setId(ViewIds.settings_container);
        layout.addView(container, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
        setContentView(layout);

        // On recreation no transaction is made, and only the list row is checked again; calling
        // showPage here would replace the restored fragment.
        if (savedInstanceState != null)
        {
            // The fragment manager has put the page that was shown back into the container.
            shownIndex = savedInstanceState.getInt(SHOWN_INDEX_KEY, 0);
            pageList.setItemChecked(shownIndex, true);
        }
        else
        {
            // On a first start the first page added, AboutFragment, is shown and its row checked.
            showPage(0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        showPage(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home only finishes, so the screen closes and whatever opened it is shown again.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(SHOWN_INDEX_KEY, shownIndex);
    }

    final int getShownIndex()
    {
        return shownIndex;
    }

    final void showPage(int index)
    {
        shownIndex = index;
        // The row is checked before the early return, so tapping the page already shown still
        // keeps its row marked.
        pageList.setItemChecked(index, true);
        // If the tapped page is already added, no transaction is made, so tapping it again does
        // not swap it for itself.
        if (pages.get(index).isAdded())
        {
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(ViewIds.settings_container, pages.get(index)).commit();
    }
}
