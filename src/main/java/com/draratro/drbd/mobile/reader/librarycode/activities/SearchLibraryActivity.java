/*
 * Reads the search parameters from the intent, runs one library section query filtered by the
 * search key, and shows the cursor as a two-line list of title and author. The activity owns that
 * cursor from onCreate until onDestroy closes it. A tap turns the row id back into a book through
 * BookDbOperation and hands the book to ReadingActivityLauncher. Activity results are forwarded
 * back to the launcher.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants$ContentSourceEnum;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.mobile.reader.librarycode.util.ReadingActivityLauncher;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Results of a library search started from the action bar (MenuitemHandlerSearch): the books of
 * the searched section, group or collection whose title, author or publisher contains the query.
 * Tapping a book opens it.
 */
public class SearchLibraryActivity extends SonyActivity implements AdapterView.OnItemClickListener
{
    private static final String TAG = "SearchLibraryActivity";

    String searchKey;
    int libViewSection;
    int libViewState;
    String groupName;
    String groupType;
    ListView resultList;
    TextView emptyText;
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        searchKey = getIntent().getStringExtra("Search Key");
        // Missing extras fall back to section 17 and state 7; missing string extras stay null and
        // are passed to the query as they are.
        libViewSection = getIntent().getIntExtra("LibView Section", 17);
        libViewState = getIntent().getIntExtra("LibView State", 7);
        groupName = getIntent().getStringExtra("Group Name Selected");
        groupType = getIntent().getStringExtra("Group Type");
        LogAdapter.verbose(TAG, "search: \"" + searchKey + "\" section: " + libViewSection + " state: " + libViewState);

        resultList = new ListView(this);
        emptyText = new TextView(this);
        emptyText.setText(StringIds.search_no_results);
        // With an empty view set, the list shows emptyText instead of itself whenever the adapter
        // has no rows; both sit in one FrameLayout.
        resultList.setEmptyView(emptyText);
        resultList.setOnItemClickListener(this);
        android.widget.FrameLayout layout = new android.widget.FrameLayout(this);
        layout.addView(resultList);
        layout.addView(emptyText);
        setContentView(layout);

        // Section, state, group type and group name come from the intent, the search key is the
        // filter, and every content source is included.
        cursor = DbQueryHelper.getLibrarySectionQuery(libViewSection, libViewState, groupType, groupName, 0, false,
                ActionBarConstants$ContentSourceEnum.ALL, searchKey, false);
        // SimpleCursorAdapter needs an _id column in the cursor, and that id is what onItemClick
        // receives; flag 0 turns off automatic requery.
        resultList.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] { "title", "author" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The action bar title is the search text itself.
            actionBar.setTitle(searchKey);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The cursor is closed once here, and nulling the field makes any later call skip the
        // close.
        if (cursor != null)
        {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row id is used, in string form, as the book's primary key; if no book is found the
        // tap does nothing.
        Book book = BookDbOperation.getInstance().getBookByPrimaryKey(Long.toString(id));
        if (book == null)
        {
            return;
        }
        // As in the library view, a dialog already shown or a second tap within 3 s ends the
        // launch quietly.
        try
        {
            ReadingActivityLauncher.launchBookReadingActivity(this, book, null, -1);
        }
        catch (ReadingActivityLauncher.DialogShownException e)
        {
            LogAdapter.verbose(TAG, "launch: dialog shown");
        }
        catch (ReadingActivityLauncher.TooManyClicksException e)
        {
            LogAdapter.verbose(TAG, "launch: too many clicks");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button acts as up: it only finishes, returning to the screen below.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on so the launcher can handle the return from a book it opened.
        ReadingActivityLauncher.onReadingActivityResult(this, requestCode, resultCode, data);
    }
}
