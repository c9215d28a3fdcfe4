package com.draratro.drbd.reading2.android;

// TextAlignmentEnum is declared as a nested enum in ReadingEnums.java.
