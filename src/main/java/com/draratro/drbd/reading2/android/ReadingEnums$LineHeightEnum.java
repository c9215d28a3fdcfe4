package com.draratro.drbd.reading2.android;

// LineHeightEnum is declared as a nested enum in ReadingEnums.java.
