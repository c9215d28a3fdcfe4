package com.draratro.drbd.reading2.android;

// MarginsEnum is declared as a nested enum in ReadingEnums.java.
