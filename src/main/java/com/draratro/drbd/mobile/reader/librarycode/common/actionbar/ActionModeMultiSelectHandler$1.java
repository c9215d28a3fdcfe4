/*
 * Handles every message posted to the outer object's resultHandler, on the thread that built the
 * outer object. Messages 1, 6 and 7 carry what the user picked or typed in a dialog (a Collection
 * or a name) and either open a follow-up dialog or start a background action. Messages 2 to 5 come
 * from the worker in ActionModeMultiSelectHandler$11 when such an action ends, and their
 * ResultObject is turned into a toast. The branches read and reset state shared with the outer
 * object (mode, target, book, selectedItems, newCollectionName and dataChanged), so that state
 * must be set before the matching message arrives.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.Collection;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Set;

class ActionModeMultiSelectHandler$1 extends Handler {
    /**
     * Outer object whose fields every branch reads and writes.
     */
    final ActionModeMultiSelectHandler outerHandler;

    ActionModeMultiSelectHandler$1(ActionModeMultiSelectHandler handler) {
        super();
        outerHandler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Sent by the worker after it removes collections (action 4). It only tells the
            // listener that the action mode is done and shows no toast.
            case 2:
                LogAdapter.debug(ActionModeMultiSelectHandler.logTag, "Received MESSAGE_ACTION_ITEM_ACTION_DONE");
                if (outerHandler.listener != null) {
                    // Code 2 with a null payload is the same notification that every completion
                    // branch sends.
                    outerHandler.listener.onActionModeMultiSelected(2, null);
                }
                break;
            // A collection was picked in the multi-select add dialog, so obj must be a Collection.
            case 1:
                LogAdapter.debug(ActionModeMultiSelectHandler.logTag, "Received MESSAGE_DIALOG_RESULT_ADD_TO_COLLECTION");
                Collection collection = (Collection) msg.obj;

                // A Collection whose name equals the localized create-new label is treated as a
                // request to create one. It opens the name dialog in mode 0, with the selected
                // book ids as target, instead of adding the books.
                if (collection.getName().equals(outerHandler.activity.getString(StringIds.ui_action_create_new_collection))) {
                    ActionModeMultiSelectHandler.openModifyCollectionDialog(outerHandler, outerHandler.selectedItems, 0);
                } else {
                    // Set before the action so that the completion branch (message 3) refreshes
                    // the pager.
                    outerHandler.dataChanged = true;
                    outerHandler.startActionWithProgress(2, outerHandler.selectedItems, collection.getName());
                }
                break;
            // Result of action 1, which removes books from the library. The ResultObject holds
            // only the count, so no success check is made.
            case 4:
                LogAdapter.debug(ActionModeMultiSelectHandler.logTag, "Received MESSAGE_ACTION_ITEM_REMOVE_ITEMS_DONE");

                ActionModeMultiSelectHandler$ResultObject resultObject = (ActionModeMultiSelectHandler$ResultObject) msg.obj;
                if (resultObject != null) {
                    Resources resources = outerHandler.activity.getResources();
                    if (resources != null) {
                        // For example, 3 removed books fill the pattern's single argument with 3.
                        String message = String.format(resources.getString(StringIds.ui_toast_removed_msg_p),
                                new Object[]{Integer.valueOf(resultObject.getNumberOfItems())});
                        Toast toast = Toast.makeText(SessionManager.getAppContext(), message, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

                if (outerHandler.listener != null) {
                    outerHandler.listener.onActionModeMultiSelected(2, null);
                }
                break;
            // Result of add actions 2 and 5. newCollectionName is still set here when the target
            // collection was just created in message 7, and that selects the created-and-copied
            // text.
            case 3:
                LogAdapter.debug(ActionModeMultiSelectHandler.logTag, "Received MESSAGE_ACTION_ITEM_ADD_TO_COLLECTION_DONE");

                ActionModeMultiSelectHandler$ResultObject resultObject2 = (ActionModeMultiSelectHandler$ResultObject) msg.obj;
                if (resultObject2 != null) {
                    Resources resources = outerHandler.activity.getResources();
                    if (resources != null) {
                        String message = null;
                        if (resultObject2.isSuccess()) {
                            if (outerHandler.newCollectionName == null) {
                                // For example, 4 books copied into an existing "Travel" collection
                                // format (4, "Travel") into the copied pattern.
                                message = String.format(resources.getString(StringIds.ui_toast_copied_msg_p),
                                        new Object[]{Integer.valueOf(resultObject2.getNumberOfItems()), resultObject2.getCollectionName()});
                            } else {
                                message = String.format(resources.getString(StringIds.ui_toast_new_collection_created_copied_msg_p),
                                        new Object[]{Integer.valueOf(resultObject2.getNumberOfItems()), resultObject2.getCollectionName()});
                            }
                        } else {
                            message = String.format(resources.getString(StringIds.ui_toast_add_failed_create_msg),
                                    new Object[]{resultObject2.getCollectionName()});
                        }

                        Toast toast = Toast.makeText(SessionManager.getAppContext(), message, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

                // This runs after the toast because the toast choice above still needs
                // newCollectionName. Both flags are cleared here so that a later result does not
                // repeat the notification or the refresh.
                if (outerHandler.activity instanceof SonyViewPagerActivity) {
                    if (outerHandler.newCollectionName != null) {
                        ((SonyViewPagerActivity) outerHandler.activity).onNewCollectionCreated(outerHandler.newCollectionName);
                        outerHandler.newCollectionName = null;
                    }
                    if (outerHandler.dataChanged) {
                        ((SonyViewPagerActivity) outerHandler.activity).refreshViewPager();
                        outerHandler.dataChanged = false;
                    }
                }

                if (outerHandler.listener != null) {
                    outerHandler.listener.onActionModeMultiSelected(2, null);
                }
                break;
            // Name typed in the create or rename dialog, so obj must be a String. How it is used
            // depends on mode, which showModifyCollectionDialog stored before the dialog opened.
            case 7:
                LogAdapter.debug(ActionModeMultiSelectHandler.logTag, "Received MESSAGE_DIALOG_RESULT_CREATE_OR_RENAME_COLLECTION");

                // Trimmed before the lookup and the validation, so "  " becomes "" and is rejected
                // as invalid, and " Travel " is looked up as "Travel".
                String newName = ((String) msg.obj).trim();
                Collection existingCollection = CollectionDbOperation.getInstance().getCollection(newName);

                // The error text is the couldn't-create prefix followed by the collection label,
                // or by the my-collection label in rename mode.
                String ret = outerHandler.activity.getResources().getString(StringIds.collection);
                if (outerHandler.mode == 2) {
                    ret = outerHandler.activity.getResources().getString(StringIds.ui_label_my_collection);
                }

                String descriptionStr = outerHandler.activity.getResources().getString(StringIds.ui_toast_couldnt_create_show_msg_p)
                        + ret;

                if (ActionModeMultiSelectHandler.isValidName(newName)) {

                    // Mode 0 creates a collection and then adds the selected books. An existing
                    // name instead opens a dialog whose OK adds the books to that existing
                    // collection with action 2.
                    if (outerHandler.mode == 0) {
                        if (existingCollection != null) {
                            ActionModeMultiSelectHandler.showCreateCollectionExistsDialog(outerHandler, newName, 2);
                        } else {
                            if (ActionModeMultiSelectHandler.createCollectionItem(newName, outerHandler.collectionListener)) {
                                // Remembered so that message 3 shows the created-and-copied text
                                // and tells the activity about the new collection.
                                outerHandler.newCollectionName = newName;
                                Set selectedBooks = (Set) outerHandler.target;
                                outerHandler.dataChanged = true;
                                outerHandler.startActionWithProgress(2, selectedBooks, newName);
                            } else {
                                Toast.makeText(outerHandler.activity, descriptionStr, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (outerHandler.mode == 3) {
                        // Mode 3 mirrors mode 0 for the single Book in target, using action 5.
                        if (existingCollection != null) {
                            ActionModeMultiSelectHandler.showCreateCollectionExistsDialog(outerHandler, newName, 5);
                        } else {
                            if (ActionModeMultiSelectHandler.createCollectionItem(newName, outerHandler.collectionListener)) {
                                outerHandler.newCollectionName = newName;
                                Book book = (Book) outerHandler.target;
                                outerHandler.dataChanged = true;
                                outerHandler.startActionWithProgress(5, book, newName);
                            } else {
                                Toast.makeText(outerHandler.activity, descriptionStr, Toast.LENGTH_SHORT).show();
                            }

                        }
                    } else if (outerHandler.mode == 1) {
                        boolean succeed = false;
                        if (existingCollection != null) {
                            Toast.makeText(SessionManager.getAppContext(), outerHandler.activity.getResources().getString(StringIds.ui_toast_collection_exists_error), Toast.LENGTH_LONG)
                                    .show();
                            succeed = true;
                        } else {
                            succeed = ActionModeMultiSelectHandler.createCollectionItem(newName, outerHandler.collectionListener);
                        }

                        if (!succeed) {
                            Toast.makeText(outerHandler.activity, descriptionStr, Toast.LENGTH_SHORT).show();
                        }
                    } else if (outerHandler.mode == 2) {
                        Collection oldCollection = (Collection) outerHandler.target;
                        String oldName = null;
                        if (oldCollection != null) {
                            oldName = oldCollection.getName();
                        }

                        // Another collection already has the new name: keep the current name.
                        if (existingCollection != null) {
                            // Keeping the same name is allowed. In that case renameCollectionItem
                            // leaves the database as it is and still notifies the listener.
                            if (!newName.equals(oldName)) {
                                Toast.makeText(SessionManager.getAppContext(), outerHandler.activity.getResources().getString(StringIds.ui_toast_collection_exists_error), Toast.LENGTH_LONG)
                                        .show();
                                // Leaves the switch without renaming. msg.obj is still cleared
                                // after the switch.
                                break;
                            }
                        }

                        ActionModeMultiSelectHandler.renameCollectionItem(outerHandler, oldCollection, newName);
                    }

                } else {
                    // A null or empty name (after trimming) creates or renames nothing, and the
                    // listener is not notified.
                    Toast.makeText(SessionManager.getAppContext(),
                            outerHandler.activity.getResources().getString(StringIds.ui_toast_invalid_collection_name), Toast.LENGTH_LONG).show();
                }
                break;
            // Single-book variant of message 1. The Book comes from the book field set by
            // prepareAddToCollectionUIData(Book), and the create-new entry opens the name dialog
            // in mode 3.
            case 6:
                LogAdapter.debug(ActionModeMultiSelectHandler.logTag, "Received MESSAGE_DIALOG_RESULT_ADD_TO_COLLECTION_SINGLE_ITEM");
                Collection singleCollection = (Collection) msg.obj;

                if (singleCollection.getName().equals(outerHandler.activity.getString(StringIds.ui_action_create_new_collection))) {
                    ActionModeMultiSelectHandler.openModifyCollectionDialog(outerHandler, outerHandler.book, 3);
                } else {
                    outerHandler.dataChanged = true;
                    outerHandler.startActionWithProgress(5, outerHandler.book,
                            singleCollection.getName());
                }
                break;
            // Result of action 3, which removes books from a collection.
            case 5:
                ActionModeMultiSelectHandler$ResultObject resultObject3 = (ActionModeMultiSelectHandler$ResultObject) msg.obj;
                if (resultObject3 != null) {
                    Resources resources = outerHandler.activity.getResources();
                    if (resources != null) {
                        String message = null;
                        if (resultObject3.isSuccess()) {
                            message = String.format(resources.getString(StringIds.ui_toast_removed_from_collection_msg_p),
                                    new Object[]{Integer.valueOf(resultObject3.getNumberOfItems()), resultObject3.getCollectionName()});
                        } else {
                            message = String.format(resources.getString(StringIds.ui_toast_remove_from_collection_failed_msg),
                                    new Object[]{resultObject3.getCollectionName()});
                        }

                        Toast toast = Toast.makeText(SessionManager.getAppContext(), message, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

                if (outerHandler.listener != null) {
                    outerHandler.listener.onActionModeMultiSelected(2, null);
                }
                break;
            default:
                LogAdapter.warning(ActionModeMultiSelectHandler.logTag, "No action! Unknown ActionMode message: " + msg.what);
                break;
        }
        // Drops the payload reference once it has been handled, for every message including
        // unknown ones.
        msg.obj = null;
    }
}
