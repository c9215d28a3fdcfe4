/*
 * Checks the action bar menu through ActionBarManager, called first with the pair (17, 7) and then
 * with (15, 7). onCreateOptionsMenu fills a MenuBuilder, and onOptionsItemSelected is then fed
 * items found in that same menu. Its int result is pinned as 1 for a sort change and 2 for a
 * content source. The chosen sort and source are read back from ActionBarManager's static getters,
 * so they are kept outside the menu object.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants$ContentSourceEnum;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class ActionBarManagerTest {

    /**
     * The books section's menu shows the stored sort; picking a sort rebuilds the page (1) and a
     * content source refreshes every page (2), and both are stored.
     */
    @Test
    public void libraryMenuStoresSortAndContentSource() {
        LibraryTestEnv.start();
        SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        // Registered as the current activity before the manager builds any menu.
        ReaderApp.setCurrentActivity(activity);
        ActionBarManager manager = ActionBarManager.getInstance();
        Menu menu = new MenuBuilder(activity);

        assertTrue(manager.onCreateOptionsMenu(17, 7, menu));
        // Nothing acts on filters, grouping or sorting by genre: the menu offers none of them.
        assertNull(menu.findItem(ViewIds.menu_filter_all));
        assertNull(menu.findItem(ViewIds.menu_genre_sort));
        assertNull(menu.findItem(ViewIds.menu_group_by_genre));
        // The sort entry's title ends with the stored option's label, so with nothing stored yet
        // the library is sorted by title.
        assertTrue(menu.findItem(ViewIds.menu_optmain_sort_by).getTitle().toString().endsWith(": Sort by title"));

        // Passing null for the other three arguments works for this item; the item itself must
        // come from the menu just built.
        assertEquals(1, manager.onOptionsItemSelected(17, 7, null, null, null,
                menu.findItem(ViewIds.menu_optsortby_descending_author), menu));
        // Descending by author is stored as sort option 1.
        assertEquals(1, ActionBarManager.getCurrentSortBySettings(17, 7).getSortByOption());

        assertEquals(2, manager.onOptionsItemSelected(17, 7, null, null, null,
                menu.findItem(ViewIds.content_source_purchased), menu));
        assertEquals(ActionBarConstants$ContentSourceEnum.PURCHASED, ActionBarManager.getCurrentContentSource());

        // Recently read has neither a stored sort nor a content source to pick.
        Menu recent = new MenuBuilder(activity);
        // The same second argument with 15 as the first gives a menu with neither a sort nor a
        // content-source entry.
        assertTrue(manager.onCreateOptionsMenu(15, 7, recent));
        assertNull(recent.findItem(ViewIds.menu_optmain_sort_by));
        assertNull(recent.findItem(ViewIds.action_show_content_source));
    }
}
