package com.draratro.drbd.reading2.android;

// TouchRegionEnum is declared as a nested enum in ReadingEnums.java.
