/*
 * Renders table-of-contents entries as rows showing each entry's name, on the first page of the
 * goto dialog. GotoAdapter fills the items and refreshes them on markup events.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.reading2.android.interfaces.ITocItem;

class TocViewAdapter extends ArrayAdapter<ITocItem> {
    public TocViewAdapter(Context context, int textViewResourceId,
            int customLayoutId) {
        // getView is overridden and inflates its own row, so ArrayAdapter's default row creation
        // from these ids is not used.
        super(context, textViewResourceId, customLayoutId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused, and its name text is overwritten below for each non-null item.
        if (convertView == null) {
            ret = inflater.inflate(LayoutIds.tocItem, parent, false);
        } else {
            ret = convertView;
        }

        ITocItem item = getItem(position);

        if (item != null) {
            TextView label = (TextView) ret.findViewById(ViewIds.tocItemName);
            label.setText(item.getName());

        }

        return ret;
    }

}
