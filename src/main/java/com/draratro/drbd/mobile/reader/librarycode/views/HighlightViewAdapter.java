/*
 * Binds highlights to the rows of the goto dialog's highlight list. Each row shows the highlight's
 * title, cleaned for the document's type, and the page where the highlight starts. GotoAdapter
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
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.utils.StringUtils;

class HighlightViewAdapter extends ArrayAdapter<IHighlightModel> {

    final ReadingGotoDialog dialog;

    public HighlightViewAdapter(ReadingGotoDialog dialog, Context context, int textViewResourceId,
            int customLayoutId) {
        // The two ids go to ArrayAdapter's constructor, but getView is overridden and inflates its
        // own row layout, so ArrayAdapter's default row creation is not used here.
        super(context, textViewResourceId, customLayoutId);
        this.dialog = dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused, and its title text is overwritten below for each non-null
        // item.
        if (convertView == null) {
            ret = inflater.inflate(LayoutIds.highlightItem, parent, false);
        } else {
            ret = convertView;
        }

        IHighlightModel item = getItem(position);

        if (item != null) {
            TextView label = (TextView) ret.findViewById(ViewIds.highlightTitle);
            label.setText(StringUtils.cleanForExternal(dialog.documentController.getState().getDocumentType(),
                    item.getTitle()));

            TextView posText = (TextView) ret.findViewById(ViewIds.highlightPage);
            // The page shown is that of the highlight's start location, so a highlight spanning
            // pages is listed under its first one.
            int drbdPos = item.getLocationStart().getIntrinsicPage();
            // getResources needs the fragment attached, so the page text is set only while the
            // dialog is added, with the page as the pageNumber format argument.
            if (dialog.isAdded())
                posText.setText(dialog.getResources().getString(StringIds.pageNumber, drbdPos));
        }

        return ret;
    }
}
