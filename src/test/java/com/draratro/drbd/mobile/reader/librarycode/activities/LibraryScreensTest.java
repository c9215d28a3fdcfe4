package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.fragments.HomePageFragment;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.SonyViewPager;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The library: its home screen and the paged sections it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class LibraryScreensTest {

    /**
     * RouterActivity forwards a book from a notification with its section; the home screen shows
     * its page and opens that section of the library.
     */
    @Test
    public void homeShowsItsPageAndOpensTheForwardedSection() {
        ReaderApp app = LibraryTestEnv.start();
        Intent intent = new Intent(app, HomeActivity.class);
        intent.putExtra("opensection", app.getString(StringIds.sectionHistory));
        intent.putExtra("openbookpath", "Reader/forwarded.epub");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(home.getSupportFragmentManager().findFragmentById(ViewIds.homePageFragment) instanceof HomePageFragment);
        // The home tutorial may come first on a first start.
        Intent section = shadowOf(home).getNextStartedActivity();
        while (section != null && !SonyViewPagerActivity.class.getName().equals(section.getComponent().getClassName())) {
            section = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(section);
        assertEquals(16, section.getIntExtra("LibView Section", 0));
    }

    /** A section as the home screen opens it: the pager with the section's books. */
    @Test
    public void sectionOpensItsPager() {
        ReaderApp app = LibraryTestEnv.start();
        Book book = new Book("Reader/paged.epub");
        book.setTitle("Paged");
        book.setBookType("book");
        ContentValues values = new ContentValues();
        book.serializeValues(values);
        BookDbOperation.getInstance().insertBook(values);

        Intent intent = new Intent(app, SonyViewPagerActivity.class);
        intent.putExtra("LibView State", 7);
        intent.putExtra("LibView Section", 17);
        SonyViewPagerActivity library = Robolectric.buildActivity(SonyViewPagerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        SonyViewPager pager = (SonyViewPager) library.findViewById(ViewIds.viewPagerId);
        assertNotNull(pager.getAdapter());
        assertTrue(pager.getAdapter().getCount() > 0);
    }
}
