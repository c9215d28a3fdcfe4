/*
 * Callbacks for clicks on the end-of-publication bar's store, share and dismiss buttons.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

/**
 * Interface for clicked events.
 */
public interface ReadingEndOfPublicationBar$OnClickedListener {
    public void onStore();

    public void onShare();

    public void onDismissed();
}
