package com.draratro.drbd.reading2.android;

// ComicViewEnum is declared as a nested enum in ReadingEnums.java.
