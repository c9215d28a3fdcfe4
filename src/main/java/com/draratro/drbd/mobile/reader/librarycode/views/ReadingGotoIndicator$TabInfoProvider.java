package com.draratro.drbd.mobile.reader.librarycode.views;

/**
 * Title and Icon provider of tab.
 */
public interface ReadingGotoIndicator$TabInfoProvider {
    /**
     * Positions run from 0 to the adapter count minus one. getResourceId must name a drawable.
     */
    String getTitle(int position);

    int getResourceId(int position);
}
