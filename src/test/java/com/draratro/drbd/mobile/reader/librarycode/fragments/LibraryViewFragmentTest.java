/*
 * Checks that a book added to the database shows up once the library's view pager activity opens
 * straight onto the books section. The test builds the intent extras the home screen uses, starts
 * the activity, and polls the main looper until a visible TextView carries the book's title. The
 * list fills in after setup returns.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class LibraryViewFragmentTest {

    /**
     * The books section, opened as the home screen opens a requested section, lists the books of
     * the database.
     */
    @Test
    public void booksSectionShowsBooksFromTheDatabase() throws Exception {
        ReaderApp app = LibraryTestEnv.start();
        Book book = new Book("Reader/novels/shelf.epub");
        book.setTitle("Shelved Title");
        book.setAuthor("Shelf Author");
        assertTrue(BookDbOperation.getInstance().addBook(book, false));

        Intent intent = new Intent(app, SonyViewPagerActivity.class);
        intent.putExtra("LibView State", 7);
        intent.putExtra("Item Details", 12);
        intent.putExtra("LibView Section", 17);
        intent.putExtra("Focused Frag", -1);
        intent.putExtra("openbookpath", "");
        intent.putExtra("openbookannotationid", 0);
        final SonyViewPagerActivity activity = Robolectric.buildActivity(SonyViewPagerActivity.class, intent).setup().get();

        // await idles the looper in 50 ms steps for up to twenty seconds, giving the list time to
        // load before the search gives up.
        assertTrue(LibraryTestEnv.await(() -> showsText(activity.getWindow().getDecorView(), "Shelved Title")));
    }

    /**
     * Depth-first search for a TextView whose text equals the string; contentEquals is used
     * because getText returns a CharSequence that may be styled. A match counts only if isShown()
     * is true, that is, it and every ancestor are visible. A hidden match returns false for its
     * branch only, and the loop goes on through the remaining siblings.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
