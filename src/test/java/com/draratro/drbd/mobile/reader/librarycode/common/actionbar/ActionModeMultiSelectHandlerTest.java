/*
 * Drives ActionModeMultiSelectHandler's collection dialogs as a user would. The handler is given
 * an activity and opens an AlertDialog; the test fills it in and presses the positive button, and
 * the effect is checked in CollectionDbOperation. The dialog is picked up through
 * ShadowAlertDialog.getLatestAlertDialog, so each test must have opened exactly the dialog it
 * inspects. Creation is checked after draining the main looper. Removal is awaited, because the
 * test does not expect it to be done when the click returns.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Looper;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.CollectionChangeListener;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class ActionModeMultiSelectHandlerTest {

    /**
     * The home screen's "create collection" asks for a name in the collection dialog; the trimmed
     * name becomes a collection and the listener hears of it.
     */
    @Test
    public void namedCollectionIsCreated() {
        LibraryTestEnv.start();
        SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        ActionModeMultiSelectHandler handler = new ActionModeMultiSelectHandler();
        // The handler builds its dialogs on this context, so it is set before any handle call.
        handler.setContext(activity);
        // Collects each callback value, so the test can check the callback came exactly once and
        // reported true.
        final List<Boolean> created = new ArrayList<Boolean>();

        handler.handleCreateNewCollection(new CollectionChangeListener() {
            @Override
            public void collectionCreated(boolean isCollectionCreated) {
                created.add(isCollectionCreated);
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The padded name checks trimming: "  Holiday " must be stored as "Holiday".
        LibraryTestEnv.find(dialog.getWindow().getDecorView(), EditText.class).setText("  Holiday ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the database and the listener
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(CollectionDbOperation.getInstance().isCollectionExists("Holiday"));
        assertEquals(1, created.size());
        assertTrue(created.get(0));
    }

    /**
     * Removing books from a collection asks with their count and the collection's name; yes takes
     * them out of it.
     */
    @Test
    public void removeFromCollectionAsksWithCountAndName() throws Exception {
        LibraryTestEnv.start();
        SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        final CollectionDbOperation collections = CollectionDbOperation.getInstance();
        collections.createCollection("Shelf", false, null);
        Set<Integer> selected = new HashSet<Integer>();
        // Each book is inserted as a row and read back by path, so the selection holds the primary
        // keys the database assigned.
        for (String title : new String[] {"One", "Two"}) {
            Book book = new Book("Reader/" + title + ".epub");
            book.setTitle(title);
            ContentValues values = new ContentValues();
            book.serializeValues(values);
            BookDbOperation.getInstance().insertBook(values);
            // Reread so this Book carries the stored primary key, which both addBookToCollection
            // and the selection use.
            book = BookDbOperation.getInstance().getBookByPath("Reader/" + title + ".epub");
            collections.addBookToCollection(book, "Shelf", false);
            selected.add(book.getPrimaryKey());
        }
        ActionModeMultiSelectHandler handler = new ActionModeMultiSelectHandler();
        handler.setContext(activity);

        // The no-op lambda is the callback the handler is given; this test does not look at what
        // it reports.
        handler.prepareRemoveFromCollectionUIData((type, item) -> { }, selected, "Shelf");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Only the count 2 and the collection name are checked, not the wording around them.
        assertTrue(message, message.contains("2") && message.contains("Shelf"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the collection to empty; a false result from await fails the test.
        assertTrue(LibraryTestEnv.await(() -> collections.getCollectionSize("Shelf") == 0));
    }
}
