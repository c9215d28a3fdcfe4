/*
 * Checks, under Robolectric with a plain Application, that the app's resources fit the way its
 * code uses them: the EULA layout holds the views that screen looks up, the notification layout
 * takes the values set through RemoteViews, the numeric ids name resources of the expected type,
 * and BoundedLinearLayout reads its limits from attributes. Each test builds its own bare Activity
 * for a context, so no state passes between tests.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.views.BoundedLinearLayout;
import com.draratro.drbd.reader.CoverResourceIds;
import com.draratro.drbd.reader.LayoutResourceIds;
import com.draratro.drbd.reader.NotificationResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /** The EULA screen's layout holds its tabs, frame and web views, as EulaActivity.initView finds them. */
    @Test
    public void eulaLayoutHoldsTheViewsTheScreenFinds() {
        // A bare Activity is enough because only the inflated layout is under test, not
        // EulaActivity's own logic.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(LayoutIds.eulaActivity);

        TabHost tabHost = (TabHost) activity.findViewById(ViewIds.eulaTabHost);
        // A TabHost outside a TabActivity needs setup() before addTab, and setContent by id throws
        // if the layout lacks that view, so these calls also prove both tab contents exist.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("eula.tab.tag").setIndicator("e").setContent(ViewIds.eulaTab));
        tabHost.addTab(tabHost.newTabSpec("license.tab.tag").setIndicator("l").setContent(ViewIds.licenseTab));

        // The type checks cover the casts the screen makes; a view of another class under the same
        // id would pass a null check but fail there.
        assertTrue(activity.findViewById(ViewIds.eulaFrame) instanceof FrameLayout);
        assertTrue(activity.findViewById(ViewIds.licenseTab) instanceof LinearLayout);
        assertTrue(activity.findViewById(ViewIds.eulaWebView) instanceof WebView);
        assertTrue(activity.findViewById(ViewIds.licenseWebView) instanceof WebView);
        assertNotNull(activity.findViewById(ViewIds.acceptButton));
        assertNotNull(activity.findViewById(ViewIds.declineButton));
    }

    /** The download-progress notification is filled through the numeric layout id, as ReaderService does. */
    @Test
    public void notificationLayoutAtItsNumericIdTakesTheServiceValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout is named through a numeric constant, so this also proves the constant still
        // names an inflatable layout.
        RemoteViews views = new RemoteViews(activity.getPackageName(), LayoutResourceIds.tileLayoutAltId);
        views.setImageViewResource(NotificationResourceIds.icon, CoverResourceIds.coverPlaceholderId);
        views.setTextViewText(NotificationResourceIds.title, "Book");
        views.setTextViewText(NotificationResourceIds.message, "Downloading 40%");
        views.setProgressBar(NotificationResourceIds.progressBar, 100, 40, false);
        views.setImageViewResource(NotificationResourceIds.actionButton, android.R.drawable.ic_delete);

        // apply inflates the layout into the parent and replays every queued setter; a setter
        // aimed at a missing id or a view of the wrong class makes it throw, so reaching the
        // asserts covers all five ids, e.g. progress 40 of a maximum of 100.
        View view = views.apply(activity, new FrameLayout(activity));

        assertEquals("Book", ((TextView) view.findViewById(NotificationResourceIds.title)).getText().toString());
        assertEquals(40, ((ProgressBar) view.findViewById(NotificationResourceIds.progressBar)).getProgress());
    }

    /** The ids written as numbers in the code name resources of the kinds their callers read. */
    @Test
    public void numericIdsNameResourcesOfTheirKind() {
        Resources res = Robolectric.buildActivity(Activity.class).setup().get().getResources();

        // getResourceTypeName gives the type part of the id, so an id that drifted onto another
        // resource fails here even though it still resolves.
        assertEquals("drawable", res.getResourceTypeName(CoverResourceIds.coverPlaceholderId));
        assertEquals("drawable", res.getResourceTypeName(CoverResourceIds.coverFallbackId));
        assertEquals("layout", res.getResourceTypeName(LayoutResourceIds.tileLayoutId));
        assertEquals("style", res.getResourceTypeName(ResourceIdConstants.resIdA));
        assertEquals("style", res.getResourceTypeName(ResourceIdConstants.resIdD));
        // getBoolean throws unless the id names a bool, so this checks both the type and a true
        // value; the secondary id is checked for its type only.
        assertTrue(res.getBoolean(ResourceIds.primaryIconId));
        assertEquals("bool", res.getResourceTypeName(ResourceIds.secondaryIconId));
    }

    /** BoundedLinearLayout reads the maximum width at index 0 and the maximum height at index 1. */
    @Test
    public void boundedLinearLayoutTakesItsLimitsFromItsAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Pixel values convert one to one, so the limits are exactly 120 and 80 with no density
        // scaling.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.maxWidth, "120px")
                .addAttribute(android.R.attr.maxHeight, "80px")
                .build();

        BoundedLinearLayout layout = new BoundedLinearLayout(activity, attrs);

        assertEquals(120, layout.getMaxWidth());
        assertEquals(80, layout.getMaxHeight());
    }
}
