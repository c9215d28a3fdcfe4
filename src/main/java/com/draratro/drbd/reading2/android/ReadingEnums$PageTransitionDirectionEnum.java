package com.draratro.drbd.reading2.android;

// PageTransitionDirectionEnum is declared as a nested enum in ReadingEnums.java.
