package com.draratro.drbd.reading2.android;

// PageShiftEnum is declared as a nested enum in ReadingEnums.java.
