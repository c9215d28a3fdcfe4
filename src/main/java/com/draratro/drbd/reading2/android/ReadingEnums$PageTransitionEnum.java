package com.draratro.drbd.reading2.android;

// PageTransitionEnum is declared as a nested enum in ReadingEnums.java.
