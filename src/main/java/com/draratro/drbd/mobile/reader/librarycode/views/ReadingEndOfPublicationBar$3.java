/*
 * Dismiss-button click handler for ReadingEndOfPublicationBar; it reads the bar's listener at each
 * click and calls onDismissed only when one is set.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.view.View;

class ReadingEndOfPublicationBar$3 implements View.OnClickListener {
    
    final ReadingEndOfPublicationBar bar;

    ReadingEndOfPublicationBar$3(ReadingEndOfPublicationBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        if (bar.onClickedListener != null) {
            bar.onClickedListener.onDismissed();
        }
    }
}
