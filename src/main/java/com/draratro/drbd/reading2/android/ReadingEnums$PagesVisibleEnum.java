package com.draratro.drbd.reading2.android;

// PagesVisibleEnum is declared as a nested enum in ReadingEnums.java.
