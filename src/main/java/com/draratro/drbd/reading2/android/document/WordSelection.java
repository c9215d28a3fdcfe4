/*
 * Carries the start and end locations of the word found under a touch point.
 */
package com.draratro.drbd.reading2.android.document;

import org.zennevex.core.document.Ilocation;

class WordSelection {
    public Ilocation startLocation;
    /**
     * Lies just past the word's last character.
     */
    public Ilocation endLocation;

    WordSelection() {
    }
}
