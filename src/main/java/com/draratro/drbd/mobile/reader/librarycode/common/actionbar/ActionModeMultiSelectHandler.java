/*
 * Drives the multi-select actions of the library UI: removing books, removing collections, adding
 * books to a collection, removing books from one, creating and renaming collections, and sharing a
 * book. Public prepare and handle methods show a confirmation, picker or name dialog. The answers
 * come back either as button listeners that call startActionWithProgress, or as messages to
 * resultHandler. startActionWithProgress shows a progress dialog and runs the database work on a
 * new thread, whose result returns to resultHandler for toasts, the activity refresh and the
 * listener callback. setContext must be called before any dialog method, and cleanup drops the
 * activity, listener and handler and dismisses every dialog.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.n;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Collection;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.CollectionChangeListener;
import com.draratro.drbd.mobile.reader.librarycode.share.ShareActivity;
import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;
import com.draratro.drbd.mobile.reader.librarycode.util.SyncUtils;
import com.draratro.drbd.mobile.reader.librarycode.views.ModifyCollectionDialog;
import com.draratro.drbd.mobile.reader.librarycode.views.SelectMoreAddToCollectionDialog;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class ActionModeMultiSelectHandler {
    protected static final String logTag = ActionModeMultiSelectHandler.class.getSimpleName();

    /**
     * Set through setContext. Every dialog and resource lookup uses it, so it must be set first.
     */
    SherlockFragmentActivity activity;
    /**
     * Told with code 2 when an action finishes. Each prepare method that takes a listener replaces
     * it, and it may be null.
     */
    ActionModeMultiSelect.OnActionModeMultiSelectListener listener;
    /**
     * A set of Integer book primary keys, stored by reference as passed by the multi-select add
     * and remove-from-collection prepare methods.
     */
    Set selectedItems;
    int mode; // 0 = create and add selected books, 1 = create only, 2 = rename, 3 = create and add single book
    Object target; // selected books, single book or collection to rename
    /**
     * The single book picked through prepareAddToCollectionUIData(Book). Message 6 uses it as the
     * action target.
     */
    Book book = null;
    /**
     * Name of a collection just created in mode 0 or 3. It is read and cleared when the add result
     * (message 3) arrives.
     */
    String newCollectionName = null;
    /**
     * Set before any add action so that the add result refreshes the view pager once; it is
     * cleared there.
     */
    boolean dataChanged = false;

    /**
     * Passed to createCollection. Only handleCreateNewCollection supplies a non-null listener;
     * every other name-dialog path resets it to null.
     */
    CollectionChangeListener collectionListener;

    /**
     * At most one of each dialog is kept, and each show path dismisses the previous one first.
     */
    private SelectMoreAddToCollectionDialog addToCollectionDialog = null;
    private AlertDialog confirmDialog = null;
    private ModifyCollectionDialog modifyCollectionDialog = null;
    AlertDialog existsDialog = null;

    /**
     * Bound to the thread that builds this object, so its messages are handled on that thread.
     * Dialogs and the worker thread both post to it.
     */
    Handler resultHandler = new ActionModeMultiSelectHandler$1(this);

    /*
     * Dismiss exists dialog
     */
    final void dismissExistsDialog() {
        if (existsDialog != null) {
            if (existsDialog.isShowing()) {
                existsDialog.dismiss();
            }
            // The reference is dropped even when the dialog is not showing, so the next show path
            // starts fresh.
            existsDialog = null;
        }
    }

    /*
     * Opens the modify collection dialog without a collection change listener.
     */
    static void openModifyCollectionDialog(ActionModeMultiSelectHandler handler, Object target, int mode) {
        // Passing null also resets collectionListener, so a listener from an earlier
        // handleCreateNewCollection is not used for mode 0 or 3 creations.
        handler.showModifyCollectionDialog(target, mode, null);
    }

    /*
     * Method to show Create Collection exists dialog with proper message.
     *
     * @param name   Collection name to display in dialog
     * @param actionId Action ID, which requires the name to be unique.
     */
    static void showCreateCollectionExistsDialog(ActionModeMultiSelectHandler handler, String name, int actionId) {
        LogAdapter.debug(logTag, "showCreateCollectionExistsDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(handler.activity);
        Resources resources = handler.activity.getResources();
        builder.setTitle(resources.getString(StringIds.collection));
        // For example, the name "Travel" fills the pattern's single argument.
        builder.setMessage(String.format(resources.getString(StringIds.ui_create_collection_exists_msg_p), name));

        // OK adds the pending books, or the single book, to the existing collection through
        // onCreateCollectionConfirmed. Cancel does nothing.
        builder.setPositiveButton(handler.activity.getResources().getString(StringIds.ui_button_ok),
                new ActionModeMultiSelectHandler$2(handler, name, actionId));

        builder.setNegativeButton(handler.activity.getResources().getString(StringIds.ui_button_cancel),
                new ActionModeMultiSelectHandler$3(handler));

        // Any earlier exists dialog is closed before the new one replaces it in existsDialog.
        handler.dismissExistsDialog();
        handler.existsDialog = builder.show();
    }

    /*
     * Modify collection dialog.
     */
    private void showModifyCollectionDialog(Object selectedItems, int mode, CollectionChangeListener collectionListener) {
        // Stored before the dialog opens, because message 7 reads mode, target and
        // collectionListener when the entered name arrives.
        this.mode = mode;
        this.target = selectedItems;
        this.collectionListener = collectionListener;

        int action = 0; // 1 - ADD, 2 - RENAME
        String oldName = null;
        if (mode == 2) {
            action = 2;
            Collection oldCollection = (Collection) selectedItems;
            if (oldCollection != null) {
                oldName = oldCollection.getName();
            }
        } else {
            action = 1;
        }

        dismissModifyCollectionDialog();
        // The dialog posts its result to resultHandler, which receives it as message 7.
        modifyCollectionDialog = new ModifyCollectionDialog(activity, action, resultHandler);
        // oldName is null for every create mode and holds the current name for rename.
        modifyCollectionDialog.showDialog(oldName);
    }

    protected static void removeBooks(Set books) {
        BookUtils.doRemoveBookBatch(books, true);
    }

    /*
     * Method to rename collection.
     */
    static boolean renameCollectionItem(ActionModeMultiSelectHandler handler, Collection oldCollection, String newName) {
        // Starts as true, so renaming to the same name counts as success without touching the
        // database.
        boolean ret = true;

        // oldCollection must be non-null. The only rename path passes a collection that was found
        // by name.
        String oldName = oldCollection.getName();
        if (!oldName.equals(newName)) {
            ret = CollectionDbOperation.getInstance().renameCollection(oldCollection, newName, true);
        } else {
            LogAdapter.warning(logTag, "oldName and newName same. So no change to the collection database.");
        }

        // On failure the error toast is posted to the UI thread through runOnUiThread.
        if (!ret) {
            handler.activity.runOnUiThread(new ActionModeMultiSelectHandler$12(handler));
        }

        // The listener is told the mode is done whether or not the rename succeeded.
        if (handler.listener != null) {
            handler.listener.onActionModeMultiSelected(2, null);
        }

        return ret;
    }

    /*
     * Tests if name is valid, i.e. neither null nor empty.
     */
    protected static boolean isValidName(String name) {
        // No trimming happens here. The caller trims first, so "   " reaches this check as "" and
        // is rejected.
        if (name != null && name.length() != 0) {
            return true;
        }
        return false;
    }

    /*
     * Method to create collection in the database. Returns true if collection was created, false otherwise.
     */
    static boolean createCollectionItem(String name, CollectionChangeListener collectionListener) {
        n.b().a("LibraryView", "Create_Collection", "", Long.valueOf(0));

        // The database layer's answer is returned unchanged. False is only logged here, and the
        // caller shows the toast.
        boolean ret = CollectionDbOperation.getInstance().createCollection(name, false, collectionListener);
        if (!ret) {
            LogAdapter.warning(logTag, "Failed to create collection: " + name);
        }

        return ret;
    }

    /*
     * Action to remove books from collection. Returns true if all books were removed, false on errors.
     */
    protected static boolean removeBooksFromCollection(Set bookIds, String collectionName) {
        // An empty set returns true.
        boolean ret = true;

        Iterator iterator = bookIds.iterator();
        while (iterator.hasNext()) {
            // Ids are Integer primary keys turned into the string key, for example 42 becomes
            // "42".
            int id = (Integer) iterator.next();
            Book book = BookDbOperation.getInstance().getBookByPrimaryKey("" + id);

            boolean succeed = CollectionDbOperation.getInstance().removeBookFromCollection(book, collectionName, false);

            // A failure is logged and the loop continues with the remaining books, so one failure
            // does not stop the rest.
            if (!succeed) {
                LogAdapter.warning(logTag, "Failed remove from Collection: " + collectionName + ", the Book: " + book.getTitle());
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Dismiss confirm dialog.
     */
    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }

    /*
     * Method to handle create collection confirmation clicked by users
     *
     * @param collectionName Collection name to add to
     * @param actionId Action ID, which requires a new collection name
     */
    static void onCreateCollectionConfirmed(ActionModeMultiSelectHandler handler, String collectionName, int actionId) {
        // Set so that the add result refreshes the view pager.
        handler.dataChanged = true;
        // Action 5 means target is one Book (mode 3). Any other id treats target as the Set of
        // selected ids (mode 0).
        if (actionId == 5) {
            handler.startActionWithProgress(5, (Book) handler.target, collectionName);
        } else {
            Set selectedBooks = (Set) handler.target;
            handler.startActionWithProgress(2, selectedBooks, collectionName);
        }
    }

    /*
     * Add a book to collection
     */
    static boolean addBookToCollection2(Book book, String collectionName) {
        boolean ret = true;
        // A book already in the collection is skipped and counted as success, so adding it to a
        // collection that already holds it returns true.
        if (!CollectionDbOperation.getInstance().isBookInCollection(collectionName, book)) {
            // Create the collection_item mapping
            ret = CollectionDbOperation.getInstance().addBookToCollection(book, collectionName, true);
            if (!ret) {
                LogAdapter.warning(logTag, "Failed to add to collection: " + collectionName);
            }
        } else {
            LogAdapter.warning(logTag, "Book already exists in collection : " + collectionName);
        }
        return ret;
    }

    /*
     * Method to add all selected Items to collection in the database.
     * Returns true if all Items (selected) were added to collection, false otherwise.
     */
    static boolean addItemsToCollection(Set selectedBooks, String collectionName) {
        LogAdapter.verbose(logTag, selectedBooks.size() + " Items add To Collection starts!!");
        // Stays true only if every book was added or was already present. For example, 3 books
        // with one failure give false, while the other two are still added.
        boolean result = true;
        Iterator iterator = selectedBooks.iterator();

        while (iterator.hasNext()) {
            int id = (Integer) iterator.next();
            Book book = BookDbOperation.getInstance().getBookByPrimaryKey("" + id);

            // Create the collection_item mapping
            boolean ret = addBookToCollection2(book, collectionName);
            if (!ret) {
                result = false;
            }
        }

        LogAdapter.verbose(logTag, selectedBooks.size() + " Items add To Collection ends!! result: "
                + result);
        return result;
    }

    /**
     * Dismiss modify collection dialog.
     */
    private void dismissModifyCollectionDialog() {
        if (modifyCollectionDialog != null) {
            if (modifyCollectionDialog.isShowing()) {
                modifyCollectionDialog.hideDialog();
            }
            modifyCollectionDialog = null;
        }
    }

    /**
     * Dismiss select more dialog.
     */
    private void dismissAddToCollectionDialog() {
        if (addToCollectionDialog != null) {
            if (addToCollectionDialog.isShowing()) {
                addToCollectionDialog.deflate();
            }
            addToCollectionDialog = null;
        }
    }

    public static void shareItem(Fragment fragment, Set selectedBooks, int requestCode) {
        // Only the first selected book is shared
        int primaryKey = (Integer) selectedBooks.iterator().next();
        Book book = BookDbOperation.getInstance().getBookByPrimaryKey("" + primaryKey);
        shareItem(book, fragment, requestCode);
    }

    public static void shareItem(Book book, Fragment fragment, int requestCode) {
        // A null book does nothing.
        if (book != null) {
            if (TextUtils.isEmpty(book.getWeb_detail())) {
                // No web details: ask the user to refresh the library
                SyncUtils.showRefreshLibraryDialog(fragment.getActivity());
            } else {
                n.b().a("LibraryView", "Share", "Library_View", Long.valueOf(0));
                // The intent, with the boolean extra intent.flag set to true, is started only when
                // ShareActivity.isOpen() returns true. ShareActivity.close() follows the start.
                if (ShareActivity.isOpen()) {
                    Intent intent = ShareActivity.getShareIntent("" + book.getPrimaryKey(), null);
                    intent.putExtra("intent.flag", true);
                    fragment.startActivityForResult(intent, requestCode);
                    ShareActivity.close();
                }
            }
        }
    }

    /*
     * Template Method to display progress dialog and execute Items action (in a separate thread).
     *
     * @param actionId Action ID
     * @param target Selected ids set or single book
     * @param collectionName Collection name
     */
    protected final void startActionWithProgress(final int actionId, final Object target, final String collectionName) {
        // 1: remove items, 2: add items to collection, 3: remove from collection,
        // 4: remove collections, 5: add single book to collection

        String message = null;
        // Titles exist only for actions 1 to 4. Action 5 falls to default, so its progress dialog
        // gets a null title.
        switch (actionId) {
            case 1:
                message = activity.getResources().getString(StringIds.remove_message);
                break;
            case 2:
                message = activity.getResources().getString(StringIds.ui_dialog_title_copy_action);
                break;
            case 3:
                message = activity.getResources().getString(StringIds.remove_from_collection_message);
                break;
            case 4:
                message = activity.getResources().getString(StringIds.ui_dialog_title_remove_action);
                break;
            default:
                LogAdapter.warning(logTag, "No message set! Unknown ActionId: " + actionId);
                break;
        }

        // Shown as indeterminate and before the thread starts. The worker dismisses it when its
        // action ends.
        final ProgressDialog progressDialog = ProgressDialog.show(
                activity,
                message,
                activity.getResources().getString(StringIds.ui_dialog_please_wait), true);

        // A new thread is made for each call and nothing waits for it. Its result arrives later as
        // a message on resultHandler.
        Thread thread = new Thread(new ActionModeMultiSelectHandler$11(this, actionId, target, collectionName,
                progressDialog));
        thread.start();
    }

    /*
     * Releases references and dismisses all dialogs.
     */
    public void cleanup() {
        // With resultHandler null, a worker that is still running drops its result. activity stays
        // null until setContext is called again.
        this.activity = null;
        this.listener = null;
        this.resultHandler = null;
        if (selectedItems != null) {
            // Clears the caller's set object itself, because selectedItems holds the passed
            // reference.
            selectedItems.clear();
        }
        this.selectedItems = null;
        this.book = null;
        this.newCollectionName = null;
        this.dataChanged = false;
        // The dismiss helpers do not use activity, so they still work after it has been set to
        // null.
        dismissAddToCollectionDialog();
        dismissModifyCollectionDialog();
        dismissConfirmDialog();
        dismissExistsDialog();
    }

    /**
     * Handles create new collection
     */
    public void handleCreateNewCollection(CollectionChangeListener collectionListener) {
        // Mode 1 with no target, so the entered name only creates a collection. This is the only
        // path that passes a collection listener.
        showModifyCollectionDialog(null, 1, collectionListener);
    }

    /*
     * Handles rename command from collection listing.
     */
    public void handleRenameCollectionItemClick(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, String oldCollectionName) {
        // Looked up by name so that the rename dialog gets the stored Collection as its target.
        Collection oldCollection = CollectionDbOperation.getInstance().getCollection(oldCollectionName);
        if (oldCollection != null) {
            this.listener = listener;
            showModifyCollectionDialog(oldCollection, 2, null);
        } else {
            Toast.makeText(SessionManager.getAppContext(), "Failed to rename collection. No collection found with name: " + oldCollectionName,
                    Toast.LENGTH_SHORT).show();
            LogAdapter.warning(logTag, "Failed to rename collection. No collection found with name: " + oldCollectionName);
            // A missing collection still ends the action mode through the listener.
            if (listener != null) {
                listener.onActionModeMultiSelected(2, null);
            }
        }
    }

    /*
     * Displays a dialog window to user, lets user to select a collection.
     */
    public void prepareAddToCollectionUIData(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, Set selectedItems) {
        // The collections are listed before the dialog is built and are passed to inflate.
        ArrayList collectionItems = CollectionDbOperation.getInstance().listCollections();

        dismissAddToCollectionDialog();
        addToCollectionDialog = new SelectMoreAddToCollectionDialog(activity);

        if (addToCollectionDialog != null) {
            this.listener = listener;
            // Kept for message 1, which adds these ids to the picked collection or uses them as
            // target when a new collection is created.
            this.selectedItems = selectedItems;

            addToCollectionDialog.initialize(resultHandler, false);
            addToCollectionDialog.inflate(collectionItems);
        }
    }

    /*
     * Displays a dialog window to user, lets user to select a collection.
     */
    public void prepareAddToCollectionUIData(Book book) {
        ArrayList collectionItems = CollectionDbOperation.getInstance().listCollections();

        dismissAddToCollectionDialog();
        addToCollectionDialog = new SelectMoreAddToCollectionDialog(activity);

        if (addToCollectionDialog != null) {
            // Kept for message 6. The dialog is initialized with true here and with false in the
            // multi-select overload.
            this.book = book;
            addToCollectionDialog.initialize(resultHandler, true);
            addToCollectionDialog.inflate(collectionItems);
        }
    }

    /*
     * Displays a confirmation dialog for removal of collections (asking user to confirm or cancel the operation).
     */
    public void prepareRemoveCollectionsUIData(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, final Set selectedItems) {
        // selectedItems is not stored here. The Yes listener carries the set to action 4, which
        // removes the collections named in it.
        this.listener = listener;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        int count = selectedItems.size();
        Resources resources = activity.getResources();
        builder.setTitle(resources.getString(StringIds.remove_collection_dialog_title));
        // For example, 2 selected collections fill the pattern with 2.
        builder.setMessage(String.format(resources.getString(StringIds.ui_view_delete_dialog_msg_f_p),
                count));

        builder.setPositiveButton(activity.getResources().getString(StringIds.ui_button_yes),
                new ActionModeMultiSelectHandler$8(this, selectedItems));

        builder.setNegativeButton(activity.getResources().getString(StringIds.ui_button_no),
                new ActionModeMultiSelectHandler$9(this));

        dismissConfirmDialog();
        confirmDialog = builder.show();
    }

    /*
     * Displays a confirmation dialog for removal of books from collection (asking user to confirm or cancel the operation).
     */
    public void prepareRemoveFromCollectionUIData(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, final Set selectedItems,
                                                  final String collectionName) {
        this.listener = listener;
        // Stored as on the add path. The Yes listener also receives the set and the collection
        // name for action 3.
        this.selectedItems = selectedItems;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        int count = selectedItems.size();
        Resources resources = activity.getResources();
        builder.setTitle(resources.getString(StringIds.ui_text_title_remove_from_collection));

        // For example, removing 3 books from "Travel" formats (3, "Travel").
        builder.setMessage(String.format(resources.getString(StringIds.ui_list_dialog_title_cust_removefrom),
                count, collectionName));

        builder.setPositiveButton(activity.getResources().getString(StringIds.ui_button_yes),
                new ActionModeMultiSelectHandler$4(this, selectedItems, collectionName));

        builder.setNegativeButton(activity.getResources().getString(StringIds.ui_button_no),
                new ActionModeMultiSelectHandler$5(this));

        dismissConfirmDialog();
        confirmDialog = builder.show();
    }

    /*
     * Displays a confirmation dialog for removal of items (asking user to confirm or cancel the operation).
     */
    public void prepareRemoveItemsUIData(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, final Set selectedItems) {
        this.listener = listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        int count = selectedItems.size();
        Resources resources = activity.getResources();
        builder.setTitle(resources.getString(StringIds.ui_text_title_remove_items_from_library));

        // Note about duplicate purchases among the selected books, appended to the message
        String duplicates = BookUtils.returnMessageForPurchsaseDuplicates(selectedItems);

        // The duplicates note is appended to the pattern before formatting, so it passes through
        // String.format together with the count.
        builder.setMessage(String.format(resources.getString(StringIds.ui_text_remove_from_library) + duplicates, count));

        // Yes runs action 1, which removes the selected books from the library.
        builder.setPositiveButton(activity.getResources().getString(StringIds.ui_button_yes),
                new ActionModeMultiSelectHandler$6(this, selectedItems));

        builder.setNegativeButton(activity.getResources().getString(StringIds.ui_button_no),
                new ActionModeMultiSelectHandler$7(this));

        dismissConfirmDialog();
        confirmDialog = builder.show();
    }

    /**
     * Runs on the worker thread for action 4. Each entry is a collection name, not an id.
     */
    public void removeCollection(Set selectedCollections) {
        Iterator iterator = selectedCollections.iterator();

        while (iterator.hasNext()) {
            String collectionName = (String) iterator.next();
            Collection collectionToBeRemoved = CollectionDbOperation.getInstance().getCollection(collectionName);
            if (collectionToBeRemoved != null) {
                boolean removed = CollectionDbOperation.getInstance().removeCollection(collectionToBeRemoved, false);
                if (removed) {
                    LogAdapter.verbose(logTag, "Successfully removed collection: " + collectionName);
                } else {
                    LogAdapter.warning(logTag, "Failed to removed collection: " + collectionName);
                    // A failure toast is posted to the UI thread once for each failed collection,
                    // because this method runs off that thread.
                    activity.runOnUiThread(new ActionModeMultiSelectHandler$10(this));
                }
            } else {
                // A name with no matching collection is only logged, with no toast.
                LogAdapter.warning(logTag, "Failed to remove collection. No collection found with name: " + collectionName);
            }
        }
    }

    /**
     * set fragmentActivity
     */
    public void setContext(SherlockFragmentActivity activity) {
        this.activity = activity;
    }
}
