package com.draratro.drbd.mobile.reader.librarycode.activities;

/**
 * Action bar modes that stateManager.setState pairs with an overlay state.
 */
enum ReadingActivity$ActionBarState {
    /**
     * The Action Bar is visible
     */
    Normal,
    
    /**
     * The Title bar is replaced with a search bar.
     */
    Search,
    
    /*
     * The action bar is set to gone, and only the reader is displayed
     */
    Gone,
}
