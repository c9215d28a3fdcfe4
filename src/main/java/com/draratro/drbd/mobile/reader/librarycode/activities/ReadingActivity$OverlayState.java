package com.draratro.drbd.mobile.reader.librarycode.activities;

/**
 * Overlays over the reading view; stateManager.setState shows at most one of them at a time.
 */
enum ReadingActivity$OverlayState {
    /**
     * No overlay, only the reader is displayed
     */
    Gone,

    /**
     * The navigation bar
     */
    Navigation,

    /**
     * The settings panel
     */
    Settings,

    /**
     * The end of publication bar
     */
    EndOfPublication,

    /**
     * The search result panel
     */
    SearchResults,

    /**
     * The text selection bar
     */
    TextSelection,
}
