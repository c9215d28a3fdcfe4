/*
 * Store-button click handler for ReadingEndOfPublicationBar; it reads the bar's listener at each
 * click and calls onStore only when one is set.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.view.View;

class ReadingEndOfPublicationBar$2 implements View.OnClickListener {
    
    final ReadingEndOfPublicationBar bar;

    ReadingEndOfPublicationBar$2(ReadingEndOfPublicationBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        if (bar.onClickedListener != null) {
            bar.onClickedListener.onStore();
        }
    }
}
