/*
 * Runs one collection or library action on a background thread started by startActionWithProgress.
 * It then posts the outcome to the outer resultHandler as a message handled by
 * ActionModeMultiSelectHandler$1, and dismisses the progress dialog. Action ids map to result
 * messages as follows: 1 to 4, 2 and 5 to 3, 3 to 5, and 4 to 2. target is a Set of ids or names,
 * or a single Book for action 5.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.app.ProgressDialog;
import android.os.Message;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Set;

class ActionModeMultiSelectHandler$11 implements Runnable {
    final ActionModeMultiSelectHandler outerHandler;
    final int actionId;
    final Object target;
    final String collectionName;
    final ProgressDialog progressDialog;

    ActionModeMultiSelectHandler$11(ActionModeMultiSelectHandler handler, int action, Object object, String collectionName_in, ProgressDialog progressDialog_in) {
        outerHandler = handler;
        actionId = action;
        target = object;
        collectionName = collectionName_in;
        progressDialog = progressDialog_in;
    }

    @Override
    public void run() {
        // Each branch that posts a result fills this one Message. Action 4 posts an empty message
        // instead and leaves it unused.
        Message msg = new Message();

        switch (actionId) {
            case 1:
                Set selectedBooks = (Set) target;
                LogAdapter.verbose(ActionModeMultiSelectHandler.logTag, "ActionWithProgressDialog: " + selectedBooks.size() + " Items, remove action starts!");
                ActionModeMultiSelectHandler.removeBooks(selectedBooks);

                // cleanup() sets resultHandler to null, so a result that finishes after cleanup is
                // dropped without a toast or a listener call.
                if (outerHandler.resultHandler != null) {
                    msg.what = 4;
                    // Only the count is recorded, for example 5 for five removed books. success
                    // stays false and is not read for message 4.
                    msg.obj = new ActionModeMultiSelectHandler$ResultObject(selectedBooks.size());
                    outerHandler.resultHandler.sendMessage(msg);
                }
                break;
            case 4:
                Set selectedCollections = (Set) target;
                LogAdapter.verbose(ActionModeMultiSelectHandler.logTag, "ActionWithProgressDialog: " + selectedCollections.size()
                        + " collections, remove collection action starts!");
                outerHandler.removeCollection(selectedCollections);

                if (outerHandler.resultHandler != null) {
                    outerHandler.resultHandler.sendEmptyMessage(2);
                }
                break;
            case 2:
                Set books = (Set) target;
                LogAdapter.verbose(ActionModeMultiSelectHandler.logTag, "ActionWithProgressDialog: " + books.size()
                        + " Items, add to collection action starts!");
                // False if any single book could not be added. Books already in the collection
                // count as success.
                boolean ret = ActionModeMultiSelectHandler.addItemsToCollection(books, collectionName);

                if (outerHandler.resultHandler != null) {
                    msg.what = 3;
                    msg.obj = new ActionModeMultiSelectHandler$ResultObject(ret, books.size(), collectionName);
                    outerHandler.resultHandler.sendMessage(msg);
                }
                break;
            case 5:
                Book book = (Book) target;
                LogAdapter.verbose(ActionModeMultiSelectHandler.logTag, "ActionWithProgressDialog: 1 Item, add to collection action starts!");
                ret = ActionModeMultiSelectHandler.addBookToCollection2(book, collectionName);

                if (outerHandler.resultHandler != null) {
                    msg.what = 3;
                    // The count is fixed at 1 for the single book.
                    msg.obj = new ActionModeMultiSelectHandler$ResultObject(ret, 1, collectionName);
                    outerHandler.resultHandler.sendMessage(msg);
                }
                break;
            case 3:
                Set bookSet = (Set) target;
                LogAdapter.verbose(ActionModeMultiSelectHandler.logTag, "ActionWithProgressDialog: " + bookSet.size()
                        + " Items, remove from collection action starts!");

                ret = ActionModeMultiSelectHandler.removeBooksFromCollection(bookSet, collectionName);

                if (outerHandler.resultHandler != null) {
                    msg.what = 5;
                    msg.obj = new ActionModeMultiSelectHandler$ResultObject(ret, bookSet.size(), collectionName);
                    outerHandler.resultHandler.sendMessage(msg);
                }
                break;
            default:
                LogAdapter.warning(ActionModeMultiSelectHandler.logTag, "No action! Unknown ActionId: " + actionId);
                break;
        }

        // Reached after every branch, including unknown ids, so the dialog shown by
        // startActionWithProgress is dismissed whenever the action returns normally.
        progressDialog.dismiss();
        LogAdapter.verbose(ActionModeMultiSelectHandler.logTag, "ActionWithProgressDialog: Items action ends!!");
    }
}
