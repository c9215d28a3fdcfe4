/*
 * Binds bookmarks to the rows of the goto dialog's bookmark list. Each row shows the bookmark's
 * title, cleaned for the document's type, and the page of the bookmark's location. GotoAdapter
 * fills, sorts and updates the items, and this class only renders them.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.utils.StringUtils;

class BookmarkViewAdapter extends ArrayAdapter<IBookmarkModel> {

    final ReadingGotoDialog dialog;
    /**
     * The two ids go to ArrayAdapter's constructor, but getView is overridden and inflates its own
     * row layout, so ArrayAdapter's default row creation is not used here.
     */
    public BookmarkViewAdapter(ReadingGotoDialog dialog, Context context, int textViewResourceId,
            int customLayoutId) {
        super(context, textViewResourceId, customLayoutId);
        this.dialog = dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret;
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused, and its title text is overwritten below for each non-null
        // item.
        if (convertView == null) {
            ret = inflater.inflate(LayoutIds.bookmarkItem, parent, false);
        }
        else {
            ret = convertView;
        }

        IBookmarkModel item = getItem(position);

        if (item != null) {
            TextView label = (TextView) ret.findViewById(ViewIds.bookmarkTitle);
            label.setText(StringUtils.cleanForExternal(dialog.documentController.getState().getDocumentType(), item.getTitle()));

            TextView posText = (TextView) ret.findViewById(ViewIds.bookmarkPage);
            // The page comes from the bookmark's location, not from its position in the list.
            int drbdPos = item.getLocation().getIntrinsicPage();
            // getResources needs the fragment attached, so the page text is filled in only while
            // the dialog is added; the pageNumber string gets the page as its format argument.
            if (dialog.isAdded())
                posText.setText(dialog.getResources().getString(StringIds.pageNumber, drbdPos));
        }

        return ret;
    }
}
