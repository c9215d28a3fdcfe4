/*
 * Serves as the abstract base for library pages in a paged view. onCreate reads the page's
 * section, state, index, grouping and launch origin from the argument bundle and derives the page
 * name. onPageSelected and onPageDeselected track whether this page is the one shown, and the
 * title and subtitle are pushed to the action bar only while it is. Book launches first check
 * whether on-demand activation is needed. If so, a lazily created handler runs it and reports back
 * through onDemandActivationResult, which retries the launch. onSaveInstanceState and onResume
 * keep that handler informed about saved state.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.common.OnDemandActivationHandler;
import com.draratro.drbd.mobile.reader.librarycode.common.OnDemandActivationHandler$OnDemandActivationListenerReadingLaunch;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.mobile.reader.librarycode.util.ReadingActivityLauncher;
import com.draratro.drbd.mobile.reader.librarycode.util.ReadingActivityLauncher.DialogShownException;
import com.draratro.drbd.mobile.reader.librarycode.util.ReadingActivityLauncher.TooManyClicksException;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.List;

public abstract class LibraryViewBaseFragment extends SonyBaseFragment implements
        OnDemandActivationHandler$OnDemandActivationListenerReadingLaunch, SonyFragmentInterface
{
    private static final String logTag = LibraryViewBaseFragment.class.getSimpleName();

    /**
     * Read from the "Fragment Index" argument; it is 1 when there are no arguments at all.
     */
    protected int fragmentIndex;

    /**
     * Filled in onCreate from the group display name, or else the collection name; it stays empty
     * when both are null.
     */
    protected String displayName = ""; // used as fragment name

    protected String groupValue = null;
    protected String groupType = null;
    protected String groupDisplayName = null;
    protected List entries = null;
    protected String collectionName = null;
    protected String itemDetailsBookId = null;
    protected String bookInfoPath = null;

    /**
     * Section and state come from the arguments in onCreate; they default to 13 and 7 when the
     * bundle is null.
     */
    protected int librarySection;
    protected int libraryState;

    /**
     * Both flags are derived from the single "launched.from" argument, so at most one of them is
     * true.
     */
    protected boolean launchedFromReadingView;
    protected boolean launchedFromPictorial;

    /**
     * Created on the first launch that needs activation and then reused, so its saved-state flag
     * and deferred dialogs persist across later launches and lifecycle calls.
     */
    private OnDemandActivationHandler onDemandHandler;

    /**
     * True only between onPageSelected and onPageDeselected; it starts false, so onActivityCreated
     * sets the title only for a page that is already selected.
     */
    private boolean inFocus;

    public LibraryViewBaseFragment()
    {
        super();
        inFocus = false;
    }

    /**
     * Relies on the activity field, which is null until onAttach or onActivityCreated sets it, so
     * call this only after attachment.
     */
    protected final LoaderManager getActivityLoaderManager()
    {
        return activity.getSupportLoaderManager();
    }

    protected final int getFragmentIndex()
    {
        return fragmentIndex;
    }

    public String getFragmentName()
    {
        return displayName;
    }

    public boolean isInFocus()
    {
        return inFocus;
    }

    protected String getSubtitle()
    {
        // no subtitle by default
        return null;
    }

    /**
     * A null title becomes "" before it is set; the subtitle is passed through as-is and is null
     * unless a subclass overrides getSubtitle. A host that is not a SherlockFragmentActivity only
     * produces a warning.
     */
    protected final void updateTitle(Activity activity)
    {
        String title = getTitle();
        if (title == null)
        {
            title = "";
        }

        LogAdapter.verbose(logTag, "updateTitle -- Title:" + title);

        if ((activity != null) && (activity instanceof SherlockFragmentActivity))
        {
            SherlockFragmentActivity sherlockActivity = (SherlockFragmentActivity) activity;
            sherlockActivity.getSupportActionBar().setTitle(title);
            String subtitle = getSubtitle();
            sherlockActivity.getSupportActionBar().setSubtitle(subtitle);
        }
        else
        {
            LogAdapter
                    .warning(logTag,
                            "updateTitle -- Not updating (sub)title. No SherlockFragmentActivity found!");
        }
    }

    @Override
    public void launchBookReadingWithOnDemandActivationCheck(Book book, String contentPath,
            int pagePos, boolean useNetworkPosition)
    {
        // The handler is given this fragment as its listener, so a finished activation comes back
        // through onDemandActivationResult.
        if (ReadingActivityLauncher.isActivationRequired(activity, contentPath))
        {
            //  on demand activation is required. Create handler if not already created
            if (onDemandHandler == null)
            {
                onDemandHandler = new OnDemandActivationHandler(activity, this);
            }

            onDemandHandler.startActivation(onDemandHandler, book, contentPath, pagePos,
                    useNetworkPosition);
        }
        else
        {
            // Both launcher exceptions are swallowed, so a refused launch leaves the library page
            // unchanged and nothing propagates to the caller.
            try
            {
                // no on demand activation is required. Launch book reading
                ReadingActivityLauncher
                        .launchBookReadingActivity(getSherlockActivity(), book, null, pagePos);
            }
            catch (DialogShownException e)
            {
                // ignore
            }
            catch (TooManyClicksException e)
            {
                // ignore
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The superclass call assigns the activity field, so it must run before
        // getSupportActionBar is used below.
        super.onActivityCreated(savedInstanceState);

        LogAdapter.debug(logTag, "onActivityCreated");
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);

            // update the title bar if this is the current fragment
            if (isInFocus())
            {
                updateTitle(activity);
            }
        }

    }

    public void onAttach(Activity host)
    {
        // The activity field is set this early only for a view-pager host; for any other host it
        // waits until onActivityCreated.
        super.onAttach(host);
        if ((host != null) && (host instanceof SonyViewPagerActivity))
        {
            activity = (SherlockFragmentActivity) host;
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The instance is not retained, so every recreation rereads its fields from the arguments.
        setRetainInstance(false);

        Bundle args = getArguments();

        // With a bundle but no "LibView Section" key, getInt returns 0, and 13 applies only when
        // the bundle itself is null. State differs: it falls back to 7 in both cases.
        librarySection = (args != null) ? args.getInt("LibView Section") : 13;

        libraryState = (args != null) ? args.getInt("LibView State", 7) : 7;

        fragmentIndex = (args != null) ? args.getInt("Fragment Index") : 1;

        if (args != null)
        {
            groupValue = args.getString("Fragment Group Value");
            groupType = args.getString("Group Type");
            groupDisplayName = args.getString("Group Display Name");
            collectionName = args.getString("Collection Name");
            itemDetailsBookId = args.getString("Item Details Book Id");
            bookInfoPath = args.getString("Path for Book Info");

            // check where this library view was launched from
            String launchedFrom = args.getString("launched.from");
            // The literal is the receiver of equals, so a missing "launched.from" value (null)
            // simply makes both flags false.
            launchedFromReadingView =
                    "Reading View".equals(launchedFrom);
            launchedFromPictorial = "pictorial".equals(launchedFrom);
        }

        // name for the fragment
        if (groupDisplayName != null)
        {
            // The group name takes precedence over the collection name. For example, a
            // groupDisplayName of "" becomes DbQueryHelper.getEmptyGroupName(groupType), while a
            // null group name falls through to collectionName.
            displayName = groupDisplayName;
            if (TextUtils.isEmpty(groupDisplayName))
            {
                displayName = DbQueryHelper.getEmptyGroupName(groupType);
            }
        }
        else if (collectionName != null)
        {
            displayName = collectionName;
        }
    }

    /**
     * A failed activation does nothing. A successful one goes back through the full launch method,
     * which checks again whether activation is required.
     */
    public void onDemandActivationResult(boolean activationOK, Book book, String contentPath,
            int pagePos)
    {
        if (activationOK)
        {
            launchBookReadingWithOnDemandActivationCheck(book, contentPath, pagePos, false);
        }
    }

    public void onPageDeselected(SonyActivity theActivity)
    {
        inFocus = false;
    }

    public void onPageSelected(SonyActivity theActivity)
    {
        inFocus = true;

        updateTitle(theActivity);
    }

    /**
     * The saved-state flag is cleared first, and then any dialogs the handler held back while
     * state was saved are processed.
     */
    public void onResume()
    {
        super.onResume();

        if (onDemandHandler != null)
        {
            onDemandHandler.setSaveInstance(false);
            onDemandHandler.processDeferredDialogs();
        }
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (onDemandHandler != null)
        {
            // Marks the handler as being in saved state until the next onResume clears it.
            onDemandHandler.setSaveInstance(true);
        }
    }
}
