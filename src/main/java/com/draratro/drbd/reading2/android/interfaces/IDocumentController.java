package com.draratro.drbd.reading2.android.interfaces;

/**
 * Marker interface with no methods.
 */
public interface IDocumentController {
}
