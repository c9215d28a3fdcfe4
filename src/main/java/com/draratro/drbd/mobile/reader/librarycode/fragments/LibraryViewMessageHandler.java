/*
 * Handler that turns the database change messages posted by LibraryViewFragment.update into page
 * updates. Codes 3 and 4 push the changed object into the shelf in place through setLoadedData.
 * Code 257 and all other codes ask the fragment's loader to reload. The recommendations section
 * (14) reacts only to 257, and every other section reacts to everything except 257.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Handler;
import android.os.Message;

import com.draratro.drbd.reader.android.support.LogAdapter;

class LibraryViewMessageHandler extends Handler {
    final LibraryViewFragment fragment;

    /**
     * Constructor.
     */
    LibraryViewMessageHandler(LibraryViewFragment libraryViewFragment) {
        // super() binds the handler to the Looper of the constructing thread, the one that ran the
        // fragment's onStart.
        super();
        this.fragment = libraryViewFragment;
    }
    
    /**
     * Reacts to database change notifications by updating items in place or
     * by poking the fragment's loader. Section 14 is the recommendations section.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case 257: { // recommendations updated
                if (fragment.librarySection == 14) {
                    LogAdapter.verbose(LibraryViewFragment.logTag, "Handling recommendations update message");
                    fragment.notifyLoaderContentChanged();
                }
                break;
            }
            case 3:
            case 4: {
                // In-place updates skip the recommendations page, whose rows are not books.
                if (fragment.librarySection != 14) {
                    LogAdapter.verbose(LibraryViewFragment.logTag,
                            "Handling message: BOOK_OP_UPDATE or " +
                            "BOOK_OP_UPDATE_DL_PERCENTAGE: " + msg.what);
                    // Handle as in-place updates
                    fragment.setLoadedData(msg.obj);
                }
                break;
            }
            case 258: {
                LogAdapter.verbose(LibraryViewFragment.logTag, "Handling BOOK_OP_DOWNLOAD_COMPLETE message");
                if (fragment.librarySection != 14) {
                    fragment.notifyLoaderContentChanged();
                }
                break;
            }
            case 259: {
                LogAdapter.verbose(LibraryViewFragment.logTag, "Handling BOOK_OP_ENTITLEMENTS_ADDED update message");
                if (fragment.librarySection != 14) {
                    fragment.notifyLoaderContentChanged();
                }
                break;
            }
            default: {
                // Unlisted opcodes also trigger a full reload outside the recommendations section.
                LogAdapter.verbose(LibraryViewFragment.logTag, "Default: msg.what: " + msg.what);

                if (fragment.librarySection != 14) {
                    fragment.notifyLoaderContentChanged();
                }
                break;
            }

        }
    }    
}
