/*
 * Linear layout that inflates its own layout holding share, store and dismiss buttons. Each button
 * gets its own click class, which looks up onClickedListener at click time, so the listener can be
 * set or replaced any time after construction. The dismissed flag is only stored and returned
 * here.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;

/**
 * Bar shown at the end of a publication with share, store and dismiss buttons.
 */
public class ReadingEndOfPublicationBar
      extends LinearLayout {

    private View shareButton;
    private View storeButton;
    private View dismissButton;
    private boolean dismissed;
    /**
     * Package-private so the button click classes can read it. While it is null, clicks do
     * nothing.
     */
    ReadingEndOfPublicationBar$OnClickedListener onClickedListener;

    public ReadingEndOfPublicationBar(Context context) {
        super(context);
        init(context);
    }

    public ReadingEndOfPublicationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated into this bar, so it must contain all three button ids; otherwise
        // findViewById returns null and the setOnClickListener call below fails.
        inflate(context, LayoutIds.readingEndOfPublicationBar, this);

        shareButton = findViewById(ViewIds.shareButton);
        shareButton.setOnClickListener(new ReadingEndOfPublicationBar$1(this));

        storeButton = findViewById(ViewIds.storeButton);
        storeButton.setOnClickListener(new ReadingEndOfPublicationBar$2(this));

        dismissButton = findViewById(ViewIds.dismissButton);
        dismissButton.setOnClickListener(new ReadingEndOfPublicationBar$3(this));
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void setOnClickedListener(ReadingEndOfPublicationBar$OnClickedListener onClickedListener) {
        this.onClickedListener = onClickedListener;
    }
}
