package com.draratro.drbd.reading2.android;

// DocumentRenderErrors is declared as a nested enum in ReaderErrors.java.
