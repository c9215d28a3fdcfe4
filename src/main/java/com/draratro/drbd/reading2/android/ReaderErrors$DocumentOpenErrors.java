package com.draratro.drbd.reading2.android;

// DocumentOpenErrors is declared as a nested enum in ReaderErrors.java.
